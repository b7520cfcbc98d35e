/*
 * Holds one locally remembered login as four public mutable fields, user ID, password, account
 * type and phone, all set by the constructor.
 */
package com.renreno.yingsdk.vologin;

/**
 * 本地保存的用户ID记录
 */
public class Vo_UserID_Data {
    public String userID;
    public String password;
    public int accountType;
    public String phone;

    public Vo_UserID_Data(String userID, String password, int accountType, String phone) {
        this.userID = userID;
        this.password = password;
        this.accountType = accountType;
        this.phone = phone;
    }
}
