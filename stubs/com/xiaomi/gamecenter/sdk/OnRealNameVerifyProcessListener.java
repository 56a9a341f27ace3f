package com.xiaomi.gamecenter.sdk;

/** Stand-in for the XiaoMi game-center SDK: real-name verification callback. */
public interface OnRealNameVerifyProcessListener {
    void onSuccess();

    void onFailure();

    void closeProgress();
}
