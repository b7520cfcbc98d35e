/*
 * Keeps process-wide static state for the SDK: the context handed to init, a logic channel name,
 * and a lazily created singleton. init stores the context and substitutes a default channel name
 * when none is set. It then reads an app key from manifest meta-data, gathers device info and
 * requests phone-state permission. The permission callbacks refresh device info, and on grant they
 * also try to read the device ID into imei. getApp returns the application context init stored, so
 * every caller of getApp depends on init having run first with a non-null context.
 */
package com.renreno.yingsdk.base;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.renreno.yingsdk.util.LogUtil;
import com.renreno.yingsdk.util.MPermissionUtils;
import com.renreno.yingsdk.util.PhoneUtils;

import java.util.Map;

/**
 * Acing的基类
 */

public class BaseApplication extends Application {

    public String ReYun_Appkey;

    /**
     * Static, so it is shared by every BaseApplication object, including the one built by
     * getInstance; it stays null until init runs with a non-null context.
     */
    private static Context application;

    /**
     * init replaces a null or empty value with "_default_", so after init this is never empty.
     */
    public static String logicChannel;


    public Map dmap;

    public String imei = "";


    private static BaseApplication applications;



    @Override
    public void onCreate() {
        super.onCreate();
        //是否开启log打印信息
        LogUtil.showLogEnabled = false;
    }

    /**
     * Creates the instance with new on the first call and returns the same one afterwards. That
     * object is not the Application the system created, so its onCreate does not run and its
     * fields are filled only by init.
     */
    public static BaseApplication getInstance() {
        if (applications == null) {
            applications = new BaseApplication();
        }
        return applications;
    }


    public void init(Context context) {
        if (null != context) {
            application = context.getApplicationContext();
            Log.d("BaseApplication", "UgetLogicChannel()=" + logicChannel);
            if (TextUtils.isEmpty(logicChannel)) {
                Log.d("BaseApplication", "还没分包成功");
                logicChannel = "_default_";
            }
            ReYun_Appkey = getMetaData(application, "ReYunSDK_Appkey");
            // imei starts as "", so on the first init this only logs; imei gets a value only
            // inside the permission-granted callback.
            if (TextUtils.isEmpty(imei)) {
                Log.d("BaseApplication", "此时此刻还没真正获取到权限因此不能上报热云");
            }
            Log.d("BaseApplication", "准备动态获取权限流程");
            //获取设备信息
            PhoneUtils.getPhoneBaseInfo(application);
            // Device info is gathered before the prompt and again in both callbacks, so it is
            // refreshed whichever choice the user makes.
            getPemission(context);
        }
    }

    private void getPemission(Context context) {
        // The context passed to init is cast to Activity, so init must be given an Activity; an
        // application context makes this cast throw ClassCastException.
        MPermissionUtils.requestPermissionsResult((Activity) context, 1, new String[]{
                Manifest.permission.READ_PHONE_STATE
        }, new MPermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {


                PhoneUtils.getPhoneBaseInfo(application);

                // Catching Exception also covers a SecurityException from getDeviceId, so the
                // callback does not fail and imei keeps its previous value.
                try {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    imei = tm.getDeviceId();
                    Log.d("BaseApplication", "imei===" + imei);
                } catch (Exception e) {
                    Log.d("BaseApplication", "这里获取异常了===" + e.toString());
                }

                Log.d("BaseApplication", "已经同意权限准备统计DM的激活上报");
            }

            @Override
            public void onPermissionDenied() {
                //未通过权限执行的方法
                Log.d("BaseApplication", "bbb");

                PhoneUtils.getPhoneBaseInfo(application);

                Toast.makeText(application, "未同意手机状态码权限，请到后台同意", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static Context getApp() {
        return application;
    }

    /***
     * 获取<meta-data>里面的信息
     * @param context
     * @param metaDataName
     * @return
     */
    public static String getMetaData(Context context, String metaDataName) {
        // Returns null when the package has no meta-data or the package lookup fails. A missing
        // key returns the text "null", because String.valueOf turns a null object into "null".
        String msg = null;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != applicationInfo.metaData) {
                msg = String.valueOf(applicationInfo.metaData.get(metaDataName));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("BaseApplication","e=="+e.toString());
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * 处理权限请求结果
     *
     * @param requestCode  请求权限时传入的请求码
     * @param permissions  请求的权限
     * @param grantResults 请求权限的结果
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Static pass-through that hands the same request code, permissions and results to
        // MPermissionUtils.onRequestPermissionsResult.
        MPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
