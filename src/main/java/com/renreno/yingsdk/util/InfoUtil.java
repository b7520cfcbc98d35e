/*
 * Builds request signatures and reads app settings: makeQueryString or makeQueryStringGS turns a
 * parameter map into a key-sorted query string, and makeSign or makeSignGS appends the secret and
 * hashes the result through md5, which renders the digest via hex. The other helpers read manifest
 * meta-data, label an account type and make a random percentage check. None of the methods reads
 * or writes the static fields, so no state is shared between calls.
 */
package com.renreno.yingsdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

public class InfoUtil {
    public static String Ying_AppID="Ying_AppID";
    public static String Ying_AppSecret="Ying_AppSecret";
    public static String Ying_ChannelID="Ying_ChannelID";
    public static String DM_AppId="DM_AppId";
    public static String DM_AppKey="DM_AppKey";
    /**
     * Any value type, such as an integer, is converted with String.valueOf. A missing key, a
     * failed package lookup or an absent meta-data bundle each yield an empty string.
     */
    public static String getMetaData(Context context,String name){
        String metaData="";
        try{
            ApplicationInfo applicationInfo=context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
            Object value=applicationInfo.metaData.get(name+"");
            metaData=value==null?"":String.valueOf(value);
            LogUtil.d("InfoUtil",name+":"+metaData);
        }catch (Exception e){
            Log.d("InfoUtil","e:"+e);
            e.printStackTrace();
            metaData="";
        }
        return metaData;
    }
    public static String makeQueryString(HashMap<String, String> hashMap) {
        //取出key，并按照ASCII排序
        String res = "";
        Object[] key_arr = hashMap.keySet().toArray();
        // Sorting keys by String order makes the output repeatable, e.g. {b="x y", a="1"} becomes
        // a=1&b=x+y. Only values are URL-encoded, null values become empty, and an empty map gives
        // an empty string.
        Arrays.sort(key_arr);
        try {

            for (Object key : key_arr) {
                Object value = hashMap.get(key);
                //将参数组合成 key=value&key=value
                if (res != "") {
                    res += "&";
                }
                res += (key + "=" + URLEncoder.encode(value == null ? "" : (String) value, "utf-8"));
            }//end foreach
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
    public static String makeQueryStringGS(HashMap<String, String> hashMap) {
        //取出key，并按照ASCII排序
        String res = "";
        Object[] key_arr = hashMap.keySet().toArray();
        Arrays.sort(key_arr);
        try {

            for (Object key : key_arr) {
                Object value = hashMap.get(key);
                //将参数组合成 key=value&key=value
                if (res != "") {
                    res += "&";
                }
                // Values are not encoded here, and a null value is appended as the text null.
                res += (key + "=" + (String) value);
            }//end foreach
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
    public static String makeSignGS(String queryStr, String appSecret) {
        Log.d("InfoUtil","queryStr="+queryStr);
        // The secret goes under the name secret, e.g. query a=1 with secret s hashes a=1&secret=s.
        queryStr += "&secret=" +appSecret;
        String sign=md5(queryStr,"MD5");
        return sign;
    }
    public static String makeSign(String queryStr, String appSecret) {
        //sign=MD5(key1=value1…&keyN=valueN&key=appSecret)
        Log.d("InfoUtil","queryStr="+queryStr);
        // For example, a=1&b=2 with secret s hashes a=1&b=2&key=s.
        queryStr += "&key=" +appSecret;
        String sign=md5(queryStr,"MD5");
        return sign;
    }


    /**
     * Null or blank text returns null. A blank algorithm name falls back to MD5, and an unknown
     * one is logged and yields null.
     */
    public static String md5(final String txt, final String algorithName) {
        if (txt == null || txt.trim().length()==0) {
            return null;
        }
        String algorN = "MD5";
        if (algorithName != null && algorithName.trim().length()!=0) {
            algorN = algorithName;
        }
        String result = null;
        try {
            MessageDigest m = MessageDigest.getInstance(algorN);
            m.reset();
            m.update(txt.getBytes(Charset.forName("UTF-8")));
            byte[] bts = m.digest();
            result = hex(bts);
        } catch (Exception ex) {
            LogUtil.e("encrypt error.", ex.toString());
        }
        return result;
    }


    public static String hex(byte[] bts) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < bts.length; i++) {
            // OR-ing 0x100 forces three hex digits, so substring(1, 3) keeps two with any leading
            // zero, e.g. byte 0x0A gives 10a, then 0a.
            sb.append(Integer.toHexString((bts[i] & 0xFF) | 0x100).substring(1, 3));
        }
        return sb.toString();
    }
    /**
     * Codes 1 to 5 map to fixed labels, and any other code returns an empty string.
     */
    public static String userType(int type){
        String userType="";
        switch (type) {
            case 1:
                userType="手机号";
                break;
            case 2:
                userType="ying帐号";
                break;
            case 3:
                userType="快速体验";
                break;
            case 4:
                userType="QQ号";
                break;
            case 5:
                userType="微信号";
                break;
            default:
                break;
        }
        return userType;
    }
    public static boolean getP(int n){
        boolean istrue=false;
        int n1=0;
        Random rand=new Random();
        n1=rand.nextInt(100);
        // nextInt(100) yields 0 to 99, so n = 30 passes for 0 to 29, 30 chances in 100. An n of 0
        // or less never passes.
        if(n1<n){//n%几率返回true
            istrue=true;
        }
        return istrue;
    }
}
