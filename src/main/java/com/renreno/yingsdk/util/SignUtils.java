/*
 * Signs a parameter map. makeQueryString sorts keys and joins URL-encoded values as key=value
 * pairs, makeSign appends &key= and the secret, and md5 hashes that text into lowercase hex via
 * the private hex helper. The methods mirror the same-named ones in InfoUtil and keep no state.
 */
package com.renreno.yingsdk.util;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

public class SignUtils {
    public static String makeQueryString(HashMap<String, String> hashMap) {
        //取出key，并按照ASCII排序
        String res = "";
        // Sorted keys make the string repeatable, e.g. {b="x y", a="1"} gives a=1&b=x+y, and null
        // values become empty.
        Object[] key_arr = hashMap.keySet().toArray();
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
    public static String makeSign(String queryStr,String appSecret) {
        //sign=MD5(key1=value1…&keyN=valueN&key=appSecret)
        queryStr += "&key=" +appSecret;
        String sign=md5(queryStr,"MD5");
        return sign;
    }
    public static String md5(final String txt, final String algorithName) {
        // Null or blank text returns null, and a failed digest is logged and also returns null.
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
    private static String hex(byte[] bts) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < bts.length; i++) {
            // Adding 0x100 forces three hex digits, so substring(1, 3) keeps two, e.g. 0x0A gives
            // 0a.
            sb.append(Integer.toHexString((bts[i] & 0xFF) | 0x100).substring(1, 3));
        }
        return sb.toString();
    }
}
