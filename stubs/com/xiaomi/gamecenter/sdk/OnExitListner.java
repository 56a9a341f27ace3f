package com.xiaomi.gamecenter.sdk;

/** Stand-in for the XiaoMi game-center SDK: exit dialog callback. */
public interface OnExitListner {
    void onExit(int code);
}
