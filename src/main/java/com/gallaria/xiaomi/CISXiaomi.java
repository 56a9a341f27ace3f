/*
 * Adapts a game-center SDK reached through MiCommplatform to the CIS framework's login, in-app
 * purchase, quit-game and store-rating protocols. Framework requests arrive through the Receive_
 * methods and processMessage, which start asynchronous SDK calls. Each SDK callback maps the SDK's
 * integer result codes to an APIResult and replies under a message id saved when the request
 * arrived. onActivityCreated must run first, because it registers this object with every protocol
 * and stores the Activity that all SDK calls use. A delayed runnable on the main looper reports a
 * login as cancelled if the SDK never calls back.
 */
package com.gallaria.xiaomi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISCustomSDK;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.protocol.IAPProtocol;
import com.gallaria.cisframework.protocol.LoginProtocol;
import com.gallaria.cisframework.protocol.SupplyProtocol;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.HashMap;

public class CISXiaomi extends CISCustomSDK implements CISApiDispatcher.CISApiProtocol, LoginProtocol.ILoginProtocol, LoginProtocol.ILoginExtProtocol,LoginProtocol.IRealNameExtProtocol, IAPProtocol.IIAPProtocol,
        SupplyProtocol.ISupplyRatingProtocol{
    /**
     * Protocol name under which only the rating part of this adapter is registered with
     * SupplyProtocol; the other protocols use PROTOCOL.
     */
    public final static String RATING_PROTOCOL = "com.gallaria.rating";
    public static MiAppInfo appInfo;

    private int demoScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private Activity m_Activity;
    private MiAccountInfo accountInfo;
    /**
     * Message id of the pending login request. It is null when no login reply is owed, and it is
     * reset to null after the one reply is sent, so any later result for the same request is
     * dropped.
     */
    private Long m_LoginMsgID;
    private Long m_RealNameVerifyMsgID;
    /**
     * Message id of the pending purchase request, handled the same way as m_LoginMsgID: set on
     * request, cleared after exactly one result is sent.
     */
    private Long m_PurchaseMsgID;
    private static final String TAG = "CISXiaoMi";
    private String PROTOCOL = "com.gallaria.xiaomi";
    public Context context;

    private String uid;
    private String session;

    public void onCreate(Application application) {
        // Records this adapter's protocol name in shared preferences under the quit-game key.
        CISApplication.getSharedPrefernce().edit().putString("com.gallaria.sdk.quitgame.proto", PROTOCOL).apply();
    }

    @Override
    public void onActivityCreated(Activity activity){
        // The Activity is kept for every later SDK call and for the rating intent. Calls made
        // before this method runs would pass a null Activity.
        m_Activity = activity;
        LoginProtocol.RegisterProtocol(PROTOCOL, this);
        IAPProtocol.RegisterProtocol(PROTOCOL, this);
        CISApiDispatcher.RegistReceiver(PROTOCOL, this);
        SupplyProtocol.RegisterProtocol(RATING_PROTOCOL, this);
    }

    /**
     * Main-looper handler for the delayed login-cancel runnable. While non-null, postDelayCancel
     * schedules nothing more. Only Receive_LoginRequest clears it, so at most one cancel is
     * scheduled per login request.
     */
    Handler resume_handler = null;




    /**
     * Reports SDK_USER_CANCEL for a login that is still pending when the delay expires. If the SDK
     * callback has already replied, m_LoginMsgID is null and nothing is sent.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(m_LoginMsgID != null){
                CISApiDispatcher.SetNextSendMsgId(m_LoginMsgID);
                LoginProtocol.Send_LoginRequestResult(APIResult.Error(LoginProtocol.CISLoginRetCode.SDK_USER_CANCEL.getValue(), "User cancel"));
                m_LoginMsgID = null;
            }
        }
    };

    private void postDelayCancel(int offset){
        if(resume_handler==null){
            resume_handler  = new Handler(Looper.getMainLooper());
            // offset is in milliseconds. For example, a resume schedules the check 10000 ms later,
            // and the login is reported as cancelled if no SDK result arrives within 10 seconds.
            resume_handler.postDelayed(runnable, offset);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        CISApplication.Log(TAG,"onActivityResumed user cancel");
        // Schedules the cancel check on every resume, even with no login pending. In that case the
        // runnable does nothing, but the handler stays set until the next login request.
        postDelayCancel(10000);
    }


    @Override
    public void onActivityNewIntent(Activity activity, Intent intent) {
        super.onActivityNewIntent(activity, intent);
        CISApplication.Log(TAG,"onActivityNewIntent user cancel");
        // A new intent gets a much shorter 500 ms window before a pending login is reported as
        // cancelled. This uses the same single-schedule rule as a resume.
        postDelayCancel(500);
    }
    @Override
    public void processMessage(String method, CISApiDispatcher.CISApiMessage msg) {
        // Only SDKQuitGame is handled here; any other method name is ignored.
        switch (method){
            case "SDKQuitGame":
                CISApplication.LogD(TAG, "SDKQuitGame");
                this.XiaoMiExit(msg);
                break;
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage processMessageCall(String method, CISApiDispatcher.CISApiMessage msg) {
        return null;
    }

    @Override
    public void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category) {
        CISApplication.LogD(TAG, "Receive_SDKInit: " + data + category);
        if (category == Defines.ProtocolCategory.IAP) {
            IAPProtocol.Send_SDKInitResult(IAPProtocol.IAPSDKEnum.XiaoMiIAPSDKInfo.toString(), true, null);
        }
        if(category == Defines.ProtocolCategory.Login){
            LoginProtocol.Send_SDKInitResult(LoginProtocol.LoginSDKEnum.XiaoMiLoginSDKInfo.toString(), true,null);
        }
        if(category == Defines.ProtocolCategory.Supply){
            SupplyProtocol.Send_SDKInitResult(SupplyProtocol.SupplementarySDKEnum.RatingSupplementarySDKInfo.name(),true,null);
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory protocolCategory) {
        switch (protocolCategory) {
            case IAP:
                return IAPProtocol.Ret_GetSDKIdRet(IAPProtocol.IAPSDKEnum.XiaoMiIAPSDKInfo.toString());
            case Login:
                return LoginProtocol.Ret_GetSDKIdRet(LoginProtocol.LoginSDKEnum.XiaoMiLoginSDKInfo.toString());
            case Supply:
                return SupplyProtocol.Ret_GetSDKIdRet(SupplyProtocol.SupplementarySDKEnum.RatingSupplementarySDKInfo.name());
        }
        // Reached for any category other than the three this adapter serves.
        return null;
    }

    @Override
    public void Receive_PurchaseProduct(IAPProtocol.PurchaseRequest purchaseRequest) {
        // Captured before any validation, so that every early failure below can still reply to
        // this request through SendPurchaseFailed.
        m_PurchaseMsgID = CISApiDispatcher.MsgCtx().MessageId;
        int count = 0;
        boolean isUseProductCode = false;
        if(purchaseRequest.extra != null){
            try{
                // The presence of the isAmountPay key alone selects amount payment; its value is
                // never read. Example: extra {isAmountPay: 1, count: "3"} gives amount payment
                // with count 3, and that count is then unused by XiaoMiPay.
                isUseProductCode = !purchaseRequest.extra.containsKey("isAmountPay"); //default true
                if(purchaseRequest.extra.containsKey("count")){
                    // The value is converted through String.valueOf, so both the Integer 2 and the
                    // string "2" parse to 2. A value such as "two" throws and turns into a
                    // PurchaseFailed reply.
                    count = Integer.parseInt(String.valueOf(purchaseRequest.extra.get("count")));
                } else{
                    count = 1; // default 1
                }

            } catch (Exception e){
                SendPurchaseFailed(IAPProtocol.CISIAPRetCode.PurchaseFailed, "Parse isUseProductCode and count failed: " + e.toString(), -1);
                return;
            }
        }else {
            isUseProductCode = true;
            count=1;
        }
        CISApplication.LogD(TAG, "isUseProductCode: " + isUseProductCode + " count: " + count);
        // The price is cast to int before it is passed on. It is only used as the payment amount
        // when amount payment was selected.
        XiaoMiPay(isUseProductCode, purchaseRequest.sku, (int) purchaseRequest.price, purchaseRequest.cisOrderID, count, purchaseRequest);
    }

    public void XiaoMiPay(boolean isUseProductCode, String sku, int amount, String uniOrderId, int count, final IAPProtocol.PurchaseRequest purchaseRequest) {
        // The framework order id is used both as the CP order id and as the CP user info, so the
        // SDK reports it back in both fields.
        final MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setCpOrderId(uniOrderId);
        miBuyInfo.setCpUserInfo(uniOrderId);

        if(!isUseProductCode){
            miBuyInfo.setAmount(amount);
        }else {
            // An empty or null SKU is rejected only for product-code payment; amount payment does
            // not need one.
            if(sku == null || sku.equals("")){
                CISApplication.LogE(TAG, "iap product code (sku) is null");
                SendPurchaseFailed(IAPProtocol.CISIAPRetCode.ProductNotFound, "sku is null or empty", -1);
                return;
            }
            miBuyInfo.setProductCode(sku);
            miBuyInfo.setCount(count);
        }

        CISApplication.LogD(TAG, "purchase: " + isUseProductCode + " sku:" + sku + " money:" + amount + " orderid:" + uniOrderId + " count:" + count);
        try {
            MiCommplatform.getInstance().miUniPay(m_Activity, miBuyInfo, new OnPayProcessListener() {
                @Override
                public void finishPayProcess(int code) {
                    APIResult ret = new APIResult();
                    CISApplication.LogD(TAG, "return code:" + code);
                    // Maps SDK pay codes to framework codes. Only 0 counts as success. -18004 is
                    // reported as a cancel, -102 as needing a login, and every other code, listed
                    // or not, as PurchaseFailed with the raw code attached as the agent error.
                    switch (code) {
                        case 0: // payment success
                            // On success the original request travels back in the TransactionInfo,
                            // so the caller can match the result to its own order.
                            IAPProtocol.TransactionInfo transInfo = new IAPProtocol.TransactionInfo();
                            transInfo.purchaseRequest = purchaseRequest;
                            transInfo.ptype = IAPProtocol.IAPProviderType.XIAOMI;
                            ret = APIResult.Success(transInfo);
                            break;
                        case -18006:
                            ret = APIResult.Error(IAPProtocol.CISIAPRetCode.PurchaseFailed.getValue(), "ERROR_ACTION_EXECUTED", code);
                            break;
                        case -18004:
                            ret = APIResult.Error(IAPProtocol.CISIAPRetCode.PurchaseCancel.getValue(), "PAY_CANCEL", code);
                            break;
                        case -18003:
                            ret = APIResult.Error(IAPProtocol.CISIAPRetCode.PurchaseFailed.getValue(), "PAY_FAILURE", code);
                            break;
                        case -18005:
                            ret = APIResult.Error(IAPProtocol.CISIAPRetCode.PurchaseFailed.getValue(), "PAY_REPEAT", code);
                            break;
                        case -102: // not logged in
                            ret = APIResult.Error(IAPProtocol.CISIAPRetCode.NeedLogin.getValue(), "LOGIN_FAIL Need Login", code);
                            break;
                        default:
                            ret = APIResult.Error(IAPProtocol.CISIAPRetCode.PurchaseFailed.getValue(), "Unknown Error", code);
                            break;
                    }
                    // The reply is sent only while a purchase id is pending. A second callback, or
                    // one that arrives after SendPurchaseFailed, therefore sends nothing.
                    if (m_PurchaseMsgID != null) {
                        CISApiDispatcher.SetNextSendMsgId(m_PurchaseMsgID);
                        IAPProtocol.Send_OnPurchaseResult(ret);
                        m_PurchaseMsgID = null;
                    }
                }
            });
        }catch (Exception e){
            CISApplication.LogD(TAG,"pay exception: " + e.toString());
            // Covers exceptions thrown synchronously by miUniPay. Errors that happen later arrive
            // through finishPayProcess instead.
            SendPurchaseFailed(IAPProtocol.CISIAPRetCode.PurchaseFailed,"Pay exception: " + e.toString(), -1);
        }
    }

    @Override
    public void Receive_ConfirmPurchase(IAPProtocol.TransactionInfo transactionInfo) {
    }

    @Override
    public void Receive_RestorePurchase() {
    }

    @Override
    public void Receive_LoginRequest(HashMap data) {
        // Saves the reply id, then cancels any delayed cancel left over from an earlier resume.
        // Without this, a runnable scheduled before this request could report the new login as
        // cancelled.
        m_LoginMsgID = CISApiDispatcher.MsgCtx().MessageId;
        if (resume_handler != null) {
            resume_handler.removeCallbacks(runnable);
            resume_handler = null;
        }
        XiaoMiLogin();
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetLoginUserData(HashMap data) {
        return null;
    }


    @Override
    public void Receive_Logout() {

    }

    @Override
    public void Receive_ReportUserInfo(HashMap data) {

    }
    @Override
    public void Receive_AntiAddictionConfirm(HashMap data) {

    }

    public void XiaoMiExit(final CISApiDispatcher.CISApiMessage msg) {
        // If miAppExit throws, the exception is swallowed and no SDKQuitGame reply is sent for
        // msg.
        try {
            MiCommplatform.getInstance().miAppExit(m_Activity, new OnExitListner() {
                public void onExit(int code) {
                    CISApplication.LogD(TAG, "XiaoMiExit code: " + code);
                    // Builds a fresh SDKQuitGame message that carries the incoming request's id,
                    // so the caller can pair the quit answer with its request.
                    CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "SDKQuitGame");
                    message.SetMsgId(msg.MessageId);
                    // 10001: the player chose to exit the game
                    message.putProperty("quit", code == 10001);
                    long ret = CISApiDispatcher.SendMessage(message);
                    CISApplication.LogD(TAG,"SDKQuitGame msgid:" + ret);
                }
            });
        } catch (Exception e) {

        }
    }

    public void XiaoMiLogin() {
        CISApplication.LogD(TAG, "Login Start");
        MiCommplatform.getInstance().miLogin(m_Activity, new OnLoginProcessListener(){
            public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                CISApplication.LogD(TAG,"return code:" + code);
                APIResult ret = new APIResult();
                switch (code){
                    case 0: // login success
                        try{
                            // Reading the uid is guarded because the callback may supply a null
                            // accountInfo. The resulting exception becomes an SDK_AUTH_FAILED
                            // reply, and the early return skips the shared send below.
                            uid = accountInfo.getUid();
                        }catch (Exception e){
                            CISApplication.LogD(TAG,"login exception:" + e.toString());
                            ret =  APIResult.Error(LoginProtocol.CISLoginRetCode.SDK_AUTH_FAILED.getValue(), "Login exception: " + e.toString());
                            if(m_LoginMsgID != null){
                                CISApiDispatcher.SetNextSendMsgId(m_LoginMsgID);
                                LoginProtocol.Send_LoginRequestResult(ret);
                                m_LoginMsgID = null;
                            }
                            return;
                        }

                        // This local session shadows the field of the same name, so the field is
                        // never set here. The uid field, by contrast, keeps the last successful
                        // login's uid.
                        String session = accountInfo.getSessionId();
                        CISApplication.LogD(TAG,"login done");
                        LoginProtocol.CISLoginUserData userData = new LoginProtocol.CISLoginUserData();
                        userData.userid = uid;
                        userData.token = session;
                        userData.ptype = "xiaomi";
                        ret = APIResult.Success(userData);
                        break;
                    case -102:
                        CISApplication.LogD(TAG,"login fail");
                        // -102, -18006 and any unlisted code all become SDK_AUTH_FAILED; only -12
                        // becomes a user cancel. The raw SDK code is attached in each case.
                        ret = APIResult.Error(LoginProtocol.CISLoginRetCode.SDK_AUTH_FAILED.getValue(), "ERROR_LOGIN_FAIL", code);
                        break;
                    case -18006:
                        CISApplication.LogD(TAG,"login fail: action executed");
                        ret = APIResult.Error(LoginProtocol.CISLoginRetCode.SDK_AUTH_FAILED.getValue(),"ERROR_ACTION_EXECUTED", code);
                        break;
                    case -12:
                        CISApplication.LogD(TAG,"login cancel");
                        ret = APIResult.Error(LoginProtocol.CISLoginRetCode.SDK_USER_CANCEL.getValue(), "ERROR_CANCEL", code);
                        break;
                    default:
                        CISApplication.LogD(TAG,"login fail: other");
                        ret = APIResult.Error(LoginProtocol.CISLoginRetCode.SDK_AUTH_FAILED.getValue(),"ERROR_UNKNOWN_ERROR", code);
                        break;
                }
                // This is the same guard the delayed cancel runnable uses. Whichever of the two
                // sends first clears the id, and the other then sends nothing.
                if(m_LoginMsgID != null){
                    CISApiDispatcher.SetNextSendMsgId(m_LoginMsgID);
                    LoginProtocol.Send_LoginRequestResult(ret);
                    m_LoginMsgID = null;
                }
            }
        });
    }

    @Override
    public void Receive_GetRealNameUserInfo() {
        // Both real-name requests reply at once, under the current message id, with
        // NoSDKSupported; they make no SDK call.
        CISApiDispatcher.SetNextSendMsgId(CISApiDispatcher.MsgCtx().MessageId);
        LoginProtocol.Send_GetRealNameUserInfoResult(APIResult.Error(Defines.APICommonError.NoSDKSupported.getValue(), "sdk not support"));
    }

    @Override
    public void Receive_RequestRealNameVerify() {
        CISApiDispatcher.SetNextSendMsgId(CISApiDispatcher.MsgCtx().MessageId);
        LoginProtocol.Send_RequestRealNameVerifyRet(APIResult.Error(Defines.APICommonError.NoSDKSupported.getValue(), "sdk not support"));
    }

    @Override
    public void Receive_NotifyUserAgreed() {
        CISApplication.LogD(TAG, "NotifyUserAgreed Set");
        // Forwards the user's agreement to the SDK using the stored Activity.
        MiCommplatform.getInstance().onUserAgreed(m_Activity);
    }
    private void SendPurchaseFailed(IAPProtocol.CISIAPRetCode code, String msg, int agentErr){
        // This sends nothing when no purchase is pending. It clears the id, so a later pay
        // callback for the same request is also suppressed.
        if(m_PurchaseMsgID != null){
            CISApiDispatcher.SetNextSendMsgId(m_PurchaseMsgID);
            IAPProtocol.Send_OnPurchaseResult(APIResult.Error(code.getValue(), msg, agentErr));
            m_PurchaseMsgID = null;
        }
    }


    @Override
    public void Receive_Rating_LaunchPlatformRating(String sdkId, SupplyProtocol.RatingPlatform ratingPlatform) {
        try {
            // The game id comes from the manifest meta-data key miGameAppId with its first three
            // characters removed. If the meta-data is absent, or the value is shorter than three
            // characters, an exception is thrown and the catch block reports Failed.
            String gameId = m_Activity.getPackageManager().getApplicationInfo(
                    m_Activity.getPackageName(), PackageManager.GET_META_DATA
            ).metaData.getString("miGameAppId").substring(3);
            // The game id is inserted into a game-center deep link that opens the comment tab; the
            // other query parameters are fixed.
            String url = String.format("migamecenter://game_info_act?gameId=%s&channel=xxx&tab=comment", gameId);
            Log.d(TAG, "url is " + url);

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Restricting the intent to the game-center package means resolveActivity finds a
            // handler only if that app is installed. If it is not, the result is AppRequired
            // rather than a browser fallback.
            intent.setPackage("com.xiaomi.gamecenter");

            // Verify it resolves, then start the activity
            if (intent.resolveActivity(m_Activity.getPackageManager()) != null) {
                m_Activity.startActivity(intent);
                SupplyProtocol.Send_Rating_LaunchPlatformRatingRet(SupplyProtocol.RatingQueryStatus.Success);
            }
            else{
                SupplyProtocol.Send_Rating_LaunchPlatformRatingRet(SupplyProtocol.RatingQueryStatus.AppRequired);
            }
        }catch (Exception e){
            CISApplication.LogE(TAG, e.toString());
            SupplyProtocol.Send_Rating_LaunchPlatformRatingRet(SupplyProtocol.RatingQueryStatus.Failed);
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_Rating_IsSupportInGameRating() {
        // In-game rating is always reported as unsupported, which matches the empty handlers for
        // launching an in-game rating or review below.
        return SupplyProtocol.Ret_Rating_IsSupportInGameRatingRet(false);
    }

    @Override
    public void Receive_Rating_LaunchInGameRating() {
    }

    @Override
    public void Receive_Rating_LaunchInGameReview(String appId) {
    }
}
