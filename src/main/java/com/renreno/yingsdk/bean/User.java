/*
 * A serializable account record whose password is transient, so serialization drops it.
 * getPassword then returns "" in place of null, and toString leaves the password out.
 */
package com.renreno.yingsdk.bean;

import java.io.Serializable;

/**
 * 保存在本地的登录账号；密码只留在内存中，不写入SharedPreferences
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;
    private String account;
    private transient String password;

    public User(String account, String password) {
        this.account = account;
        this.password = password;
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password == null ? "" : password;
    }

    @Override
    public String toString() {
        return "User{account=" + account + "}";
    }
}
