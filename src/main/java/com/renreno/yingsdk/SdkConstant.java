/*
 * Holds the SDK's shared, mutable static strings: request endpoints built by appending a path to
 * Base_URL, identifiers that start unset, and regular expressions that input screens check with
 * Pattern.matches. The endpoint fields are computed once when the class initializes, so
 * reassigning Base_URL later does not change Login_URL, Bind_URL or the other addresses already
 * built from it.
 */
package com.renreno.yingsdk;

public class SdkConstant {
	
    public static String SDK_VERSION = "2.0.2";
    //请求失败或服务器返回无法解析时的提示
    public static String NET_ERROR_MSG = "网络异常，请稍后重试";


    /**
     * 服务请求地址
     */
    public static String Base_URL = "https://sdk-api.example/";
    /**
     * 用户协议
     */
    public static String User_Protocol_URL = "https://sdk-web.example/yingserver/www/user_protocol.html";
    /**
     * Each of these is concatenated once at class load; for example Login_URL is Base_URL followed
     * by "login/".
     */
    public static String Updata_Info_URL = Base_URL + "api/analytics/userLog/report/";
    public static String Login_URL = Base_URL + "login/";
    /**
     * Callers such as the bind dialog append the app ID, then "?" and a signed query string, to
     * sendSMS_URL and Bind_URL.
     */
    public static String sendSMS_URL = Base_URL + "sendSMS/";//短信接口
    public static String Registered_URL = Base_URL + "register/";
    public static String Update_URL = Base_URL + "update/";
    public static String Bind_URL = Base_URL + "bind/";
    public static String AccountExist_URL = Base_URL + "accountExist/";
    public static String H5_Pay_URL = Base_URL + "h5pay/";
    

    /**
     * Both reporting fields hold the same address, but they are distinct static fields, so
     * reassigning one leaves the other unchanged.
     */
    public static String DM_INIT_URL = "http://stats.example/api/reports";
    public static String DM_LOGIN_REGISTER_URL = "http://stats.example/api/reports";


    /**
     * 实名认证
     */
    public static String REAL_NAME_URL = Base_URL + "api/auth/idCard/";

    /**
     * These fields have no initial value, so they read as null until some code assigns them.
     */
    public static String secret;
    public static String agentId;
    public static String channelId;

    public static String reportUrl;

    public static String platform;
    /**
     * 应用ID
     */
    public static String appId;
  
    

    //账号6到18位
    public static String Regular_userID = "^[A-Za-z0-9_@.]{6,18}$";
    //账号6到18位,必须包含字母。新规则：字母、数字和下划线 6到18位, 不允许纯数字或者纯字母
    //所以需要同时匹配数字和字母 用环视来实现"?!"就是代表否定环视如果匹配就返回false，否则返回true
    public static String Regular_userID_Register = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z_@.]{6,18}$";
    //密码6到18位
    public static String Regular_passwd = "^[A-Za-z0-9_@.]{6,18}$";
    //验证码4到6位
    public static String Regular_code = "^[0-9]{4,6}$";
    //手机号为11位数字
    public static String Regular_phone = "^1\\d{10}$";
    //厂商订单号(CPOrderID)验证最小8位最大32位，数字字母，不能是其他符号
    public static String CPORDERID_PREG = "^[0-9a-zA-Z]{8,32}$";
    //支付方式的金钱只能是整数和一位小数点
    public static String MONEY_ONE = "^[0-9]+(\\.[0-9]{1})?$";
    //支付方式的金钱只能是整数和两位小数点
    public static String MONEY_TWO = "^[0-9]+(\\.[0-9]{2})?$";
    // 汉字正则表达式
    public static String ID_CARD_NAME = "^[\\u4e00-\\u9fa5]+$";
    // 正则表达式:验证身份证
    public static String ID_CARD_NUMBER = "(^\\d{15}$)|(^\\d{17}([0-9]|X)$)";

}
