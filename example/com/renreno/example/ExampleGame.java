/*
 * The example: one player session of a game that uses the SDK, under Robolectric (the Android
 * host here) against the stand-in server in stubs/ on loopback. Started by
 * `mvn -q -Pexample process-test-classes` (see README); it prints each step, the dialogs the
 * player sees, the toasts, the game's listener calls and the stand-in's line for each request.
 */
package com.renreno.example;

import android.content.pm.PackageManager;

import com.renreno.yingpay.PayActivityWeb;
import com.renreno.yingpay.PayParam;
import com.renreno.yingsdk.YingSDK;
import com.renreno.yingsdk.login.BindPhoneDialog;
import com.renreno.yingsdk.login.LoginDialog;
import com.renreno.yingsdk.login.LoginYingDialog;
import com.renreno.yingsdk.login.RegisteredDialog;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import yingstub.YingServerStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under RobolectricTestRunner, so an Activity, its dialogs and the main looper exist inside
 * the JVM without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    /**
     * Runs the one test through JUnitCore and prints each failure's stack trace. It then exits
     * with 0 on success and 1 on failure, so the build step that starts it sees the outcome.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(ExampleGame.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "example: session finished" : "example: session FAILED");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void step(String text) {
        System.out.println();
        System.out.println("== " + text);
    }

    /**
     * Plays one session in a fixed order: startup and permission grant, login hub, registration,
     * role report, payment and logout. Later phases depend on earlier ones; the order fields come
     * from the login result stored in game.heard at index 0.
     */
    @Test
    public void session() throws Exception {
        YingServerStub server = GameManifest.newServer();
        server.start(0);
        // The finally block stops the server even when a wait times out or an assertion fails.
        try {
            step("game starts; stand-in at " + server.baseUrl());
            // Must come before the Activity is built, because GameActivity.onCreate hands the
            // Activity to YingSDK.onCreate, and install's contract requires running before the
            // Activity starts.
            GameManifest.install(server);
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            YingSDK sdk = YingSDK.getInstance();
            // The SDK asked for permissions during startup; the last request is printed and then
            // answered as granted.
            ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
            System.out.println("system: asks the player for " + String.join(", ", asked.requestedPermissions) + "; granted");
            // Takes any activity started for a result during startup off the queue, so the peek
            // after pay() sees the payment Activity first.
            shadowOf(game).getNextStartedActivityForResult();
            game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});

            step("login(): no stored session, so the hub opens");
            sdk.login(game);
            LoginDialog hub = Player.waitShowing(LoginDialog.class);
            Player.click(hub, "yingsdk_dialog_btn_ying_login");
            LoginYingDialog accountLogin = Player.waitShowing(LoginYingDialog.class);

            step("account registration");
            Player.click(accountLogin, "yingsdk_dialog_ying_btn_registered");
            RegisteredDialog register = Player.waitShowing(RegisteredDialog.class);
            Player.type(register, "yingsdk_login_registered_edit_userid", "player2026");
            Player.type(register, "yingsdk_login_registered_edit_password", "secret2026");
            Player.click(register, "yingsdk_dialog_btn_registered");
            // Waits until any listener call is recorded; the first one must be a login finish with
            // ret 0, otherwise all heard lines are reported.
            Player.waitFor(() -> !game.heard.isEmpty(), "the LoginListener");
            if (!game.heard.get(0).startsWith("LoginListener.onFinish ret=0")) {
                throw new AssertionError("registration failed: " + game.heard);
            }
            // After registration the SDK shows the bind dialog, and the player closes it.
            BindPhoneDialog bind = Player.waitShowing(BindPhoneDialog.class);
            Player.click(bind, "yingsdk_dialog_btn_close");

            step("submitExtraData(...): role data report");
            sdk.submitExtraData(1, "role-7", "12", "剑客", "s1", "一区");
            // The path "userLog/report" is part of SdkConstant.Updata_Info_URL as set in
            // GameManifest.install.
            Player.waitFor(() -> server.log.toString().contains("userLog/report"), "the role report");

            step("pay(...): a signed order, then the H5 page");
            PayParam order = new PayParam();
            // Both IDs come from the login callback's data; a missing field gives "", and
            // PayParam.isValid rejects an empty userID.
            order.setUserID(jsonField(game.heard.get(0), "userID"));
            order.setYingID(jsonField(game.heard.get(0), "yingID"));
            order.setServerID("s1");
            order.setServerName("一区");
            order.setRoleID("role-7");
            order.setRoleName("剑客");
            order.setCpOrderID("CP20261217001");
            order.setMoney("6.00");
            order.setExtension("gift");
            order.setGameCallbackUrl("http://127.0.0.1/game/callback");
            order.setProductName("60钻石");
            order.setProductID("diamond60");
            sdk.pay(order, game);
            ShadowActivity shadowGame = shadowOf(game);
            // Request code 2 identifies the payment page among activities started for a result.
            Player.waitFor(() -> shadowGame.peekNextStartedActivityForResult() != null
                    && shadowGame.peekNextStartedActivityForResult().requestCode == 2, "PayActivityWeb to start");
            ShadowActivity.IntentForResult started = shadowGame.getNextStartedActivityForResult();
            String pageUrl = started.intent.getStringExtra("H5_PAY_URL");
            System.out.println("player: sees PayActivityWeb on " + pageUrl);
            // Uses the same intent, so the page reads the H5_PAY_URL extra that the SDK put there.
            PayActivityWeb page = Robolectric.buildActivity(PayActivityWeb.class, started.intent).setup().get();
            // Robolectric's WebView runs no page: read the page's script and make its call.
            String html = new Scanner(new URL(pageUrl).openStream(), "UTF-8").useDelimiter("\\A").next();
            // Takes the first yingpay.payResult(<digits>) call in the page. For
            // "yingpay.payResult(0)", group 1 is "0", which PayActivityWeb documents as success.
            Matcher call = Pattern.compile("yingpay\\.payResult\\((\\d+)\\)").matcher(html);
            if (!call.find()) {
                throw new AssertionError("page reports nothing: " + html);
            }
            System.out.println("page: yingpay.payResult(" + call.group(1) + ")");
            // payResult posts its work to the UI thread, so idle() is what runs it and sets the
            // Activity's result.
            page.payResult(Integer.parseInt(call.group(1)));
            Player.idle();
            // Robolectric does not deliver results by itself. receiveResult passes the page's code
            // and intent to the game's onActivityResult, which forwards them to YingSDK.
            shadowGame.receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
            Player.waitFor(() -> game.heard.toString().contains("PayListener"), "the PayListener");

            step("logout(false)");
            sdk.logout(false);
            Player.waitFor(() -> game.heard.toString().contains("LogoutListener"), "the LogoutListener");
            // After logout the hub dialog is expected to show again.
            Player.waitShowing(LoginDialog.class);

            step("the stand-in received " + server.log.size() + " requests, each printed above");
        } finally {
            server.stop();
        }
    }

    /**
     * Extracts a string field written as "name":"value". For a name of userID and text containing
     * "userID":"u42", it returns "u42". Numeric or null values and absent names return "".
     */
    private static String jsonField(String heard, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(heard);
        return m.find() ? m.group(1) : "";
    }
}
