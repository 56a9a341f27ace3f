package com.xiaomi.gamecenter.sdk.entry;

/** Stand-in for the XiaoMi game-center SDK: the app's credentials. */
public class MiAppInfo {
    private String appId;
    private String appKey;

    public void setAppId(String appId) { this.appId = appId; }
    public void setAppKey(String appKey) { this.appKey = appKey; }
    public String getAppId() { return appId; }
    public String getAppKey() { return appKey; }
}
