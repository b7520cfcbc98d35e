/*
 * Creates every SDK dialog once for one Activity and reuses those instances. Each show method
 * posts show() and then refresh() to that Activity's UI thread, so it can be called from any
 * thread but returns before the dialog appears. Dismissals are posted the same way through the
 * private dismiss helper. Show methods leave other open dialogs alone; LoginDialog, for example,
 * dismisses itself before asking for the next one.
 */
package com.renreno.yingsdk.login;

import android.app.Activity;
import android.app.Dialog;

/**
 * 持有SDK的所有弹框，在Activity的UI线程上显示或关闭它们（部分调用者在工作线程）
 */
public class DialogManager {
	private Activity activity;
	private LoginDialog loginDialog;
	private LoginYingDialog loginYingDialog;
	private LoginPhoneDialog loginPhoneDialog;
	private LoginChoseDialog loginChoseDialog;
	private RegisteredDialog registeredDialog;
	private PhoneRegisteredDialog phoneRegisteredDialog;
	private FixPasswdDialog fixPasswdDialog;
	private BindPhoneDialog bindPhoneDialog;
	private BindPhoneGuestDialog bindPhoneGuestDialog;
	private RealNameToastDialog realNameToastDialog;

	/**
	 * All ten dialogs are built here, bound to this Activity; another Activity needs another
	 * manager.
	 */
	public DialogManager(Activity activity) {
		this.activity = activity;
		loginDialog = new LoginDialog(activity);
		loginYingDialog = new LoginYingDialog(activity);
		loginPhoneDialog = new LoginPhoneDialog(activity);
		loginChoseDialog = new LoginChoseDialog(activity);
		registeredDialog = new RegisteredDialog(activity);
		phoneRegisteredDialog = new PhoneRegisteredDialog(activity);
		fixPasswdDialog = new FixPasswdDialog(activity);
		bindPhoneDialog = new BindPhoneDialog(activity);
		bindPhoneGuestDialog = new BindPhoneGuestDialog(activity);
		realNameToastDialog = new RealNameToastDialog(activity);
	}

	public void loginDialog_show() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				loginDialog.show();
			}
		});
	}

	public void loginYingDialog_show() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// show() runs the dialog's onCreate on first use, so refresh() comes after the
				// views bound there exist.
				loginYingDialog.show();
				loginYingDialog.refresh();
			}
		});
	}

	public void loginPhoneDialog_show() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				loginPhoneDialog.show();
				loginPhoneDialog.refresh();
			}
		});
	}

	public void loginChoseDialog_show() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				loginChoseDialog.onshow();
				loginChoseDialog.refresh();
			}
		});
	}

	/**
	 * Unlike the show methods, this runs on the calling thread and is not posted.
	 */
	public void loginchooseDialog_loginAutomatic() {
		loginChoseDialog.loginAutomatic();
	}

	public void registeredDialog_show() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				registeredDialog.show();
				registeredDialog.refresh();
			}
		});
	}

	public void phoneRegisteredDialog_show() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				phoneRegisteredDialog.show();
				phoneRegisteredDialog.refresh();
			}
		});
	}

	public void FixPasswdDialog_show() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				fixPasswdDialog.show();
				fixPasswdDialog.refresh();
			}
		});
	}

	public void RealName_Dialog_show() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				realNameToastDialog.show();
				realNameToastDialog.refresh();
			}
		});
	}

	public void BindPhoneDialog_show() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				bindPhoneDialog.show();
				bindPhoneDialog.refresh();
			}
		});
	}

	public void BindPhoneDialog_dismiss() {
		dismiss(bindPhoneDialog);
	}

	public void BindPhoneGuestDialog_show() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				bindPhoneGuestDialog.show();
				bindPhoneGuestDialog.refresh();
			}
		});
	}

	public void BindPhoneGuestDialog_dismiss() {
		dismiss(bindPhoneGuestDialog);
	}

	/**
	 * 按账号类型弹出绑定提示，与YingSDK的选择相同：2为账号绑定，其余为游客绑定
	 */
	public void BindToastDialog_show(int accountType) {
		// Only an accountType of 2 opens the account bind dialog; any other value, such as 0 or 1,
		// opens the guest variant.
		if (accountType == 2) {
			BindPhoneDialog_show();
		} else {
			BindPhoneGuestDialog_show();
		}
	}

	/**
	 * Posts one dismiss for each of the ten dialogs; they run later on the UI thread in this
	 * order.
	 */
	public void DismissAll() {
		for (Dialog dialog : new Dialog[]{loginDialog, loginYingDialog, loginPhoneDialog, loginChoseDialog,
				registeredDialog, phoneRegisteredDialog, fixPasswdDialog, bindPhoneDialog,
				bindPhoneGuestDialog, realNameToastDialog}) {
			dismiss(dialog);
		}
	}

	private void dismiss(final Dialog dialog) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				dialog.dismiss();
			}
		});
	}
}
