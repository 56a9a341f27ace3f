/*
 * Tests the Xiaomi channel against a MiCommplatform class. Its static fields set the answer codes,
 * account, exit code and answer delay, and its calls list records what the channel code asked of
 * it. Requests go in through the login, IAP and Supply protocols with send or call, and results
 * are read back from pushed messages. The older activity methods answer Unity directly, and
 * UnityPlayer.sent records each of those as object, method and message. Tables map SDK codes to
 * the framework's return codes. The timed test advances the main looper's clock to show the
 * ten-second cancel when a login is left pending across a resume.
 */
package com.gallaria.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.gallaria.AppTest;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.protocol.IAPProtocol.CISIAPRetCode;
import com.gallaria.cisframework.protocol.LoginProtocol.CISLoginRetCode;
import com.gallaria.cisframework.protocol.SupplyProtocol.RatingQueryStatus;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CISXiaomiTest extends AppTest {
    /**
     * The protocol name for login and IAP messages; RATING below carries the Supply rating
     * messages.
     */
    private static final String XIAOMI = "com.gallaria.xiaomi";
    private static final String RATING = "com.gallaria.rating";

    /**
     * Returns the latest push for a method, so earlier results in a looping test are ignored; if
     * nothing was pushed, get(-1) throws.
     */
    private static JsonObject lastResult(String method) {
        List<JsonObject> found = pushes(method);
        return found.get(found.size() - 1);
    }

    /**
     * Builds a purchase request with a fixed price of 6.99 and order id order-1. The extra strings
     * are read as key, value pairs and added only when given; for example, ("count", "3") gives
     * extra {count=3}.
     */
    private static Map<String, String> request(String sku, String... extra) {
        Map<String, String> extras = new HashMap<>();
        for (int i = 0; i < extra.length; i += 2)
            extras.put(extra[i], extra[i + 1]);
        Map<String, Object> request = new HashMap<>();
        request.put("sku", sku);
        request.put("price", 6.99);
        request.put("cisOrderID", "order-1");
        if (extra.length > 0)
            request.put("extra", extras);
        return (Map) request;
    }

    @Test
    public void sdkIdsAndInitPerCategory() {
        launch();
        // The category decides which SDK id the same protocol answers with.
        assertEquals("XiaoMiLoginSDKInfo", props(call(XIAOMI, "GetSDKId", 1, "category", 0)).get("id").getAsString());
        assertEquals("XiaoMiIAPSDKInfo", props(call(XIAOMI, "GetSDKId", 2, "category", 1)).get("id").getAsString());
        assertEquals("RatingSupplementarySDKInfo", props(call(RATING, "GetSDKId", 3, "category", 2)).get("id").getAsString());
        send(XIAOMI, "SDKInit_Login", 4, "category", 0);
        send(XIAOMI, "SDKInit_IAP", 5, "category", 1);
        send(RATING, "SDKInit_Supply", 6, "category", 2);
        // Each init answer carries the framework's own protocol name for its category, not the
        // channel's name.
        List<JsonObject> inits = pushes("SDKInitResult");
        assertEquals(3, inits.size());
        assertEquals("com.gallaria.login", inits.get(0).get("Protocol").getAsString());
        assertEquals("com.gallaria.iap", inits.get(1).get("Protocol").getAsString());
        assertEquals("com.gallaria.supply", inits.get(2).get("Protocol").getAsString());
    }

    @Test
    public void loginAnswersTheRequestWithTheAccount() {
        launch();
        MiCommplatform.loginCode = 0;
        MiCommplatform.loginAccount = new MiAccountInfo("u-1", "s-1");
        send(XIAOMI, "LoginRequest", 21);
        JsonObject result = lastResult("LoginRequestResult");
        // The result echoes the request's message id, which lets the caller match it.
        assertEquals(21, result.get("MessageId").getAsLong());
        JsonObject data = props(result).getAsJsonObject("result").getAsJsonObject("data");
        assertEquals("u-1", data.get("userid").getAsString());
        assertEquals("s-1", data.get("token").getAsString());
        // Login reports its platform type in lower case, while purchases below report XIAOMI.
        assertEquals("xiaomi", data.get("ptype").getAsString());
    }

    @Test
    public void loginCodesMapToResults() {
        launch();
        // Pairs of SDK login code and expected return code. -12 is a cancel, and every other code
        // fails authentication, including 0, since no account is set in this test.
        int[][] table = {{-12, CISLoginRetCode.SDK_USER_CANCEL.getValue()}, {-102, CISLoginRetCode.SDK_AUTH_FAILED.getValue()},
                {-18006, CISLoginRetCode.SDK_AUTH_FAILED.getValue()}, {77, CISLoginRetCode.SDK_AUTH_FAILED.getValue()},
                {0, CISLoginRetCode.SDK_AUTH_FAILED.getValue()}};
        for (int[] row : table) {
            MiCommplatform.loginCode = row[0];
            // The message id is 30 plus the code, which keeps each row distinct; for example, -12
            // gives 18.
            send(XIAOMI, "LoginRequest", 30 + row[0]);
            JsonObject result = props(lastResult("LoginRequestResult")).getAsJsonObject("result");
            assertFalse(result.get("success").getAsBoolean());
            assertEquals("code " + row[0], row[1], result.get("errorCode").getAsInt());
        }
    }

    @Test
    public void resumeWithLoginPendingCancelsAfterTenSeconds() {
        // Built directly so the test holds the controller and can pause and resume the activity.
        ActivityController<XiaoMiMainActivity> controller = Robolectric.buildActivity(XiaoMiMainActivity.class).setup();
        // The SDK answers only after 20 seconds, so the login stays pending across the resume.
        MiCommplatform.answerDelayMillis = 20000;
        MiCommplatform.loginCode = 0;
        MiCommplatform.loginAccount = new MiAccountInfo("u-1", "s-1");
        send(XIAOMI, "LoginRequest", 40);
        controller.pause().resume();
        // Nothing is pushed before ten seconds have passed since the resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertTrue(pushes("LoginRequestResult").isEmpty());
        // At 10.1 seconds the pending login is answered as a user cancel carrying the original id
        // 40.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        JsonObject cancel = pushes("LoginRequestResult").get(0);
        assertEquals(40, cancel.get("MessageId").getAsLong());
        assertEquals(CISLoginRetCode.SDK_USER_CANCEL.getValue(), props(cancel).getAsJsonObject("result").get("errorCode").getAsInt());
        // Running past the SDK's own 20-second answer adds no second result, so the request is
        // answered only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(1, pushes("LoginRequestResult").size());
    }

    @Test
    public void purchaseIsUnpaidUnlessTheTestPays() {
        launch();
        // With no payCode set, the purchase comes back unpaid. The recorded call uses order-1 as
        // both order and user id, with a count of 1 and amount 0.
        send(XIAOMI, "PurchaseProduct", 50, "request", request("gem_60"));
        JsonObject unpaid = lastResult("OnPurchaseResult");
        assertEquals(50, unpaid.get("MessageId").getAsLong());
        assertFalse(props(unpaid).getAsJsonObject("result").get("success").getAsBoolean());
        assertTrue(MiCommplatform.calls.contains("miUniPay order order-1 user order-1 product gem_60 x1 amount 0"));

        // Code 0 makes the SDK report payment, and count 3 from extra reaches the SDK as x3.
        MiCommplatform.payCode = 0;
        send(XIAOMI, "PurchaseProduct", 51, "request", request("gem_60", "count", "3"));
        JsonObject paid = lastResult("OnPurchaseResult");
        assertEquals(51, paid.get("MessageId").getAsLong());
        JsonObject transaction = props(paid).getAsJsonObject("result").getAsJsonObject("data");
        assertEquals("XIAOMI", transaction.get("ptype").getAsString());
        assertEquals("gem_60", transaction.getAsJsonObject("purchaseRequest").get("sku").getAsString());
        assertTrue(MiCommplatform.calls.contains("miUniPay order order-1 user order-1 product gem_60 x3 amount 0"));

        // An amount purchase with an empty sku sends no product, count 0 and amount 6, the 6.99
        // price cut to whole units.
        send(XIAOMI, "PurchaseProduct", 52, "request", request("", "isAmountPay", "1"));
        assertTrue(MiCommplatform.calls.contains("miUniPay order order-1 user order-1 product null x0 amount 6"));
    }

    @Test
    public void purchaseCodesMapToResults() {
        launch();
        // Rows of sku, pay code and expected return code. An empty sku fails as ProductNotFound
        // and a non-numeric count x as PurchaseFailed. -18004 is a cancel, -102 needs login, and
        // the other codes fail the purchase.
        Object[][] table = {{"", null, CISIAPRetCode.ProductNotFound}, {"gem", "x", CISIAPRetCode.PurchaseFailed},
                {"gem", -18006, CISIAPRetCode.PurchaseFailed}, {"gem", -18004, CISIAPRetCode.PurchaseCancel},
                {"gem", -18003, CISIAPRetCode.PurchaseFailed}, {"gem", -18005, CISIAPRetCode.PurchaseFailed},
                {"gem", -102, CISIAPRetCode.NeedLogin}, {"gem", 5, CISIAPRetCode.PurchaseFailed}};
        long id = 60;
        for (Object[] row : table) {
            // Rows without an integer code keep whatever payCode is already set.
            if (row[1] instanceof Integer)
                MiCommplatform.payCode = (Integer) row[1];
            // The id is increased before sending, so the rows use 61 to 68 and each result can be
            // matched to its row.
            send(XIAOMI, "PurchaseProduct", ++id, "request", "x".equals(row[1]) ? request((String) row[0], "count", "x") : request((String) row[0]));
            JsonObject result = lastResult("OnPurchaseResult");
            assertEquals(id, result.get("MessageId").getAsLong());
            assertEquals("row " + id, ((CISIAPRetCode) row[2]).getValue(), props(result).getAsJsonObject("result").get("errorCode").getAsInt());
        }
    }

    @Test
    public void quitAnswersWithTheRequestId() {
        launch();
        // Starting the activity records this protocol as the one that handles quitting.
        assertEquals(XIAOMI, CISApplication.getSharedPrefernce().getString("com.gallaria.sdk.quitgame.proto", null));
        // With the default exit code the answer is quit true; 10002 below gives quit false.
        send(XIAOMI, "SDKQuitGame", 70);
        MiCommplatform.exitCode = 10002;
        send(XIAOMI, "SDKQuitGame", 71);
        List<JsonObject> quits = pushes("SDKQuitGame");
        assertEquals(70, quits.get(0).get("MessageId").getAsLong());
        assertTrue(props(quits.get(0)).get("quit").getAsBoolean());
        assertEquals(71, quits.get(1).get("MessageId").getAsLong());
        assertFalse(props(quits.get(1)).get("quit").getAsBoolean());
    }

    @Test
    public void realNameIsNotSupportedAndUserAgreementReachesTheSdk() {
        launch();
        send(XIAOMI, "GetRealNameUserInfo", 80);
        send(XIAOMI, "RequestRealNameVerify", 81);
        send(XIAOMI, "NotifyUserAgreed", 82);
        // Both real-name requests answer NoSDKSupported under their own result names, one ending
        // in Result and one in Ret.
        int notSupported = Defines.APICommonError.NoSDKSupported.getValue();
        assertEquals(80, lastResult("GetRealNameUserInfoResult").get("MessageId").getAsLong());
        assertEquals(notSupported, props(lastResult("GetRealNameUserInfoResult")).getAsJsonObject("result").get("errorCode").getAsInt());
        assertEquals(81, lastResult("RequestRealNameVerifyRet").get("MessageId").getAsLong());
        assertEquals(notSupported, props(lastResult("RequestRealNameVerifyRet")).getAsJsonObject("result").get("errorCode").getAsInt());
        assertTrue(MiCommplatform.calls.contains("onUserAgreed"));
    }

    @Test
    public void ratingOpensTheGameCenterWhenItIsInstalled() {
        XiaoMiMainActivity activity = launch();
        send(RATING, "Rating_LaunchPlatformRating", 90, "appId", "x", "platform", 1);
        // With no game center installed, a platform 1 request reports AppRequired.
        assertEquals(RatingQueryStatus.AppRequired.getValue(), props(lastResult("Rating_LaunchPlatformRatingRet")).get("status").getAsInt());

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName gameCenter = new ComponentName("com.xiaomi.gamecenter", "com.xiaomi.gamecenter.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("migamecenter");
        // Registers an activity that handles VIEW intents on the migamecenter scheme, so the
        // rating link now resolves.
        shadowOf(pm).addActivityIfNotPresent(gameCenter);
        shadowOf(pm).addIntentFilterForActivity(gameCenter, filter);
        send(RATING, "Rating_LaunchPlatformRating", 91, "appId", "x", "platform", 1);
        assertEquals(RatingQueryStatus.Success.getValue(), props(lastResult("Rating_LaunchPlatformRatingRet")).get("status").getAsInt());
        // The started link carries the configured app id and opens the comment tab.
        assertEquals("migamecenter://game_info_act?gameId=2882303761500000001&channel=xxx&tab=comment",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // In-game rating is reported as unsupported.
        assertFalse(props(call(RATING, "Rating_IsSupportInGameRating", 92)).get("res").getAsBoolean());
    }

    @Test
    public void appStartInitialisesTheSdkAndTheActivityRegisters() {
        // Application start has already read the app id and key into appInfo.
        assertEquals("2882303761500000001", XiaoMiApplication.appInfo.getAppId());
        assertEquals("5500000000001", XiaoMiApplication.appInfo.getAppKey());
        Robolectric.buildActivity(XiaoMiMainActivity.class).setup().destroy();
        // Activity creation and destruction are both forwarded to the SDK, in that order.
        assertEquals(List.of("onMainActivityCreate", "onMainActivityDestory"), MiCommplatform.calls);
    }

    private static String unityCall(int index) {
        // Each entry is object name, method name and message.
        String[] call = UnityPlayer.sent.get(index);
        return call[0] + "." + call[1] + " " + call[2];
    }

    @Test
    public void olderActivityCallsAnswerUnity() {
        XiaoMiMainActivity activity = launch();
        MiCommplatform.loginCode = 0;
        MiCommplatform.loginAccount = new MiAccountInfo("u-2", "s-2");
        activity.XiaoMiLogin();
        activity.XiaoMiPay(true, "gem", 6, "order-2", 1);
        activity.XiaoMiRealNameVerify();
        activity.XiaoMiExit();
        // Lets the work these calls queued run, so the Unity messages are recorded before the
        // checks.
        idle();
        assertEquals("XiaoMiSDKMgr.XiaoMiLoginDone {\"uid\":\"u-2\",\"sessionID\":\"s-2\"}", unityCall(0));
        // Since this test sets no payCode, the purchase fails with an empty message, followed by a
        // LogCode entry showing -18003.
        assertEquals("XiaoMiSDKMgr.BuyItemFailed ", unityCall(1));
        assertEquals("XiaoMiSDKMgr.LogCode -18003", unityCall(2));
        assertEquals("XiaoMiSDKMgr.XiaoMiRealNameVerifyFailed failed", unityCall(3));
        // Exit confirms to a different Unity object than the other calls.
        assertEquals("CIS.QuitingGame.SDKConfirmQuitGame ", unityCall(4));
    }

    @Test
    public void olderCallsMapCodesToUnityMessages() {
        XiaoMiMainActivity activity = launch();
        // Older login codes map to readable failure messages; an unlisted code such as 9 gives
        // failed other.
        Object[][] login = {{-102, "XiaoMiLoginFailed failed"}, {-18006, "XiaoMiLoginFailed action executed"},
                {-12, "XiaoMiLoginFailed cancel"}, {9, "XiaoMiLoginFailed failed other"}};
        for (Object[] row : login) {
            UnityPlayer.sent.clear();
            MiCommplatform.loginCode = (Integer) row[0];
            activity.XiaoMiLogin();
            idle();
            assertEquals("XiaoMiSDKMgr." + row[1], unityCall(0));
        }
        // In this older path -18006 and -18005 count as cancels, unlike the protocol path above,
        // where they fail the purchase.
        Object[][] pay = {{0, "BuyItemSuccess"}, {-18006, "BuyItemCancel"}, {-18005, "BuyItemCancel"}, {-18004, "BuyItemCancel"},
                {-18003, "BuyItemFailed"}, {-102, "BuyItemFailed"}, {9, "LogCode"}};
        for (Object[] row : pay) {
            UnityPlayer.sent.clear();
            MiCommplatform.payCode = (Integer) row[0];
            activity.XiaoMiPay(false, "", 6, "order-3", 1);
            idle();
            // The first message is the outcome, compared by method name alone.
            assertEquals(row[1], UnityPlayer.sent.get(0)[1]);
            // Every pay answer ends with a LogCode message carrying the raw code, even a success.
            assertEquals("XiaoMiSDKMgr.LogCode " + row[0], unityCall(UnityPlayer.sent.size() - 1));
        }
    }
}
