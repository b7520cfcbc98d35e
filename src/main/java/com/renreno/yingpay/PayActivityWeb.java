/*
 * Shows the H5 payment page named by the intent's H5_PAY_URL extra in a WebView. The Activity
 * exposes itself to the page's script as "yingpay", so the page reports its result through
 * payResult. The caller always gets RESULT_OK, and the outcome travels in the "PayResult" int
 * extra. The Back key reports 1.
 */
package com.renreno.yingpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renreno.yingsdk.util.LogUtil;

/**
 * H5支付界面，页面通过yingpay.payResult(int)返回结果：0成功，1取消，2失败
 */
public class PayActivityWeb extends Activity {
	private static final String TAG = "PayActivityWeb";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.addJavascriptInterface(this, "yingpay");
		setContentView(webView);
		String url = getIntent().getStringExtra("H5_PAY_URL");
		LogUtil.d(TAG, "H5_PAY_URL=" + url);
		webView.loadUrl(url);
	}

	@JavascriptInterface
	public void payResult(final int result) {
		// JavaScript interface calls arrive on a WebView background thread, so setting the result
		// and finishing are posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Intent data = new Intent();
				data.putExtra("PayResult", result);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is reported as 1 and the key is consumed, so the page never closes without setting
		// a result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			payResult(1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
