package com.xiaomi.gamecenter.sdk.entry;

/** Stand-in for the XiaoMi game-center SDK: the signed-in account. */
public class MiAccountInfo {
    private final String uid;
    private final String sessionId;

    public MiAccountInfo(String uid, String sessionId) {
        this.uid = uid;
        this.sessionId = sessionId;
    }

    public String getUid() { return uid; }
    public String getSessionId() { return sessionId; }
}
