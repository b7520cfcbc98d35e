/*
 * Shows a translucent real-name verification dialog that collects a name and an ID card number,
 * checks both against patterns from SdkConstant, and posts them to a signed HTTPS endpoint. Text
 * watchers copy the two fields into realName_text and idCardNo_text. Losing focus gives early format
 * toasts, and the submit click checks both again before starting networkTask on a new thread. The
 * worker passes its outcome to pHandler, which shows the toasts. refresh() touches views bound in
 * onCreate, so it has to run after the dialog is created, and the forceIdCardAuth value it loads
 * decides whether the close button and the back key can leave the dialog.
 */
package com.renreno.yingsdk.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.Toast;

import com.renreno.yingsdk.SdkConstant;
import com.renreno.yingsdk.YingSDK;
import com.renreno.yingsdk.net.HttpsRequest;
import com.renreno.yingsdk.util.InfoUtil;
import com.renreno.yingsdk.util.LogUtil;
import com.renreno.yingsdk.util.sharepre.YingSP;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class RealNameToastDialog extends Dialog {
	public static String TAG="RealNameToastDialog";
	Button button_close;
	Button btn_realname;
	EditText edit_realName;
	EditText edit_idCardNo;
	Context context;
	
	String realName_text;
	String idCardNo_text;
	/**
	 * Validity flags set on focus loss. The click handler recomputes them, so the submit result
	 * never depends on which field last lost focus.
	 */
	boolean isNameTrue = false;
	boolean isIdCardTrue = false;
	int forceIdCardAuth = 0;//是否强制实名认证，0：否，1：是

	public RealNameToastDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
		// The layout is found by resource name at runtime. If no layout has that name the id is 0,
		// no content view is set, and the view lookups in onCreate find nothing.
		int id = context.getResources().getIdentifier("yingsdk_game_real_name_dialog", "layout",
				context.getPackageName());
		if (id != 0) {
			View view = View.inflate(context, id, null);
			setContentView(view);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG,"onstart");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"aaa");
		button_close=(Button) findViewById("yingsdk_dialog_btn_close");
		button_close.setOnClickListener(clickListener);
		btn_realname=(Button) findViewById("yingsdk_dialog_btn_realname");
		btn_realname.setOnClickListener(clickListener);
		 edit_realName = (EditText) findViewById("yingsdk_login_realname_edit_userid");
		 edit_realName.setHint("请输入姓名");
		 edit_realName.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before,int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						realName_text = s.toString();
					}
				});
		edit_realName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					// Empty text is skipped, so leaving a blank field shows no toast; the submit
					// click reports blanks instead.
					if(realName_text!=null&&realName_text.length()>0)
					{
						isNameTrue=Pattern.matches(SdkConstant.ID_CARD_NAME, realName_text);
						if(!isNameTrue)
						{
							Toast.makeText(context, "身份证姓名格式不正确", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		 edit_idCardNo = (EditText) findViewById("yingsdk_login_realname_edit_password");
		 edit_idCardNo.setHint("请输入正确的身份证号码");
		 edit_idCardNo.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before,int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						
						idCardNo_text = s.toString();
						Log.d(TAG,"afterTextChanged");
					}
				});
		 edit_idCardNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus){
						if(idCardNo_text!=null&&idCardNo_text.length()>0)
						{
							isIdCardTrue=Pattern.matches(SdkConstant.ID_CARD_NUMBER, idCardNo_text);
							if(!isIdCardTrue)
							{
								Toast.makeText(context, "身份证号码格式不正确", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Both flags are recomputed from the cached texts on every click; a null text counts
			// as invalid.
			isNameTrue=realName_text!=null&&Pattern.matches(SdkConstant.ID_CARD_NAME, realName_text);
			isIdCardTrue=idCardNo_text!=null&&Pattern.matches(SdkConstant.ID_CARD_NUMBER, idCardNo_text);
			Log.d(TAG, "isNameTrue:"+isNameTrue);
			if (view ==btn_realname ) {
               // If both fields are valid the request is sent. Otherwise emptiness is reported
               // before format, and the name before the number. For example, a filled name with a
               // blank number gives the number prompt.
               if(isNameTrue&&isIdCardTrue)
               {
            	   new Thread(networkTask).start();
               }else if(TextUtils.isEmpty(realName_text))
               {
            	   Toast.makeText(context, "请输入身份证姓名", Toast.LENGTH_SHORT).show();
               }else if(TextUtils.isEmpty(idCardNo_text))
               {
            	   Toast.makeText(context, "请输入身份证号码", Toast.LENGTH_SHORT).show();
               }else if(!isNameTrue)
               {
            	   Toast.makeText(context, "身份证姓名格式不正确", Toast.LENGTH_SHORT).show();
               }else if(!isIdCardTrue)
               {
            	   Toast.makeText(context, "身份证号码格式不正确", Toast.LENGTH_SHORT).show();
               }else{
            	   Toast.makeText(context, "请检查姓名和身份证号码", Toast.LENGTH_SHORT).show();
               }
			} else if (view == button_close) {
				dismiss();
			}
		}
	};
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the dialog, so
	 * toasts requested by the worker thread are shown there. A what of 0 carries the server's ret
	 * and msg; a what of 1 means success.
	 */
	private Handler pHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg!=null){
				Bundle bundle = msg.getData();
				if(msg.what==0 && bundle!=null)//返回异常码和提示信息	
				{
					int ret = bundle.getInt("ret");
					String mmsg = bundle.getString("msg");
					Toast.makeText(context, mmsg+"("+ret+")", Toast.LENGTH_SHORT).show();
				}else if(msg.what==1 && bundle!=null)//实名验证成功
				{
					Toast.makeText(context, "实名认证成功", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	Runnable networkTask = new Runnable() {
		@Override
		public void run() {
		
			// Runs on a worker thread because realNameRequest blocks on the HTTPS post.
			String str = realNameRequest();
			try {
				JSONObject json = new JSONObject(str);
				if(json != null) {
					// ret is read as a string and parsed to an int. A value of 0 means success;
					// any other value is sent with msg to the handler as what 0.
					int ret = Integer.parseInt(json.getString("ret"));
					String msg = json.getString("msg");
					LogUtil.d(TAG, "实名认证服务器返回: ret="+ret+", msg="+msg);
					if(ret == 0){
						// On success the response must also hold these three keys. If one is
						// missing, getString or getInt throws JSONException and no success message
						// is sent.
						String realName = json.getString("realName");
						String idCardNo = json.getString("idCardNo");
						int idCardAuth=  json.getInt("idCardAuth");
						Log.d(TAG, "idCardAuth==="+idCardAuth);
						Message message=pHandler.obtainMessage();
						message.what=1;
						pHandler.sendMessage(message);
						dismiss();
					} else {
						Message message = new Message();
						message.what=0;
						Bundle bundle=new Bundle();
						bundle.putInt("ret", ret);
						bundle.putString("msg", msg);
						message.setData(bundle);
						pHandler.sendMessage(message);
					}
				}
			}catch (JSONException e) {
				e.printStackTrace();
				Message message = pHandler.obtainMessage(0);
				message.getData().putInt("ret", -1);
				message.getData().putString("msg", SdkConstant.NET_ERROR_MSG);
				pHandler.sendMessage(message);
			}
		}
	};
	/**
	 * Puts realName, idCardNo and a timestamp in seconds into the map and signs their query string
	 * with the app secret. sign is added after signing, so it is not part of what it signs.
	 * Returns the response body, or an empty string if the post throws.
	 */
	private String realNameRequest() {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("realName", realName_text);
		hashMap.put("idCardNo", idCardNo_text);
		// Milliseconds are divided down to whole seconds, for example 12345678 ms gives "12345".
		hashMap.put("ts", (System.currentTimeMillis()/1000)+"");
		String appSecret = YingSDK.getInstance().getVo_Ying_Data().getYing_AppSecret();
		String query = InfoUtil.makeQueryString(hashMap);
		String sign = InfoUtil.makeSign(query, appSecret);

		hashMap.put("sign", sign);
		// The app id is appended directly to the base URL.
		String url = SdkConstant.REAL_NAME_URL + YingSDK.getInstance().getVo_Ying_Data().getYing_AppID();
		String result = "";
		try {
			LogUtil.d(TAG, "url : " +url);
			LogUtil.d(TAG, "hashMap keys : " +hashMap.keySet().toString());
			result = HttpsRequest.doHttpsPost(url, hashMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Clears the cached texts and both fields before the dialog is shown. setText also fires the
	 * watchers, which store the same empty strings. When authentication is forced (value 1), the
	 * close button is hidden.
	 */
	public void refresh(){
		realName_text="";
		idCardNo_text="";
		edit_realName.setText(realName_text);
		edit_idCardNo.setText(idCardNo_text);
		Log.d(TAG, "refresh");
		forceIdCardAuth = YingSP.getIsForceidCardAuth();
		Log.d(TAG, "YingSP.getIsForceidCardAuth()==="+forceIdCardAuth);
		if(forceIdCardAuth==1)
		{
			button_close.setVisibility(View.GONE);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG,"实名认证执行手机返回虚拟键");
			if(forceIdCardAuth == 0)
			{
				Log.d(TAG,"没实名认证，还没超过15天");
				dismiss();
			}else{
				Log.d(TAG, "没实名认证，已经超过15天，不允许进入游戏");
				Toast.makeText(context,"您的账号已超过15天体验期，请尽快实名认证", Toast.LENGTH_SHORT).show();
			}
		}
		return false;
	}
	/**
	 * Resolves a view id by resource name at runtime instead of through compiled R constants. An
	 * unknown name yields id 0.
	 */
	public View findViewById(String resName) {
		return super.findViewById(this.getContext().getResources()
				.getIdentifier(resName, "id", getContext().getPackageName()));
	}
}
