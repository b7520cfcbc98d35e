package com.renreno.yingsdk;

import android.app.Dialog;

import com.renreno.example.GameActivity;
import com.renreno.example.GameManifest;
import com.renreno.example.Player;
import com.renreno.yingsdk.login.BindPhoneDialog;
import com.renreno.yingsdk.login.GuestLogin;
import com.renreno.yingsdk.login.LoginDialog;
import com.renreno.yingsdk.login.LoginYingDialog;
import com.renreno.yingsdk.login.RegisteredDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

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

    /** Registers an account through hub, account login and registration dialogs; logged in after. */
    protected void registerAccount(String userID, String password) {
        sdk.login(game);
        Player.click(Player.waitShowing(LoginDialog.class), "yingsdk_dialog_btn_ying_login");
        Player.click(Player.waitShowing(LoginYingDialog.class), "yingsdk_dialog_ying_btn_registered");
        RegisteredDialog register = Player.waitShowing(RegisteredDialog.class);
        Player.type(register, "yingsdk_login_registered_edit_userid", userID);
        Player.type(register, "yingsdk_login_registered_edit_password", password);
        Player.click(register, "yingsdk_dialog_btn_registered");
        awaitHeard("LoginListener.onFinish ret=0");
        Player.click(Player.waitShowing(BindPhoneDialog.class), "yingsdk_dialog_btn_close");
    }

    protected void awaitHeard(String text) {
        Player.waitFor(() -> game.heard.toString().contains(text), text);
    }

    protected void awaitToast(String text) {
        Player.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), "toast " + text);
    }

    protected void awaitRequest(String text) {
        Player.waitFor(() -> server.log.toString().contains(text), "request " + text);
    }

    protected static void assertShowing(Dialog dialog) {
        assertTrue(dialog.getClass().getSimpleName() + " shows", dialog.isShowing());
    }
}
