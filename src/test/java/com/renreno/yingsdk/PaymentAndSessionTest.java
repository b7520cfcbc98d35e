/*
 * Drives the SDK's payment, role-report and logout flows against the server started in
 * GameTestBase. Tests check the server's request log, the activities the game is asked to start,
 * toasts, and the listener lines the game records in heard. Most tests first log in a newly
 * registered account. Payment tests catch the PayActivityWeb start the SDK asks for, build that
 * page from the captured intent, and hand its result back to the game the way Android would.
 */
package com.renreno.yingsdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renreno.example.GameManifest;
import com.renreno.example.Player;
import com.renreno.yingpay.PayActivityWeb;
import com.renreno.yingpay.PayParam;
import com.renreno.yingsdk.login.LoginChoseDialog;
import com.renreno.yingsdk.login.LoginDialog;
import com.renreno.yingsdk.util.sharepre.YingSP;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentAndSessionTest extends GameTestBase {

    private PayParam order(String cpOrderID, String money) {
        PayParam p = new PayParam();
        // The user ID is taken from YingSP, so the order belongs to whoever is logged in; before
        // login it is "".
        p.setUserID(YingSP.getUserId());
        p.setYingID("");
        p.setServerID("s1");
        p.setServerName("一区");
        p.setRoleID("role-7");
        p.setRoleName("剑客");
        p.setCpOrderID(cpOrderID);
        p.setMoney(money);
        p.setExtension("gift");
        p.setGameCallbackUrl("http://127.0.0.1/game/callback");
        p.setProductName("60钻石");
        p.setProductID("diamond60");
        return p;
    }

    /** Logs in a new account and drops the permission request the game started with. */
    private void logIn() {
        registerAccount("hero2026", "pass2026");
        // Drains every queued activity start, so payAndCatchPage later finds the PayActivityWeb
        // start first and the "nothing else started" checks see only what the test caused.
        while (shadowOf(game).getNextStartedActivityForResult() != null) {
        }
        // Drops the login lines, so tests that compare the whole heard list see only what they
        // trigger.
        game.heard.clear();
    }

    private String line(String text) {
        // The log is read under its own lock while it is streamed, as countRequests does, so no
        // append lands during the iteration.
        synchronized (server.log) {
            // get throws if no line matches, which fails the test with an exception instead of an
            // assertion message.
            return server.log.stream().filter(l -> l.contains(text)).findFirst().get();
        }
    }

    /** Pays a valid order and returns the PayActivityWeb start the SDK asked for. */
    private ShadowActivity.IntentForResult payAndCatchPage(String cpOrderID) {
        ShadowActivity shadowGame = shadowOf(game);
        sdk.pay(order(cpOrderID, "6.00"), game);
        // The start comes only after the order request has answered, so it is polled rather than
        // checked at once.
        Player.waitFor(() -> shadowGame.peekNextStartedActivityForResult() != null, "PayActivityWeb to start");
        ShadowActivity.IntentForResult started = shadowGame.getNextStartedActivityForResult();
        // Code 2 is the code the SDK answers in onActivityResult; the mapping test shows that a
        // result under code 5 is ignored.
        assertEquals(2, started.requestCode);
        assertEquals(PayActivityWeb.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Opens the page, lets it report (as its script or the back key would), hands its result to the game. */
    private PayActivityWeb reportFromPage(ShadowActivity.IntentForResult started, Integer result) {
        // The page is built from the SDK's own intent, so it gets the same extras, such as
        // H5_PAY_URL.
        PayActivityWeb page = Robolectric.buildActivity(PayActivityWeb.class, started.intent).setup().get();
        if (result == null) {
            // A null result stands for the player pressing back instead of the page script
            // reporting.
            page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else {
            page.payResult(result);
        }
        Player.idle();
        // Both paths must finish the page; otherwise it would have no final result code to hand
        // back.
        assertTrue(page.isFinishing());
        // The game receives the page's code and data as if the page had returned, and passes them
        // on to the SDK, which calls the PayListener.
        shadowOf(game).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        Player.idle();
        return page;
    }

    @Test
    public void payPostsASignedOrderOpensTheH5PageAndItsResultReachesThePayListener() throws Exception {
        logIn();
        ShadowActivity.IntentForResult started = payAndCatchPage("CP20261217001");
        // Exactly one order post means that sdk.pay sent the order once and did not retry it.
        assertEquals(1, countRequests("/h5pay/"));
        // The space after the path limits the match to that exact path, so a longer path with the
        // same start is not picked.
        String line = line("POST /h5pay/10086 ");
        for (String field : new String[]{"cpOrderID=CP20261217001", "money=6.00", "userID=hero2026",
                "productID=diamond60", "roleID=role-7", "channelID=2001", "sign=ok"}) {
            // Log fields are separated by spaces, so padding both sides matches whole pairs only:
            // "money=6.00" would not match a field "money=6.001".
            assertTrue(field + " in " + line, line.contains(" " + field + " "));
        }
        String url = started.intent.getStringExtra("H5_PAY_URL");
        assertTrue(url, url.startsWith(server.baseUrl() + "pay/"));

        PayActivityWeb page = Robolectric.buildActivity(PayActivityWeb.class, started.intent).setup().get();
        // The WebView is the first child of the content view, which is where the page set it.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The page registers itself as the script interface named yingpay; this is how the loaded
        // page's script calls payResult.
        assertSame(page, shadowOf(web).getJavascriptInterface("yingpay"));
        // Result 0 gives RESULT_OK and reaches the listener as code 0.
        page.payResult(0);
        Player.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        shadowOf(game).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        awaitHeard("PayListener.onFinish 0");
    }

    @Test
    public void pageResultsMapToYingErrorCodesAndTheBackKeyCancels() throws Exception {
        logIn();
        ShadowActivity.IntentForResult started = payAndCatchPage("CP20261217002");
        // The same captured intent is reused three times, and each call builds a fresh page from
        // it.
        reportFromPage(started, null);
        reportFromPage(started, 2);
        reportFromPage(started, 7);
        sdk.onActivityResult(2, Activity.RESULT_CANCELED, null);
        sdk.onActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("PayResult", 0));
        // Three page outcomes give three lines in order: the back key gives 1, page result 2 gives
        // 2, and page result 7 gives 3. The cancel with null data and the result under request
        // code 5 add nothing.
        assertEquals("[PayListener.onFinish 1, PayListener.onFinish 2, PayListener.onFinish 3]", game.heard.toString());
    }

    @Test
    public void payBeforeLoginOnlyAsksToLogIn() throws Exception {
        PayParam early = order("CP20261217010", "6.00");
        // A user ID is set by hand because YingSP is still empty, so any refusal here comes from
        // the missing session and not from an empty field.
        early.setUserID("hero2026");
        sdk.pay(early, game);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        logIn();
        payAndCatchPage("CP20261217011");
        // The early order was never posted, not even after the later login.
        assertEquals(0, countRequests("cpOrderID=CP20261217010"));
        // The only start was the one payAndCatchPage took, so the early pay left nothing queued.
        assertNull(shadowOf(game).peekNextStartedActivityForResult());
    }

    @Test
    public void orderThatCannotReachTheServerReportsPayFailed() throws Exception {
        logIn();
        // With the server gone, the order post fails, the listener gets 2 and no page is asked
        // for.
        server.stop();
        sdk.pay(order("CP20261217012", "6.00"), game);
        awaitHeard("PayListener.onFinish 2");
        assertNull(shadowOf(game).peekNextStartedActivityForResult());
    }

    @Test
    public void payGoesOnWhenPhoneStateReadsNeedMoreThanReadPhoneState() throws Exception {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // READ_PHONE_STATE is granted, yet the telephony reads still refuse; pay must not stall on
        // that.
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        logIn();
        payAndCatchPage("CP20261217013");
    }

    @Test
    public void invalidOrdersAreStoppedBeforeAnyOrderRequest() throws Exception {
        logIn();
        PayParam nullField = order("CP20261217003", "6.00");
        nullField.setExtension(null);
        sdk.pay(nullField, game);
        sdk.pay(order("CP20261217004", ""), game);
        // Money with three decimals is refused, while "6.00" passes.
        sdk.pay(order("CP20261217005", "6.123"), game);
        // The order ID "short" is refused, while the longer IDs built the same way pass.
        sdk.pay(order("short", "6.00"), game);
        payAndCatchPage("CP20261217008");
        // Only the last, valid order is posted; the four refused ones sent no request.
        assertEquals(1, countRequests("/h5pay/"));
        assertEquals(1, countRequests("cpOrderID=CP20261217008"));
        assertNull(shadowOf(game).peekNextStartedActivityForResult());
    }

    @Test
    public void orderRefusedByTheServerShowsItsMessageAndOpensNoPage() throws Exception {
        logIn();
        Application app = RuntimeEnvironment.getApplication();
        // A copy of the meta-data is edited and then installed as the app's meta-data.
        Bundle meta = new Bundle(shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData);
        meta.putString("Ying_AppSecret", GameManifest.APP_SECRET + "-old");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        // onCreate reads the meta-data again, so the SDK now signs with the wrong secret.
        sdk.onCreate(game, game);
        sdk.pay(order("CP20261217009", "6.00"), game);
        awaitRequest("sign=BAD -> ret=118");
        awaitToast("签名错误");
        assertEquals(1, countRequests("/h5pay/"));
        assertNull(shadowOf(game).peekNextStartedActivityForResult());
        // Unlike the unreachable-server case, which reports 2, a refused order calls no
        // PayListener at all.
        assertFalse(game.heard.toString().contains("PayListener"));
    }

    @Test
    public void roleDataIsReportedSignedOnlyWithASession() throws Exception {
        // Sent before any session exists; the count of 1 below shows that this report never went
        // out.
        sdk.submitExtraData(1, "role-7", "12", "剑客", "s1", "一区");
        logIn();
        sdk.submitExtraData(2, "role-7", "13", "剑客", "s1", "一区");
        awaitRequest("/api/analytics/userLog/report/10086");
        assertEquals(1, countRequests("userLog/report"));
        String line = line("userLog/report");
        for (String field : new String[]{"opType=2", "roleID=role-7", "roleLevel=13", "serverID=s1",
                "channelID=2001", "deviceID=" + GameManifest.ANDROID_ID, "id=" + YingSP.getSubmitId(), "sign=ok"}) {
            assertTrue(field + " in " + line, line.contains(" " + field + " "));
        }
    }

    @Test
    public void logoutWithoutSessionOnlyAsksToLogIn() throws Exception {
        sdk.logout(true);
        Player.idle();
        assertEquals("您还未登录，请先登录", ShadowToast.getTextOfLatestToast());
        // Without a session, no confirm dialog opens and no hub is shown; only the toast appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(Player.showing(LoginDialog.class));
        assertTrue(game.heard.isEmpty());
    }

    @Test
    public void confirmedLogoutClearsTheSessionShowsTheHubAndTellsTheGameWhileCancelKeepsIt() throws Exception {
        logIn();
        sdk.logout(true);
        Player.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // The negative button dismisses the confirm dialog and keeps the session, the user ID and
        // an empty heard list.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Player.idle();
        assertFalse(confirm.isShowing());
        assertEquals("hero2026", YingSP.getUserId());
        assertNull(Player.showing(LoginDialog.class));
        assertTrue(game.heard.isEmpty());

        sdk.logout(true);
        Player.idle();
        // The positive button clears every YingSP session string, shows the hub and calls the
        // logout listener with true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Player.waitShowing(LoginDialog.class);
        assertEquals("", YingSP.getUserId());
        assertEquals("", YingSP.getToken());
        assertEquals("", YingSP.getLoginType());
        assertEquals("", YingSP.getSubmitId());
        assertFalse(sdk.isLogin());
        // A single line shows that the cancelled first attempt told the game nothing.
        assertEquals("[LogoutListener.onlogout true]", game.heard.toString());
    }

    @Test
    public void topBarSwitchButtonLogsOutAndShowsTheHub() throws Exception {
        logIn();
        LoginChoseDialog bar = Player.waitShowing(LoginChoseDialog.class);
        // The switch button logs out at once, with no confirm dialog, and closes the top bar.
        Player.click(bar, "yingsdk_dialog_ying_btn_changetype");
        Player.waitShowing(LoginDialog.class);
        assertFalse(bar.isShowing());
        assertEquals("", YingSP.getUserId());
        assertEquals("", YingSP.getToken());
        assertEquals("[LogoutListener.onlogout true]", game.heard.toString());
    }
}
