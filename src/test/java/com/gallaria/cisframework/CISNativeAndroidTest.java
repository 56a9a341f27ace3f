/*
 * Exercises CISNativeAndroidProtocol methods through the dispatcher under Robolectric. Requests go
 * out with callProps or send. Results are read from reply properties, recorded pushes, started
 * intents, dialogs, toasts or log lines. Robolectric shadows set up the device state each check
 * needs, such as granted permissions, package manager entries, storage volumes, network
 * capabilities and build tags. Tests that need an activity call launch() first; the others use the
 * application alone.
 */
package com.gallaria.cisframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;

import com.gallaria.AppTest;
import com.gallaria.xiaomi.XiaoMiMainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CISNativeAndroidTest extends AppTest {
    private static final String P = CISNativeAndroidProtocol.PROTOCOL;

    private static JsonObject callProps(String method, Object... props) {
        // Every call uses message id 7, and only the reply's properties are read.
        return props(call(P, method, 7, props));
    }

    @Test
    public void sharedPreferencesAreTheStoreCrashCaptureReads() {
        // SharedPrefSet writes into CISApplication's shared preferences, so code reading that
        // store directly sees the same value.
        send(P, "SharedPrefSet", 1, "key", "native.accountid", "value", "acc-9");
        assertEquals("acc-9", callProps("SharedPrefGet", "key", "native.accountid").get("value").getAsString());
        assertEquals("acc-9", CISApplication.getSharedPrefernce().getString("native.accountid", null));
        // A key that was never set comes back with no value property rather than a null one.
        assertFalse(callProps("SharedPrefGet", "key", "never.set").has("value"));
    }

    @Test
    public void urlsOpenResolveAndLaunchLinksAreKept() {
        XiaoMiMainActivity activity = launch();
        Map<String, String> options = new HashMap<>();
        options.put("from", "game");
        // Entries in options become string extras on the VIEW intent that the activity starts.
        send(P, "OpenURL", 1, "url", "https://example.org/news", "options", options);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/news", opened.getDataString());
        assertEquals("game", opened.getStringExtra("from"));

        // With no activity for the scheme, CanOpenURL answers false.
        assertFalse(callProps("CanOpenURL", "url", "nohandler://x").get("result").getAsBoolean());
        // The default category is needed because implicit intents only match filters that include
        // it. Once a browser with this https filter is added, CanOpenURL turns true.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("https");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        assertTrue(callProps("CanOpenURL", "url", "https://example.org").get("result").getAsBoolean());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.gallaria.xiaomi://gift?code=7"));
        // Launching with a deep link pushes OnURLQuery and also records the url, so
        // GetURLQueryRecords returns it afterwards.
        Robolectric.buildActivity(XiaoMiMainActivity.class, link).setup();
        assertEquals("com.gallaria.xiaomi://gift?code=7", props(pushes("OnURLQuery").get(0)).get("url").getAsString());
        assertEquals("com.gallaria.xiaomi://gift?code=7", callProps("GetURLQueryRecords").getAsJsonArray("urls").get(0).getAsString());
    }

    @Test
    public void permissionsAreCheckedRequestedAndReported() {
        XiaoMiMainActivity activity = launch();
        Application app = RuntimeEnvironment.getApplication();
        // The status follows PackageManager's values: -1 while the permission is denied, 0 once it
        // is granted.
        assertEquals(-1, callProps("CheckPermission", "permission", "android.permission.CAMERA").get("status").getAsInt());
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        assertEquals(0, callProps("CheckPermission", "permission", "android.permission.CAMERA").get("status").getAsInt());

        // The request code 5 from the message comes back in the OnRequestPermission push, together
        // with the grant results passed to onRequestPermissionsResult.
        send(P, "RequestPermission", 1, "permissions", new String[]{"android.permission.RECORD_AUDIO"}, "code", 5);
        assertEquals("android.permission.RECORD_AUDIO", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(5, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{-1});
        JsonObject result = props(pushes("OnRequestPermission").get(0));
        assertEquals(5, result.get("code").getAsInt());
        assertEquals(-1, result.getAsJsonArray("result").get(0).getAsInt());
    }

    private static AlertDialog rationale(int code) {
        // Sends a rationale request with two messages, two confirm texts and a cancel text. The
        // dialog it opens is read back as the latest AlertDialog shown.
        send(P, "RequestPermissionRational", 1, "permission", "android.permission.CAMERA", "title", "Camera",
                "message1", "explain", "message2", "open settings", "confirmBtnTxt1", "Ask", "confirmBtnTxt2", "Settings",
                "cancelBtnTxt", "No", "code", code);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void rationaleDialogAsksAgainOrOpensSettingsOrCancels() {
        XiaoMiMainActivity activity = launch();
        // When the system would show a rationale, the dialog uses message1, and its positive
        // button requests the permission again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.CAMERA", true);
        AlertDialog dialog = rationale(3);
        assertEquals("explain", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("android.permission.CAMERA", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // When it would not, the dialog uses message2, and the positive button opens the
        // application details settings screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.CAMERA", false);
        dialog = rationale(4);
        assertEquals("open settings", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The negative button pushes the code with result BUTTON_NEGATIVE. Index 2 is the third
        // dialog's push, and index 0 shows the first dialog's positive click was reported as
        // BUTTON_POSITIVE.
        rationale(6).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        JsonObject cancel = props(pushes("OnRequestPermissionRational").get(2));
        assertEquals(6, cancel.get("code").getAsInt());
        assertEquals(AlertDialog.BUTTON_NEGATIVE, cancel.get("result").getAsInt());
        assertEquals(AlertDialog.BUTTON_POSITIVE, props(pushes("OnRequestPermissionRational").get(0)).get("result").getAsInt());
    }

    @Test
    public void toastsShowTheirText() {
        launch();
        send(P, "ShowToast", 1, "title", "Hi", "message", "there");
        // ShowToast joins title and message with a newline.
        assertEquals("Hi\nthere", ShadowToast.getTextOfLatestToast());
        send(P, "ShowAndroidToast", 2, "message", "long one", "isShort", false);
        assertEquals("long one", ShadowToast.getTextOfLatestToast());
        // isShort false gives duration 1, which is Toast.LENGTH_LONG.
        assertEquals(1, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void appAndDeviceFacts() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(callProps("NativeIsSupport").get("supported").getAsBoolean());
        Map<String, String> info = new HashMap<>();
        info.put("model", "M1");
        // TestTransferClass returns the info map it was given, so a map survives the trip into the
        // protocol and back.
        assertEquals("M1", callProps("TestTransferClass", "info", info).getAsJsonObject("info").get("model").getAsString());
        assertEquals(34, callProps("GetAppTargetSDKVersion").get("version").getAsInt());
        assertEquals(Build.VERSION.RELEASE, callProps("GetOSVersionRelease").get("version").getAsString());
        assertEquals("1", callProps("GetVersionCode").get("version").getAsString());
        // Root detection follows the build tags: release-keys reads as not rooted, test-keys as
        // rooted.
        ShadowBuild.setTags("release-keys");
        assertFalse(callProps("GetIsDeviceRooted").get("result").getAsBoolean());
        ShadowBuild.setTags("test-keys");
        assertTrue(callProps("GetIsDeviceRooted").get("result").getAsBoolean());
        assertFalse(callProps("IsSimulator").get("isSimulator").getAsBoolean());
        // The default fingerprint does not look like an emulator; this generic fingerprint turns
        // IsSimulator true.
        ShadowBuild.setFingerprint("generic/sdk_phone/x86");
        assertTrue(callProps("IsSimulator").get("isSimulator").getAsBoolean());
        // Setting the global development flag to 1 makes GetDevToolStatus report enabled.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        assertTrue(callProps("GetDevToolStatus").get("enable").getAsBoolean());
        assertEquals("3528e95c-af6d-48b2-b6d1-d7b0907e04db", callProps("GetBuildUUID").get("uuid").getAsString());
        assertFalse(callProps("GetSDKDebugValue").get("ret").getAsBoolean());
        // GetSDKDebugValue follows the application's debuggable flag, which is set here directly
        // on the live ApplicationInfo.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(callProps("GetSDKDebugValue").get("ret").getAsBoolean());
        assertFalse(callProps("GetAllowBackgroundIntent").get("allow").getAsBoolean());
        // The app's own package counts as installed; an unknown package name does not.
        assertTrue(callProps("GetIsPackageInstalled", "bundleId", app.getPackageName()).get("isInstalled").getAsBoolean());
        assertFalse(callProps("GetIsPackageInstalled", "bundleId", "com.absent").get("isInstalled").getAsBoolean());
        assertEquals("en", callProps("GetLocaleInfo").getAsJsonObject("info").get("language").getAsString());
        // An empty clipboard leaves ret out of the reply. After a plain-text clip is set, its text
        // comes back.
        assertFalse(callProps("GetPasteBoardString").has("ret"));
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("l", "copied"));
        assertEquals("copied", callProps("GetPasteBoardString").get("ret").getAsString());
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertEquals(1, callProps("GetRotationLockStatus").get("code").getAsInt());
    }

    @Test
    public void storagePaths() {
        // The external storage path is taken from Environment as it is.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                callProps("GetExternalStorageDirectory").get("path").getAsString());
        // There is no path until a primary volume is added to the shadow StorageManager; after
        // that the volume's directory is returned.
        assertFalse(callProps("GetPrimaryStorageVolumePath").has("path"));
        StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", new File("/storage/emulated/0"), "Internal",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        assertEquals("/storage/emulated/0", callProps("GetPrimaryStorageVolumePath").get("path").getAsString());
    }

    @Test
    public void networkStatusVpnAndChangePush() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A network with both wifi and VPN transports reports status 2, and VPN connected as true.
        NetworkCapabilities wifiVpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifiVpn).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifiVpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifiVpn);
        assertEquals(2, callProps("GetNetworkStatus").get("status").getAsInt());
        assertTrue(callProps("GetIsVPNConnected").get("connected").getAsBoolean());

        // The protocol registered a network callback. Firing it by hand produces a
        // NetworkStatusChange push with the same status the call gave.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), wifiVpn);
        assertEquals(2, props(pushes("NetworkStatusChange").get(0)).get("status").getAsInt());
        // Both the default network and the active network info are cleared before onLost, so the
        // push and a new call report 0.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onLost(null);
        assertEquals(0, props(pushes("NetworkStatusChange").get(1)).get("status").getAsInt());
        assertEquals(0, callProps("GetNetworkStatus").get("status").getAsInt());
    }

    @Test
    public void systemTimeAndConfigurationPushes() {
        XiaoMiMainActivity activity = launch();
        Application app = RuntimeEnvironment.getApplication();
        // TIME_CHANGED pushes type true and TIMEZONE_CHANGED pushes type false, in the order sent.
        // idle() delivers the broadcasts before the pushes are read.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        idle();
        assertTrue(props(pushes("SystemTimeChange").get(0)).get("type").getAsBoolean());
        assertFalse(props(pushes("SystemTimeChange").get(1)).get("type").getAsBoolean());

        // A copy of the current configuration, changed to landscape and width 800, is passed to
        // onConfigurationChanged. The push carries it as a JSON string under json, which is parsed
        // here to check both fields.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        config.screenWidthDp = 800;
        activity.onConfigurationChanged(config);
        JsonObject change = gson.fromJson(props(pushes("ActivityOnConfigurationChange").get(0)).get("json").getAsString(), JsonObject.class);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, change.get("orientation").getAsInt());
        assertEquals(800, change.get("screenWidthDp").getAsInt());
    }

    @Test
    public void packageSignatureIsLoggedAndStartToCrashThrows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Installs the package with a three-byte signature so the certificate is known.
        // GetPackageSignature logs its SHA-1 as colon-separated hex under the tag
        // CISNativeAndroid.
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        shadowOf(app.getPackageManager()).installPackage(info);
        send(P, "GetPackageSignature", 1);
        assertTrue(ShadowLog.getLogsForTag("CISNativeAndroid").stream().anyMatch(l ->
                l.msg.equals("signature SHA-1: 70:37:80:71:98:C2:2A:7D:2B:08:07:37:1D:76:37:79:A8:4F:DF:CF")));

        // Delivered without idling so the crash happens inside idle() within the try. The posted
        // task throws a RuntimeException whose message is the method name.
        CISApiDispatcher.ReceiveMessage(message(P, "StartToCrash", 2));
        try {
            idle();
            throw new AssertionError("no crash");
        } catch (RuntimeException e) {
            assertEquals("StartToCrash", e.getMessage());
        }
    }
}
