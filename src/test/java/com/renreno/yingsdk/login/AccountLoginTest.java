/*
 * Exercises account-and-password login through the SDK dialogs. It covers a successful login and
 * what it stores, failures when the server is down, resuming a stored token, refused credentials,
 * field checks made before any request, and the saved-account drop-down. Most tests register an
 * account first, then log out or relaunch, so the next login starts from the hub or from the
 * stored session.
 */
package com.renreno.yingsdk.login;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renreno.example.Player;
import com.renreno.yingsdk.GameTestBase;
import com.renreno.yingsdk.SdkConstant;
import com.renreno.yingsdk.util.sharepre.YingSP;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import android.os.Looper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AccountLoginTest extends GameTestBase {

    /**
     * The login dialog uses the same field ids as registration for the user ID and password.
     */
    private void logIn(LoginYingDialog dialog, String userID, String password) {
        Player.type(dialog, "yingsdk_login_registered_edit_userid", userID);
        Player.type(dialog, "yingsdk_login_registered_edit_password", password);
        Player.click(dialog, "yingsdk_dialog_ying_btn_login");
    }

    @Test
    public void accountLoginWithPasswordReachesTheGame() throws Exception {
        registerAccount("hero2026", "pass2026");
        // logout(false) is used here because the test goes straight on to another login.
        sdk.logout(false);
        game.heard.clear();
        logIn(openAccountLogin(), "hero2026", "pass2026");
        awaitHeard("LoginListener.onFinish ret=0");
        awaitRequest("GET /login/10086 channelID=2001");
        // Account login stores the login type "2" together with the user ID.
        assertEquals("2", YingSP.getLoginType());
        assertEquals("hero2026", YingSP.getUserId());
        // The saved account list keeps this account with an empty password.
        assertEquals("", savedAccounts("yingsp").get(0).getPassword());
    }

    @Test
    public void serverDownAtStoredSessionOrAccountLoginToastsAndTellsTheGame() throws Exception {
        registerAccount("hero2026", "pass2026");
        // The relaunch keeps the stored token, so sdk.login first tries that token. With the
        // server stopped, this fails with the toast below, and the hub is left to choose from.
        launch();
        server.stop();
        game.heard.clear();
        sdk.login(game);
        awaitToast("登录失败，请检查账号密码");
        Player.click(Player.waitShowing(LoginDialog.class), "yingsdk_dialog_btn_ying_login");
        logIn(Player.waitShowing(LoginYingDialog.class), "hero2026", "pass2026");
        awaitToast(SdkConstant.NET_ERROR_MSG);
        // A network failure during account login reaches the game as ret=-1.
        awaitHeard("LoginListener.onFinish ret=-1");
    }

    @Test
    public void storedSessionLogsInWithTokenAndShowsTheTopBarForThreeSeconds() throws Exception {
        registerAccount("hero2026", "pass2026");
        launch();
        game.heard.clear();
        sdk.login(game);
        awaitHeard("LoginListener.onFinish ret=0");
        LoginChoseDialog bar = Player.waitShowing(LoginChoseDialog.class);
        assertEquals("账号:hero2026", ((TextView) Player.view(bar, "yingsdk_login_textview_accountname")).getText().toString());
        awaitRequest("ename=sdk_login_cb");
        assertNull(Player.showing(LoginDialog.class));
        // After three seconds of main-looper time the top bar closes on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(bar.isShowing());
    }

    @Test
    public void expiredTokenSendsThePlayerBackToTheHub() throws Exception {
        registerAccount("hero2026", "pass2026");
        // The stored token is replaced with one the server does not accept, so resuming the
        // session fails.
        YingSP.saveToken("expired-token");
        launch();
        sdk.login(game);
        awaitToast("登录已过期，请重新登录");
        Player.waitShowing(LoginDialog.class);
    }

    @Test
    public void wrongPasswordAndUnknownAccountAreRefused() throws Exception {
        registerAccount("hero2026", "pass2026");
        sdk.logout(false);
        game.heard.clear();
        LoginYingDialog dialog = openAccountLogin();
        logIn(dialog, "hero2026", "wrong2026");
        awaitToast("登录失败，用户名或密码错误");
        // A refused login clears the password field, so the player must type it again.
        assertEquals("", ((EditText) Player.view(dialog, "yingsdk_login_registered_edit_password")).getText().toString());
        awaitHeard("LoginListener.onFinish ret=111");
        logIn(dialog, "nobody2026", "pass2026");
        awaitHeard("LoginListener.onFinish ret=120");
        // Neither refusal stored a session.
        assertEquals("", YingSP.getUserId());
    }

    @Test
    public void emptyAndMalformedFieldsAreStoppedBeforeAnyRequest() throws Exception {
        LoginYingDialog dialog = openAccountLogin();
        // The log size is recorded here, so that any request sent by the checks below would show
        // up as growth.
        int requests = server.log.size();
        logIn(dialog, "", "pass2026");
        awaitToast("请输入用户名");
        logIn(dialog, "hero2026", "");
        awaitToast("请输入密码");
        // Two characters is too short; in the next step, "#" is not a digit or letter.
        logIn(dialog, "he", "pass2026");
        awaitToast("用户名为6-18位，数字字母组合");
        logIn(dialog, "hero2026", "p#");
        awaitToast("密码为6-18位，数字字母组合");
        assertEquals(requests, server.log.size());
    }

    @Test
    public void savedAccountsDropDownPicksMovesFirstAndDeletes() throws Exception {
        registerAccount("alpha2026", "pass2026");
        sdk.logout(false);
        registerAccount("bravo2026", "word2026");
        sdk.logout(false);
        LoginYingDialog dialog = openAccountLogin();
        // The account registered last fills the user ID field.
        assertEquals("bravo2026", ((EditText) Player.view(dialog, "yingsdk_login_registered_edit_userid")).getText().toString());
        Player.click(dialog, "ImageButton02");
        ListView list = (ListView) shadowOf(game.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(2, list.getAdapter().getCount());

        // Row 1 is alpha2026 because the newest account, bravo2026, comes first.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("alpha2026", ((TextView) row.findViewById(id("mQQ"))).getText().toString());
        // Picking a row fills its account and clears the password field.
        row.findViewById(id("mQQ")).performClick();
        assertEquals("", ((EditText) Player.view(dialog, "yingsdk_login_registered_edit_password")).getText().toString());
        game.heard.clear();
        logIn(dialog, "alpha2026", "pass2026");
        awaitHeard("LoginListener.onFinish ret=0");
        // A successful login moves that account to the front of the saved list.
        Player.waitFor(() -> savedAccounts("yingsp").get(0).getAccount().equals("alpha2026"), "alpha2026 saved first");

        sdk.logout(false);
        dialog = openAccountLogin();
        // The earlier list is reused; alpha2026 now comes first, so row 1 is bravo2026, and
        // deleting it leaves only alpha2026.
        list.getAdapter().getView(1, null, list).findViewById(id("mQQDelete")).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Player.idle();
        assertEquals(1, savedAccounts("yingsp").size());
        assertEquals("alpha2026", savedAccounts("yingsp").get(0).getAccount());
    }

    private int id(String name) {
        // The SDK's views are looked up by resource name, because their ids are resolved only at
        // runtime.
        return game.getResources().getIdentifier(name, "id", game.getPackageName());
    }
}
