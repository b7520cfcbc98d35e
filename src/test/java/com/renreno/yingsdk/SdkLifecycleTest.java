/*
 * Checks SDK start-up and other work around the example game. It covers launch reading its
 * configuration and asking for READ_PHONE_STATE, the answer to that request, and the
 * different-account dialog. It also covers copying an asset, reading manifest meta-data,
 * dismissing dialogs when the game is destroyed, and BaseApplication turning logs off. Each test
 * starts from the game GameTestBase launched, and launch() runs again where a fresh start-up is
 * needed.
 */
package com.renreno.yingsdk;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.renreno.example.GameActivity;
import com.renreno.example.GameManifest;
import com.renreno.example.Player;
import com.renreno.yingsdk.base.BaseApplication;
import com.renreno.yingsdk.login.LoginDialog;
import com.renreno.yingsdk.util.LogUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SdkLifecycleTest extends GameTestBase {

    private ShadowActivity.PermissionsRequest phoneStateAsked() {
        // Start-up must leave READ_PHONE_STATE alone as the last request; the request is returned
        // so tests can answer it under the same code.
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, asked.requestedPermissions);
        return asked;
    }

    @Test
    public void initReadsGsJsonAsksPhoneStateAndReportsSdkInit() throws Exception {
        // The base class already launched once, so the constants are cleared first; the checks
        // below then prove that this launch loads them again.
        SdkConstant.agentId = SdkConstant.secret = SdkConstant.reportUrl = null;
        // A connected LTE mobile network is set before launch, so the sdk_init report must carry
        // network=4G.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        launch();
        assertSame(game.getApplication(), BaseApplication.getApp());
        assertEquals("88", SdkConstant.agentId);
        assertEquals(GameManifest.GS_SECRET, SdkConstant.secret);
        assertEquals(server.baseUrl() + "gs/report", SdkConstant.reportUrl);
        phoneStateAsked();
        // The stream runs over a copy of the log, so appends made while the check runs do not
        // disturb it.
        Player.waitFor(() -> new ArrayList<>(server.log).stream().anyMatch(line -> line.contains("ename=sdk_init")
                && line.contains("app_id=" + GameManifest.DM_APP_ID) && line.contains("channel_id=" + GameManifest.CHANNEL_ID)
                && line.contains("device_id=" + GameManifest.ANDROID_ID) && line.contains("network=4G")
                && line.contains("sign=ok")), "signed sdk_init report");
    }

    @Test
    public void deniedPhoneStateToastsAndGrantedOneStaysQuiet() throws Exception {
        ShadowActivity.PermissionsRequest asked = phoneStateAsked();
        int toasts = ShadowToast.shownToastCount();
        // A result under a different request code must be ignored and must show no toast.
        game.onRequestPermissionsResult(asked.requestCode + 1, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Player.idle();
        assertEquals("another request's result is not ours", toasts, ShadowToast.shownToastCount());
        game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        awaitToast("未同意手机状态码权限，请到后台同意");

        // A fresh launch gives a new phone-state request, which can then be granted.
        launch();
        asked = phoneStateAsked();
        toasts = ShadowToast.shownToastCount();
        game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Player.idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void diffLoginAsksWhichAccountAndLocalChoiceToasts() {
        sdk.showDiffLogin();
        Player.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("异账号提示", shadowOf(dialog).getTitle().toString());
        // The positive button chooses the local account.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("选择使用本地账号");
    }

    @Test
    public void copyApkFromAssetsCopiesTheAssetAndFailsForAMissingOne() throws Exception {
        File copy = File.createTempFile("yingdata", ".dat");
        copy.deleteOnExit();
        // The copy overwrites the temp file, and the bytes must equal the asset exactly; the
        // length check keeps an empty asset from passing.
        assertTrue(sdk.copyApkFromAssets(game, "yingdata.dat", copy.getPath()));
        byte[] asset;
        try (InputStream in = game.getAssets().open("yingdata.dat")) {
            asset = in.readAllBytes();
        }
        assertTrue(asset.length > 0);
        assertTrue(Arrays.equals(asset, Files.readAllBytes(copy.toPath())));
        // A missing asset makes the copy return false instead of throwing.
        assertFalse(sdk.copyApkFromAssets(game, "no_such_asset.dat", copy.getPath() + ".2"));
    }

    @Test
    public void getMetaDataGivesTheManifestValueOrTheTextNull() {
        assertEquals(GameManifest.APP_ID, sdk.getMetaData(game, "Ying_AppID"));
        // An absent key gives the four-letter text "null", not a null reference.
        assertEquals("null", sdk.getMetaData(game, "No_Such_Key"));
    }

    @Test
    public void destroyingTheGameDismissesTheSdkDialogs() {
        // A separate game instance is destroyed, so the base class's game stays usable.
        ActivityController<GameActivity> run = Robolectric.buildActivity(GameActivity.class).setup();
        sdk.login(run.get());
        LoginDialog hub = Player.waitShowing(LoginDialog.class);
        // Only the full pause, stop, destroy sequence is shown to dismiss the hub this instance
        // opened.
        run.pause().stop().destroy();
        Player.idle();
        assertFalse("hub dismissed", hub.isShowing());
    }

    @Test
    public void baseApplicationIsTheAppAndItsOnCreateTurnsLogsOff() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        // The flag is set to true first, so the assertion proves that onCreate itself turned
        // logging off.
        LogUtil.showLogEnabled = true;
        RuntimeEnvironment.getApplication().onCreate();
        assertFalse(LogUtil.showLogEnabled);
    }
}
