/*
 * Runs a password-change dialog that resets an account's password by phone number and SMS code.
 * onCreate looks up views by resource name and wires text watchers, focus checks and one shared
 * click listener; the watchers copy the input into the three *_text fields, which the request
 * builders read. Network calls run on new threads, build a signed query and post their outcome as
 * a message to pHandler, which handles it on the thread that created the dialog. The sequence is:
 * send the code (smsNetworkTask), then submit (networkTask); on success the handler saves the
 * phone account to the front of a stored list of at most five and opens the phone login dialog.
 */
package com.renreno.yingsdk.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renreno.yingsdk.SdkConstant;
import com.renreno.yingsdk.YingSDK;
import com.renreno.yingsdk.bean.User;
import com.renreno.yingsdk.net.HttpsRequest;
import com.renreno.yingsdk.util.InfoUtil;
import com.renreno.yingsdk.util.LogUtil;
import com.renreno.yingsdk.util.SharedPreferenceUtil;
import com.renreno.yingsdk.vologin.Vo_UserID_Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码弹框
 */
@SuppressLint("HandlerLeak")
public class FixPasswdDialog extends Dialog{
	
	Context context;
	String userID;
	/**
	 * Read only by the handler's 201 case; at the default 0 the delayed bind prompt is never
	 * posted.
	 */
	int accountType = 0;
	public static String TAG = "FixPasswdDialog";
	List<Vo_UserID_Data> userIDList;
	
	/**
	 * Latest text from each input, updated by the text watchers; both the validation and the
	 * request builders read these rather than the EditTexts.
	 */
	String phoneNum_text = "",password_text = "",smscode_text = "";
	EditText edit_phoneNum,edit_password,edit_code;
	ImageView btn_passVisible;//清空密码按钮
	TextView btn_sendSms;
	Button btn_clear,btn_fix,button_close;
	
	/**
	 * Validation flags; the click listener recomputes all three on every click, so the values set
	 * on focus loss only matter between clicks.
	 */
	boolean isAccTrue = false;
	boolean isCodeTrue = false;
	boolean isPswdTrue = false;
	
