/*
 * Unlike the Umeng SDK, which uploads these events and properties to its servers, each call here
 * is only appended to calls and printed.
 */
package com.umeng.analytics;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Umeng analytics agent (an analytics service no registry serves): records and
 * prints each call with its arguments.
 */
public class MobclickAgent {
    public static final List<String> calls = new ArrayList<>();

    private static void record(String call) {
        calls.add(call);
        System.out.println("MobclickAgent " + call);
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> map) {
        record("onEventObject " + eventId + " " + map);
    }

    public static void reportError(Context context, String error) {
        record("reportError " + error);
    }

    public static void registerPreProperties(Context context, JSONObject properties) {
        record("registerPreProperties " + properties);
    }

    public static void unregisterPreProperty(Context context, String propertyName) {
        record("unregisterPreProperty " + propertyName);
    }

    public static void onProfileSignIn(String id) {
        record("onProfileSignIn " + id);
    }

    public static void onProfileSignOff() {
        record("onProfileSignOff");
    }
}
