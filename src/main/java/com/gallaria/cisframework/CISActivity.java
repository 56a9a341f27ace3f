/*
 * Hands the main activity's lifecycle to each SDK in CISApplication.s_SDKs, in list order, after
 * Android's own handling, and turns permission results, configuration changes and launch links
 * into pushes through CISApplication.s_NativeAndroid. s_Current tracks the activity that the
 * native protocol's UI work runs on. It is set on create and resume and cleared on destroy only
 * while it still points at this instance.
 */
package com.gallaria.cisframework;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.gallaria.xcrash.CISXcrash;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base main activity: hands its lifecycle to the SDKs, and permission results, configuration
 * changes and the links it is opened with to the native Android protocol.
 */
public class CISActivity extends Activity {
    /**
     * Read by CISNativeAndroid's main-looper tasks; it is null from this activity's destruction
     * until another activity is created or resumed.
     */
    static CISActivity s_Current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s_Current = this;
        for (CISCustomSDK sdk : CISApplication.s_SDKs)
            sdk.onActivityCreated(this);
        handleIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        s_Current = this;
        for (CISCustomSDK sdk : CISApplication.s_SDKs)
            sdk.onActivityResumed(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the intent the activity was first
        // created with.
        setIntent(intent);
        for (CISCustomSDK sdk : CISApplication.s_SDKs)
            sdk.onActivityNewIntent(this, intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The guard keeps a newer activity that has already taken s_Current from being cleared by
        // an older one's late destroy.
        if (s_Current == this)
            s_Current = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CISApplication.s_NativeAndroid.Send_OnRequestPermission(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // LinkedHashMap keeps insertion order, so the JSON always reads orientation,
        // screenWidthDp, screenHeightDp.
        Map<String, Integer> info = new LinkedHashMap<>();
        info.put("orientation", newConfig.orientation);
        info.put("screenWidthDp", newConfig.screenWidthDp);
        info.put("screenHeightDp", newConfig.screenHeightDp);
        CISApplication.s_NativeAndroid.Send_ActivityOnConfigurationChange(CISApiDispatcher.s_Gson.toJson(info));
    }

    private void handleIntent(Intent intent) {
        if (intent == null)
            return;
        // Calling equals on the literal also covers an intent without that extra, where
        // getStringExtra gives null.
        if ("xcrash".equals(intent.getStringExtra("shortcut")))
            CISXcrash.Register();
        // Only intents with a data URI are forwarded; OnURLQuery gets their full string form,
        // records it and pushes it.
        if (intent.getData() != null)
            CISApplication.s_NativeAndroid.OnURLQuery(intent.getDataString());
    }
}
