package com.umeng.commonsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Umeng SDK's configuration entry (an analytics service no registry serves):
 * records and prints each call with its arguments.
 */
public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    public static final List<String> calls = new ArrayList<>();

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        String call = "init " + appkey + " " + channel + " " + deviceType + " " + pushSecret;
        calls.add(call);
        System.out.println("UMConfigure " + call);
    }
}
