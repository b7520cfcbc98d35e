/*
 * What the example game's APK supplies to the SDK under Robolectric: its manifest meta-data, a
 * device ANDROID_ID, META-INF/gs.json inside the APK, and SdkConstant's addresses pointed at the
 * stand-in server in stubs/ on loopback.
 */
package com.renreno.example;

import android.app.Application;
import android.os.Bundle;
import android.provider.Settings;

import com.renreno.yingsdk.SdkConstant;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import yingstub.YingServerStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The same constants are written into the app side by install and given to the server by
 * newServer, so both sides hold identical values.
 */
public class GameManifest {
    public static final String APP_ID = "10086";
    public static final String APP_SECRET = "game-secret-7f3a";
    public static final String CHANNEL_ID = "2001";
    public static final String DM_APP_ID = "dm-5566";
    public static final String DM_APP_KEY = "dm-key-91b2";
    public static final String GS_SECRET = "gs-secret-40c8";
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";

    /**
     * The server receives the app ID, app secret, DM key and gs secret that install places in
     * meta-data and gs.json.
     */
    public static YingServerStub newServer() {
        return new YingServerStub(APP_ID, APP_SECRET, DM_APP_KEY, GS_SECRET);
    }

    /** Installs the game's side on the Robolectric application; call before the game's Activity starts. */
    public static void install(YingServerStub server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Vo_Ying_Data reads the Ying and DM entries of this bundle through InfoUtil.getMetaData.
        Bundle metaData = new Bundle();
        metaData.putString("Ying_AppID", APP_ID);
        metaData.putString("Ying_AppSecret", APP_SECRET);
        metaData.putString("Ying_ChannelID", CHANNEL_ID);
        metaData.putString("DM_AppId", DM_APP_ID);
        metaData.putString("DM_AppKey", DM_APP_KEY);
        metaData.putString("ReYunSDK_Appkey", "reyun-key-12ab");
        metaData.putString("TouTiaoSDK_Appid", "tt-3344");
        metaData.putString("TouTiaoSDK_AppName", "ExampleGame");
        // Writes into Robolectric's mutable package info, so later reads of the application's
        // meta-data return this bundle.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // The ID is written to both the Secure and System tables, using the Secure key name for
        // both, so a read from either table gets the same value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);

        // A temporary zip that serves as the APK and holds only META-INF/gs.json. It is deleted
        // when the JVM exits.
        File apk = File.createTempFile("game", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/gs.json"));
            // The reportUrl inside gs.json points at the server's gs/report path.
            String gs = "{\"agentId\":\"88\",\"secret\":\"" + GS_SECRET + "\",\"platform\":\"android\",\"channelId\":\""
                    + CHANNEL_ID + "\",\"appId\":\"" + APP_ID + "\",\"reportUrl\":\"" + server.baseUrl() + "gs/report\"}";
            zip.write(gs.getBytes(StandardCharsets.UTF_8));
        }
        // Pointing sourceDir at the temporary zip lets code that opens the app's own APK find
        // gs.json.
        app.getApplicationInfo().sourceDir = apk.getPath();

        String base = server.baseUrl();
        SdkConstant.Login_URL = base + "login/";
        SdkConstant.Registered_URL = base + "register/";
        SdkConstant.sendSMS_URL = base + "sendSMS/";
        SdkConstant.Bind_URL = base + "bind/";
        SdkConstant.Update_URL = base + "update/";
        SdkConstant.H5_Pay_URL = base + "h5pay/";
        SdkConstant.REAL_NAME_URL = base + "api/auth/idCard/";
        SdkConstant.Updata_Info_URL = base + "api/analytics/userLog/report/";
        // DM init and DM login/register reports share the single path api/reports.
        SdkConstant.DM_INIT_URL = base + "api/reports";
        SdkConstant.DM_LOGIN_REGISTER_URL = base + "api/reports";
        SdkConstant.User_Protocol_URL = base + "user_protocol.html";
    }
}
