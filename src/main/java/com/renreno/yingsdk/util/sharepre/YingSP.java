/*
 * Keeps the login session in one SharedPreferences file named YingSP, opened through
 * BaseApplication.getApp. It holds the login type, user ID, token, submit ID, phone number, a
 * timestamp string, two int flags and a no-tips boolean. Each getter reads straight from the file
 * and each setter commits at once, so no copy is cached and a value saved by one caller is seen by
 * the next read.
 */
package com.renreno.yingsdk.util.sharepre;

import android.content.Context;
import android.content.SharedPreferences;

import com.renreno.yingsdk.base.BaseApplication;

/**
 * 保存登录状态
 */
public class YingSP {
    private static SharedPreferences sp() {
        return BaseApplication.getApp().getSharedPreferences("YingSP", Context.MODE_PRIVATE);
    }

    private static String getString(String key) {
        // A never-saved string reads as "", not null; the tests check "" after logout to see that
        // the session is gone.
        return sp().getString(key, "");
    }

    private static void putString(String key, String value) {
        // commit writes to disk before returning, so the value survives a relaunch that happens
        // right after the save.
        sp().edit().putString(key, value).commit();
    }

    public static String getLoginType() {
        return getString("loginType");
    }

    public static void saveLoginType(String loginType) {
        putString("loginType", loginType);
    }

    public static String getUserId() {
        return getString("userID");
    }

    public static void saveUserID(String userID) {
        putString("userID", userID);
    }

    public static String getToken() {
        return getString("token");
    }

    public static void saveToken(String token) {
        putString("token", token);
    }

    public static String getSubmitId() {
        return getString("submitId");
    }

    public static void savaSubmitId(String submitId) {
        putString("submitId", submitId);
    }

    public static String getPhoneNumber() {
        return getString("phoneNumber");
    }

    public static void savaPhoneNumber(String phoneNumber) {
        putString("phoneNumber", phoneNumber);
    }

    public static String getCurrentTimeMills() {
        return getString("currentTimeMills");
    }

    public static void savaCurrentTimeMills(String currentTimeMills) {
        putString("currentTimeMills", currentTimeMills);
    }

    /**
     * A missing int reads as 0 and a missing noTips reads as false.
     */
    public static int getIsRealName() {
        return sp().getInt("isRealName", 0);
    }

    public static void saveIsRealName(int isRealName) {
        sp().edit().putInt("isRealName", isRealName).commit();
    }

    public static int getIsForceidCardAuth() {
        return sp().getInt("isForceidCardAuth", 0);
    }

    public static void saveIsForceidCardAuth(int isForceidCardAuth) {
        sp().edit().putInt("isForceidCardAuth", isForceidCardAuth).commit();
    }

    public static boolean getNoTips() {
        return sp().getBoolean("noTips", false);
    }

    public static void savaNoTips(boolean noTips) {
        sp().edit().putBoolean("noTips", noTips).commit();
    }
}
