/*
 * Shows the user agreement from SdkConstant.User_Protocol_URL in a full-screen WebView. The URL is
 * read at each onCreate.
 */
package com.renreno.yingsdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 用户协议界面
 */
public class AgreementActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(SdkConstant.User_Protocol_URL);
	}
}
