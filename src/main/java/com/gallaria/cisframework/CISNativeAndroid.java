/*
 * Implements the native protocol's Receive_ handlers against Android services reached through the
 * application context m_App. Queries answer at once with the matching Ret_ message, which the
 * dispatcher's CallMessage returns to the host. Actions go through onActivity and take effect only
 * after the call has returned. Host events are also pushed unasked: network status changes from
 * the default-network callback, time and time-zone changes from a broadcast receiver, and links
 * recorded by OnURLQuery.
 */
package com.gallaria.cisframework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.widget.Toast;

import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.Defines.CISNativeDeviceInfo;
import com.gallaria.cisframework.Defines.CISNativeLocaleInfo;
import com.gallaria.cisframework.Defines.CISNetworkStatus;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The native Android protocol: each Receive_ does its work through Android's APIs. Work on the UI
 * (toasts, dialogs, activities, permission requests) runs on the main looper, on the current
 * activity.
 */
class CISNativeAndroid extends CISNativeAndroidProtocol {
    private static final String TAG = "CISNativeAndroid";
    /**
     * Checked by Receive_GetIsDeviceRooted; any one of these files existing marks the device
     * rooted.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/su/bin/su", "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su"};

    private final Context m_App;
    /**
     * Bound to the main looper at construction, so posted work runs on the UI thread whichever
     * thread delivered the message.
     */
    private final Handler m_MainHandler = new Handler(Looper.getMainLooper());
    /**
     * Grows by one per link for the life of the process, duplicates included; read back by
     * Receive_GetURLQueryRecords.
     */
    private final List<String> m_URLRecords = new ArrayList<>();
    /**
     * The last status pushed, or the one found at construction; onNetworkChanged pushes only when
     * a freshly computed status differs from it.
     */
    private CISNetworkStatus m_NetworkStatus;

    CISNativeAndroid(Context app) {
        m_App = app;
        // Taken before the callback is registered, so a first callback that finds the same status
        // pushes nothing.
        m_NetworkStatus = networkStatus();
        ConnectivityManager cm = m_App.getSystemService(ConnectivityManager.class);
        // Both capability changes and loss recompute the status from the active network, not from
        // the callback's arguments.
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                onNetworkChanged();
            }

