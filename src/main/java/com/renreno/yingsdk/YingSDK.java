/*
 * Singleton entry point that a game calls for login, payment, role-data reporting and logout.
 * onCreate must run first: it stores the host Activity and creates DialogManager and Vo_Ying_Data,
 * which the other methods need, and it fills SdkConstant from a gs.json packed in the APK. Login
 * results come in through Message, which posts to mHandler; the handler then tells the
 * LoginListener, sets isLogin and opens the real-name or binding dialogs. pay validates a
 * PayParam, and a background thread builds, signs and posts the order, then starts PayActivityWeb
 * with request code 2. onActivityResult maps that activity's PayResult extra to a YingErrorCode
 * for the PayListener.
 */
package com.renreno.yingsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.renreno.yingpay.PayActivityWeb;
import com.renreno.yingpay.PayListener;
import com.renreno.yingpay.PayParam;
import com.renreno.yingpay.vopay.Vo_Ying_Data;
import com.renreno.yingsdk.base.BaseApplication;
import com.renreno.yingsdk.login.DialogManager;
import com.renreno.yingsdk.net.HttpsRequest;
import com.renreno.yingsdk.util.FileUtil;
import com.renreno.yingsdk.util.InfoUtil;
import com.renreno.yingsdk.util.LogUtil;
import com.renreno.yingsdk.util.PhoneUtils;
import com.renreno.yingsdk.util.SignUtils;
import com.renreno.yingsdk.util.TimeUtil;
import com.renreno.yingsdk.util.sharepre.YingSP;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class YingSDK {

	private static String TAG = "YingSDK";
	/**
	 * Created lazily by getInstance; every caller shares this one instance and its dialog,
	 * listener and login state.
	 */
	private static YingSDK s_instance = null;
	/**
	 * Static and replaced on every pay call, so only the most recent caller's listener hears the
	 * result.
	 */
	private static PayListener m_payListener;
	private Activity m_context;
	/**
	 * Static, but assigned anew on each onCreate call; getOrder, submitExtraData and the DM report
	 * read app id, channel id and secrets from it.
	 */
	public static Vo_Ying_Data vo_Ying_Data;
	private DialogManager dialogManager;
	public LoginListener m_loginListener;
	public LogoutListener mlogoutlistener;
    /**
     * Holds the most recent login payload parsed by mHandler; the real-name check reads
     * enableIdCardAuth from it.
     */
    public JSONObject jsonObject;

    /**
     * Set in pay before networkTask starts, and read by that task on its worker thread.
     */
    public PayParam m_payParam;
	
	/**
	 * 标识登录的状态
	 */
	boolean isLogin = false;
	
	/**
	 * 获取游戏登录用户的userID
	 */
	private String userID = "";
	
    /**
     * 返回的yingid
     */
    private String yingID = "";
    
    /**
     * 配置文件
     */
    private String setFile = "yingdata.dat";
    
    /**
     * 版本
     */
    private int version = 0;
	
	/**
	 * Creates the instance on first use; later calls return the same object.
	 */
	public static YingSDK getInstance() {
		if (s_instance == null ) {
			s_instance = new YingSDK();
		}
		return s_instance;
	}
	
	/**
	 * 外部窗口打印方法
	 * @param str 需要打印的字符串
	 */
	public void showToastTips(String str) {
		// Uses m_context, so it works only after onCreate has stored an Activity.
		Toast.makeText(m_context, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * 登出接口，当前为空实现
	 */
	public void letUserLogout() {

	}
	
	/**
	 * 1.sdk进行初始化
	 */
	public void onCreate(Activity activity, LogoutListener logoutlistener) {

		this.m_context = activity;
		this.dialogManager = new DialogManager(activity);
		this.vo_Ying_Data = new Vo_Ying_Data(activity);
		this.mlogoutlistener = logoutlistener;
		// Reads the "version" property from the asset config file; if the key is missing or not
		// numeric, Integer.parseInt throws and onCreate stops here.
		this.version = Integer.parseInt((String) FileUtil.getAssetPropConfig(activity, setFile).get("version"));
		LogUtil.d(TAG,"init success");

		// getGsContent returns null after an IO failure and an empty string when no entry matches,
		// and TextUtils.isEmpty treats both as "no gs file".
		String GsContent = getGsContent(m_context.getApplication(),"gs.json");
		if(TextUtils.isEmpty(GsContent)){
			LogUtil.d(TAG,"没有这个gs文件");
		}else{
			try {
				// Each getString throws if its key is absent, so the fields read before the
				// missing key keep their new values and the rest keep their old ones.
				JSONObject gs_json = new JSONObject(GsContent);
				SdkConstant.agentId = gs_json.getString("agentId");
				SdkConstant.secret = gs_json.getString("secret");
				SdkConstant.platform = gs_json.getString("platform");
				SdkConstant.channelId = gs_json.getString("channelId");
				SdkConstant.appId = gs_json.getString("appId");
				SdkConstant.reportUrl = gs_json.getString("reportUrl");
				LogUtil.d(TAG,"gs已赋值");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 获取gs文件内容
	 * @param context
	 * @param gsname
	 * @return
	 */
	private String getGsContent(Context context,String gsname){

		// sourceDir is the path of the installed APK, which is opened as a zip so that entries
		// under META-INF can be read.
		ApplicationInfo appinfo = context.getApplicationInfo();
		String sourceDir = appinfo.sourceDir;
		String filePath = "META-INF/" + gsname;

		ZipFile zipfile = null;
		try {

			zipfile = new ZipFile(sourceDir);
			Enumeration<? extends ZipEntry> entries = zipfile.entries();
			StringBuffer sb = new StringBuffer();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				LogUtil.d(TAG,"entryName==="+name);
				// "META-INF/gs.json"
				if(name.startsWith(filePath)){
				if (entry.getSize() > 0) {
					// Lines are joined without separators, which is fine for JSON; the
					// reader uses the platform default charset.
					BufferedReader br = new BufferedReader(new InputStreamReader(zipfile.getInputStream(entry)));
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					br.close();
				}
                    break;
                } else {
					LogUtil.d(TAG,"正在查找");
				}
			}
			LogUtil.d(TAG,"sb.length()==="+sb.length());
			// This return runs before the finally block, which still closes the zip.
			return sb.toString();
		} catch (IOException e) {
			LogUtil.d(TAG,"IOException==="+e.toString());
			e.printStackTrace();
		} finally {
			if (zipfile != null) {
				try {
					zipfile.close();
				} catch (IOException e) {
					LogUtil.d(TAG,"zipfile error==="+e.toString());
					e.printStackTrace();
				}
			}
		}
		// Reached only when reading the zip threw an IOException.
		return null;
	}
	
	
	
	/**
	 * 2.登录方法
	 * 
	 */
	public void login(LoginListener loginListener) {
		this.m_loginListener = loginListener;

		// These two stored values decide between first-time login and automatic login.
		String loginType = YingSP.getLoginType();
		String userid = YingSP.getUserId();
		LogUtil.d(TAG,"logintype="+YingSP.getLoginType());
		LogUtil.d(TAG,"userId="+YingSP.getUserId());

        /**
         * 判断是否是首次进入游戏
         */
		if (TextUtils.isEmpty(loginType) || TextUtils.isEmpty(userid)) {
			dialogManager.loginDialog_show();
		}else {
			dialogManager.loginchooseDialog_loginAutomatic();
		}
	}

	/**
	 * 测试弹出实名认证的方法
	 */
	public void TestRealName(){
		dialogManager.RealName_Dialog_show();
	}

	/**
	 * 3.发送处理登陆推送消息
	 */
	public void Message(int ret, String userID,String yingID, String token, String msg,Boolean isBind,int enableIdCardAuth) {

		// Packs the login result into a what=0 message so that mHandler delivers it on its own
		// looper, the thread that first called getInstance.
		Message message = new Message();
		message.what = 0;
		// If building the JSON throws, the catch below drops it, nothing is posted and the
		// LoginListener is never called.
		try {
			JSONObject data = new JSONObject();
			data.put("userID", userID);
			data.put("yingID", yingID);
			data.put("token", token);
			data.put("msg", msg);
			data.put("enableIdCardAuth",enableIdCardAuth);
			this.userID = userID;
			this.yingID = yingID;
			Bundle bundle = new Bundle();
			bundle.putInt("ret", ret);
			bundle.putString("data", data.toString());
			message.setData(bundle);
			mHandler.sendMessage(message);
		} catch (Exception e) {

		}
		LogUtil.d(TAG,"userID==="+userID);
		LogUtil.d(TAG,"登录类型Type==="+YingSP.getLoginType());
		LogUtil.d(TAG,"当前登录状态0为登录成功，状态为:==="+ret);

		/**
		 * 弹出访客状态绑定提示界面
		 */
		if (ret == 0) {
			// Parses the stored login type; an empty or non-numeric value makes Integer.valueOf
			// throw.
			final int type = Integer.valueOf(YingSP.getLoginType());
			LogUtil.d(TAG,"type==="+type);
			// The binding prompt is scheduled only for a non-empty user id whose login type is not
			// 1 and that is not yet bound.
			if(userID.length()>0 && type != 1 && !isBind){
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The one-second delay means the what=1 message arrives after the
							// what=0 login message, so the handler has already shown the
							// post-login dialog.
							Thread.sleep(1000);
							Message msg = new Message();
							msg.what = 1;
							Bundle data = new Bundle();
							data.putInt("type",type);
							data.putInt("enableIdCardAuth",enableIdCardAuth);
							msg.setData(data);
							mHandler.sendMessage(msg);
						} catch (Exception e) {
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 * 4.处理服务器的返回信息
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				Bundle data = msg.getData();
				// what 0 carries a login result, what 1 a real-name or binding prompt, and what 2
				// a payment error text to toast.
				if (msg.what == 0) {
					// 登录接口的操作
					if (data != null) {
						int ret = data.getInt("ret");
						String results = data.getString("data");
						try {
							// If the text does not parse, jsonObject keeps the previous payload.
							jsonObject = new JSONObject(results);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						LogUtil.d(TAG, "results received, ret=" + ret);
						LogUtil.d(TAG, "m_loginListener:" + m_loginListener);
						if (m_loginListener != null) {
							// The listener receives the ret code and the raw JSON string, and it
							// is called on failures too.
							m_loginListener.onFinish(ret, results);
						}
						if (ret == 0) {
							isLogin = true;
							// Closes every open dialog before showing the post-login one, so that
							// login screens do not stay stacked.
							dialogManager.DismissAll();
							dialogManager.loginChoseDialog_show();
							/**
							 * 登录类型为1且未实名认证时，按服务端配置弹出实名制弹框
							 */
							if (YingSP.getLoginType().equals("1") && YingSP.getIsRealName() == 0 ) {
								try {
									int enableIdCardAuth = jsonObject.getInt("enableIdCardAuth");
									if (enableIdCardAuth == 1) {
										/**
										 * 服务端开启实名认证 则弹出实名认证弹框
										 */
										YingSDK.getInstance().getDialogManager().RealName_Dialog_show();
									}else {
										/**
										 * 服务端未开启实名认证
										 */
										Log.d(TAG, "服务端未开启实名认证");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

						}
					}
				} else if (msg.what == 1) {
					// 提示绑定界面
					if (data != null) {
						// An empty stored user id means a logout happened after the message was
						// posted, so no prompt is shown.
						if (TextUtils.isEmpty(YingSP.getUserId())){
							LogUtil.d(TAG,"未弹出绑定界面时候，解决顶部提示栏快速切换账号按钮闪退的bug");
						}else {
							// The real-name prompt takes priority: binding is offered only when it
							// is not needed.
							if (YingSP.getIsRealName() == 0 && data.getInt("enableIdCardAuth") == 1){
								/**
								 * 如果未认证，并且服务器开启了实名认证
								 */
								YingSDK.getInstance().getDialogManager().RealName_Dialog_show();
							}else {
								Log.d(TAG, "=========未认证并且服务器关闭实名认证（情况一）==========");
								Log.d(TAG, "=========已认证不用管服务端返回什么情况（情况二三）======");
								int type = data.getInt("type");

								Boolean noTips = YingSP.getNoTips();
								LogUtil.d(TAG, "noTips:" + noTips);
								LogUtil.d(TAG, "YingSP.getCurrentTimeMills()"+YingSP.getCurrentTimeMills());
								// "No more tips" suppresses the prompt only on the day it was
								// chosen. For example, if it was saved at 23:00 and this runs at
								// 01:00 the next day, isSameDay is false and the prompt shows
								// again.
								if (noTips && !TextUtils.isEmpty(YingSP.getCurrentTimeMills())) {
									boolean isSameDay = TimeUtil.isSameDay(System.currentTimeMillis(),
											Long.parseLong(YingSP.getCurrentTimeMills()), TimeZone.getDefault());
									// 同一天内用户选择了不再提示则跳过，type==2弹出手机绑定，其余弹出访客绑定
									if (isSameDay) {
										LogUtil.d(TAG,"同一天,用户点击了不再提示");
									} else {
										// Type 2 gets the phone-binding dialog; any other type
										// gets the guest-binding dialog.
										if (type == 2) {
											YingSDK.getInstance().getDialogManager().BindPhoneDialog_show();
										} else {
											YingSDK.getInstance().getDialogManager().BindPhoneGuestDialog_show();
										}
									}

								} else {

									LogUtil.d(TAG,"登录成功,提示绑定");
									// Clears any leftover "no more tips" flag when no timestamp is
									// stored or the flag is off.
									YingSP.savaNoTips(false);
									if (type == 2) {
										YingSDK.getInstance().getDialogManager().BindPhoneDialog_show();
									} else {
										LogUtil.d(TAG, "typ=================e:" + type);
										YingSDK.getInstance().getDialogManager().BindPhoneGuestDialog_show();
									}
								}
							}

						}

					}
				} else if (msg.what == 2) {
					// 支付推送消息处理
					if (data != null) {
						String msgdata = data.getString("msgdata");
						// Shown on the handler's thread, because networkTask runs on a worker
						// thread.
						Toast.makeText(m_context, msgdata, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};

	/**
	 * 5.sdk提供支付接口
	 */
	public void pay(PayParam payParam, PayListener payListener) {
		m_payListener = payListener;
		m_payParam = payParam;
		// 判断是否登录
		if (!isLogin) {
			LogUtil.d(TAG,"未登录");
			Toast.makeText(m_context,"请先登录",Toast.LENGTH_LONG).show();
			return;
		}
		
		// 判断pay传过来的值是否有效
		if (!payParam.isValid()) {
            LogUtil.e(TAG, "pay param is not valid, failed");
            return;
        }
		LogUtil.d(TAG,"payParam.toString()="+payParam.toString());
		
		// 判断金额的值
		boolean isMoneyF_One = Pattern.matches(SdkConstant.MONEY_ONE, payParam.getMoney() + "");
		boolean isMoneyF_Two = Pattern.matches(SdkConstant.MONEY_TWO, payParam.getMoney() + "");
		if (!isMoneyF_One && !isMoneyF_Two) {
			LogUtil.e(TAG, "pay money(int) is failed");
			return;
		}
		
		// 判断订单号
    	boolean isOrderID = Pattern.matches(SdkConstant.CPORDERID_PREG, payParam.getCpOrderID());
    	if (!isOrderID) {
    		LogUtil.e(TAG, "pay cpOrderID is ERROR");
    		return;
    	}

		// The order request runs on a new thread because Android does not allow network calls on
		// the main thread.
		new Thread(networkTask).start();
	}
	
    /**
     * 获取订单并拉起H5支付界面
     */
    Runnable networkTask = new Runnable() {
        @Override
        public void run() {
            // getOrder returns an empty string when the request fails; the JSONObject constructor
            // then throws, and the catch below reports YEC_PAY_FAILED to the PayListener.
            String str = getOrder(m_payParam);
            LogUtil.d(TAG,"支付之前获取订单 "+str);
	        try {
		        JSONObject re_json = new JSONObject(str);
		        if(re_json != null && re_json.getInt("ret") == 0){

			        String confirmPayUrl = re_json.getString("url");
			        LogUtil.d(TAG,"====start pay====");
			        Intent mIntent = new Intent(m_context, PayActivityWeb.class);
			        mIntent.setAction(Intent.ACTION_VIEW);
			        mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			        mIntent.putExtra("H5_PAY_URL", confirmPayUrl);
			        // Request code 2 is the code that onActivityResult checks before it reads
			        // PayResult.
			        m_context.startActivityForResult(mIntent, 2);
			        LogUtil.d(TAG,"====end====");

		        }else if(re_json != null){
			        String msg_data = re_json.getString("msg");

			        // A non-zero ret sends the server's msg text to mHandler as what 2, where it
			        // is shown as a toast.
			        Message msg = mHandler.obtainMessage();
			        msg.what = 2;
			        Bundle data = new Bundle();
			        data.putString("msgdata", msg_data);
			        msg.setData(data);
			        mHandler.sendMessage(msg);

		        }

	        } catch (JSONException e) {
		        e.printStackTrace();
		        m_context.runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
				        onPayResult(YingErrorCode.YEC_PAY_FAILED);
			        }
		        });
	        }

        }
    };
    
    private String getOrder(PayParam payParam) {
        // Collects the order fields that the server receives; every entry except sign is also part
        // of the signed query string.
        HashMap<String,String> hashMap = new HashMap<String, String>();
        hashMap.put("channelID", vo_Ying_Data.getYing_ChannelID());
        hashMap.put("cpOrderID", payParam.getCpOrderID());
        hashMap.put("extension", payParam.getExtension());
        hashMap.put("gameCallbackUrl", payParam.getGameCallbackUrl());
        hashMap.put("money", payParam.getMoney() + "");
        JSONObject payPlatformData = new JSONObject();
		try {
			payPlatformData.put("subject", payParam.getProductName());
			// subject carries the product name and body carries the product id.
			payPlatformData.put("body", payParam.getProductID());
		} catch (JSONException e) {
			e.printStackTrace();
		}
        hashMap.put("payPlatformData", payPlatformData.toString());
        hashMap.put("productID", payParam.getProductID());
        // ts is in seconds here, while submitExtraData sends milliseconds.
        hashMap.put("ts", ((System.currentTimeMillis() / 1000) + ""));
        hashMap.put("userID", payParam.getUserID());
        hashMap.put("yingID", payParam.getYingID());
	    hashMap.put("serverID",payParam.getServerID());
	    hashMap.put("serverName",payParam.getServerName());
	    hashMap.put("roleID",payParam.getRoleID());
	    hashMap.put("roleName",payParam.getRoleName());

        LogUtil.d(TAG,"hashMap==="+hashMap.toString());

	    /**
	     * 热云支付
	     */
	    String _deviceid = PhoneUtils.getImei(m_context);
	    String _transactionid = payParam.getCpOrderID();
	    String _currencytype = "CNY";
	    String _currencyamount = payParam.getMoney();
	    String _imei = PhoneUtils.getImei(m_context);
	    String _androidid = "_androidid";
	    String _ip = PhoneUtils.getIPV4LocalIpAddress();
	    String _ipv6 = PhoneUtils.getIPV6LocalIpAddress();
	    String _tz = "+8";
	    String _rydevicetype = PhoneUtils.getBrand(m_context);
	    String _ryosversion = PhoneUtils.getDeviceVersion(m_context);
	    String _app_version = "1.0.0";
	    String _lib_version = "1.0.0";
	    String _timestamp = System.currentTimeMillis() +"";

	    // Builds an "ad" JSON object with two nested blocks of device identifiers, network
	    // addresses and manifest metadata values; its string form is added as one more signed
	    // parameter.
	    JSONObject json = new JSONObject();
        try {
            JSONObject reYun = new JSONObject();
            // getMetaData may give null or the text "null", which is put into the JSON as it is.
            String ReYun_Appkey =  getMetaData(m_context.getApplicationContext(), "ReYunSDK_Appkey");
		    Log.d(TAG, "支付时 ReYun_Appkey===" + ReYun_Appkey);
		    reYun.put("appid", ReYun_Appkey);
            reYun.put("who",payParam.getUserID());

            JSONObject context = new JSONObject();
            context.put("_deviceid", _deviceid);
            context.put("_transactionid", _transactionid);
            context.put("_currencytype", _currencytype);
            context.put("_currencyamount", _currencyamount);
            context.put("_imei", _imei);
            context.put("_androidid", _androidid);
            context.put("_ip", _ip);
            context.put("_ipv6", _ipv6);
            context.put("_tz", _tz);
            context.put("_rydevicetype", _rydevicetype);
            context.put("_ryosversion", _ryosversion);
            context.put("_app_version", _app_version);
            context.put("_lib_version", _lib_version);
            context.put("_timestamp", _timestamp);

            reYun.put("context", context);

            json.put("ReYun", reYun);

            JSONObject toutiao = new JSONObject();

		    String TouTiao_Appid = getMetaData(m_context.getApplicationContext(), "TouTiaoSDK_Appid");
		    String TouTiao_AppName = getMetaData(m_context.getApplicationContext(), "TouTiaoSDK_AppName");

		    Log.d(TAG, "支付时 TouTiao_Appid===" + TouTiao_Appid);
		    Log.d(TAG, "支付时 TouTiao_AppName===" + TouTiao_AppName);

            toutiao.put("appid",TouTiao_Appid);
		    toutiao.put("appname", TouTiao_AppName);

            JSONObject user = new JSONObject();
            user.put("udid", _deviceid);
            user.put("openudid", "androidid");
            user.put("build_serial", PhoneUtils.getAndroidId());

            toutiao.put("user", user);
            toutiao.put("app_package", m_context.getPackageName());


            json.put("TouTiao", toutiao);

		    Log.d(TAG, "所有的json===" + json);

            hashMap.put("ad", json.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The sign is computed over the map before the sign key is added, so it never covers
        // itself.
        String queryStr = InfoUtil.makeQueryString(hashMap);
        String sign = InfoUtil.makeSign(queryStr, vo_Ying_Data.getYing_AppSecret());
        hashMap.put("sign", sign);
        // The endpoint is the SdkConstant base URL with the app id appended.
        String H5url = SdkConstant.H5_Pay_URL + vo_Ying_Data.getYing_AppID();
        LogUtil.d(TAG, "H5url===" + H5url);
        String res = "";
        try {
            res = HttpsRequest.doHttpsPost(H5url, hashMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Empty when doHttpsPost threw; otherwise the raw response body.
        return res;
    }

    /**
     * 支付结果回调
     */
    public void onPayResult(YingErrorCode ret) {
        // Needs pay to have run first, because m_payListener is assigned only there.
        m_payListener.onFinish(ret.value());
    }

	/**
	 * 6.游戏数据上报
	 * @param opType 操作类型
	 * @param roleID 角色ID
	 * @param roleLevel 角色等级
	 * @param roleName 角色名称
	 * @param serverID 所属区服ID
	 * @param serverName 所属区服名称
	 */
	public void submitExtraData(int opType,String roleID,String roleLevel,String roleName,String serverID,String serverName) {

		LogUtil.d(TAG,"YingSP.getUserId()==="+YingSP.getUserId());
		LogUtil.d(TAG,"YingSP.getSubmitId()==="+YingSP.getSubmitId());

		final HashMap<String,String> hashMap = new HashMap<String, String>();

		/**
		 * 仅在已登录且存在上报id时上报
		 */
		String deviceID = Settings.System.getString(m_context.getContentResolver(),
			Settings.Secure.ANDROID_ID);
		// Nothing is sent unless both a user id and a submit id are stored; the caller is given no
		// sign of the skip.
		if(!TextUtils.isEmpty(YingSP.getUserId()) && !TextUtils.isEmpty(YingSP.getSubmitId())){

			hashMap.put("id",YingSP.getSubmitId());
			hashMap.put("appID", vo_Ying_Data.getYing_AppID()+"");
			hashMap.put("channelID", vo_Ying_Data.getYing_ChannelID()+"");
			hashMap.put("deviceID",deviceID+"");

			hashMap.put("opType", opType+"");
			hashMap.put("roleID",roleID);
			hashMap.put("roleLevel",roleLevel);
			hashMap.put("roleName",roleName);
			hashMap.put("serverID",serverID);
			hashMap.put("serverName",serverName);


			// ts is in milliseconds, and the sign here comes from SignUtils rather than the
			// InfoUtil used in getOrder.
			hashMap.put("ts", System.currentTimeMillis() + "");
			String queryStr = SignUtils.makeQueryString(hashMap);
			String sign = SignUtils.makeSign(queryStr, vo_Ying_Data.getYing_AppSecret());
			hashMap.put("sign", sign);


			LogUtil.d(TAG,"hashMap.toString()==="+hashMap.toString());
			LogUtil.d(TAG,"URL======"+ SdkConstant.Updata_Info_URL + vo_Ying_Data.getYing_AppID());
			// Posted on a worker thread; the server reply is only logged.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String result = HttpsRequest.doHttpsPost(SdkConstant.Updata_Info_URL + vo_Ying_Data.getYing_AppID(), hashMap);
						LogUtil.d(TAG,"HttpsRequest.Submit Server Back: "+result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

	}


	/**
	 * 7.退出登录处理
	 **/
	public void logout(Boolean isNeedPop){
		// With no stored user id, the call ends after the toast and the LogoutListener is not
		// called.
		if (TextUtils.isEmpty(YingSP.getUserId())) {
			Toast.makeText(m_context, "您还未登录，请先登录", Toast.LENGTH_SHORT).show();
			LogUtil.d(TAG,"您还未登录，请先登录");
			return;
		}


		if (isNeedPop) {
			// Cancel just closes the dialog; only Confirm runs logoutDetail and then the listener.
			new AlertDialog.Builder(m_context).setTitle("确认注销框")
					.setMessage("您真的要注销吗？")
					.setNegativeButton("取消", null)
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							logoutDetail();
							// The listener is called after the stored session is cleared and the
							// login dialog is shown again.
							mlogoutlistener.onlogout(true);

						}
					}).show();
		}else {
			logoutDetail();
			mlogoutlistener.onlogout(true);
		}
	}


	/*
	注销内容
	*/
	private void logoutDetail() {
		LogUtil.d(TAG, "logout");
		// Clearing user id and login type makes the next login call show the first-time dialog,
		// not the automatic login.
		YingSP.saveUserID("");
		YingSP.saveToken("");
		YingSP.saveLoginType("");
		YingSP.savaSubmitId("");
		YingSP.saveIsRealName(0);
		isLogin = false;
		//登出后清楚所有的窗口
		dialogManager.DismissAll();
		// Reopens the login dialog right away, so the user is never left without one after logging
		// out.
		getInstance().getDialogManager().loginDialog_show();
	}


	/**
	 * 初始化DM数据统计SDK
	 */
	private void initDM() {
		// Called from onResume, so every resume sends another sdk_init report.
		new Thread(DMNetwort).start();
	}


	/**
	 * 上报DM初始化数据
	 */
	Runnable DMNetwort = new Runnable() {
		@Override
		public void run() {

			try {
				Log.d(TAG, "initDM");
				String ename = "sdk_init";
				String app_id = vo_Ying_Data.getDM_Appid();
				String channel_id = vo_Ying_Data.getYing_ChannelID();
				String device_id = PhoneUtils.device_id;
				String device_dpi = PhoneUtils.device_dpi;
				String device_type = PhoneUtils.device_type;
				String imei = PhoneUtils.imei;
				String device_os = "1";
				String device_osver = PhoneUtils.version;
				String mac = PhoneUtils.macAdress;
				String ip = PhoneUtils.ip;
				String network = PhoneUtils.netType;
				String sdkver = SdkConstant.SDK_VERSION;
				// The sign is the md5 of the DM app id joined with the DM app key.
				String sign = SignUtils.md5(app_id + vo_Ying_Data.getDM_AppKey(), "MD5");
				Map<String, String> dmap = new HashMap<>();
				dmap.put("ename", ename);
				dmap.put("app_id", app_id);
				dmap.put("channel_id", channel_id);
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

				// Any failure here, network or otherwise, is caught by the empty catch below, so
				// it is silent.
				String res = HttpsRequest.doHttpsPost(SdkConstant.DM_INIT_URL, dmap);
				Log.d(TAG, "DM初始化服务端返回" + res);
			} catch (Exception e) {
			}
		}
	};
	
	/**
	 * 8.下面的接口是sdk对外部所提供的功能
	 */
	public void onRestart() {

	}

	public void onResume() {
		Log.d(TAG, "====onResume====");
		try {
			// Runs BaseApplication init and then the DM report each time the host resumes; an
			// exception from either is only logged.
			BaseApplication.getInstance().init(m_context);
			Log.d(TAG, "准备上报DM后台初始化");
			initDM();
		}catch (Exception e) {
			LogUtil.d(TAG,"初始化e==="+e.toString());
		}
	}

	public void onPause() {

	}

	public void onStop() {

	}

	/* Destroy the dialog */
	public void onDestroy() {
		//应用结束所有窗口关闭
		if (dialogManager != null) {
			// dialogManager is null until onCreate, hence the check.
			dialogManager.DismissAll();
		}
		LogUtil.d(TAG,"onDestroy");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.d(TAG,"onActivityResult requestCode : " + requestCode
				+ "    resultCode : " + resultCode + "     data: ");
		// A null Intent ends here, so the PayListener gets no result.
		if (data == null) {
			LogUtil.d(TAG,"data == null");
		}else if (requestCode == 2) {
			// Maps PayResult 0, 1 and 2 to success, user cancel and failure; any other value
			// reports a generic finish.
			int ret = data.getExtras().getInt("PayResult");
			if (ret == 0) {
				LogUtil.d(TAG,"支付成功");
				onPayResult(YingErrorCode.YEC_SUCCESS);
			}else if(ret == 1){
				LogUtil.d(TAG,"支付取消");
				onPayResult(YingErrorCode.YEC_PAY_USER_CANCEL);
			}else if(ret == 2){
				LogUtil.d(TAG,"支付失败");
				onPayResult(YingErrorCode.YEC_PAY_FAILED);
			}else {
				LogUtil.d(TAG,"支付过程完毕,包含成功，取消，支付错误");
				onPayResult(YingErrorCode.YEC_PAY_FINISH);
			}
		}
	}

	public void onNewIntent(Intent intent) {
		LogUtil.d(TAG ,"onNewIntent");
	}

	public LoginListener getLoginListener(){
		return m_loginListener;
	}
	
	public Vo_Ying_Data getVo_Ying_Data(){
		return vo_Ying_Data;
	}
	
	public DialogManager getDialogManager(){
		return dialogManager;
	}
	
	public Activity getContext(){
		return m_context;
	}
	
	public boolean isLogin(){
		return isLogin;
	}
	
	/**
	 * 拉起和本地账号不一致，询问用户使用哪个账号
	 */
	public void showDiffLogin(){
		//弹窗
		m_context.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
				builder.setTitle("异账号提示");
				builder.setMessage("你当前拉起的账号与你本地的账号不一致，请选择使用哪个账号登陆：");
				builder.setPositiveButton("本地账号",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showToastTips("选择使用本地账号");
					}
				});
				builder.setNeutralButton("拉起账号",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showToastTips("选择使用拉起账号");
				}});
				builder.show();
			}
		});
	}
	
	/**
	 * 拷贝assest下的文件到SD卡
	 * @param context
	 * @param oldPath
	 * @param newPath
	 * @return
	 */
	public boolean copyApkFromAssets(Context context, String oldPath, String newPath) {	
		LogUtil.d(TAG,"copyApkFromAssets  ："+newPath);  
        boolean isSuccess = false;  
        try {  
            // Copies in 1024-byte chunks; createNewFile's result is ignored, and FileOutputStream
            // truncates an existing file.
            InputStream is = context.getAssets().open(oldPath);
            File file = new File(newPath); 
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            byte[] temp = new byte[1024];
            int i = 0;
            while ((i = is.read(temp)) > 0) {
                fos.write(temp, 0, i);
            }
            fos.close();
            is.close();  
            // true is reached only when every chunk has been written and both streams have been
            // closed.
            isSuccess = true;  
        } catch (IOException e) {
            e.printStackTrace();
        } 
        return isSuccess;  
    }

	public void ApplicationOnCreat(Application application) {
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Passes permission results through to BaseApplication unchanged.
		BaseApplication.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Returns null when the manifest has no meta-data bundle or the package lookup fails.
	 */
	public String getMetaData(Context context,String string) {
		String name = null;
		try {
			Log.d(TAG, "metaDataName===" + string);
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(ai.metaData !=null) {
				// For a missing key the bundle gives null, and String.valueOf turns that into the
				// text "null", not into a null reference.
				name = String.valueOf(ai.metaData.get(string));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "e==" + e.toString());
			e.printStackTrace();
		}
		return name;
	}
}
