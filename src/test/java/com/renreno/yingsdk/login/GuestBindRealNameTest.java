/*
 * Drives the SDK's login dialogs as a player would and checks guest login, phone binding and the
 * real-name prompt end to end. Each test calls sdk.login, clicks and types into dialogs found by
 * view-id names through Player, then waits for the game's listener lines, toasts and the server's
 * request log. The helpers guestLogin, pressBack and submit wrap steps that several tests repeat.
 * The server's real-name switches are set before sdk.login, so the first login answer already
 * carries them. Phases separated by launch() check what was kept in YingSP across the restart,
 * such as the guest's userID and the saved token.
 */
package com.renreno.yingsdk.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.renreno.example.GameManifest;
import com.renreno.example.Player;
import com.renreno.yingsdk.GameTestBase;
import com.renreno.yingsdk.SdkConstant;
import com.renreno.yingsdk.util.sharepre.YingSP;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GuestBindRealNameTest extends GameTestBase {
    private static final String PHONE = "13800138000";

    /**
     * Clicks the guest button on the hub and waits for LoginListener to report ret=0, so callers
     * can read YingSP straight after.
     */
    private void guestLogin() {
        Player.click(Player.waitShowing(LoginDialog.class), "yingsdk_dialog_btn_guest_login");
        awaitHeard("LoginListener.onFinish ret=0");
    }

    private static void pressBack(Dialog dialog) {
        // Only a key-down Back is sent, straight to the dialog's onKeyDown; the idle afterwards
        // runs any toast or dismissal it posted before the caller asserts.
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Player.idle();
    }

    private static void submit(RealNameToastDialog dialog, String name, String idCard) {
        // The name goes into the field with the userid id and the ID-card number into the password
        // field. Nothing is awaited here, so the caller waits for the toast that follows.
        Player.type(dialog, "yingsdk_login_realname_edit_userid", name);
        Player.type(dialog, "yingsdk_login_realname_edit_password", idCard);
        Player.click(dialog, "yingsdk_dialog_btn_realname");
    }

    @Test
    public void guestRegistersOnceWithReportsAndReturnsFromTheHubAsTheSameGuest() throws Exception {
        sdk.login(game);
        guestLogin();
        String guest = YingSP.getUserId();
        // Login type "3" marks a guest; the phone tests expect "1" and the registration tests "2".
        assertEquals("3", YingSP.getLoginType());
        // The register request must carry the device's ANDROID_ID, and each new guest must also be
        // reported to gs/report and to api/reports as sdk_registe_cb.
        awaitRequest("GET /register/10086", "deviceID=" + GameManifest.ANDROID_ID, "type=3 sign=ok -> ret=0");
        awaitRequest("POST /gs/report", "user_id=" + guest, "sign=ok -> ret=0");
        awaitRequest("POST /api/reports", "ename=sdk_registe_cb", "userid=" + YingSP.getSubmitId(), "sign=ok");
        // A guest is offered BindPhoneGuestDialog rather than the account user's BindPhoneDialog,
        // and closing it must not bring up the other one.
        Player.click(Player.waitShowing(BindPhoneGuestDialog.class), "yingsdk_dialog_btn_close");
        assertNull(Player.showing(BindPhoneDialog.class));

        // A token the server never issued makes the next token login fail, so the SDK shows the
        // expiry toast and then the hub again.
        YingSP.saveToken("expired");
        launch();
        sdk.login(game);
        awaitToast("登录已过期，请重新登录");
        guestLogin();
        awaitHeard("\"userID\":\"" + guest + "\"");
        assertEquals(guest, YingSP.getUserId());
        // The second guest login goes to /login with the stored userID. A /register count of 1
        // proves that no new guest was created, so the player keeps one identity.
        awaitRequest("GET /login/10086", "deviceID=" + GameManifest.ANDROID_ID, "type=3 userID=" + guest + " sign=ok -> ret=0");
        assertEquals(1, countRequests("GET /register/"));
    }

    @Test
    public void guestLoginWithTheServerDownTellsTheGameForANewAndAStoredGuest() throws Exception {
        sdk.login(game);
        LoginDialog hub = Player.waitShowing(LoginDialog.class);
        // The server is stopped only after the hub is showing, so the click fails on the network
        // and must reach the game as ret=-1 along with the network-error toast.
        server.stop();
        Player.click(hub, "yingsdk_dialog_btn_guest_login");
        awaitHeard("LoginListener.onFinish ret=-1");
        awaitToast(SdkConstant.NET_ERROR_MSG);
        // Clearing the heard lines makes the next awaitHeard match only the second attempt.
        game.heard.clear();
        // A stored userID with type "3" puts the SDK on the stored-guest path, which must also
        // report -1 while the server is down.
        YingSP.saveUserID("guest2026");
        YingSP.saveLoginType("3");
        Player.click(hub, "yingsdk_dialog_btn_guest_login");
        awaitHeard("LoginListener.onFinish ret=-1");
    }

    @Test
    public void accountUserBindsPhoneWithTheSmsCodeAndKeepsTheBinding() throws Exception {
        registerAccount("hero2026", "pass2026");
        launch();
        sdk.login(game);
        BindPhoneDialog bind = Player.waitShowing(BindPhoneDialog.class);
        // An account user gets the plain bind prompt and not the guest one.
        assertNull(Player.showing(BindPhoneGuestDialog.class));
        Player.click(bind, "yingsdk_dialog_btn_bind");
        // With the phone field empty, the bind is refused before any request is sent.
        awaitToast("请输入手机号");
        // The code from sendCode is replaced at once: "12a4" fails the local format check, and
        // "1234" is well formed but wrong, so it reaches the server, fails, and leaves the dialog
        // open.
        Player.type(bind, "yingsdk_login_registered_edit_code", sendCode(bind, PHONE));
        Player.type(bind, "yingsdk_login_registered_edit_code", "12a4");
        Player.click(bind, "yingsdk_dialog_btn_bind");
        awaitToast("验证码格式错误");
        Player.type(bind, "yingsdk_login_registered_edit_code", "1234");
        Player.click(bind, "yingsdk_dialog_btn_bind");
        awaitToast("绑定失败");
        assertShowing(bind);

        // The code the server last generated for PHONE succeeds. The binding must then be stored
        // as JSON under userIDList in the YingUserIDSp preferences, holding both the userID and
        // the phone.
        Player.type(bind, "yingsdk_login_registered_edit_code", server.lastCode(PHONE));
        Player.click(bind, "yingsdk_dialog_btn_bind");
        awaitToast("恭喜绑定成功，可以使用手机号登录哦");
        awaitRequest("GET /bind/10086", "phoneNumber=" + PHONE, "userID=hero2026 sign=ok -> ret=0");
        Player.waitFor(() -> !bind.isShowing(), "bind dialog to close");
        String saved = game.getSharedPreferences("YingUserIDSp", Context.MODE_PRIVATE).getString("userIDList", "");
        assertTrue(saved, saved.contains("\"userID\":\"hero2026\"") && saved.contains("\"phone\":\"" + PHONE + "\""));
    }

    @Test
    public void guestBindsPhoneAndPasswordThenLogsInByPhoneAsTheSameUser() throws Exception {
        sdk.login(game);
        guestLogin();
        String guest = YingSP.getUserId();
        BindPhoneGuestDialog bind = Player.waitShowing(BindPhoneGuestDialog.class);
        Player.type(bind, "yingsdk_login_registered_edit_code", sendCode(bind, PHONE));
        // Binding a guest also needs a password, checked after the code, because the bound phone
        // becomes a way to log in.
        Player.click(bind, "yingsdk_dialog_btn_bind");
        awaitToast("请输入密码");
        Player.type(bind, "yingsdk_login_registered_edit_password", "guest2026");
        Player.click(bind, "yingsdk_dialog_btn_bind");
        awaitToast("恭喜绑定成功");
        awaitRequest("GET /bind/10086", "userID=" + guest + " sign=ok -> ret=0");
        Player.waitFor(() -> !bind.isShowing(), "guest bind dialog to close");

        // After logout, logging in by phone with that password must give back the guest's original
        // userID, which shows the bind was attached to the same account.
        sdk.logout(false);
        game.heard.clear();
        Player.click(Player.waitShowing(LoginDialog.class), "yingsdk_dialog_btn_phone_login");
        LoginPhoneDialog login = Player.waitShowing(LoginPhoneDialog.class);
        Player.type(login, "yingsdk_login_registered_edit_userid", PHONE);
        Player.type(login, "yingsdk_login_registered_edit_password", "guest2026");
        Player.click(login, "yingsdk_dialog_ying_btn_login");
        awaitHeard("LoginListener.onFinish ret=0");
        assertEquals(guest, YingSP.getUserId());
    }

    @Test
    public void notAgainTodayHidesTheBindPromptUntilTheNextDay() throws Exception {
        registerAccount("hero2026", "pass2026");
        launch();
        sdk.login(game);
        // The no-tips checkbox opens an AlertDialog, and the prompt is gone only after its
        // positive button confirms.
        Player.click(Player.waitShowing(BindPhoneDialog.class), "yingsdk_bind_notips");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Player.idle();
        assertNull(Player.showing(BindPhoneDialog.class));

        launch();
        sdk.login(game);
        awaitHeard("LoginListener.onFinish ret=0");
        // Waits 2.5 s of wall-clock time, longer than the prompt's delay named in the label,
        // before checking that the prompt stayed hidden.
        long due = System.currentTimeMillis() + 2500;
        Player.waitFor(() -> System.currentTimeMillis() > due, "the prompt's 1 s delay to pass");
        assertNull(Player.showing(BindPhoneDialog.class));

        // Moving the saved time back two days (86400000 ms is one day) makes the next login count
        // as a later day, so the prompt shows again.
        YingSP.savaCurrentTimeMills(String.valueOf(System.currentTimeMillis() - 86400000L * 2));
        launch();
        sdk.login(game);
        Player.waitShowing(BindPhoneDialog.class);
    }

    @Test
    public void phoneUserGetsAClosableRealNamePromptThatChecksAndSendsTheIdentity() throws Exception {
        // enableIdCardAuth=1 without forceIdCardAuth gives a real-name prompt that can be closed.
        server.enableIdCardAuth = 1;
        sdk.login(game);
        Player.click(Player.waitShowing(LoginDialog.class), "yingsdk_dialog_btn_phone_login");
        Player.click(Player.waitShowing(LoginPhoneDialog.class), "yingsdk_dialog_phone_btn_registered");
        PhoneRegisteredDialog register = Player.waitShowing(PhoneRegisteredDialog.class);
        Player.type(register, "yingsdk_login_registered_edit_code", sendCode(register, PHONE));
        Player.type(register, "yingsdk_login_registered_edit_password", "pass2026");
        Player.click(register, "yingsdk_dialog_btn_registered");
        awaitHeard("LoginListener.onFinish ret=0");
        assertEquals("1", YingSP.getLoginType());
        RealNameToastDialog prompt = Player.waitShowing(RealNameToastDialog.class);
        assertEquals(View.VISIBLE, Player.view(prompt, "yingsdk_dialog_btn_close").getVisibility());
        pressBack(prompt);
        assertFalse(prompt.isShowing());

        // TestRealName reopens the dialog so that its input checks can be exercised.
        sdk.TestRealName();
        RealNameToastDialog dialog = Player.waitShowing(RealNameToastDialog.class);
        // Each bad input is refused locally with its own toast: an empty name, an empty number, a
        // Latin-letter name and a 16-character number. The zero count below proves none of them
        // reached /api/auth/idCard.
        submit(dialog, "", "110101199003077777");
        awaitToast("请输入身份证姓名");
        submit(dialog, "张三", "");
        awaitToast("请输入身份证号码");
        submit(dialog, "Zhang", "110101199003077777");
        awaitToast("身份证姓名格式不正确");
        submit(dialog, "张三", "1101011990030777");
        awaitToast("身份证号码格式不正确");
        assertEquals(0, countRequests("/api/auth/idCard"));
        // An 18-character number ending in X passes the checks, is sent together with the name,
        // and the dialog closes on success.
        submit(dialog, "张三", "11010119900307777X");
        awaitToast("实名认证成功");
        awaitRequest("POST /api/auth/idCard/10086", "idCardNo=11010119900307777X", "realName=张三", "sign=ok -> ret=0");
        Player.waitFor(() -> !dialog.isShowing(), "real-name dialog to close");
    }

    @Test
    public void forcedRealNameReplacesTheGuestBindPromptAndCannotBeLeft() throws Exception {
        server.enableIdCardAuth = 1;
        // With forceIdCardAuth also set, the prompt replaces the guest bind dialog and hides its
        // close button. Back only shows a toast while the prompt stays open.
        server.forceIdCardAuth = 1;
        sdk.login(game);
        guestLogin();
        RealNameToastDialog prompt = Player.waitShowing(RealNameToastDialog.class);
        assertNull(Player.showing(BindPhoneGuestDialog.class));
        assertEquals(View.GONE, Player.view(prompt, "yingsdk_dialog_btn_close").getVisibility());
        pressBack(prompt);
        awaitToast("您的账号已超过15天体验期，请尽快实名认证");
        assertShowing(prompt);
    }
}