            @Override
            public void onLost(Network network) {
                onNetworkChanged();
            }
        });
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        m_App.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A clock change pushes true; a time-zone change pushes false.
                Send_SystemTimeChange(Intent.ACTION_TIME_CHANGED.equals(intent.getAction()));
            }
        }, filter);
    }

    private void onNetworkChanged() {
        CISNetworkStatus status = networkStatus();
        // For example a switch from a non-cellular network (2) to mobile data (1) pushes once,
        // while a capability change that keeps the same transport pushes nothing.
        if (status != m_NetworkStatus) {
            m_NetworkStatus = status;
            Send_NetworkStatusChange(status);
        }
    }

    private NetworkCapabilities activeCapabilities() {
        ConnectivityManager cm = m_App.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        return network == null ? null : cm.getNetworkCapabilities(network);
    }

    private CISNetworkStatus networkStatus() {
        NetworkCapabilities caps = activeCapabilities();
        // No active network, or no capabilities for it, counts as NotReachable.
        if (caps == null)
            return CISNetworkStatus.NotReachable;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
            return CISNetworkStatus.ReachableViaCarrierDataNetwork;
        // Every transport other than cellular is reported as local area network.
        return CISNetworkStatus.ReachableViaLocalAreaNetwork;
    }

    /**
     * Keeps a link the app was opened with and pushes it to the host.
     */
    void OnURLQuery(String url) {
        // Recorded before the push, so the record list already holds the link by the time the host
        // is told.
        m_URLRecords.add(url);
        Send_OnURLQuery(url);
    }

    /**
     * Runs UI work on the main looper with the current activity; a failure there is logged.
     */
    private void onActivity(final ActivityTask task) {
        // Posting also defers the work when already on the main thread, and s_Current is read when
        // the task runs, not when it is queued.
        m_MainHandler.post(() -> {
            try {
                // A task that uses a null activity fails into the catch below and is only logged.
                task.run(CISActivity.s_Current);
            } catch (Exception e) {
                CISApplication.LogE(TAG, e);
            }
        });
    }

    private interface ActivityTask {
        void run(Activity activity) throws Exception;
    }

    @Override
    void Receive_SharedPrefSet(String key, String value) {
        // apply writes to disk in the background, but an immediate Receive_SharedPrefGet already
        // sees the value in memory.
        CISApplication.getSharedPrefernce().edit().putString(key, value).apply();
    }

    @Override
    CISApiMessage Receive_SharedPrefGet(String key) {
        // A key never set answers null.
        return Ret_SharedPrefGetRet(CISApplication.getSharedPrefernce().getString(key, null));
    }

    @Override
    void Receive_OpenURL(String url, HashMap<String, String> options) {
        // Each option becomes a string extra; the intent is built now but started later on the
        // main looper.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (options != null) {
            for (Map.Entry<String, String> option : options.entrySet())
                intent.putExtra(option.getKey(), option.getValue());
        }
        onActivity(activity -> activity.startActivity(intent));
    }

    @Override
    CISApiMessage Receive_CanOpenURL(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // True only when the package manager resolves some activity for the VIEW intent.
        return Ret_CanOpenURLRet(intent.resolveActivity(m_App.getPackageManager()) != null);
    }

    @Override
    void Receive_RequestPermission(String[] permissions, int code) {
        // The outcome comes back through CISActivity.onRequestPermissionsResult, which pushes it
        // with the same code.
        onActivity(activity -> activity.requestPermissions(permissions, code));
    }

    @Override
    CISApiMessage Receive_CheckPermission(String id) {
        // Answers PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
        return Ret_CheckPermissionRet(m_App.checkSelfPermission(id));
    }

    /**
     * With a rationale to show, confirming asks for the permission again; without one (the user
     * refused for good), confirming opens the app's settings page.
     */
    @Override
    void Receive_RequestPermissionRational(String permission, String title, String message1, String message2,
                                           String confirmBtnTxt1, String confirmBtnTxt2, String cancelBtnTxt, int code) {
        onActivity(activity -> {
            // Read when the dialog is built; this one flag chooses the message, the confirm label
            // and the confirm action together.
            final boolean rationale = activity.shouldShowRequestPermissionRationale(permission);
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(rationale ? message1 : message2)
                    .setPositiveButton(rationale ? confirmBtnTxt1 : confirmBtnTxt2, (dialog, which) -> {
                        // The host hears of the choice first; which is
                        // DialogInterface.BUTTON_POSITIVE (-1) here and BUTTON_NEGATIVE (-2) on
                        // cancel.
                        Send_OnRequestPermissionRational(code, permission, which);
                        if (rationale) {
                            activity.requestPermissions(new String[]{permission}, code);
                        } else {
                            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", activity.getPackageName(), null)));
                        }
                    })
                    .setNegativeButton(cancelBtnTxt, (dialog, which) ->
                            Send_OnRequestPermissionRational(code, permission, which))
                    .show();
        });
    }

    @Override
    void Receive_ShowToast(String title, String message) {
        // Uses the application context, so the toast shows even while s_Current is null.
        onActivity(activity -> Toast.makeText(m_App, title + "\n" + message, Toast.LENGTH_SHORT).show());
    }

    @Override
    void Receive_ShowAndroidToast(String message, boolean isShort) {
        onActivity(activity -> Toast.makeText(m_App, message, isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show());
    }

    @Override
    void Receive_GetPackageSignature() {
        try {
            // The digests only go to the log; nothing is answered to the host.
            Signature[] signatures = m_App.getPackageManager()
                    .getPackageInfo(m_App.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures == null ? new Signature[0] : signatures) {
                StringBuilder hex = new StringBuilder();
                // Each certificate is SHA-1 hashed into colon-separated upper-case hex; bytes 0x0A
                // 0xFF give "0A:FF:", and the substring below drops the trailing colon to log
                // "0A:FF".
                for (byte b : MessageDigest.getInstance("SHA-1").digest(signature.toByteArray()))
                    hex.append(String.format("%02X:", b));
                Log("signature SHA-1: " + hex.substring(0, hex.length() - 1));
            }
        } catch (Exception e) {
            CISApplication.LogE(TAG, e);
        }
    }

    /**
     * Throws on the main looper, outside processMessage's catch, so the crash is real.
     */
    @Override
    void Receive_StartToCrash() {
        m_MainHandler.post(() -> {
            throw new RuntimeException("StartToCrash");
        });
    }

    @Override
    CISApiMessage Receive_NativeIsSupport() {
        return Ret_NativeIsSupportRet(true);
    }

    @Override
    CISApiMessage Receive_TestTransferClass(CISNativeDeviceInfo info) {
        // Echoes the object back, so a class is checked to survive Gson both ways.
        return Ret_TestTransferClassRet(info);
    }

    @Override
    CISApiMessage Receive_GetAppTargetSDKVersion() {
        return Ret_GetAppTargetSDKVersionRet(m_App.getApplicationInfo().targetSdkVersion);
    }

    @Override
    CISApiMessage Receive_GetIsDeviceRooted() {
        // The loop checks every path without stopping early; any one hit, or test-keys build tags,
        // makes the answer true.
        boolean rooted = Build.TAGS != null && Build.TAGS.contains("test-keys");
        for (String path : SU_PATHS)
            rooted |= new File(path).exists();
        return Ret_GetIsDeviceRootedRet(rooted);
    }

    @Override
    CISApiMessage Receive_GetOSVersionRelease() {
        return Ret_GetOSVersionReleaseRet(Build.VERSION.RELEASE);
    }

    @Override
    CISApiMessage Receive_GetOSVersionSDK() {
        return Ret_GetOSVersionSDKRet(Build.VERSION.SDK_INT);
    }

    @Override
    CISApiMessage Receive_GetVersionCode() {
        try {
            // Sends the int versionCode as a string; a missing package answers null.
            return Ret_GetVersionCodeRet(String.valueOf(
                    m_App.getPackageManager().getPackageInfo(m_App.getPackageName(), 0).versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            return Ret_GetVersionCodeRet(null);
        }
    }

    @Override
    CISApiMessage Receive_GetExternalStorageDirectory() {
        return Ret_GetExternalStorageDirectoryRet(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    @Override
    CISApiMessage Receive_GetPrimaryStorageVolumePath() {
        // Only a primary volume with a directory is answered; otherwise null.
        for (StorageVolume volume : m_App.getSystemService(StorageManager.class).getStorageVolumes()) {
            if (volume.isPrimary() && volume.getDirectory() != null)
                return Ret_GetPrimaryStorageVolumePathRet(volume.getDirectory().getAbsolutePath());
        }
        return Ret_GetPrimaryStorageVolumePathRet(null);
    }

    @Override
    CISApiMessage Receive_GetURLQueryRecords() {
        // Every recorded link, in arrival order and with duplicates.
        return Ret_GetURLQueryRecordsRet(m_URLRecords.toArray(new String[0]));
    }

    @Override
    CISApiMessage Receive_GetRotationLockStatus() {
        // The setting is 1 when auto-rotate is on and 0 when rotation is locked; a missing setting
        // reads 0.
        return Ret_GetRotationLockStatusRet(Settings.System.getInt(m_App.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0));
    }

    @Override
    CISApiMessage Receive_GetIsVPNConnected() {
        NetworkCapabilities caps = activeCapabilities();
        // Judges only the active network, so false when there is none.
        return Ret_GetIsVPNConnectedRet(caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
    }

    @Override
    CISApiMessage Receive_GetIsPackageInstalled(String packageName) {
        try {
            m_App.getPackageManager().getPackageInfo(packageName, 0);
            return Ret_GetIsPackageInstalledRet(true);
        } catch (PackageManager.NameNotFoundException e) {
            return Ret_GetIsPackageInstalledRet(false);
        }
    }

    @Override
    CISApiMessage Receive_GetLocaleInfo() {
        CISNativeLocaleInfo info = new CISNativeLocaleInfo();
        info.language = Locale.getDefault().getLanguage();
        info.country = Locale.getDefault().getCountry();
        return Ret_GetLocaleInfoRet(info);
    }

    @Override
    CISApiMessage Receive_GetPasteBoardString() {
        ClipData clip = m_App.getSystemService(ClipboardManager.class).getPrimaryClip();
        // No clip, an empty clip or a first item that coerces to empty text all answer null.
        if (clip == null || clip.getItemCount() == 0)
            return Ret_GetPasteBoardStringRet(null);
        CharSequence text = clip.getItemAt(0).coerceToText(m_App);
        return Ret_GetPasteBoardStringRet(text.length() == 0 ? null : text.toString());
    }

    @Override
    CISApiMessage Receive_GetDevToolStatus() {
        return Ret_GetDevToolStatusRet(Settings.Global.getInt(m_App.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0);
    }

    @Override
    CISApiMessage Receive_GetBuildUUID() {
        try {
            Bundle metaData = m_App.getPackageManager()
                    .getApplicationInfo(m_App.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Reads the application meta-data entry "unity.build-id"; no meta-data or no such
            // entry answers null.
            return Ret_GetBuildUUIDRet(metaData == null ? null : metaData.getString("unity.build-id"));
        } catch (PackageManager.NameNotFoundException e) {
            return Ret_GetBuildUUIDRet(null);
        }
    }

    @Override
    CISApiMessage Receive_GetAllowBackgroundIntent() {
        return Ret_GetAllowBackgroundIntentRet(Settings.canDrawOverlays(m_App));
    }

    @Override
    CISApiMessage Receive_IsSimulator() {
        // Any one match among fingerprint, model, hardware and product marks an emulator.
        boolean simulator = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk");
        return Ret_IsSimulatorRet(simulator);
    }

    @Override
    CISApiMessage Receive_GetSDKDebugValue() {
        // True when the installed application's manifest flags it debuggable.
        return Ret_GetSDKDebugValueRet((m_App.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    @Override
    CISApiMessage Receive_GetNetworkStatus() {
        // Computed fresh rather than read from m_NetworkStatus, so it does not wait for a
        // callback.
        return Ret_GetNetworkStatusRet(networkStatus());
    }
}
