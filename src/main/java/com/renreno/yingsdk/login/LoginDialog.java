/*
 * First-login hub with three buttons. The phone and account buttons close this dialog and open the
 * matching dialog through YingSDK's DialogManager. The guest button starts GuestLogin and leaves
 * the hub open. The layout and buttons are looked up by resource name at run time, so the game's
 * package must contain them.
 */
package com.renreno.yingsdk.login;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renreno.yingsdk.YingSDK;

/**
 * 首次登录的选择界面：手机登录、账号登录、游客登录
 */
public class LoginDialog extends Dialog {
	Context context;
	Button btn_phone;
	Button btn_ying;
	Button btn_guest;

	public LoginDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
		// getIdentifier returns 0 when the layout is not in the game's package, and then no
		// content view is set.
		int id = context.getResources().getIdentifier("yingsdk_game_login_dialog", "layout", context.getPackageName());
		if (id != 0) {
			setContentView(View.inflate(context, id, null));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		btn_phone = (Button) findViewById("yingsdk_dialog_btn_phone_login");
		btn_phone.setOnClickListener(clickListener);
		btn_ying = (Button) findViewById("yingsdk_dialog_btn_ying_login");
		btn_ying.setOnClickListener(clickListener);
		btn_guest = (Button) findViewById("yingsdk_dialog_btn_guest_login");
		btn_guest.setOnClickListener(clickListener);
	}

	/**
	 * One listener serves all three buttons and tells them apart by comparing the clicked view
	 * with the fields stored in onCreate.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == btn_phone) {
				dismiss();
				YingSDK.getInstance().getDialogManager().loginPhoneDialog_show();
			} else if (v == btn_ying) {
				dismiss();
				YingSDK.getInstance().getDialogManager().loginYingDialog_show();
			} else if (v == btn_guest) {
				GuestLogin.getInstance(context).login();
			}
		}
	};

	/**
	 * Resolves the name as an "id" resource in the dialog context's package before the normal
	 * lookup.
	 */
	public View findViewById(String resName) {
		return super.findViewById(getContext().getResources().getIdentifier(resName, "id", getContext().getPackageName()));
	}
}
