package com.gallaria.cisframework;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

/**
 * An SDK module that the application creates at start (listed in the config) and that follows
 * the application's and the main activity's lifecycle. Every step is empty by default.
 */
public abstract class CISCustomSDK {
    public void onCreate(Application application) {
    }

    public void onActivityCreated(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityNewIntent(Activity activity, Intent intent) {
    }
}
