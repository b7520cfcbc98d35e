/*
 * Tests user-name registration through RegisteredDialog: the success path and its reports, the
 * agreement link and checkbox, local checks on name and password, a name that is already taken,
 * and the saved-account list. Checks that must fail before any request compare the size of
 * server.log taken before and after the action.
 */
package com.renreno.yingsdk.login;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renreno.example.Player;
import com.renreno.yingsdk.AgreementActivity;
import com.renreno.yingsdk.GameTestBase;
import com.renreno.yingsdk.bean.User;
import com.renreno.yingsdk.util.SharedPreferenceUtil;
import com.renreno.yingsdk.util.sharepre.YingSP;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RegistrationTest extends GameTestBase {

    @Test
    public void registrationLogsInSavesTheAccountAndReportsToGsAndDm() {
        register(openRegistration(), "hero2026", "pass2026");
        awaitHeard("LoginListener.onFinish ret=0");
        assertEquals("hero2026", YingSP.getUserId());
        // Login type "2" marks a user-name account, and the saved entry keeps the name with an
        // empty password.
        assertEquals("2", YingSP.getLoginType());
        assertEquals("hero2026", savedAccounts("yingsp").get(0).getAccount());
        assertEquals("", savedAccounts("yingsp").get(0).getPassword());
        awaitRequest("GET /register/10086 channelID=2001", "sign=ok");
        awaitRequest("POST /gs/report agent_id=88", "sign=ok");
        awaitRequest("ename=sdk_registe_cb", "sign=ok");
        awaitRequest("user_id=hero2026");
    }

    @Test
    public void agreementLinkOpensTheUserAgreementPage() {
        RegisteredDialog dialog = openRegistration();
        // Clearing earlier activity starts makes getNextStartedActivity return the one the link
        // starts.
        shadowOf(game).clearNextStartedActivities();
        Player.click(dialog, "yingsdk_registered_act_agreement");
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), started.getComponent().getClassName());
        // The captured intent is built into an AgreementActivity, whose first content child is the
        // WebView; it must load user_protocol.html under the server's base URL.
        AgreementActivity page = Robolectric.buildActivity(AgreementActivity.class, started).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(server.baseUrl() + "user_protocol.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void uncheckedAgreementStopsRegistrationBeforeAnyRequest() {
        RegisteredDialog dialog = openRegistration();
        // Clicking the checkbox here unchecks it, so registration must stop with a toast and send
        // no request.
        Player.click(dialog, "yingsdk_registered_agreement_check_box");
        int requests = server.log.size();
        register(dialog, "hero2026", "pass2026");
        awaitToast("您还未同意acingame服务协议");
        assertEquals(requests, server.log.size());
    }

    @Test
    public void registrationNeedsLettersAndDigitsInBothFields() {
        RegisteredDialog dialog = openRegistration();
        int requests = server.log.size();
        // Letters-only and digits-only values are each refused, as is an empty name, all without a
        // request or a stored userID.
        register(dialog, "hero2026", "password");
        awaitToast("密码为6-18位，数字字母组合");
        register(dialog, "20262026", "pass2026");
        awaitToast("用户名为6-18位，数字字母组合");
        register(dialog, "", "pass2026");
        awaitToast("请输入用户名");
        assertEquals(requests, server.log.size());
        assertEquals("", YingSP.getUserId());
    }

    @Test
    public void anExistingUserIdIsRefusedWith113() {
        registerAccount("hero2026", "pass2026");
        sdk.logout(false);
        game.heard.clear();
        RegisteredDialog dialog = openRegistration();
        register(dialog, "hero2026", "other2026");
        awaitToast("账号已存在");
        // The server answers 113 for a userID it already holds. The dialog stays open, and heard
        // printing as [] shows the game's listener was never called.
        awaitRequest("userID=hero2026 sign=ok -> ret=113");
        assertShowing(dialog);
        assertEquals("", YingSP.getUserId());
        assertEquals("[]", game.heard.toString());
    }

    @Test
    public void savedAccountsKeepTheNewestFirstAndAtMostFive() {
        List<User> saved = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            saved.add(new User("old" + i + "user", "pass2026"));
        }
        // Five accounts are seeded under the same "yingsp" key that savedAccounts reads.
        SharedPreferenceUtil.save(game, "YingAccountSp", "yingsp", saved);
        register(openRegistration(), "hero2026", "pass2026");
        awaitHeard("LoginListener.onFinish ret=0");
        List<String> names = new ArrayList<>();
        for (User user : savedAccounts("yingsp")) {
            names.add(user.getAccount());
        }
        // The new account goes first and the last of the old ones, old5user, is dropped, so the
        // list keeps five.
        assertEquals("[hero2026, old1user, old2user, old3user, old4user]", names.toString());
    }
}
