/*
 * The example game's Activity: it does the host's part of the SDK's contract (forwards its
 * lifecycle to YingSDK as the README tells a game to) and prints what the SDK hands back.
 */
package com.renreno.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renreno.yingpay.PayListener;
import com.renreno.yingsdk.LoginListener;
import com.renreno.yingsdk.LogoutListener;
import com.renreno.yingsdk.YingSDK;

import java.util.ArrayList;
import java.util.List;

public class GameActivity extends Activity implements LoginListener, LogoutListener, PayListener {
    /** What the listeners received, in order, as printed. */
    public final List<String> heard = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YingSDK.getInstance().onCreate(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        YingSDK.getInstance().onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        YingSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        YingSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        YingSDK.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    public void onFinish(int ret, String data) {
        hear("LoginListener.onFinish ret=" + ret + " data=" + data);
    }

    @Override
    public void onlogout(boolean isLogout) {
        hear("LogoutListener.onlogout " + isLogout);
    }

    @Override
    public void onFinish(int ret) {
        hear("PayListener.onFinish " + ret);
    }

    private void hear(String line) {
        System.out.println("game: " + line);
        heard.add(line);
    }
}
