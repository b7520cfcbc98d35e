/*
 * Tests phone-number accounts through the SDK's dialogs: registering with an SMS code, logging in
 * by phone, refused inputs, the send button's countdown, and password reset. Private helpers open
 * the hub, switch to phone login or phone registration, and fill fields by the view-id names kept
 * in the constants. secondsLeft and assertUnlocked read the send button's label and enabled state.
 * Most tests register a phone first and log out, so later steps start from a known account with
 * the heard lines cleared.
 */
package com.renreno.yingsdk.login;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.renreno.example.Player;
import com.renreno.yingsdk.GameTestBase;
import com.renreno.yingsdk.SdkConstant;
import com.renreno.yingsdk.util.sharepre.YingSP;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhoneAccountTest extends GameTestBase {
    private static final String PHONE = "13800138000";
    /**
     * These view-id names are used unchanged in the login, registration and reset dialogs, which
     * share the same ids for the same fields.
     */
    private static final String SEND = "yingsdk_login_registered_phone_btn_sendSms";
    private static final String CODE = "yingsdk_login_registered_edit_code";
    private static final String NUMBER = "yingsdk_login_registered_edit_userid";
    private static final String PASSWORD = "yingsdk_login_registered_edit_password";

    private LoginPhoneDialog openPhoneLogin() {
        sdk.login(game);
        Player.click(Player.waitShowing(LoginDialog.class), "yingsdk_dialog_btn_phone_login");
        return Player.waitShowing(LoginPhoneDialog.class);
    }

    private PhoneRegisteredDialog openPhoneRegister() {
        Player.click(openPhoneLogin(), "yingsdk_dialog_phone_btn_registered");
        return Player.waitShowing(PhoneRegisteredDialog.class);
    }

    private void registerPhone(String phone, String password) {
        PhoneRegisteredDialog dialog = openPhoneRegister();
        // The number field is not typed here, so sendCode must leave the phone number in the
        // dialog as well as return the code.
        Player.type(dialog, CODE, sendCode(dialog, phone));
        Player.type(dialog, PASSWORD, password);
        Player.click(dialog, "yingsdk_dialog_btn_registered");
        awaitHeard("LoginListener.onFinish ret=0");
    }

    private void logIn(LoginPhoneDialog dialog, String phone, String password) {
        Player.type(dialog, NUMBER, phone);
        Player.type(dialog, PASSWORD, password);
        Player.click(dialog, "yingsdk_dialog_ying_btn_login");
    }

    private static String text(Dialog dialog, String name) {
        return ((TextView) Player.view(dialog, name)).getText().toString();
    }

    private void assertUnlocked(Dialog dialog) {
        // When unlocked, the send button is enabled and shows its idle label.
        assertTrue(Player.view(dialog, SEND).isEnabled());
        assertEquals("发送验证码", text(dialog, SEND));
    }

    private int secondsLeft(Dialog dialog) {
        // While counting down, the button is disabled and reads digits followed by 秒; the digits
        // are returned as seconds.
        assertFalse(Player.view(dialog, SEND).isEnabled());
        assertTrue(text(dialog, SEND).matches("\\d+秒"));
        return Integer.parseInt(text(dialog, SEND).replace("秒", ""));
    }

    @Test
    public void phoneRegistrationWithSmsCodeLogsInAndSavesThePhoneAccount() throws Exception {
        registerPhone(PHONE, "pass2026");
        awaitRequest("GET /register/10086 channelID=2001 code=" + server.lastCode(PHONE) + " phoneNumber=" + PHONE);
        awaitRequest("mobile=" + PHONE);
        awaitRequest("ename=sdk_registe_cb");
        assertEquals("1", YingSP.getLoginType());
        assertEquals(PHONE, YingSP.getPhoneNumber());
        assertEquals(PHONE, savedAccounts("phonesp").get(0).getAccount());
        // The saved phone account keeps the number but stores an empty password.
        assertEquals("", savedAccounts("phonesp").get(0).getPassword());
    }

    @Test
    public void phoneLoginAfterLogoutOffersTheSavedPhoneAccount() throws Exception {
        registerPhone(PHONE, "pass2026");
        sdk.logout(false);
        game.heard.clear();
        LoginPhoneDialog dialog = openPhoneLogin();
        // The login dialog is prefilled from the saved phone account, with the password left
        // empty.
        assertEquals(PHONE, text(dialog, NUMBER));
        assertEquals("", text(dialog, PASSWORD));
        logIn(dialog, PHONE, "pass2026");
        awaitHeard("LoginListener.onFinish ret=0");
        assertEquals("", savedAccounts("phonesp").get(0).getPassword());
        awaitRequest("GET /login/10086 channelID=2001 phoneNumber=" + PHONE);
        assertFalse(dialog.isShowing());
        assertEquals("1", YingSP.getLoginType());
        assertEquals(PHONE, YingSP.getPhoneNumber());
    }

    @Test
    public void phoneLoginRefusesWrongPasswordUnknownPhoneAndBadNumber() throws Exception {
        registerPhone(PHONE, "pass2026");
        sdk.logout(false);
        game.heard.clear();
        LoginPhoneDialog dialog = openPhoneLogin();
        logIn(dialog, PHONE, "wrong2026");
        awaitToast("登录失败，用户名或密码错误");
        // A wrong password clears the password field.
        assertEquals("", text(dialog, PASSWORD));
        logIn(dialog, "13900139000", "pass2026");
        awaitToast("手机号不存在");
        // An unknown phone reaches the server and is refused there.
        awaitRequest("phoneNumber=13900139000 ts=");
        int requests = server.log.size();
        // A number that starts with 2 is refused locally with the 11-digit message; the unchanged
        // log size proves no request went out.
        logIn(dialog, "23800138000", "pass2026");
        awaitToast("手机号为11位数字");
        assertEquals(requests, server.log.size());
        assertShowing(dialog);
        assertEquals("", YingSP.getUserId());
        assertFalse(game.heard.toString().contains("ret=0"));
    }

    @Test
    public void phoneLoginAndRegistrationWithTheServerDownToastTheNetworkError() throws Exception {
        LoginPhoneDialog login = openPhoneLogin();
        // The server stops after the dialog opens, so the login fails on the network rather than
        // on a server answer.
        server.stop();
        logIn(login, PHONE, "pass2026");
        awaitToast(SdkConstant.NET_ERROR_MSG);
        Player.click(login, "yingsdk_dialog_phone_btn_registered");
        PhoneRegisteredDialog register = Player.waitShowing(PhoneRegisteredDialog.class);
        // The empty form is refused locally first; the filled form then reaches the network, fails
        // with the network-error toast, and the dialog stays open.
        Player.click(register, "yingsdk_dialog_btn_registered");
        awaitToast("请输入手机号");
        Player.type(register, NUMBER, PHONE);
        Player.type(register, CODE, "123456");
        Player.type(register, PASSWORD, "pass2026");
        Player.click(register, "yingsdk_dialog_btn_registered");
        awaitToast(SdkConstant.NET_ERROR_MSG);
        assertShowing(register);
    }

    @Test
    public void smsCountdownLocksTheSendButtonUntilItEndsOrA116Or109Answer() throws Exception {
        registerPhone(PHONE, "pass2026");
        sdk.logout(false);
        PhoneRegisteredDialog dialog = openPhoneRegister();
        assertUnlocked(dialog);
        // A number with no account passes the server's check, and the countdown starts at 59 or
        // more.
        sendCode(dialog, "13900139000");
        int left = secondsLeft(dialog);
        assertTrue(left >= 59);
        // Idling the main looper for 30 s of virtual time must lower the count by exactly 30; the
        // next 31 s run past its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(left - 30, secondsLeft(dialog));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertUnlocked(dialog);

        // The looper's time is virtual, so by the server's wall clock the last send to this number
        // was moments ago and the server answers 116. The toast appears and the button stays
        // unlocked instead of restarting the countdown.
        Player.click(dialog, SEND);
        awaitToast("频率控制，请求过多");
        assertUnlocked(dialog);

        // For a register action the registered phone draws 109, which also leaves the button
        // unlocked.
        Player.type(dialog, NUMBER, PHONE);
        Player.click(dialog, SEND);
        awaitToast("手机号已绑定，请更换手机号");
        assertUnlocked(dialog);
        awaitRequest("action=register phoneNumber=" + PHONE + " ts=");
    }

    @Test
    public void passwordResetRefusesTheOldPasswordAndLogsInWithTheNewOne() throws Exception {
        registerPhone(PHONE, "pass2026");
        sdk.logout(false);
        game.heard.clear();
        Player.click(openPhoneLogin(), "yingsdk_dialog_ying_btn_getbackpwd");
        FixPasswdDialog fix = Player.waitShowing(FixPasswdDialog.class);
        Player.type(fix, NUMBER, "13900139000");
        Player.click(fix, SEND);
        // A reset for a phone with no account is refused; the registered phone then gets 116
        // because its registration code was sent moments earlier.
        awaitToast("手机号未绑定账号");
        assertUnlocked(fix);
        Player.type(fix, NUMBER, PHONE);
        Player.click(fix, SEND);
        awaitToast("频率控制，请求过多");
        assertUnlocked(fix);

        // A zero interval lets the server send a new code at once.
        server.smsIntervalMillis = 0;
        Player.type(fix, CODE, sendCode(fix, PHONE));
        Player.type(fix, PASSWORD, "newpass2026");
        Player.click(fix, "yingsdk_dialog_btn_fix");
        awaitToast("密码修改成功");
        awaitRequest("GET /update/10086 code=");
        // After a successful reset, the reset dialog closes and phone login returns, prefilled
        // with the number and an empty password, and the list still holds one phone account.
        LoginPhoneDialog login = Player.waitShowing(LoginPhoneDialog.class);
        assertFalse(fix.isShowing());
        assertEquals(PHONE, text(login, NUMBER));
        assertEquals("", text(login, PASSWORD));
        assertEquals(1, savedAccounts("phonesp").size());

        // The old password is now refused and the new one logs in.
        logIn(login, PHONE, "pass2026");
        awaitToast("登录失败，用户名或密码错误");
        logIn(login, PHONE, "newpass2026");
        awaitHeard("LoginListener.onFinish ret=0");
        assertEquals("1", YingSP.getLoginType());
    }
}
