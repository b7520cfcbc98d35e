/*
 * Logs a player in as a guest, either by quick login with a cached user ID or by registering a new
 * guest account with the server. login() picks the path and runs it on a new thread. Each path
 * sends a signed HTTPS GET, parses the JSON reply, caches the account data in YingSP and reports
 * the result through YingSDK.getInstance().Message. A failed reply is also shown as a toast
 * through mHandler. After a successful registration the user is also reported to the GS and DM
 * statistics endpoints, and the worker threads write isBind and enableIdCardAuth before passing
 * them to the callback.
 */
package com.renreno.yingsdk.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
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

public class GuestLogin {
	// 日志
	public final String LOG_TAG = "GuestLogin";

	// 返回的信息
	String userID = null;
	String token = null;

	// 上下文
	Context context;

	/**
	 * The system ANDROID_ID, read by registerRequest and QuickLoginRequest; QuickLoginRequest
	 * sends it as the device ID when deviceID is empty.
	 */
	private String androidId;
	private String deviceID;

	/**
	 * Holds the first instance created, so the Context passed on later getInstance calls is
	 * ignored.
	 */
	private static GuestLogin s_instance = null;
	/**
	 * These are written by the worker threads and passed to every callback, including failure
	 * callbacks, where they still hold the values from the last successful login.
	 */
	private boolean isBind;
	private int enableIdCardAuth;

	public GuestLogin(Context context) {
		this.context = context;
	}

	/**
	 * 返回对游客登陆的对象
	 * 
	 * @param context
	 * @return
	 */
	public static GuestLogin getInstance(Context context) {
		if (s_instance == null) {
			s_instance = new GuestLogin(context);
		}
		return s_instance;
	}

	/**
	 * 发送http游客登录
	 */
	public void login() {
		// Quick login needs both a cached user ID and a cached login type of "3", the same guest
		// type sent as "type" in both requests; otherwise a new guest account is registered.
		if (null != YingSP.getLoginType()
				&& null != YingSP.getUserId()
				&& "3".equals(YingSP.getLoginType())) {
			LogUtil.d(LOG_TAG, "游客快速登录");
			// Each call starts its own thread, so the YingSDK callback runs on that worker thread
			// rather than on the caller's thread.
			new Thread(QuickLoginTask).start();
		} else {
			LogUtil.d(LOG_TAG, "去服务器获取游客的userid");
			new Thread(networkTask).start();
		}

	}

