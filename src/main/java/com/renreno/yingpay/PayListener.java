/*
 * Callback the game implements to learn how a payment ended.
 */
package com.renreno.yingpay;

/**
 * 支付结果回调，由游戏实现，ret为YingErrorCode的值
 */
public interface PayListener {
	void onFinish(int ret);
}
