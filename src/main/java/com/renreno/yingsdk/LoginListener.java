/*
 * Callback the game implements to receive the login result code and data.
 */
package com.renreno.yingsdk;

/**
 * 登录结果回调，由游戏实现
 */
public interface LoginListener {
	void onFinish(int ret, String data);
}
