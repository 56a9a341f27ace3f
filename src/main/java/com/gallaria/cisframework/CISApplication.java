/*
 * Sets up process-wide state in two stages. attachBaseContext stores the application, drops the
 * cached preferences and config, and starts crash capture with the launch activity's class.
 * onCreate then builds the native Android protocol, registers it with the dispatcher and creates
 * the configured SDKs that CISActivity later walks. Config is read from the cisconfig.json asset
 * on the first GetConfigData call, and preferences are opened on the first getSharedPrefernce
 * call.
 */
package com.gallaria.cisframework;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.gallaria.xcrash.CISXcrash;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Base application: starts crash capture, registers the native Android protocol and creates the
 * SDKs that the config lists under this class ("SDKs", comma separated class names).
 */
public class CISApplication extends Application {
    private static final String TAG = "CISApplication";
    private static final String CONFIG_ASSET = "cisconfig.json";
    private static final String SHARED_PREF_NAME = "cis_shared_pref";

    private static CISApplication s_Application;
    private static SharedPreferences s_SharedPref;
    private static JsonObject s_Config;
    /**
     * Filled by onCreate in config order with only the CISCustomSDK instances; CISActivity
     * iterates it at each lifecycle step.
     */
    static final List<CISCustomSDK> s_SDKs = new ArrayList<>();
    /**
     * Created in onCreate; CISActivity calls it for permission results, configuration changes and
     * links, so it must exist before the activity starts.
     */
    static CISNativeAndroid s_NativeAndroid;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        s_Application = this;
        // Clearing both caches makes a new application instance in the same process reread
        // preferences and config instead of keeping the previous instance's.
        s_SharedPref = null;
        s_Config = null;
        Intent launch = base.getPackageManager().getLaunchIntentForPackage(base.getPackageName());
        try {
            // The launch intent's component names the launcher activity; a missing launch intent
            // or a class that cannot load throws here and is only logged, and start-up goes on.
            CISXcrash.InitAttachBaseContext(base, Class.forName(launch.getComponent().getClassName()));
        } catch (Exception e) {
            LogE(TAG, "xcrash init failed: " + e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        s_NativeAndroid = new CISNativeAndroid(this);
        CISApiDispatcher.RegistReceiver(CISNativeAndroidProtocol.PROTOCOL, s_NativeAndroid);

        // Cleared first so a second onCreate in the same process does not keep the previous run's
        // SDKs.
        s_SDKs.clear();
        // For example "a.B, c.D" yields two names, each trimmed; each class needs a public
        // no-argument constructor.
        String sdks = GetConfigData(CISApplication.class.getName(), "SDKs");
        for (String name : sdks == null ? new String[0] : sdks.split(",")) {
            try {
                Object sdk = Class.forName(name.trim()).getConstructor().newInstance();
                // A class that loads but is not a CISCustomSDK is still constructed and logged as
                // created, but gets no onCreate and is not added.
                if (sdk instanceof CISCustomSDK) {
                    ((CISCustomSDK) sdk).onCreate(this);
                    s_SDKs.add((CISCustomSDK) sdk);
                }
                Log(TAG, "SDK created: " + name.trim());
            } catch (Exception e) {
                // A failing name is skipped and the remaining names are still tried.
                LogE(TAG, "SDK not created: " + name + " " + e);
            }
        }
    }

    public static Application getApplication() {
        return s_Application;
    }

    /**
     * The one app-wide store, shared with the native protocol and crash capture.
     */
    public static synchronized SharedPreferences getSharedPrefernce() {
        // Returns null while no application has attached, and retries on later calls until one
        // has.
        if (s_SharedPref == null && s_Application != null)
            s_SharedPref = s_Application.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return s_SharedPref;
    }

    /**
     * The string under config[className][key], or null.
     */
    public static synchronized String GetConfigData(String className, String key) {
        if (s_Config == null) {
            // A missing asset, malformed JSON or an unset s_Application ends in the catch, leaving
            // an empty object, so every later lookup answers null and the asset is not read again.
            try (Reader reader = new InputStreamReader(s_Application.getAssets().open(CONFIG_ASSET), "UTF-8")) {
                s_Config = CISApiDispatcher.s_Gson.fromJson(reader, JsonObject.class);
            } catch (Exception e) {
                LogE(TAG, "config not read: " + e);
                s_Config = new JsonObject();
            }
        }
        JsonObject section = s_Config.getAsJsonObject(className);
        JsonElement value = section == null ? null : section.get(key);
        // For example {"X":{"SDKs":"a.B"}} answers "a.B" for ("X","SDKs"); an absent key or a JSON
        // null answers null.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public static void Log(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void LogD(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void LogE(String tag, Object msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
