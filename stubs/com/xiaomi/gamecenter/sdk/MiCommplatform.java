package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the XiaoMi game-center SDK (sign-in and billing), which no registry serves. It
 * records each call and answers on the main looper after answerDelayMillis. Its answers are
 * fields: by default no account is signed in (-102), a payment stays unpaid (-18003), the exit
 * dialog confirms (10001) and real-name verification fails. Only a test's own call sets others.
 */
public class MiCommplatform {
    public static int loginCode = -102;
    public static MiAccountInfo loginAccount;
    public static int payCode = -18003;
    public static int exitCode = 10001;
    public static boolean realNameVerified = false;
    public static long answerDelayMillis = 0;
    public static final List<String> calls = new ArrayList<>();

    private static final MiCommplatform instance = new MiCommplatform();

    public static MiCommplatform getInstance() {
        return instance;
    }

    private static void record(String call) {
        calls.add(call);
        System.out.println("MiCommplatform " + call);
    }

    private static void answer(Runnable callback) {
        new Handler(Looper.getMainLooper()).postDelayed(callback, answerDelayMillis);
    }

    public static void Init(Context context, MiAppInfo appInfo, OnInitProcessListener listener) {
        record("Init " + appInfo.getAppId() + " " + appInfo.getAppKey());
        answer(() -> listener.finishInitProcess(new ArrayList<>(), 0));
    }

    public void onMainActivityCreate(Activity activity) {
        record("onMainActivityCreate");
    }

    public void onMainActivityDestory() {
        record("onMainActivityDestory");
    }

    public void onUserAgreed(Activity activity) {
        record("onUserAgreed");
    }

    /**
     * Unlike the real SDK, no sign-in screen is shown and nothing is contacted: the reply is
     * loginCode and loginAccount as read at this call.
     */
    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        record("miLogin");
        final int code = loginCode;
        final MiAccountInfo account = loginAccount;
        answer(() -> listener.finishLoginProcess(code, account));
    }

    /**
     * No payment page is shown and no order is charged; payCode read here is the whole result.
     */
    public void miUniPay(Activity activity, MiBuyInfo info, OnPayProcessListener listener) {
        record("miUniPay " + info);
        final int code = payCode;
        answer(() -> listener.finishPayProcess(code));
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        record("miAppExit");
        final int code = exitCode;
        answer(() -> listener.onExit(code));
    }

    public void realNameVerify(Activity activity, OnRealNameVerifyProcessListener listener) {
        record("realNameVerify");
        final boolean verified = realNameVerified;
        answer(() -> {
            if (verified)
                listener.onSuccess();
            else
                listener.onFailure();
            listener.closeProgress();
        });
    }
}