	Runnable networkTask = new Runnable() {
		@Override
		public void run() {
			// registerRequest returns "" when the request throws; new JSONObject("") then throws a
			// JSONException that is caught below, which reports the failure with ret -1.
			String result = registerRequest();
			if (result.length() >= 0) {
				try {
					JSONObject serverData = new JSONObject(result);
					LogUtil.d(LOG_TAG, serverData.toString());

					if (serverData != null) {
						// 返回码
						int code = Integer.parseInt(serverData.getString("ret"));
						// 信息
						String msg = serverData.getString("msg");

						// A "ret" of 0 means success, and any other value goes to the failure
						// branch. Every getString/getInt below throws if its key is missing, which
						// ends in the failure callback of the catch below.
						if (code == 0) {
							
							String userId = serverData.getString("userID");
							String token = serverData.getString("token");
							String yingId = serverData.getString("yingID");
							int accountType = Integer
									.parseInt(serverData.getString("accountType"));

							// 打印登录用户返回信息
							LogUtil.d(LOG_TAG, "userID=" + userId);
							LogUtil.d(LOG_TAG, "yingID=" + yingId);
							LogUtil.d(LOG_TAG, "accountType=" + accountType);

							// 缓存登录成功的数据
							YingSP.saveUserID(userId);
							YingSP.saveToken(token);
							YingSP.saveLoginType(accountType + ""); 
							// The "id" value must be cached before the DM thread starts, because
							// DMNetwort reads it back with YingSP.getSubmitId() as its userid.
							YingSP.savaSubmitId(serverData.getString("id"));
							YingSP.saveIsRealName(serverData.getInt("idCardAuth"));
							Log.d(LOG_TAG,"idCardAuth===" +serverData.getInt("idCardAuth"));
							YingSP.saveIsForceidCardAuth(serverData.getInt("forceIdCardAuth"));
							Log.d(LOG_TAG,"forceIdCardAuth===" +serverData.getInt("forceIdCardAuth"));
							enableIdCardAuth=serverData.getInt("enableIdCardAuth");
							Log.d(LOG_TAG,"enableIdCardAuth:"+enableIdCardAuth);
							
							
							// The account counts as bound when the reply carries a non-empty
							// phoneNumber.
							if(!TextUtils.isEmpty(serverData.getString("phoneNumber"))){
								isBind=true;
							}else{
								isBind=false;
							}
							// The GS upload runs synchronously on this worker thread, so the
							// success callback waits until that request finishes or fails.
							uploadGsRequest(userId);

							// --------DM注册数据上传
							new Thread(DMNetwort).start();
							// The callback comes after all the YingSP writes, so code it triggers
							// reads the new login data.
							YingSDK.getInstance().Message(code, userId, yingId, token,
									msg,isBind,enableIdCardAuth);

						} else {
							YingSDK.getInstance().Message(code, "", "", "", msg,isBind,enableIdCardAuth);
							// The toast is passed to mHandler because Toast needs a Looper thread,
							// and this code runs on a plain worker thread.
							Message smsg = mHandler.obtainMessage();
							smsg.what = 0;
							Bundle bundle = new Bundle();
							bundle.putString("msgdata", serverData.getString("msg"));
							smsg.setData(bundle);
							mHandler.sendMessage(smsg);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
					YingSDK.getInstance().Message(-1, "", "", "", SdkConstant.NET_ERROR_MSG, isBind, enableIdCardAuth);
					Message smsg = mHandler.obtainMessage(0);
					smsg.getData().putString("msgdata", SdkConstant.NET_ERROR_MSG);
					mHandler.sendMessage(smsg);
				}
			}
		}
	};
	
	/**
	 * 消息提示
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The text comes from the "msgdata" key, which both login tasks fill with the server's
			// "msg". The no-argument Handler is bound to the Looper of the thread that built this
			// instance.
			if (msg != null) {
				Bundle bundle = msg.getData();
				String msgdata = bundle.getString("msgdata");
				Toast.makeText(context, msgdata, Toast.LENGTH_SHORT).show();
			}
		}
	};

	Runnable DMNetwort = new Runnable() {
		@Override
		public void run() {
			try {
				Log.d(LOG_TAG, "register success start DM submit");

				String ename = "sdk_registe_cb ";// 事件名称
				String app_id = YingSDK.vo_Ying_Data
						.getDM_Appid(); // DM 中心分配的APP唯一ID
				String channel_id = YingSDK.vo_Ying_Data
						.getYing_ChannelID();// 渠道唯一标识(选定了渠道包的，传入指定的渠道)
				// This reads the "id" that networkTask cached just before starting this thread.
				String userid = YingSP.getSubmitId();// 用户ID
				String device_id = PhoneUtils.device_id;// 设备唯一标识
				String device_dpi = PhoneUtils.device_dpi;// 手机屏幕分辨率 格式：宽
															// x 高 例如：250x400
				String device_type = PhoneUtils.device_type;// 手机CPU型号
				String imei = PhoneUtils.imei;// 手机IMEI号
				String device_os = "1";// 操作系统类型 1->android 2->ios
				String device_osver = PhoneUtils.version;// 操作系统版本
				String mac = PhoneUtils.macAdress;// 手机MAC地址
				String ip = PhoneUtils.ip;// 客户端IP
				String network = PhoneUtils.netType;// 网络情况
				String sdkver = SdkConstant.SDK_VERSION;// sdk版本号 例如：1.0.0
				// The signature is md5(app_id + DM app key), with no timestamp or user data in it,
				// so it is the same for every request.
				String sign = SignUtils.md5(app_id
						+ YingSDK.vo_Ying_Data
								.getDM_AppKey(), "MD5"); // 验证码计算 md5(app_id+app_key)

				Map dmap = new HashMap();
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

				Log.d(LOG_TAG, "dmap:" + dmap.toString());
				// The reply is only logged, and any exception is swallowed, so a DM failure never
				// changes the login result.
				String resultStr = HttpsRequest.doHttpsPost(
						SdkConstant.DM_LOGIN_REGISTER_URL, dmap);
				Log.d(LOG_TAG, "DM注册返回" + resultStr);
			} catch (Exception ex) {

			}
		}
	};

	/**
	 * 注册请求
	 */
	private String registerRequest() {
		// 获取设备号
		androidId = Settings.System.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		LogUtil.d(LOG_TAG, "androidId=" + androidId);

		// "ts" is in seconds: for example, 1700000000123 ms / 1000 gives "1700000000".
		HashMap<String, String> hashMap = new HashMap<String, String>();
		// 注册是类型 3 是游客
		hashMap.put("type", "3");
		// 时间戳 单位秒
		hashMap.put("ts", System.currentTimeMillis() / 1000 + "");
		// 渠道号
		hashMap.put("channelID", YingSDK.getInstance().getVo_Ying_Data()
				.getYing_ChannelID());
		// 设备id
		hashMap.put("deviceID", androidId);

		// appsecret
		String appsecret = YingSDK.getInstance().getVo_Ying_Data()
				.getYing_AppSecret();

		// 拼接字符串
		String sortMake = InfoUtil.makeQueryString(hashMap);
		// 获取签名
		String sign = InfoUtil.makeSign(sortMake, appsecret);
		// 完成待发送的地址请求
		sortMake += "&sign=" + sign;

		LogUtil.d(LOG_TAG, "===Guest Register===");
		// 完全体网址
		String interfaceUrl = SdkConstant.Registered_URL + YingSDK.getInstance().getVo_Ying_Data().getYing_AppID() + "?" + sortMake;
		// This stays "" if the GET throws, and the caller then fails while parsing it.
		String resultStr = "";
		LogUtil.d(LOG_TAG, "url=" + interfaceUrl);
		try {
			// 发送https请求
			resultStr = HttpsRequest.doHttpsGet(interfaceUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultStr;
	}
	
	/**
	 * GS统计数据上传
	 */
	private String uploadGsRequest(String userId) {
		// Returns null when any GS setting is missing or when the POST throws.
		String resultStr = null;
		if (SdkConstant.platform == null || SdkConstant.appId == null
				|| SdkConstant.channelId == null
				|| SdkConstant.agentId == null
			){
			LogUtil.d(LOG_TAG, "还未用GS打包，无法统计GS功能");
		} else {
			// This timestamp is in milliseconds, unlike the second-based "ts" used by the login
			// requests.
			String timestamp = "" + System.currentTimeMillis();
			HashMap<String, String> hashMap = new HashMap<String, String>();

			hashMap.put("user_id", userId);
			hashMap.put("channel_id", SdkConstant.channelId);
			hashMap.put("app_id", SdkConstant.appId);
			hashMap.put("agent_id", SdkConstant.agentId);
			hashMap.put("platform", SdkConstant.platform);
			hashMap.put("timestamp", timestamp);

			// 拼接字符串
			String sortMake = InfoUtil.makeQueryStringGS(hashMap);
			// 获取签名
			String sign = InfoUtil.makeSignGS(sortMake, SdkConstant.secret);

			// The sign is added after it has been computed from the other six entries, so it is
			// not part of the signed string.
			hashMap.put("sign", sign);
			

			String interfaceUrl = SdkConstant.reportUrl;

			try {
				LogUtil.d(LOG_TAG, "url===" + interfaceUrl);
				LogUtil.d(LOG_TAG, "hashMap===" + hashMap.toString());
				resultStr = HttpsRequest.doHttpsPost(interfaceUrl, hashMap);
				LogUtil.d(LOG_TAG, "Gs  server return===" + resultStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return resultStr;
	}

	/**
	 * 登录---游客自动登录
	 */
	private String QuickLoginRequest() {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		userID = YingSP.getUserId();
		androidId = Settings.System.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		try {
			hashMap.put("type", "3");
			hashMap.put("userID", userID);
			// An empty or null deviceID falls back to androidId, the device ID that registration
			// sends too.
			if (!TextUtils.isEmpty(deviceID)) {
				hashMap.put("deviceID", deviceID);
			} else {
				hashMap.put("deviceID", androidId);
			}

			hashMap.put("channelID", YingSDK.getInstance().getVo_Ying_Data()
					.getYing_ChannelID());

			// 时间戳 单位秒
			hashMap.put("ts", System.currentTimeMillis() / 1000 + "");

			LogUtil.d(LOG_TAG, "hashMap=" + hashMap.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// appsecret
		String appsecret = YingSDK.getInstance().getVo_Ying_Data()
				.getYing_AppSecret();

		// 拼接字符串
		String sortMake = InfoUtil.makeQueryString(hashMap);
		// 获取签名
		String sign = InfoUtil.makeSign(sortMake, appsecret);
		// 完成待发送的地址请求
		sortMake += "&sign=" + sign;

		LogUtil.d(LOG_TAG, "=====Guest QuickLoginRequest=======");
		// 拼凑完整的请求地址
		String interfaceUrl = SdkConstant.Login_URL + YingSDK.getInstance().getVo_Ying_Data().getYing_AppID() + "?" + sortMake;
		LogUtil.d(LOG_TAG, "url : " + interfaceUrl);
		String resultStr = "";
		try {
			// 发送https请求
			resultStr = HttpsRequest.doHttpsGet(interfaceUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultStr;
	}

	Runnable QuickLoginTask = new Runnable() {
		@Override
		public void run() {
			// As in registration, an empty result makes the JSONObject constructor throw, and the
			// catch below reports the failure with ret -1.
			String result = QuickLoginRequest();
			JSONObject serverData;
			try {
				serverData = new JSONObject(result);
				if (serverData != null) {
					// 返回码
					int code = Integer.parseInt(serverData.getString("ret"));
					// 信息
					String msg = serverData.getString("msg");
					// Only "ret" 0 is treated as success, and a missing key in the reply throws
					// into the failure callback of the catch below.
					if (code == 0) {
						String token = serverData.getString("token");
						String yingId = serverData.getString("yingID");
						int accountType = Integer.parseInt(serverData.getString("accountType"));

						// 缓存登录成功的数据
						YingSP.saveUserID(userID);
						YingSP.saveToken(token);
						YingSP.saveLoginType(accountType + "");
						YingSP.savaSubmitId(serverData.getString("id"));
						YingSP.saveIsRealName(serverData.getInt("idCardAuth"));
						Log.d(LOG_TAG,"idCardAuth===" +serverData.getInt("idCardAuth"));
						YingSP.saveIsForceidCardAuth(serverData.getInt("forceIdCardAuth"));
						Log.d(LOG_TAG,"forceIdCardAuth===" +serverData.getInt("forceIdCardAuth"));
						enableIdCardAuth=serverData.getInt("enableIdCardAuth");
						Log.d(LOG_TAG,"enableIdCardAuth:"+enableIdCardAuth);
						
						if(!TextUtils.isEmpty(serverData.getString("phoneNumber"))){
							isBind=true;
						}else{
							isBind=false;
						}

						// 直接返回给开发者，通知登录成功
						YingSDK.getInstance().Message(code, userID, yingId,
								token, msg,isBind,enableIdCardAuth);
					} else {
						// On failure, the toast is queued before the callback, which gets empty
						// IDs and token along with the server's msg.
						Message smsg = mHandler.obtainMessage();
						smsg.what = 0;
						Bundle bundle = new Bundle();
						bundle.putString("msgdata", serverData.getString("msg"));
						smsg.setData(bundle);
						mHandler.sendMessage(smsg);
						YingSDK.getInstance().Message(code, "", "", "", msg,isBind,enableIdCardAuth);

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				YingSDK.getInstance().Message(-1, "", "", "", SdkConstant.NET_ERROR_MSG, isBind, enableIdCardAuth);
				Message smsg = mHandler.obtainMessage(0);
				smsg.getData().putString("msgdata", SdkConstant.NET_ERROR_MSG);
				mHandler.sendMessage(smsg);
			}
		}
	};
}
