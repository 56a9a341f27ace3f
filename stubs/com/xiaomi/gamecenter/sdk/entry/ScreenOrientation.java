package com.xiaomi.gamecenter.sdk.entry;

/** Stand-in for the XiaoMi game-center SDK: screen orientation. */
public enum ScreenOrientation {
    vertical
}
