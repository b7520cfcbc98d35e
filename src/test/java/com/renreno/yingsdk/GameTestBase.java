package com.renreno.yingsdk;

import android.app.Dialog;

import com.renreno.example.GameActivity;
import com.renreno.example.GameManifest;
import com.renreno.example.Player;
import com.renreno.yingsdk.bean.User;
import com.renreno.yingsdk.login.BindPhoneDialog;
import com.renreno.yingsdk.login.GuestLogin;
import com.renreno.yingsdk.login.LoginDialog;
import com.renreno.yingsdk.login.LoginYingDialog;
import com.renreno.yingsdk.login.RegisteredDialog;
import com.renreno.yingsdk.util.SharedPreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import yingstub.YingServerStub;

import static org.junit.Assert.assertTrue;

/** A fresh game on a fresh stand-in for each test, joined to the SDK as the example joins it. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected YingServerStub server;
    protected GameActivity game;
    protected YingSDK sdk;

    @Before
    public void startGame() throws Exception {
        server = GameManifest.newServer();
        server.start(0);
        GameManifest.install(server);
        launch();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the game as a new process would: no SDK singletons, the stored session kept. */
    protected void launch() throws Exception {
        for (Class<?> type : new Class<?>[]{YingSDK.class, GuestLogin.class}) {
            Field instance = type.getDeclaredField("s_instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        sdk = YingSDK.getInstance();
    }

    /** Opens the account login dialog from the hub. */
    protected LoginYingDialog openAccountLogin() {
        sdk.login(game);
        Player.click(Player.waitShowing(LoginDialog.class), "yingsdk_dialog_btn_ying_login");
        return Player.waitShowing(LoginYingDialog.class);
    }

    /** Opens account registration from the hub through the account login dialog. */
    protected RegisteredDialog openRegistration() {
        Player.click(openAccountLogin(), "yingsdk_dialog_ying_btn_registered");
        return Player.waitShowing(RegisteredDialog.class);
    }

    protected void register(RegisteredDialog dialog, String userID, String password) {
        Player.type(dialog, "yingsdk_login_registered_edit_userid", userID);
        Player.type(dialog, "yingsdk_login_registered_edit_password", password);
        Player.click(dialog, "yingsdk_dialog_btn_registered");
    }

    /** Registers an account through hub, account login and registration dialogs; logged in after. */
    protected void registerAccount(String userID, String password) {
        register(openRegistration(), userID, password);
        awaitHeard("LoginListener.onFinish ret=0");
        Player.click(Player.waitShowing(BindPhoneDialog.class), "yingsdk_dialog_btn_close");
    }

    protected void awaitHeard(String text) {
        Player.waitFor(() -> game.heard.toString().contains(text), text);
    }

    protected void awaitToast(String text) {
        Player.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), "toast " + text);
    }

    /** The stand-in's log lines that hold every part. */
    protected long countRequests(String... parts) {
        synchronized (server.log) {
            return server.log.stream().filter(line -> Arrays.stream(parts).allMatch(line::contains)).count();
        }
    }

    /** Waits for a stand-in log line that holds every part. */
    protected void awaitRequest(String... parts) {
        Player.waitFor(() -> countRequests(parts) > 0, "request " + Arrays.toString(parts));
    }

    /** The saved account list "yingsp" (accounts) or "phonesp" (phones). */
    @SuppressWarnings("unchecked")
    protected List<User> savedAccounts(String list) {
        return (List<User>) SharedPreferenceUtil.get(game, "YingAccountSp", list);
    }

    /** Types the phone, asks for an SMS code, waits until the stand-in has sent a new one and returns it. */
    protected String sendCode(Dialog dialog, String phone) {
        String before = server.lastCode(phone);
        Player.type(dialog, "yingsdk_login_registered_edit_userid", phone);
        Player.click(dialog, "yingsdk_login_registered_phone_btn_sendSms");
        Player.waitFor(() -> server.lastCode(phone) != null && !server.lastCode(phone).equals(before), "SMS to " + phone);
        return server.lastCode(phone);
    }

    protected static void assertShowing(Dialog dialog) {
        assertTrue(dialog.getClass().getSimpleName() + " shows", dialog.isShowing());
    }
}
