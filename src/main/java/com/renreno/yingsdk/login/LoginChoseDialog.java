/*
 * Shows a translucent dialog at the top of the screen with the saved account, then logs in again
 * with the stored credentials and reports the result. onshow styles the window and shows it, which
 * runs onCreate to bind the views; refresh must come after that, because it writes the account
 * label, closes the dialog after three seconds and starts a background post of a login event.
 * loginAutomatic runs networkTask on a new thread, which signs and sends the login request. On
 * success it stores the returned session in YingSP and calls the SDK callback; otherwise it sends
 * a code to pHandler, which shows a toast and reopens the login dialog. The switch button instead
 * closes the dialog and logs out.
 */
package com.renreno.yingsdk.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renreno.yingsdk.SdkConstant;
import com.renreno.yingsdk.YingSDK;
import com.renreno.yingsdk.net.HttpsRequest;
import com.renreno.yingsdk.util.InfoUtil;
import com.renreno.yingsdk.util.LogUtil;
import com.renreno.yingsdk.util.PhoneUtils;
import com.renreno.yingsdk.util.SignUtils;
import com.renreno.yingsdk.util.sharepre.YingSP;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class LoginChoseDialog extends Dialog {  
	View view;
	public static String TAG = "LoginChoseDialog";
	
	/**
	 * Read from the login response and passed to the SDK callback together with the other login
	 * results.
	 */
	private int enableIdCardAuth;
	  
	Button btn_change;
	 
	TextView yingsdk_login_textview_accountname;   
	
	Context context;
	
	/**
	 * Set only by the switch button and reset by refresh; the delayed close checks it only to
	 * decide whether to log.
	 */
	boolean isSwtich = false;
	 
	public LoginChoseDialog(Context context) 
	{  
		super(context, android.R.style.Theme_Translucent_NoTitleBar);  
		this.context = context;
		
		// getIdentifier returns 0 when no layout has this name, so the content view is set only
		// when the layout exists.
		int id = context.getResources().getIdentifier("yingsdk_game_login_chose_dialog", "layout", context.getPackageName());
		
		if(id != 0)
		{
			
			view = View.inflate(context, id, null);  
			setContentView(view);
			
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState); 
		
		LogUtil.d("TAG", "onCreate");
		
		// Views are looked up by resource name through the String overload below, so the layout
		// must use exactly these ids.
		yingsdk_login_textview_accountname = (TextView) findViewById("yingsdk_login_textview_accountname");
		
		btn_change = (Button) findViewById("yingsdk_dialog_ying_btn_changetype");
		btn_change.setOnClickListener(clickListener);
		
	}
	
	
	public void refresh()
	{
		isSwtich = false;
		
		// The stored login type chooses the label: 1 shows the phone number, 2 the user id as an
		// account, 3 the user id as a guest; any other value leaves the label unchanged.
		switch(Integer.valueOf(YingSP.getLoginType()))
		{
		case 1:

			String topshowaccount=YingSP.getPhoneNumber();
			
			yingsdk_login_textview_accountname.setText("手机:"+topshowaccount);
			
			break;
			
		case 2:
			
			topshowaccount = YingSP.getUserId();
			
			yingsdk_login_textview_accountname.setText("账号:"+topshowaccount);
			
			break;
			
		case 3:
			
			topshowaccount = YingSP.getUserId();
			
			yingsdk_login_textview_accountname.setText("游客 : "+topshowaccount);
			
			break;
		}
		
		// The dialog closes three seconds later whether or not the login has finished.
		delay_operation(3000);

		// The event post reads the submit id stored by an earlier successful login, because
		// networkTask saves a new one only after its request returns.
		new Thread(DMNetwort).start();
		
	}
	
	
	
	/**
	 * 
	 * 延时操作
	 */
	
	public void delay_operation(long time) {  
		
        new Handler().postDelayed(new Runnable() {  
            public void run() { 
            	
            	LoginChoseDialog.this.dismiss();
            	
                if (!isSwtich) {  
                	
                	Log.d(TAG, "aaaa");
                }  
            }  
        }, time);  

    }  

	
	/**
	 * 
	 * 自动登录
	 */
	
	public void loginAutomatic()
	{
		new Thread(networkTask).start();
	}
	
	
	/**
	 * 
	 * 不处理按键，返回键不关闭窗体
	 */
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{ 
        if (keyCode == KeyEvent.KEYCODE_BACK)
        { 
            return false;
            
        }  
 
        return false;  
        
    } 
	
	
	public View findViewById(String resName)  
	{  
		// Turns a resource name into an id in the app's own package, so views can be found without
		// the generated R class.
		return  super.findViewById(getContext().getResources().getIdentifier(resName, "id", getContext().getPackageName())); 
    }  

    public void onshow()
    {  
        Window window = getWindow();  
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.TOP);

    	// The window animation is looked up by style name, just as the layout and views are.
    	int animId = context.getResources().getIdentifier("yingsdk_style", "style", context.getPackageName());
    	
    	window.setWindowAnimations(animId);
        
        show();
    }  
    
    private String LoginRequest() {
    	HashMap<String, String> hashMap = new HashMap<String, String>();
    	int type = Integer.valueOf(YingSP.getLoginType());	
    	String phoneStr = YingSP.getPhoneNumber();
		String userid = YingSP.getUserId();
    	String token = YingSP.getToken();
    	try {
        	// Type 1 needs a saved phone number. With type 1 and an empty phone the chain falls
        	// through to the last branch, which reopens the login dialog and returns "" so that no
        	// request is sent.
        	if(type == 1 && !phoneStr.equals(""))
        	{
        		hashMap.put("type", "1");
        		hashMap.put("phoneNumber", phoneStr);
                hashMap.put("userID", userid);
        	}
        	
        	else if (type == 3)
        	{
        		hashMap.put("type", "3");
        		hashMap.put("userID", userid);
        	}
        	else if(type == 2)
        	{
        		hashMap.put("type", "2");	
            	hashMap.put("userID", userid);
        	}
        	else
        	{
        		YingSDK.getInstance().getDialogManager().loginDialog_show();
        		return "";
        	}
            hashMap.put("channelID", YingSDK.getInstance().getVo_Ying_Data().getYing_ChannelID());        
            hashMap.put("token", token);        
            // Unix time in seconds, e.g. 1700000000123 ms / 1000 gives 1700000000.
            hashMap.put("ts", (System.currentTimeMillis() / 1000) + "");
            
        } catch (Exception o) {
            o.printStackTrace();
        }
        String appSecret = YingSDK.getInstance().getVo_Ying_Data().getYing_AppSecret();
        String queryStr = InfoUtil.makeQueryString(hashMap);
        // The signature covers the query string built before it is appended, so the server must
        // check it against the same parameters without the sign field.
        String sign = InfoUtil.makeSign(queryStr, appSecret);
        queryStr += "&sign=" + sign;
        String url = SdkConstant.Login_URL + YingSDK.getInstance().getVo_Ying_Data().getYing_AppID() + "?" + queryStr;
        
        // 查询串含token和签名，不写入日志
        LogUtil.d(TAG, "url : "+SdkConstant.Login_URL + YingSDK.getInstance().getVo_Ying_Data().getYing_AppID());
        String res = "";
        
		try {
			res = HttpsRequest.doHttpsGet(url);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed request is reported as code -1, which pHandler treats with its generic
			// failure toast; the empty result also makes networkTask skip parsing.
			Message message = pHandler.obtainMessage(0);
			message.getData().putInt("ret", -1);
			pHandler.sendMessage(message);
		}
        
        return res;
    }
    
    Runnable DMNetwort = new Runnable() {
		
		@Override
		public void run() {
			
			try
			{
				Log.d(TAG, "login success start DM submit");
				
				// Sent to the login endpoint of the event service, signed with the MD5 of the app
				// id joined to its app key.
				String ename = "sdk_login_cb ";
				String app_id = YingSDK.vo_Ying_Data.getDM_Appid();
				String channel_id = YingSDK.vo_Ying_Data.getYing_ChannelID();
				String userid = YingSP.getSubmitId();
				String device_id = PhoneUtils.device_id;
				String device_dpi = PhoneUtils.device_dpi;
				String device_type = PhoneUtils.device_type;
				String imei = PhoneUtils.imei;
				// The OS field is fixed at "1" for every post.
				String device_os = "1";
				String device_osver = PhoneUtils.version;
				String mac = PhoneUtils.macAdress;
				String ip = PhoneUtils.ip;
				String network = PhoneUtils.netType;
				String sdkver = SdkConstant.SDK_VERSION;
				String sign = SignUtils.md5(app_id + YingSDK.vo_Ying_Data.getDM_AppKey(),"MD5");
				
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
				
				String res = HttpsRequest.doHttpsPost(SdkConstant.DM_LOGIN_REGISTER_URL, dmap);
				
				Log.d(TAG, "DM登录返回" + res);
			}
			catch(Exception e)
			{
				
			}
		}
	};
    
    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog, so
     * messages sent from the worker thread are handled there and the toasts run on that thread.
     */
    private Handler pHandler = new Handler()
    {
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			if (msg != null) 
			{
				Bundle data = msg.getData(); 
				
				if (msg.what == 0 && data != null) {
					
					int ret = data.getInt("ret");
					
					if( ret==111 )//111=用户名或密码错误
					{
						Toast.makeText(context, "登录失败，用户名或密码错误", Toast.LENGTH_SHORT).show();
					}
					else if( ret==112 )//112=登录过期
					{
						Toast.makeText(context, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show();
						
						YingSDK.getInstance().getDialogManager().loginDialog_show();
					}
					else if( ret==114 )//114=手机号不存在
					{
						Toast.makeText(context, "登录失败，手机号不存在", Toast.LENGTH_SHORT).show();
					}
					else if( ret==116 )
					{
						Toast.makeText(context, "登录失败，稍后再登录", Toast.LENGTH_SHORT).show();
					}
					else if( ret==117 )
					{
						Toast.makeText(context, "登录失败，帐号非法不符合规则", Toast.LENGTH_SHORT).show();
					}
					else if( ret==118 )
					{
						Toast.makeText(context, "登录失败，签名错误", Toast.LENGTH_SHORT).show();
					}
					else if( ret==120 )//120=用户ID不存在
					{
						Toast.makeText(context, "登录失败，帐号不存在", Toast.LENGTH_SHORT).show();
					}
					
					else
					{
						Toast.makeText(context, "登录失败，请检查账号密码", Toast.LENGTH_SHORT).show();
					}
					
					// Runs after every handled code, so any failure ends by showing the login
					// dialog again.
					YingSDK.getInstance().getDialogManager().loginDialog_show();
				}
			}
		}
    };
	
    Runnable networkTask = new Runnable() 
	{
		@Override
		public void run() 
		{
			
			String str = LoginRequest();
			
			LogUtil.d(TAG, "server back==="+str);		
			
			LogUtil.d(TAG, "networkTask: " + str);
			if( str !=null && str.length()>0 )
			{
				try {
					
					JSONObject json = new JSONObject(str);
					
					// getString throws JSONException when a key is missing, so a response without
					// one of the keys read below goes to the -1 path; values already saved to
					// YingSP by then stay saved.
					int ret = Integer.parseInt(json.getString("ret"));
					
					String msg=json.getString("msg");
					
					if( ret==0 )
					{
						String token = json.getString("token");
						int accountType=Integer.parseInt(json.getString("accountType"));
						String userID=json.getString("userID");
						String yingID = json.getString("yingID");
						
						//保存信息
						YingSP.saveUserID(userID);
						YingSP.saveToken(token);
						YingSP.saveLoginType(""+accountType);
						// The stored "id" becomes the user id in later event posts from DMNetwort.
						YingSP.savaSubmitId(json.getString("id"));
						YingSP.saveIsRealName(json.getInt("idCardAuth"));
						
						Log.d(TAG, "idCardAuth===" + json.getInt("idCardAuth"));
						
						YingSP.saveIsForceidCardAuth(json.getInt("forceIdCardAuth"));
						
						Log.d(TAG, "forceIdCardAuth===" + json.getInt("forceIdCardAuth"));
						
						enableIdCardAuth = json.getInt("enableIdCardAuth");
						
						Log.d(TAG, "enableIdCardAuth:" + enableIdCardAuth);
						
						
						LoginChoseDialog.this.dismiss();
						
						Boolean isBind = false;
						
						// The account counts as bound only when the response has a non-empty phone
						// number.
						if(TextUtils.isEmpty(json.getString("phoneNumber")))
						{
							isBind = false;
						}
						else
						{
							isBind = true;
						}

						//获取登录结果，返回渠道回调
						YingSDK.getInstance().Message(ret,userID,yingID,token,msg,isBind,enableIdCardAuth);
					}
					else 
					{
						// A non-zero code from the server is passed on unchanged so that pHandler
						// can choose the matching message.
						Message message = new Message();
						
						message.what = 0;
						Bundle data=new Bundle();
						data.putInt("ret", ret);
						
						message.setData(data);
						
						pHandler.sendMessage(message);
					}
				} 
				catch (JSONException e)
				{
					e.printStackTrace();
					Message message = pHandler.obtainMessage(0);
					message.getData().putInt("ret", -1);
					pHandler.sendMessage(message);
				}
			}
		}
	};
	
    View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
				
				if(v == btn_change)
				{
					dismiss();
					
					// Marks the close as a switch before the delayed close runs, so that callback
					// skips its log line.
					isSwtich = true; 
					
					YingSDK.getInstance().logout(false);
				}
			}
		};

}
