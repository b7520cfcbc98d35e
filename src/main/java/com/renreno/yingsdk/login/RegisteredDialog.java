/*
 * Shows a full-screen translucent account registration dialog, checks the typed account and
 * password, and registers them with the SDK server. Views are found by resource name, so the
 * layout and ids come from the host app's package at run time. A click on the register button
 * starts networkTask on a new thread. That task calls registerRequest, which blocks, and parses
 * the JSON reply. On success it saves the account to the recent-accounts list and YingSP, sends
 * the DM and GS reports, closes the dialog and passes the result to YingSDK. Server errors go back
 * through pHandler as a toast.
 */
package com.renreno.yingsdk.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.renreno.yingsdk.util.PhoneUtils;
import com.renreno.yingsdk.util.SharedPreferenceUtil;
import com.renreno.yingsdk.util.SignUtils;
import com.renreno.yingsdk.util.sharepre.YingSP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisteredDialog extends Dialog {
	public static String TAG = "RegisteredDialog";
	Button button_close;
	Button btn_clear;
	Button btn_registered;
	ImageView btn_passVisible;
	CheckBox checkBox;
	EditText edit_userID;
	EditText edit_password;
	TextView agreementText;
	String userID_text;
	String password_text;
	/**
	 * Starts true, so registration is allowed until the agreement box is unchecked; the checkbox
	 * listener keeps it in step with the box.
	 */
	boolean isAgreement = true;
	/**
	 * Set by the focus-loss checks for early feedback, then recomputed on every click, so a stale
	 * value never decides a registration.
	 */
	boolean isAccTrue = false;
	boolean isPswdTrue = false;
	Context context;
	/**
	 * Filled from a successful server reply and passed on to YingSDK.Message.
	 */
	private int enableIdCardAuth;

	public RegisteredDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
		// The layout is resolved by name in the host package; when no such layout exists the id is
		// 0 and no content view is set.
		int layout_id = context.getResources().getIdentifier(
				"yingsdk_game_login_registered_dialog", "layout",
				context.getPackageName());
		if (layout_id != 0) {
			View contentView = View.inflate(context, layout_id, null);
			setContentView(contentView);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		button_close = (Button) this.findViewById("yingsdk_dialog_btn_close");
		button_close.setVisibility(View.VISIBLE);
		button_close.setOnClickListener(clickListener);

		btn_clear = (Button) this.findViewById("yingsdk_login_btn_clear");
		btn_clear.setOnClickListener(clickListener);

		btn_registered = (Button) this.findViewById("yingsdk_dialog_btn_registered");
		btn_registered.setVisibility(View.VISIBLE);
		btn_registered.setOnClickListener(clickListener);

		agreementText=(TextView)findViewById("yingsdk_registered_act_agreement");
		 agreementText.setOnClickListener(new View.OnClickListener() {
					@Override
		         public void onClick(View v) {
		             if(v == agreementText) {
		                 Intent it = new Intent();
		                 // The activity is named by a class-name string and started from the
		                 // dialog's context.
		                 it.setClassName(context, "com.renreno.yingsdk.AgreementActivity");
		                 context.startActivity(it);
		             }
		         }
				});
		checkBox=(CheckBox)findViewById("yingsdk_registered_agreement_check_box");
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
		      public void onCheckedChanged(CompoundButton v, boolean isCheck) {
				isAgreement=isCheck;
		      }
		});

		//密码清除按钮
		btn_passVisible=(ImageView)findViewById("yingsdk_login_btn_passVisible");
		btn_passVisible.setOnClickListener(clickListener);
		//账号输入框
		edit_userID = (EditText) this.findViewById("yingsdk_login_registered_edit_userid");
		edit_userID.setHint("6~18位数字字母组合");
		edit_userID.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Tracks the text after every edit, including the setText calls made by the clear
				// button and refresh, so the field and this string stay equal.
				userID_text = s.toString();
			}
		});
		//监听焦点，如果丢失焦点就是为了检查账号是否合法
		edit_userID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					if(userID_text!=null && userID_text.length()>0){
						// Runs only when the field loses focus with non-empty text; an empty field
						// leaves isAccTrue as it was.
						isAccTrue = Pattern.matches(SdkConstant.Regular_userID_Register, userID_text);
						if(!isAccTrue){
							Toast.makeText(context,"账号格式有误,应由6-18位数字和字母组合", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});

		//密码输入框
		edit_password = (EditText) this.findViewById("yingsdk_login_registered_edit_password");
		edit_password.setHint("6~18位数字字母组合");
		edit_password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				password_text = s.toString();
				Log.d(TAG,"afterTextChanged");
				if(!TextUtils.isEmpty(password_text)){
					Log.d(TAG,"aaaa");
					// The clear icon appears only while the password has text, so clearing it
					// hides the icon again.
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
					if(password_text!=null && password_text.length()>0){
						// The password is matched against the same pattern constant as the
						// account.
						isPswdTrue = Pattern.matches(SdkConstant.Regular_userID_Register, password_text);
						if(!isPswdTrue){
							Toast.makeText(context, "密码不合法规范", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
	}
	//OnClickListener 监听
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A null string counts as invalid, so a field never edited fails the check even though
			// no focus check ran.
			isAccTrue = userID_text != null && Pattern.matches(SdkConstant.Regular_userID_Register, userID_text);
			isPswdTrue = password_text != null && Pattern.matches(SdkConstant.Regular_userID_Register, password_text);
			Log.d(TAG, "isAccTrue:"+isAccTrue);
			if (v == btn_registered) {
				//立即注册按钮
					if(isAgreement){
						// Messages are chosen in order: empty account, then empty password, then
						// bad account, then bad password. For example an empty account with a bad
						// password shows only the empty-account toast.
						if(!(isAccTrue&&isPswdTrue)){
							if(TextUtils.isEmpty(userID_text)){
								Toast.makeText(context, "请输入用户名", Toast.LENGTH_SHORT).show();
							}else if(TextUtils.isEmpty(password_text)){
								Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
							}else if(!isAccTrue){
								Toast.makeText(context, "用户名为6-18位，数字字母组合", Toast.LENGTH_SHORT).show();
							}else if(!isPswdTrue){
								Toast.makeText(context, "密码为6-18位，数字字母组合", Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(context, "请检查账号和密码", Toast.LENGTH_SHORT).show();
							}
						}else{
							// registerRequest makes a blocking HTTPS call, so the whole flow runs
							// on a separate thread.
							new Thread(networkTask).start();
						}
					}else{
						Toast.makeText(context, "您还未同意acingame服务协议", Toast.LENGTH_SHORT).show();
					}
				} else if (v == btn_clear) {

					userID_text = "";
					// setText fires the account watcher, which writes the same empty string back
					// into userID_text.
					edit_userID.setText(userID_text);

			} else if (v == button_close) {

				RegisteredDialog.this.dismiss();

			} else if (v == btn_passVisible) {

					// Clearing the text fires the password watcher, which empties password_text
					// and hides this button.
					edit_password.setText("");

			}
		}
	};

	//处理注册的结果的Handler
	private Handler pHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Built with the no-argument Handler constructor, so it runs on the looper of the
			// thread that created the dialog, where the toasts can be shown.
			if (msg != null) {
				Bundle bundle = msg.getData();
				switch (msg.what) {
				case 0:
					if (bundle != null) {
						// getInt gives 0 when "ret" is absent, as in messages from the JSON error
						// path, so those show msgdata.
						int ret = bundle.getInt("ret");
						if(ret==113){
							Toast.makeText(context, "账号已存在", Toast.LENGTH_SHORT).show();
						}else{
							String returnMsg = bundle.getString("msgdata");
							Toast.makeText(context, returnMsg, Toast.LENGTH_SHORT).show();
						}
					}
					break;
				default:
					break;
				}
			}
		}
	};
	   Runnable networkTask = new Runnable() {
	        @Override
	        public void run() {
				// On network failure registerRequest returns "", and new JSONObject("") throws,
				// which leads to the network-error toast below.
				String json = registerRequest();				//调用接口注册请求
				LogUtil.d(TAG, "Ying账号注册服务器返回: " + json);
				try {
					JSONObject object = new JSONObject(json);
					if (object != null) {
						// ret is read as a string and parsed, so the server's value must be
						// numeric text.
						int ret = Integer.parseInt(object.getString("ret"));
						String msg = object.getString("msg");
						if(ret==0){
							String userID = object.getString("userID");
							String token = object.getString("token");
							String yingID = object.getString("yingID");
							int accountType = Integer.parseInt(object.getString("accountType"));
							List<User> userList = new ArrayList<>();
							// The saved value is cast to List<User>; null means no account has
							// been saved yet, and the list starts empty.
							Object ob = SharedPreferenceUtil.get(context,"YingAccountSp","yingsp");
							LogUtil.d(TAG, "object SP里面存的所有账号:" + ob);
							if (null == ob) {
								LogUtil.d(TAG, "第一次Ying账号注册");
							} else {
								userList = (List<User>) ob;
							}
							//把新注册的账号移到List第一个
							userList.add(new User(userID_text,password_text));
							// The new user is appended and then every entry is shifted one slot
							// right before slot 0 is overwritten. For example [A,B] becomes
							// [A,B,N], then [A,A,B], then [N,A,B].
							for (int i=userList.size()-1;i>0;i--){
								userList.set(i,userList.get(i-1));
							}
							userList.set(0,new User(userID_text,password_text));
							int maxCount = 5;
							// Only one entry is dropped. A stored list of five grows to six here
							// and is cut back to five, losing the oldest.
							if (userList.size() > maxCount) {
								userList.remove(userList.size() - 1);
							}
							//保存最新的List到SP里面
							SharedPreferenceUtil.save(context, "YingAccountSp", "yingsp", userList);
							
							YingSP.saveUserID(userID);
							YingSP.saveToken(token);

							YingSP.saveLoginType(accountType+"");
							// DM 提交需要的参数
							YingSP.savaSubmitId(object.getString("id"));
							//实名认证状态
							int idCardAuth = object.getInt("idCardAuth");
							YingSP.saveIsRealName(idCardAuth);
							Log.d(TAG,"idCardAuth==="+object.getInt("idCardAuth"));
							YingSP.saveIsForceidCardAuth(object.getInt("forceIdCardAuth"));
							Log.d(TAG,"forceIdCardAuth==="+object.getInt("forceIdCardAuth"));
							enableIdCardAuth = object.getInt("enableIdCardAuth");
							Log.d(TAG,"enableIdCardAuth:"+enableIdCardAuth);
							//DM注册
							new Thread(DMNetwort).start();
							//GS统计
			        		uploadGsRequest(userID);
							// uploadGsRequest runs synchronously on this thread, so the dialog
							// closes only after the GS post finishes or fails.
							RegisteredDialog.this.dismiss();
							// 如果 phoneNumber 字段返回为空，则未绑定手机
							Boolean isBind = false;
							// getString throws when phoneNumber is missing, which goes to the
							// catch block. An empty value means no phone is bound.
							if (!TextUtils.isEmpty(object.getString("phoneNumber")))
								isBind = true;
							YingSDK.getInstance().Message(ret, userID, yingID, token, msg,isBind,enableIdCardAuth);
						}else {
							Message result = new Message();
							result.what = 0;
							Bundle bundle = new Bundle();
							bundle.putInt("ret",ret);
							bundle.putString("msgdata", msg);
							result.setData(bundle);
							pHandler.sendMessage(result);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// obtainMessage(0) carries an empty data bundle with no "ret", so the handler
					// shows this message text.
					Message result = pHandler.obtainMessage(0);
					result.getData().putString("msgdata", SdkConstant.NET_ERROR_MSG);
					pHandler.sendMessage(result);
				}
			}
		};

	Runnable DMNetwort = new Runnable() {
		public void run() {
			try {
				Log.d(TAG, "register success start DM submit");
				String ename = "sdk_registe_cb ";
				String app_id = YingSDK.vo_Ying_Data.getDM_Appid();
				String channel_id = YingSDK.vo_Ying_Data.getYing_ChannelID();
				// 用户唯一id
				String userid = YingSP.getSubmitId();
				String device_id = PhoneUtils.device_id;
				String device_dpi = PhoneUtils.device_dpi;
				String device_type = PhoneUtils.device_type;
				String imei = PhoneUtils.imei;
				// 操作系统类型
				String device_os = "1";
				String device_osver = PhoneUtils.version;
				String mac = PhoneUtils.macAdress;
				String ip = PhoneUtils.ip;
				String network = PhoneUtils.netType;
				String sdkver = SdkConstant.SDK_VERSION;
				// The signature is the MD5 of the DM app id joined directly to the DM app key.
				String sign = SignUtils
						.md5((app_id + YingSDK.vo_Ying_Data.getDM_AppKey()),
								"MD5");
				// 提交DM注册
				Map<String, String> dmap = new HashMap<String, String>();
				dmap.put("ename", ename);
				dmap.put("app_id", app_id);
				dmap.put("channel_id", channel_id);
				dmap.put("userid", userid);
				dmap.put("device_id", device_id);
				dmap.put("device_dpi", device_dpi);
				dmap.put("device_type", device_type);
				dmap.put("imei", imei);
				dmap.put("device_os", device_os);
				dmap.put("device_osver", device_osver);
				dmap.put("mac", mac);
				dmap.put("ip", ip);
				dmap.put("network", network);
				dmap.put("sdkver", sdkver);
				dmap.put("sign", sign);
				Log.d(TAG, "dmap:" + dmap.toString());
				String str = HttpsRequest.doHttpsPost(
						SdkConstant.DM_LOGIN_REGISTER_URL, dmap);
				Log.d(TAG, "DM注册返回" + str);
			} catch (Exception e) {

			}

		};
	};
	/** 统计GS*/
	private String uploadGsRequest(String user_id){
		String result = null;
		// If any of the four GS settings is null, nothing is sent and null is returned.
		if (SdkConstant.platform == null || SdkConstant.appId == null || SdkConstant.channelId == null || SdkConstant.agentId == null){
			LogUtil.d(TAG,"还未用GS打包，无法统计GS功能");
		}else {
			String timeStamp = System.currentTimeMillis()+"";
			HashMap<String,String> hashMap = new HashMap<>();
			hashMap.put("user_id",user_id);
			hashMap.put("channel_id",SdkConstant.channelId);
			hashMap.put("app_id",SdkConstant.appId);
			hashMap.put("agent_id",SdkConstant.agentId);
			hashMap.put("platform",SdkConstant.platform);
			hashMap.put("timestamp",timeStamp);
			String paramStr= InfoUtil.makeQueryStringGS(hashMap);//拼接参数
			// The signature is made from the query string before "sign" is added, so it covers
			// only the six fields above.
			String sign= InfoUtil.makeSignGS(paramStr,SdkConstant.secret);
			hashMap.put("sign",sign);
			String url = SdkConstant.reportUrl;
			try {
				LogUtil.d(TAG, "url===" + url);
				LogUtil.d(TAG, "hashMap===" + hashMap.toString());
				result = HttpsRequest.doHttpsPost(url, hashMap);
				LogUtil.d(TAG, "Gs  server return===" + result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	//SDK后台进行注册请求
	private String registerRequest() {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("type", "2");//注册标识
		hashMap.put("userID", userID_text);//用户名
		// Only the MD5 hash of the password is sent.
		hashMap.put("pwd", InfoUtil.md5(password_text, "MD5"));//密码
		hashMap.put("channelID", YingSDK.getInstance().getVo_Ying_Data().getYing_ChannelID());//渠道ID
		// Seconds are used here, while the GS report uses milliseconds.
		hashMap.put("ts", System.currentTimeMillis() / 1000 + "");//时间戳

		String appSecret = YingSDK.getInstance().getVo_Ying_Data().getYing_AppSecret();//获取签名密钥
		String paramStr = InfoUtil.makeQueryString(hashMap);//拼接参数
		// The signature covers the five fields above, joined by makeQueryString and keyed with the
		// app secret.
		String sign = InfoUtil.makeSign(paramStr, appSecret);//钥匙签名

		String Registered_urlWithParam = paramStr + "&sign=" + sign;//拼接

		// The result has the form Registered_URL, then the app id, then "?", the query string and
		// "&sign=" with the signature.
		String url = SdkConstant.Registered_URL + YingSDK.getInstance().getVo_Ying_Data().getYing_AppID()
				+ "?" +  Registered_urlWithParam;
		String result = "";
		try {
			result = HttpsRequest.doHttpsGet(url);//同步处理https get请求
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The result stays "" when the request throws, and the caller treats that as a parse
		// error.
		return result;
	}
	public void refresh() {
		// The strings are reset before setText, which also fires the watchers and leaves both
		// strings empty.
		userID_text = "";
		password_text = "";
		edit_userID.setText(userID_text);
		edit_password.setText(password_text);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the back button closes this dialog
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			RegisteredDialog.this.dismiss();
		}
		// Returns false, so the key event is not marked as handled even after back closes the
		// dialog.
		return false;
	}

	public View findViewById(String id) {
		// The id is looked up by name in the context's package, so callers pass resource names
		// rather than R ids.
		return super.findViewById(getContext().getResources().getIdentifier(id, "id", getContext().getPackageName()));
	}
}
