package com.xiaomi.gamecenter.sdk;

import java.util.List;

/** Stand-in for the XiaoMi game-center SDK: init callback. */
public interface OnInitProcessListener {
    void finishInitProcess(List<String> loginMethod, int code);

    void onMiSplashEnd();
}
