/*
 * Loads a properties file from the app's assets. A failure such as a missing file is logged, and
 * whatever was loaded, possibly nothing, is returned in place of an exception.
 */
package com.renreno.yingsdk.util;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

public class FileUtil {
    /**
     * 读取assets下的配置文件
     */
    public static Properties getAssetPropConfig(Context context, String name) {
        Properties props = new Properties();
        try {
            InputStream in = context.getAssets().open(name);
            props.load(in);
            in.close();
        } catch (Exception e) {
            LogUtil.e("FileUtil", "getAssetPropConfig " + name + ": " + e);
        }
        return props;
    }
}