	/**
	 * A 60-second countdown with 1-second ticks that drives the SMS button label, e.g. 42000 ms
	 * remaining shows "42秒".
	 */
	CountDownTimer timer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        	btn_sendSms.setText(millisUntilFinished / 1000 + "秒");
        }
 
        @Override
        public void onFinish() {
            // onFinish is also called directly by the handler and refresh(); cancel() stops a
            // countdown that is still running, so the button is re-enabled at once.
            timer.cancel();
            if(btn_sendSms != null){
            	btn_sendSms.setEnabled(true);
            	btn_sendSms.setText("发送验证码");
            }
        }
    };
    
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Views are looked up by resource name through the String findViewById below, so the
		// layout must define these ids in the host app's package.
		ImageView ima_phone = (ImageView) findViewById("yingsdk_login_registered_accont_textview");
		int  ima_phone_id = context.getResources().getIdentifier("yingsdk_login_edit_phone", "drawable", context.getPackageName());
		ima_phone.setImageResource(ima_phone_id);
		
		button_close = (Button) findViewById("yingsdk_dialog_btn_close");
		button_close.setVisibility(View.VISIBLE);
		button_close.setOnClickListener(clickListener);
		
		btn_clear = (Button) findViewById("yingsdk_login_btn_clear");
		btn_clear.setOnClickListener(clickListener);
		
		btn_fix = (Button) findViewById("yingsdk_dialog_btn_fix");
		btn_fix.setOnClickListener(clickListener);
		
		btn_passVisible = (ImageView) findViewById("yingsdk_login_btn_passVisible");
		btn_passVisible.setOnClickListener(clickListener);
		
		/**
		 * 输入框，清空按钮，可见按钮等设定
		 */
		edit_phoneNum = (EditText) findViewById("yingsdk_login_registered_edit_userid");
		edit_phoneNum.setHint("11位手机号码");
		edit_phoneNum.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				phoneNum_text = arg0.toString();
			}
		});
		edit_phoneNum.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
            @Override 
            public void onFocusChange(View v, boolean hasFocus) { 
            	// Each field is checked only when it loses focus and is non-empty, so an empty
            	// field shows no toast until the user submits.
            	if(!hasFocus){
            		if(phoneNum_text!=null && phoneNum_text.length() > 0){
	            		isAccTrue = Pattern.matches(SdkConstant.Regular_phone, phoneNum_text);
	            		if(!isAccTrue){
	            			Toast.makeText(context, "手机号有误", Toast.LENGTH_SHORT).show();
	            		}
            		}
            	}
            } 
        });
		edit_password = (EditText) findViewById("yingsdk_login_registered_edit_password");
		edit_password.setHint("请设置新密码6~18个数字字母组合");
		edit_password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				password_text = arg0.toString();
				Log.d(TAG, "afterTextChanged");
				// The password button is shown only while the password field has text; clicking it
				// clears the field, which runs this watcher again and hides it.
				if(!TextUtils.isEmpty(password_text)){
					Log.d(TAG, "aaaa");
					btn_passVisible.setVisibility(View.VISIBLE);
				}else{
					btn_passVisible.setVisibility(View.GONE);
				}
			}
		});
		edit_password.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
            @Override 
            public void onFocusChange(View v, boolean hasFocus) { 
            	if(!hasFocus){
            		if(password_text !=null && password_text.length() > 0){
	            		isPswdTrue = Pattern.matches(SdkConstant.Regular_passwd, password_text);
	            		if(!isPswdTrue){
	            			Toast.makeText(context, "密码不符合规范", Toast.LENGTH_SHORT).show();
	            		}
            		}
            	}
            } 
        });
		edit_code = (EditText) findViewById("yingsdk_login_registered_edit_code");
		edit_code.setHint("请输入验证码");
		edit_code.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				smscode_text = arg0.toString();
			}
		});
		edit_code.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
            @Override 
            public void onFocusChange(View v, boolean hasFocus) { 
            	if(!hasFocus){
            		if(smscode_text !=null && smscode_text.length() > 0){
	            		isCodeTrue = Pattern.matches(SdkConstant.Regular_code, smscode_text);
	            		if(!isCodeTrue){
	            			Toast.makeText(context, "验证码有误", Toast.LENGTH_SHORT).show();
	            		}
            		}
            	}
            } 
        });
		btn_sendSms = (TextView) findViewById("yingsdk_login_registered_phone_btn_sendSms");
		btn_sendSms.setOnClickListener(clickListener);
		
	}
	
	public FixPasswdDialog(Context context) {
		// The layout is resolved by name at runtime; the content view is set only when the
		// identifier is non-zero.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
		int id = context.getResources().getIdentifier(
				"yingsdk_game_login_fixpwd_phone_dialog", "layout", context.getPackageName());
		if (id != 0) {
			View view = View.inflate(context, id, null);
			setContentView(view);
		}
		
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// The password is checked here against Regular_userID_Register, while the focus check
			// uses Regular_passwd; this result is the one that gates submission.
			isAccTrue = Pattern.matches(SdkConstant.Regular_phone, phoneNum_text);
			isCodeTrue = Pattern.matches(SdkConstant.Regular_code, smscode_text);
			isPswdTrue = Pattern.matches(SdkConstant.Regular_userID_Register, password_text);
			
			if(v==btn_fix){
				isCodeTrue = Pattern.matches(SdkConstant.Regular_code, smscode_text);
				// Submission needs all three patterns to match; the request then runs off the UI
				// thread and reports back through pHandler.
				if(isCodeTrue && isAccTrue && isPswdTrue){
					new Thread(networkTask).start();
				}else{
					// Only the first failing condition is shown, in this order: empty phone, empty
					// password, bad code, bad phone, bad password. For example, with a valid phone
					// and code and the password "abc", only the format hint is shown.
					if(TextUtils.isEmpty(phoneNum_text)){
						Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
					}else if(TextUtils.isEmpty(password_text)){
						Toast.makeText(context, "请输入新密码", Toast.LENGTH_SHORT).show();
					}else if(!isCodeTrue){
						Toast.makeText(context, "请检查验证码", Toast.LENGTH_SHORT).show();
					}else if(!isAccTrue){
						Toast.makeText(context, "手机号为11位数字", Toast.LENGTH_SHORT).show();
					}else if(!isPswdTrue){
						Toast.makeText(context, "6-18位，数字+字母组合", Toast.LENGTH_SHORT).show();
					}
				}
			}
			else if(v==btn_sendSms){
				isAccTrue = Pattern.matches(SdkConstant.Regular_phone, phoneNum_text);
				// The countdown starts and the button is disabled before the request returns; a
				// failed send comes back as message 1, which calls timer.onFinish() to re-enable
				// it.
				if(isAccTrue){
					timer.start();
					new Thread(smsNetworkTask).start();
					btn_sendSms.setEnabled(false);
				}else{
					Toast.makeText(context, "手机号不正确", Toast.LENGTH_SHORT).show();
				}
			}
			else if(v==btn_clear){
				phoneNum_text="";
				edit_phoneNum.setText(phoneNum_text);
			}
			else if(v==button_close){
		    	dismiss();
		    }
			else if(v==btn_passVisible){
				edit_password.setText("");
		    }
		}
	};
	
	/**
	 * Message codes: 0 is the password update result, 1 is a failed SMS send, 200 means the number
	 * check passed and a code should be sent, 201 means the number has no bound account, and 202
	 * shows the bind dialog.
	 */
	private Handler pHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg!=null){
				Bundle data = msg.getData();
				if(msg.what==0&&data!=null){
					int ret = data.getInt("ret");
					// On success ret is 0, 113 has its own toast, and any other value, including
					// the -1 from an unparseable response, shows the generic failure toast.
					if (ret == 0){
						Toast.makeText(context, "密码修改成功", Toast.LENGTH_SHORT).show();
						
						List<User> userList = new ArrayList<User>();
						Object object = SharedPreferenceUtil.get(context, "YingAccountSp", "phonesp");
						LogUtil.d(TAG, "object SP里面存的所有账号:" + object);
						if(object==null){
							LogUtil.d(TAG, "安装后从未存过手机账号密码");
						}else{
							LogUtil.d(TAG, "安装后存过手机账号密码");
							// The stored value is cast to List<User>, so the "phonesp" entry is
							// expected to hold that type.
							userList = (List<User>) object;
						}
						if(object!=null){
							for (int i = 0; i < userList.size(); i++) {
								// Any stored account whose text contains the phone number is
								// removed so that the number is not listed twice.
								if(userList.get(i).getAccount().contains(phoneNum_text)){
									userList.remove(i);
									LogUtil.d(TAG, "安装后已经存在了手机号码列表，如果列表里面有这个号码，先删掉");
								}
							}
						}
						// Adding and then shifting right moves the new entry to the front: [A,B]
						// becomes [A,B,N], then [A,A,B], then [N,A,B] after set(0).
						userList.add(new User(phoneNum_text, password_text));
						for(int i = userList.size()-1;i>0;i--){
							userList.set(i, userList.get(i-1));
						}
						userList.set(0,new User(phoneNum_text, password_text));
						// Removes one trailing entry, so a stored list of five plus the new entry
						// is cut back to five, with the oldest dropped.
						if(userList.size()>5){
							userList.remove(userList.size()-1);
						}
						SharedPreferenceUtil.save(context, "YingAccountSp", "phonesp", userList);
						YingSDK.getInstance().getDialogManager().loginPhoneDialog_show();
					}else if(ret==113){
						Toast.makeText(context, "账号已存在", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(context, "修改失败", Toast.LENGTH_SHORT).show();
					}
				}
				else if(msg.what==1&&data!=null){
					int ret = data.getInt("ret");
					// Re-enables the SMS button right away so that the user can retry after any
					// failure code.
					timer.onFinish();
					if(ret == 116){
						Toast.makeText(context, "频率控制，请求过多", Toast.LENGTH_SHORT).show();
					}else if(ret == 120){
						Toast.makeText(context, "手机号未绑定账号", Toast.LENGTH_SHORT).show();
					}
					else{
						Toast.makeText(context, "验证码发送失败", Toast.LENGTH_SHORT).show();
					}
				}
				else if(msg.what==200){
					timer.start();
					new Thread(smsNetworkTask).start();
					btn_sendSms.setEnabled(false);
				}
				else if(msg.what==201){
					Toast.makeText(context, "此手机号未绑定账号", Toast.LENGTH_SHORT).show();
					
					// The bind prompt follows one second after the toast, and only for accountType
					// above 1 with a non-empty userID.
					if (accountType > 1 && userID.length()>0) {
						sendMessageDelayed(pHandler.obtainMessage(202),1000);
					}
				}
				else if(msg.what==202) {
					YingSDK.getInstance().getDialogManager().BindToastDialog_show(accountType);
				}
			}
		};
	};
	
	
	
	Runnable networkTask = new Runnable() {
		
		@Override
		public void run() {
			// An empty string from a failed request makes the JSONObject constructor throw, which
			// falls into the catch and reports ret -1.
			String str = updatePasswordRequest();
			LogUtil.d(TAG, "networkTask: " + str);
			JSONObject muJson;
			try {
				muJson = new JSONObject(str);
				if (muJson != null) {
		            int ret = Integer.parseInt(muJson.getString("ret"));
		            String errorMsg = muJson.getString("msg");
		            if(ret==0){
		            	// On success DismissAll runs before the handler message is sent, and the
		            	// handler's ret 0 branch then shows the phone login dialog.
		            	YingSDK.getInstance().getDialogManager().DismissAll();
		            }
		            
		            Message message = new Message();
					message.what = 0;
					Bundle data = new Bundle();
					data.putInt("ret", ret);
					message.setData(data);
					pHandler.sendMessage(message);
			    }
			} catch (JSONException e) {
				e.printStackTrace();
				// obtainMessage(0) targets pHandler, and getData() supplies a Bundle, so the
				// handler reads ret -1 from it.
				Message message = pHandler.obtainMessage(0);
				message.getData().putInt("ret", -1);
				pHandler.sendMessage(message);
			}
		}
	};
	
	Runnable smsNetworkTask = new Runnable() {
		
		@Override
		public void run() {
			String str = sendSMSRequest();
			LogUtil.d(TAG, "smsNetworkTask: " + str);
			JSONObject muJson;
			try {
				muJson = new JSONObject(str);
				if (muJson != null) {
		            int ret = Integer.parseInt(muJson.getString("ret"));
		            // A successful send (ret 0) posts nothing, so the countdown simply keeps
		            // running.
		            if(ret!=0){
		            	Message message = new Message();
						message.what = 1;
						Bundle data = new Bundle();
						data.putInt("ret", ret);
						message.setData(data);
						pHandler.sendMessage(message);
		            }
			    }
			} catch (JSONException e) {
				e.printStackTrace();
				// An empty message still yields an empty Bundle from getData(), so the handler
				// reads ret as 0 and shows "验证码发送失败".
				pHandler.sendEmptyMessage(1);
			}
		}
	};
	
	Runnable checkNumNetworkTask = new Runnable() {
		
		@Override
		public void run() {
			String str = checkRequest();
			LogUtil.d(TAG, "checkNumNetworkTask: " + str);
			JSONObject muJson;
			try {
				muJson = new JSONObject(str);
				if (muJson != null) {
		            int ret = Integer.parseInt(muJson.getString("ret"));
		            
		            // A ret of 109 leads to message 200, which starts the countdown and sends the
		            // code; every other value leads to 201. A parse failure posts nothing.
		            if(ret==109){//发送验证码
		            	Message message = new Message();
						message.what = 200;
						pHandler.sendMessage(message);
		            }else{//弹未绑定提示
		            	Message message = new Message();
						message.what = 201;
						pHandler.sendMessage(message);
		            }
			    }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Builds the SMS request for the update action. ts is Unix time in seconds, the sign comes
	 * from the query and the app secret and is appended last, and the URL is the base URL plus the
	 * app ID plus the query. Any exception leaves the result as "".
	 */
	private String sendSMSRequest(){
		String result = "";
		HashMap<String, String> bizParameters = new HashMap<String, String>();
		bizParameters.put("action", "update");
		bizParameters.put("type", "1");
		bizParameters.put("phoneNumber", phoneNum_text);
		bizParameters.put("channelID", YingSDK.getInstance().getVo_Ying_Data().getYing_ChannelID());
		String ts = ""+System.currentTimeMillis()/1000;
		bizParameters.put("ts", ts);
		String secret = YingSDK.getInstance().getVo_Ying_Data().getYing_AppSecret();
		String query = InfoUtil.makeQueryString(bizParameters);
		String sign = InfoUtil.makeSign(query, secret);
		query = query + "&sign=" + sign;
		String url = SdkConstant.sendSMS_URL+YingSDK.getInstance().getVo_Ying_Data().getYing_AppID()+"?" + query;
		try {
			LogUtil.d(TAG, "url : " + url);
			result = HttpsRequest.doHttpsGet(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/****
	 *	检查手机号是否已有账号
	 * @return 服务器返回内容
	 */
	private String checkRequest(){
		String result = "";
		HashMap<String, String> bizParameters = new HashMap<String, String>();
		bizParameters.put("type", "1");
		bizParameters.put("phoneNumber", phoneNum_text);
		String ts = ""+System.currentTimeMillis()/1000;
		bizParameters.put("ts", ts);
		String secret = YingSDK.getInstance().getVo_Ying_Data().getYing_AppSecret();
		String query = InfoUtil.makeQueryString(bizParameters);
		String sign = InfoUtil.makeSign(query, secret);
		query = query + "&sign=" + sign;
		String url = SdkConstant.AccountExist_URL+YingSDK.getInstance().getVo_Ying_Data().getYing_AppID()+"?" + query;
		try {
			LogUtil.d(TAG, "请求检查手机号 url : " + url);
			result = HttpsRequest.doHttpsGet(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Sends the phone, the code and the password passed through InfoUtil.md5 instead of the raw
	 * text, signed the same way; it returns "" if the request throws.
	 */
	private String updatePasswordRequest(){//修改密码命令
		String result = "";
		HashMap<String, String> bizParameters = new HashMap<String, String>();
		bizParameters.put("type", "1");
		bizParameters.put("phoneNumber", phoneNum_text);
		bizParameters.put("code", smscode_text);
		bizParameters.put("pwd", InfoUtil.md5(password_text, "MD5"));
		String ts = ""+System.currentTimeMillis()/1000;
		bizParameters.put("ts", ts);
		String secret = YingSDK.getInstance().getVo_Ying_Data().getYing_AppSecret();
		String query = InfoUtil.makeQueryString(bizParameters);
		String sign = InfoUtil.makeSign(query, secret);
		query = query + "&sign=" + sign;
		String url = SdkConstant.Update_URL+YingSDK.getInstance().getVo_Ying_Data().getYing_AppID()+"?" + query;
		try {
			result = HttpsRequest.doHttpsGet(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Clears the three fields and their cached text, then stops the countdown and restores the SMS
	 * button; setText also runs the watchers, which hide the password button.
	 */
	public void refresh(){
		phoneNum_text="";
		password_text="";
		smscode_text="";
		edit_phoneNum.setText(phoneNum_text);
		edit_code.setText(smscode_text);
		edit_password.setText(password_text);
		timer.onFinish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back dismisses the dialog; returning false for every key leaves other key handling
		// unconsumed.
		switch (keyCode) {  
        case KeyEvent.KEYCODE_BACK:  
        	dismiss();
           break;  
        }  
		return false;
	}
	
    public View findViewById(String resName) {
    	// Maps a layout resource name to its id in the host package and then uses the normal int
    	// lookup.
    	return super.findViewById(getContext().getResources().getIdentifier(resName, "id", getContext().getPackageName()));
    }
    
}
