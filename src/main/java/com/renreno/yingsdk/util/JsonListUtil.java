/*
 * Keeps saved logins in the SharedPreferences file YingUserIDSp, under the key userIDList, as a
 * JSON array string. Saving rebuilds the array without any entry that has the same userID and then
 * appends the new entry, so the latest save for an account moves to the end. Errors are logged,
 * not thrown.
 */
package com.renreno.yingsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.renreno.yingsdk.vologin.Vo_UserID_Data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 以JSON列表保存Vo_UserID_Data，同一userID只保留一条
 */
public class JsonListUtil {
    public static void saveUserID_Data(Context context, String userID, String password, int accountType, String phone) {
        SharedPreferences sp = context.getSharedPreferences("YingUserIDSp", Context.MODE_PRIVATE);
        try {
            JSONArray old = new JSONArray(sp.getString("userIDList", "[]"));
            JSONArray list = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                // A null userID throws here; the catch logs it and nothing is saved.
                if (!userID.equals(old.getJSONObject(i).optString("userID"))) {
                    list.put(old.getJSONObject(i));
                }
            }
            Vo_UserID_Data vo = new Vo_UserID_Data(userID, password, accountType, phone);
            JSONObject data = new JSONObject();
            data.put("userID", vo.userID);
            data.put("password", vo.password);
            data.put("accountType", vo.accountType);
            data.put("phone", vo.phone);
            list.put(data);
            // commit() writes synchronously, so the new list is on disk when this method returns.
            sp.edit().putString("userIDList", list.toString()).commit();
        } catch (Exception e) {
            LogUtil.e("JsonListUtil", "saveUserID_Data: " + e);
        }
    }
}
