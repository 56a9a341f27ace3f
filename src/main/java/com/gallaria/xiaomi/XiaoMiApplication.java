package com.gallaria.xiaomi;

import android.util.Log;

import com.gallaria.cisframework.CISApplication;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.util.List;

/**
 * Application that initialises the XiaoMi SDK once per process.
 */
public class XiaoMiApplication extends CISApplication {

    /**
     * Set in onCreate. Code that reads it before onCreate runs sees null.
     */
    public static MiAppInfo appInfo;

    /**
     * Called when the application is starting, before any other application objects have been created.
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // Read the XiaoMi app credentials from the config and initialise the SDK
        String appid = GetConfigData(getClass().getName(), "APP_ID");
        String appkey = GetConfigData(getClass().getName(), "APP_KEY");
        Log.d("Xiaomi","appid:" + appid + " - appkey:" + appkey);

        appInfo=new MiAppInfo();
        appInfo.setAppId(appid);
        appInfo.setAppKey(appkey);

        MiCommplatform.Init(this, appInfo, new OnInitProcessListener(){
            @Override
            public void onMiSplashEnd() {

            }

            // Logs success for every code value. Nothing is forwarded to the game from here.
            @Override
            public void finishInitProcess(List<String> loginMethod, int code) {
                Log.i("Xiaomi", "Init success");
            }

        });
    }
}
