/*
 * Wraps android.util.Log so debug and error lines are written only while the shared static flag
 * showLogEnabled is true.
 */
package com.renreno.yingsdk.util;

import android.util.Log;

/**
 * 日志开关，BaseApplication.onCreate关闭
 */
public class LogUtil {
    public static boolean showLogEnabled = true;

    public static void d(String tag, String msg) {
        if (showLogEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (showLogEnabled) {
            Log.e(tag, msg);
        }
    }
}
