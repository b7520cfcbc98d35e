/*
 * Collects device and network facts. getPhoneBaseInfo is the main entry point: it fills the public
 * static fields (identifier, OS version, MAC, Android ID, IP, screen size, model and network type)
 * by calling getNewMac, getIPV6LocalIpAddress and getNetType, so those fields stay unset until it
 * has run once. getImei also writes the shared imei field, while the remaining getters compute and
 * return their value directly. Missing permissions are handled either by catching exceptions
 * around telephony reads or by checking READ_PHONE_STATE first.
 */
package com.renreno.yingsdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class PhoneUtils {
    public static String TAG="PhoneUtils";
    /**
     * Written by both getPhoneBaseInfo and getImei, so the last call wins. After either call it
     * holds the Android ID when no device ID was readable.
     */
    public static String imei=null;
    public static String version;
    public static String macAdress;
    public static String androidId;
    public static String ip;
    public static String device_dpi;
    public static String device_type;
    public static String device_id;
    public static String netType;

    public static void getPhoneBaseInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {//未授予权限时会抛异常
            // If this throws, imei keeps its previous value, which is null on the first call.
            imei = tm.getDeviceId();
            LogUtil.d(TAG, "原始imei=" + imei);
        }catch (Exception e){
            Log.d(TAG, "未同意全权抛异常");
        }
        version = Build.VERSION.RELEASE;
        LogUtil.d(TAG, "系统版本version=" + version);
        macAdress = getNewMac();
        Log.d(TAG, "macAdress=" + macAdress);
        androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d(TAG, "androidId=" + androidId);
        // ip receives whatever getIPV6LocalIpAddress returns, which may be an IPv4 address or
        // null.
        ip=getIPV6LocalIpAddress();
        // device_id is chosen before imei is overwritten below, but both end with the same value:
        // the device ID when present, else the Android ID.
        if(TextUtils.isEmpty(imei)) {
            device_id = androidId;
        }else{
            device_id=imei;
        }
        Log.d(TAG, "device_id=" + device_id);
        //优先取 imei ，没有是取 androidId
        if(TextUtils.isEmpty(imei)){
            imei=androidId;
        }
        Log.d(TAG,"最终的imei为:"+imei);
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int mScreenWidth = dm.widthPixels;
        int mScreenHeigh = dm.heightPixels;
        // Stored as width*height in pixels, e.g. 1080*2340.
        device_dpi = (mScreenWidth+"*"+mScreenHeigh);
        Log.d(TAG, "屏幕分辨率="+device_dpi);
        device_type= Build.MODEL;
        Log.d(TAG,"device_type="+device_type);
        netType=getNetType(context);
        Log.d(TAG,"netType=="+netType);
    }
    /**
     * Returns the MAC of the interface named wlan0 as uppercase colon-separated hex, e.g. bytes 0A
     * and 1B give 0A:1B. It returns null when no such interface exists, when it has no hardware
     * address, or when the lookup throws.
     */
    private static String getNewMac() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return null;
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:",b));
                }

                if (res1.length() > 0) {
                    // Each byte appended a trailing colon, so the last one is removed. An empty
                    // address skips this step.
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Without READ_PHONE_STATE it returns the Android ID and leaves the static imei untouched.
     * With the permission it refreshes imei from the device ID, logs other SIM and build details,
     * and falls back to the Android ID when imei is empty.
     */
    public static String getImei(Context context) {
        String result = null;
        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "单独getImei");
            result = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                imei = tm.getDeviceId();
                LogUtil.d(TAG, "支付:原始imei=" + imei);
                String tel = tm.getLine1Number();
                String imsi = tm.getSubscriberId();
                //取SIM卡序列号
                String iccid = tm.getSimSerialNumber();
                String brand = Build.BRAND;
                String model = Build.MODEL;
                String version = Build.VERSION.RELEASE;
                //获取SIM卡运营商
                String operatorString = tm.getSimOperator();
                LogUtil.d(TAG, "tel=" + tel);
                LogUtil.d(TAG, "imei=" + imei);
                LogUtil.d(TAG, "imsi=" + imsi);
                LogUtil.d(TAG, "iccid=" + iccid);
                LogUtil.d(TAG, "brand=" + brand);
                LogUtil.d(TAG, "model" + model);
                LogUtil.d(TAG, "version=" + version);
                LogUtil.d(TAG, "operatorString=" + operatorString);
            }catch (Exception e){
                Log.d(TAG,"e==="+e.toString());
                Log.d(TAG, "未同意全权抛异常");
            }
            // If getDeviceId threw, imei still holds its earlier value, so the fallback applies
            // only when that value is empty.
            if (TextUtils.isEmpty(imei)) {
                imei = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            result = imei;
        }
        return result;
    }
    /**
     * Both branches return Build.VERSION.RELEASE. Only the granted branch substitutes no version
     * for an empty value.
     */
    public static String getDeviceVersion(Context context){
        String version = null;
        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "单独获取deviceversion");
            version=Build.VERSION.RELEASE;
        }else {
            version=Build.VERSION.RELEASE;
            LogUtil.d(TAG,"version="+version);
            if(TextUtils.isEmpty(version)){
                version="no version";
            }
        }
        return version;
    }
    /**
     * The permission does not change where the brand is read from. Only the granted branch
     * replaces an empty brand with No Brand.
     */
    public static String getBrand(Context context){
        String brand = null;
        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "单独获取brand");
            brand=Build.BRAND;
        }else {
            brand = Build.BRAND;
            LogUtil.d(TAG,"brand="+brand);
            if(TextUtils.isEmpty(brand)){
                brand="No Brand";
            }
        }
        return brand;
    }
    /**
     * Returns the host address of the first non-loopback IPv4 address in interface enumeration
     * order. It returns null when there is none or when the enumeration throws SocketException.
     */
    public static String getIPV4LocalIpAddress() {
        try {
            //遍历所有网络接口
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        Log.d(TAG,"ipv4="+inetAddress);
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }catch (SocketException ex){
            Log.e("localip", ex.toString());
        }
        return null;
    }
    public static String getIPV6LocalIpAddress() {
        try {
            //遍历所有网络接口
            Enumeration<NetworkInterface>en =NetworkInterface.getNetworkInterfaces();
            while(en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Any address family passes this filter, so the first IPv4 or IPv6 address
                    // found is returned. Loopback and link-local addresses such as fe80:: are
                    // skipped.
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        Log.d(TAG,"ipv6=========="+inetAddress.getHostAddress());
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("PhoneUtils", ex.toString());
        }
        return null;
    }
    /**
     * Returns Build.SERIAL, or the literal text androId when that is empty.
     */
    public static String getAndroidId() {
        String androId = Build.SERIAL;
        if (TextUtils.isEmpty(androId)) {
            androId = "androId";
        }
        return androId;
    }
    public static String getNetType(Context context) {
        String netType = "4G";
        //1.获取ConnectivityManager 对象
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
//        2.获取NetworkInfo对象 描述网络类型，状态及其他信息
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // With no active network, the result stays at the default 4G, as it does for active types
        // other than Wi-Fi and mobile.
        if (networkInfo != null) {
            int nType = networkInfo.getType();
            if (nType == ConnectivityManager.TYPE_WIFI) {
                //Wi-Fi 网络
                netType = "wifi";
            } else if (nType == ConnectivityManager.TYPE_MOBILE) {
                int nSubType = networkInfo.getSubtype();
                // LTE and unknown subtypes keep the default "4G".
                if (nSubType == TelephonyManager.NETWORK_TYPE_GPRS || nSubType == TelephonyManager.NETWORK_TYPE_EDGE
                        || nSubType == TelephonyManager.NETWORK_TYPE_CDMA || nSubType == TelephonyManager.NETWORK_TYPE_1xRTT
                        || nSubType == TelephonyManager.NETWORK_TYPE_IDEN || nSubType == TelephonyManager.NETWORK_TYPE_GSM) {
                    netType = "2G";
                } else if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
                        || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_A || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_B
                        || nSubType == TelephonyManager.NETWORK_TYPE_HSDPA || nSubType == TelephonyManager.NETWORK_TYPE_HSUPA
                        || nSubType == TelephonyManager.NETWORK_TYPE_HSPA || nSubType == TelephonyManager.NETWORK_TYPE_EHRPD
                        || nSubType == TelephonyManager.NETWORK_TYPE_HSPAP || nSubType == TelephonyManager.NETWORK_TYPE_TD_SCDMA) {
                    netType = "3G";
                } else if (nSubType == TelephonyManager.NETWORK_TYPE_NR) {
                    netType = "5G";
                }
            }
        }
        return netType;
    }
}
