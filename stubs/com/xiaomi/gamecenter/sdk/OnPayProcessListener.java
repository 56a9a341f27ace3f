package com.xiaomi.gamecenter.sdk;

/** Stand-in for the XiaoMi game-center SDK: payment callback. */
public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
