/*
 * Runs a phone-number registration dialog: three text fields feed string fields through text
 * watchers, and a shared click listener validates them with regexes from SdkConstant before
 * starting background threads. The send-code button starts a 60-second countdown and a signed SMS
 * GET, and the register button sends a signed registration GET. On success the worker thread saves
 * a newest-first list of recent accounts and the session values, starts the DM report, runs the GS
 * report, dismisses the dialog and notifies YingSDK. Failures from either request reach pHandler
 * as a Message, with what 0 for registration and 1 for SMS.
 */
package com.renreno.yingsdk.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

public class PhoneRegisteredDialog extends Dialog{
	public static String TAG = PhoneRegisteredDialog.class.getSimpleName();
	
	/**
	 * Kept for resource lookups, toasts and starting the agreement activity.
	 */
	Context context;
	
	Button button_close;
	ImageView btn_passVisible;
	Button btn_registered;
	TextView agreementText;
	TextView btn_sendSms;
	TextView phoneNum;
	Button btn_clear;
	EditText edit_phoneNum;
	EditText edit_password;
	EditText edit_code;
	
	/**
	 * Copies of the field contents, set only by the afterTextChanged watchers; they stay null
	 * until a field is first edited, and the worker threads read them.
	 */
	String phoneNumber_text;
	String password_text;
	String smscode_text;
	
	/**
	 * Starts true, so registration is allowed until the checkbox listener reports a change.
	 */
	boolean isAgreement = true;
	CheckBox checkBox;
	
	/**
	 * Validity flags, set by the focus listeners and recomputed from the current text on every
	 * click.
	 */
	boolean isAccTrue = false;
	boolean isCodeTrue = false;
	boolean isPswdTrue = false;
	/**
	 * Holds the number returned by the server; uploadGsRequest sends it as "mobile".
	 */
	String phoneNumber = null;

