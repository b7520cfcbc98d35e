/*
 * Callback the game implements to learn whether a logout took place.
 */
package com.renreno.yingsdk;

/**
 * 注销结果回调，由游戏实现
 */
public interface LogoutListener {
	void onlogout(boolean isLogout);
}
