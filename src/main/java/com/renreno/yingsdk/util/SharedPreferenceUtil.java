/*
 * Stores any Serializable object under a key in a named SharedPreferences file. The object is
 * Java-serialized and the bytes are Base64-encoded; get reverses both steps. Errors on either side
 * are logged through LogUtil, not thrown. On an error, save stores nothing and get returns null,
 * the same as for a missing key.
 */
package com.renreno.yingsdk.util;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 把可序列化的对象以Base64保存在SharedPreferences中
 */
public class SharedPreferenceUtil {
    public static void save(Context context, String spName, String key, Object object) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            // A non-Serializable object makes writeObject throw, which lands in the catch and
            // leaves any earlier value under the key as it was.
            oos.writeObject(object);
            oos.close();
            String text = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
            context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().putString(key, text).commit();
        } catch (Exception e) {
            LogUtil.e("SharedPreferenceUtil", "save " + key + ": " + e);
        }
    }

    public static Object get(Context context, String spName, String key) {
        String text = context.getSharedPreferences(spName, Context.MODE_PRIVATE).getString(key, null);
        if (text == null) {
            return null;
        }
        try {
            // A value that is not valid Base64 or serialized data ends in the catch and gives
            // null.
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)));
            Object object = ois.readObject();
            ois.close();
            return object;
        } catch (Exception e) {
            LogUtil.e("SharedPreferenceUtil", "get " + key + ": " + e);
            return null;
        }
    }
}