	/**
	 * Counts down 60000 ms in 1000 ms ticks; integer division truncates, so 45500 ms left shows
	 * "45秒".
	 */
	CountDownTimer timer = new CountDownTimer(60000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			btn_sendSms.setText(millisUntilFinished / 1000 +"秒");
		}
		@Override
		public void onFinish() {
			// onFinish is also called directly by pHandler and refresh to reset early; cancel
			// stops any pending ticks so they cannot overwrite the restored label.
			timer.cancel();
			if (btn_sendSms != null) {
				btn_sendSms.setEnabled(true);
				btn_sendSms.setText("发送验证码");
			}
		}
	};
	
	/**
	 * One listener serves every button, dispatching on view identity.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			// Recomputing here covers fields that were never blurred, so their focus validation
			// never ran; a null field yields false.
			isAccTrue = phoneNumber_text != null && Pattern.matches(SdkConstant.Regular_phone, phoneNumber_text);
			isPswdTrue = password_text != null && Pattern.matches(SdkConstant.Regular_userID_Register, password_text);
			isCodeTrue = smscode_text != null && Pattern.matches(SdkConstant.Regular_code, smscode_text);
			if (v == btn_clear) {
				phoneNumber_text = "";
				edit_phoneNum.setText(phoneNumber_text);
			}else if (v == btn_registered) {
				if (isAgreement) {
					if (isAccTrue&&isCodeTrue&&isPswdTrue){
						// The HTTP call runs on a worker thread because Android forbids network
						// access on the main thread.
						new Thread(networkTask).start();
					}else{
						// Empty fields are reported first, in the order phone, code, password,
						// then format errors; the last branch is reached only when the code alone
						// fails its regex.
						if (TextUtils.isEmpty(phoneNumber_text)) {
							Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
						}else if (TextUtils.isEmpty(smscode_text)) {
							Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
						}else if (TextUtils.isEmpty(password_text)) {
							Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
						}else if (!isAccTrue) {
							Toast.makeText(context, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
						}else if (!isPswdTrue) {
							Toast.makeText(context, "密码为6-18位，数字字母组合", Toast.LENGTH_SHORT).show();
						}else if (!isCodeTrue||!isPswdTrue) {
							Toast.makeText(context, "请检查验证码或密码", Toast.LENGTH_SHORT).show();
						}
					}
				}else {
					Toast.makeText(context, "您还未同意acingame服务协议", Toast.LENGTH_SHORT).show();
				}
			}
			else if (v == btn_sendSms) {
				// Sending requires a valid phone; disabling the button until onFinish blocks
				// repeat sends during the countdown.
				if (isAccTrue) {
					timer.start();
					btn_sendSms.setEnabled(false);
					btn_sendSms.setText("发送验证码");
					new Thread(smsNetworkTask).start();
				}else {
					Toast.makeText(context, "手机号有误", Toast.LENGTH_SHORT).show();
				}
			}else if (v == button_close) {
				dismiss();
			}else if (v == btn_passVisible) {
				edit_password.setText("");
			}
		}
	};
	
	
	public PhoneRegisteredDialog(Context context) {
		// Full-screen translucent theme with no title bar.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
		// getIdentifier returns 0 when no layout has this name, and then no content view is set.
		int id = context.getResources().getIdentifier("yingsdk_game_login_registered_phone_dialog", "layout", context.getPackageName());
		if (id != 0) {
			View view = View.inflate(context, id, null);
			setContentView(view);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Uses the string overload at the end of the class, which resolves ids by name.
		ImageView ima_phone = (ImageView)findViewById("yingsdk_login_registered_accont_textview");
		int ima_phone_id = context.getResources().getIdentifier("yingsdk_login_edit_phone", "drawable", context.getPackageName());
		ima_phone.setImageResource(ima_phone_id);
		
		button_close = (Button)findViewById("yingsdk_dialog_btn_close");
		button_close.setVisibility(View.VISIBLE);
		button_close.setOnClickListener(clickListener);
		
		btn_passVisible = (ImageView)findViewById("yingsdk_login_btn_passVisible");
		btn_passVisible.setOnClickListener(clickListener);
		
		btn_registered = (Button)findViewById("yingsdk_dialog_btn_registered");
		btn_registered.setVisibility(View.VISIBLE);
		btn_registered.setOnClickListener(clickListener);
		
		phoneNum = (TextView)findViewById("yingsdk_game_login_registered_phoneNum");
		
		btn_clear = (Button)findViewById("yingsdk_login_btn_clear");
		btn_clear.setOnClickListener(clickListener);
		
		agreementText = (TextView)findViewById("yingsdk_registered_act_agreement");
		agreementText.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(v==agreementText){
					Intent in=new Intent();
					// The activity is named by a class-name string, so it must be declared in the
					// host app.
					in.setClassName(context, "com.renreno.yingsdk.AgreementActivity");
					context.startActivity(in);
				}
			}
		});
		
		checkBox = (CheckBox)findViewById("yingsdk_registered_agreement_check_box");
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The register click reads this flag.
				isAgreement = isChecked;
			}
		});
		
		edit_phoneNum = (EditText)findViewById("yingsdk_login_registered_edit_userid");
		edit_phoneNum.setHint("11位手机号码");
		edit_phoneNum.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			public void afterTextChanged(Editable s) {
				// Keeps phoneNumber_text current for the click listener and request builders.
				phoneNumber_text = s.toString();
			}
		});
		edit_phoneNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Checks only on blur and only non-empty text, so an empty field shows no toast
				// here.
				if (!hasFocus) {
					if ((phoneNumber_text != null)&&(phoneNumber_text.length()>0)) {
						isAccTrue = Pattern.matches(SdkConstant.Regular_phone, phoneNumber_text);
						if (!isAccTrue) {
							Toast.makeText(context, "手机号有误", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		
		edit_password = (EditText)findViewById("yingsdk_login_registered_edit_password");
		edit_password.setHint("6~18位数字字母组合");
		edit_password.addTextChangedListener(new TextWatcher() {		
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			public void afterTextChanged(Editable s) {
				password_text = s.toString();
				Log.d(TAG, "afterTextChanged");
				// The clear-password icon shows only while there is text to clear.
				if (!TextUtils.isEmpty(password_text)) {
					Log.d(TAG, "aaaa");
					btn_passVisible.setVisibility(View.VISIBLE);
				}else {
					btn_passVisible.setVisibility(View.GONE);
				}
			}
		});
		edit_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if ((password_text != null)&&(password_text.length()>0)) {
						isPswdTrue = Pattern.matches(SdkConstant.Regular_userID_Register, password_text);
						if (!isPswdTrue) {
							Toast.makeText(context, "密码不合法规范", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		
		edit_code = (EditText)findViewById("yingsdk_login_registered_edit_code");
		edit_code.setHint("请输入验证码");
		edit_code.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			// Mirrors the code field into smscode_text, which registerRequest sends as "code".
			public void afterTextChanged(Editable s) {
				smscode_text = s.toString();
			}
		});
		// Same blur rule as the other fields: empty input is left for the register click to
		// report.
		edit_code.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if ((smscode_text != null)&&(smscode_text.length()>0)) {
						isCodeTrue = Pattern.matches(SdkConstant.Regular_code, smscode_text);
						if (!isCodeTrue) {
							Toast.makeText(context, "验证码有误", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		
		btn_sendSms = (TextView)findViewById("yingsdk_login_registered_phone_btn_sendSms");
		btn_sendSms.setOnClickListener(clickListener);
	}
	
	/**
	 * A no-argument Handler posts to the looper of the thread that builds the dialog, so toasts
	 * for worker results run there.
	 */
	private Handler pHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				Bundle data = msg.getData();
				if (msg.what == 0 && data != null) {
					// Only the SMS path's other codes and this 113 case get fixed text; the
					// JSONException path puts no "ret", so getInt returns 0 and the server or
					// network message is shown.
					if (data.getInt("ret") == 113) {
						Toast.makeText(context, "账号已存在", Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(context, data.getString("msgdata"), Toast.LENGTH_SHORT).show();
					}
				}else if (msg.what == 1 && data != null) {
					int ret = data.getInt("ret");
					// An SMS failure ends the countdown at once, so the user can request a new
					// code.
					timer.onFinish();
					if (ret == 116) {
						Toast.makeText(context, "频率控制，请求过多", Toast.LENGTH_SHORT).show();
					}else if (ret == 109) {
						Toast.makeText(context, "手机号已绑定，请更换手机号", Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(context, data.getString("msgdata"), Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
	};
	
	/**
	 * Runs on a worker thread started by the register click.
	 */
	Runnable networkTask = new Runnable() {
		@Override
		public void run() {
			String result = registerRequest();
			LogUtil.d(TAG, "PhoneRegister server back: " + result);

			try {
				// registerRequest returns "" when the request throws, and parsing "" raises
				// JSONException, which takes the network-error path below.
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject != null) {
					int ret = Integer.parseInt(jsonObject.getString("ret"));
					String msgdata = jsonObject.getString("msg");
					if (ret == 0) {
						String userid = jsonObject.getString("userID");
						int accountType = Integer.parseInt(jsonObject.getString("accountType"));
						String token = jsonObject.getString("token");
						String yingId = jsonObject.getString("yingID");
						phoneNumber = jsonObject.getString("phoneNumber");

						// Replaced by the stored list when one exists.
						List<User> userlist = new ArrayList<User>();

						Object object = SharedPreferenceUtil.get(context,
								"YingAccountSp", "phonesp");
						LogUtil.d(TAG, "object SP里面存的所有账号:" + object);
						if (object == null) {
							LogUtil.d(TAG, "第一次Ying账号注册");
						} else {
							userlist = (List<User>) object;
						}

						// Appending then shifting right puts the new user first: [A,B] becomes
						// [A,B,N], then [A,A,B], then [N,A,B] after the set below.
						userlist.add(new User(phoneNumber_text, password_text));

						for (int i = userlist.size() - 1; i > 0; i--) {
							userlist.set(i, userlist.get(i - 1));
						}
						userlist.set(0, new User(phoneNumber_text, password_text));
						// Dropping the last entry caps the list at five when the stored list held
						// at most five; a repeated number is added again, not merged.
						if (userlist.size() > 5) {
							userlist.remove(userlist.size() - 1);
						}

						SharedPreferenceUtil.save(context, "YingAccountSp",
								"phonesp", userlist);
						// Session values are saved before DMNetwort starts, because it reads the
						// submit id back from YingSP.
						YingSP.saveUserID(userid);
						YingSP.saveToken(token);
						YingSP.saveLoginType(accountType + "");
						YingSP.savaPhoneNumber(phoneNumber);
						YingSP.savaSubmitId(jsonObject.getString("id"));
						YingSP.saveIsRealName(jsonObject.getInt("idCardAuth"));
						Log.d(TAG, "idCardAuth===" + jsonObject.getInt("idCardAuth"));
						YingSP.saveIsForceidCardAuth(jsonObject.getInt("forceIdCardAuth"));
						Log.d(TAG, "forceIdCardAuth===" + jsonObject.getInt("forceIdCardAuth"));
						// Stored in a field and passed to YingSDK.Message below.
						enableIdCardAuth = jsonObject.getInt("enableIdCardAuth");
						Log.d(TAG, "enableIdCardAuth:" + enableIdCardAuth);

						//DM相应请求
						new Thread(DMNetwort).start();

						// Runs synchronously on this worker thread before the dismiss; its result
						// is ignored.
						uploadGsRequest(userid);

						PhoneRegisteredDialog.this.dismiss();

						boolean isBindPhone = false;
						// The bind flag is true only when the response carries a non-empty
						// phoneNumber.
						if (!TextUtils.isEmpty(jsonObject.getString("phoneNumber"))) {
							isBindPhone = true;
						} else {
							isBindPhone = false;
						}
						//注册成功，返回userid
						YingSDK.getInstance().Message(0, userid, yingId, token, msgdata,isBindPhone, enableIdCardAuth);
					} else {
						Message message = new Message();
						message.what = 0;
						Bundle data = new Bundle();
						data.putInt("ret", ret);
						data.putString("msgdata", msgdata);
						message.setData(data);
						pHandler.sendMessage(message);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// obtainMessage(0) sets what to 0, so the handler treats this as a registration
				// failure.
				Message message = pHandler.obtainMessage(0);
				message.getData().putString("msgdata", SdkConstant.NET_ERROR_MSG);
				pHandler.sendMessage(message);
			}
		}
	};

	private int enableIdCardAuth;
	//DM相应请求
	Runnable DMNetwort = new Runnable() {
		@Override
		public void run() {
			try {
				Log.d(TAG, "register success start DM submit");
				String ename = "sdk_registe_cb ";
				String app_id = YingSDK.vo_Ying_Data.getDM_Appid();

				String channel_id = YingSDK.vo_Ying_Data.getYing_ChannelID();
				// Reads the submit id that networkTask saved just before starting this thread.
				String userid = YingSP.getSubmitId();
				String device_id = PhoneUtils.device_id;
				String device_dpi = PhoneUtils.device_dpi;
				String device_type = PhoneUtils.device_type;//设备型号
				String imei = PhoneUtils.imei;
				String device_os = "1";
				String device_osver = PhoneUtils.version;
				String mac = PhoneUtils.macAdress;
				String ip = PhoneUtils.ip;
				String network = PhoneUtils.netType;//网络类型
				String sdkver = SdkConstant.SDK_VERSION;
				// The sign is the MD5 of the DM app id followed by the DM app key.
				String sign = SignUtils.md5(app_id + YingSDK.vo_Ying_Data.getDM_AppKey(), "MD5");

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

				String postDm = HttpsRequest.doHttpsPost(SdkConstant.DM_LOGIN_REGISTER_URL, dmap);
				Log.d(TAG, "DM注册返回" + postDm);

			} catch (Exception e) {
				//异常不进行提示
			}
		}
	};

	/**
	 * Started by the send-code click; success is only logged, while failure reaches pHandler with
	 * what 1.
	 */
	Runnable smsNetworkTask = new Runnable() {
		@Override
		public void run() {
			String result = sendSMSRequest();
			LogUtil.d(TAG, "smsNetworkTask: " + result);

			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject != null) {
					int ret = Integer.parseInt(jsonObject.getString("ret"));
					// The message is decoded with HttpsRequest.unescapeUnicode before being shown
					// or logged.
					String msgdata = HttpsRequest.unescapeUnicode(jsonObject.getString("msg"), "gb2312");
					if (ret == 0) {
						LogUtil.d(TAG, "msg: " + msgdata);
					}else{
						Message message = new Message();
						message.what = 1;
						Bundle data = new Bundle();
						data.putInt("ret", ret);
						data.putString("msgdata", msgdata);
						message.setData(data);
						pHandler.sendMessage(message);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// With no "ret" in the bundle, getInt gives 0 and the handler shows NET_ERROR_MSG.
				Message message = pHandler.obtainMessage(1);
				message.getData().putString("msgdata", SdkConstant.NET_ERROR_MSG);
				pHandler.sendMessage(message);
			}
		}
	};
	
	/**
	 * Returns null without a request when any of the four GS constants is null, or when the POST
	 * throws; otherwise it returns the server's reply.
	 */
	private String uploadGsRequest(String userid) {
		String gsResult = null;

		if (SdkConstant.platform == null || SdkConstant.appId == null || SdkConstant.channelId == null || SdkConstant.agentId == null) {
			LogUtil.d(TAG, "还未用GS打包，无法统计GS功能");
			return gsResult;
		}

		// This timestamp is in milliseconds, while the other requests send "ts" in seconds.
		String timestamp = "" + System.currentTimeMillis();
		HashMap<String, String> hmap = new HashMap<String, String>();
		hmap.put("user_id", userid);
		hmap.put("channel_id", SdkConstant.channelId);
		hmap.put("app_id", SdkConstant.appId);
		hmap.put("agent_id", SdkConstant.agentId);
		hmap.put("platform", SdkConstant.platform);
		hmap.put("timestamp", timestamp);
		hmap.put("mobile", phoneNumber);

		// The sign covers every parameter except itself; it is computed from the query string and
		// added to the map afterwards.
		String params = InfoUtil.makeQueryStringGS(hmap);
		String signResult = InfoUtil.makeSignGS(params, SdkConstant.secret);
		hmap.put("sign", signResult);

		String url = SdkConstant.reportUrl;

		try {
			LogUtil.d(TAG, "url===" + url);
			LogUtil.d(TAG, "hashMap===" + hmap.toString());
			gsResult = HttpsRequest.doHttpsPost(url, hmap);
			LogUtil.d(TAG, "Gs  server return===" + gsResult);
		} catch (Exception e) {
			e.printStackTrace();
			gsResult = null;
		}

		return gsResult;
	}
	
	/**
	 * Returns "" when the GET throws, which the caller turns into a network-error message.
	 */
	private String sendSMSRequest() {
		String YingResult = "";
		
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("action", "register");
		hashMap.put("phoneNumber", phoneNumber_text);
		// ts is in whole seconds, for example 1700000000123 ms becomes "1700000000".
		hashMap.put("ts", "" + System.currentTimeMillis()/1000);
		String appSecret = YingSDK.getInstance().getVo_Ying_Data().getYing_AppSecret();
		String param = InfoUtil.makeQueryString(hashMap);
		String sign = InfoUtil.makeSign(param, appSecret);
		// The sign is appended after the signed query is built, so it is not part of its own
		// input.
		param = param + "&sign=" + sign;
		
		// The URL is the base, then the app id, then "?" and the signed query.
		String url = SdkConstant.sendSMS_URL+YingSDK.getInstance().getVo_Ying_Data().getYing_AppID()+"?"+param;
		
		try {
			YingResult = HttpsRequest.doHttpsGet(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return YingResult;
	}
	
	
	/**
	 * Same signing scheme as sendSMSRequest, with the password sent as an MD5 hash.
	 */
	private String registerRequest() {
		String YingResult = "";
		
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("type", "1");
		hashMap.put("phoneNumber", phoneNumber_text);
		hashMap.put("code", smscode_text);
		hashMap.put("pwd", InfoUtil.md5(password_text, "MD5"));
		hashMap.put("ts", "" + System.currentTimeMillis()/1000);
		hashMap.put("channelID", YingSDK.getInstance().getVo_Ying_Data().getYing_ChannelID());
		
		String appSecret = YingSDK.getInstance().getVo_Ying_Data().getYing_AppSecret();
		String param = InfoUtil.makeQueryString(hashMap);
		String sign = InfoUtil.makeSign(param, appSecret);
		param = param + "&sign=" + sign;
		
		String url = SdkConstant.Registered_URL+YingSDK.getInstance().getVo_Ying_Data().getYing_AppID()+"?"+param;
		
		try {
			// the query carries the password hash, so only the endpoint is logged
			LogUtil.d(TAG, "url : " + SdkConstant.Registered_URL + YingSDK.getInstance().getVo_Ying_Data().getYing_AppID());
			YingResult = HttpsRequest.doHttpsGet(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return YingResult;
	}

	/**
	 * Must run after onCreate, because the edit fields are null until then; setText triggers the
	 * watchers, which also hide the clear-password icon.
	 */
	public void refresh() {
		phoneNumber_text = "";
		password_text = "";
		smscode_text = "";
		edit_phoneNum.setText(phoneNumber_text);
		edit_password.setText(password_text);
		edit_code.setText(smscode_text);
		
		// Ending the countdown re-enables the send-code button for the next use.
		timer.onFinish();
	}
	
	protected void onStart() {
		super.onStart();
	}
	
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Back dismisses the dialog, and false is returned in every case.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			 this.dismiss();
		 }
		 return false;
	}
	
	/**
	 * Resolves a view by resource name in the host package; an unknown name gives identifier 0.
	 */
	public View findViewById(String nameId){
		return super.findViewById(getContext().getResources().getIdentifier(nameId, "id", getContext().getPackageName()));
	}
}
