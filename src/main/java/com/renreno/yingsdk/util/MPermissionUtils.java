/*
 * Runs one runtime permission request at a time and reports it to a one-shot listener.
 * requestPermissionsResult calls onPermissionGranted at once when every permission is already
 * held, or when the platform is older than M. Otherwise it records the request code and listener
 * in static fields and asks the activity. The activity's result must then be passed to
 * onRequestPermissionsResult, which matches the code and calls the listener once.
 */
package com.renreno.yingsdk.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 动态权限申请，结果经YingSDK.onRequestPermissionsResult传回
 */
public class MPermissionUtils {
    /**
     * -1 means no request is pending; it stays at the last code after a result, but the listener
     * is cleared.
     */
    private static int mRequestCode = -1;
    private static OnPermissionListener mOnPermissionListener;

    public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions, OnPermissionListener listener) {
        boolean granted = true;
        for (String permission : permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            listener.onPermissionGranted();
            return;
        }
        mRequestCode = requestCode;
        mOnPermissionListener = listener;
        activity.requestPermissions(permissions, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != mRequestCode || mOnPermissionListener == null) {
            return;
        }
        // An empty result array counts as denied, so a cancelled request never reports success.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        OnPermissionListener listener = mOnPermissionListener;
        // The listener is cleared before it is called, so a repeated result for the same code is
        // ignored and the callback may start a new request.
        mOnPermissionListener = null;
        if (granted) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied();
        }
    }

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied();
    }
}
