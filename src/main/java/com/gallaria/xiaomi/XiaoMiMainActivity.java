/*
 * Connects a Unity game to the XiaoMi game center SDK from the main activity. It forwards activity
 * creation and destruction to the SDK. It also exposes payment, real-name verification, login and
 * exit; each starts an SDK call and reports the asynchronous outcome back to Unity through
 * CISApiDispatcher.UnitySendMessage. Results go to the Unity object XiaoMiSDKMgr, except the exit
 * confirmation, which goes to CIS.QuitingGame. The login callback stores the user id in the uid
 * field, the only instance field these methods write.
 */
package com.gallaria.xiaomi;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.gallaria.cisframework.CISActivity;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.OnRealNameVerifyProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

import org.json.JSONException;
import org.json.JSONObject;

public class XiaoMiMainActivity extends CISActivity {

    private static final String TAG = "CISXiaoMi";
    private ScreenOrientation orientation = ScreenOrientation.vertical;
    private String session;
    private String uid;
    private int demoScreenOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private MiAccountInfo accountInfo;
    public Context context;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only after the framework activity's own onCreate has finished. onDestroy mirrors
        // this by detaching from the SDK after super.onDestroy.
        MiCommplatform.getInstance().onMainActivityCreate(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MiCommplatform.getInstance().onMainActivityDestory();
    }

    /**
     * Supports two pricing modes. With isProduct false, productprice is sent as the amount and
     * productcode and count are ignored. With isProduct true, the product code and count are sent,
     * and productprice appears only in the log line.
     */
    public void XiaoMiPay(boolean isProduct, String productcode, int productprice, String orderid, int count){


        MiBuyInfo info = new MiBuyInfo();
        info.setCpOrderId(orderid);
        // The same orderid string fills both the order id and the user info field of the purchase.
        info.setCpUserInfo(orderid);

        if(!isProduct){
            //提供了虚拟货币
            info.setAmount(productprice);
        }else{
            //提供了productcode
            if(!productcode.equals("")){
                info.setProductCode(productcode);
                info.setCount(count);
            }else{
                Log.e("xiaomi", "iap product code is null");
            }
        }

        Log.d(TAG, "purchase: " + isProduct + " sku:" + productcode + " money:" + productprice + " orderid:" + orderid + " count:" + count );

        try {
            MiCommplatform.getInstance().miUniPay(XiaoMiMainActivity.this, info, new OnPayProcessListener() {
                @Override
                public void finishPayProcess(int code) {
                    Log.d(TAG, "return code:" + code);

                    // Codes -18006, -18005 and -18004 map to BuyItemCancel, codes -18003 and -102
                    // map to BuyItemFailed, and 0 maps to BuyItemSuccess. Any other code sends no
                    // outcome message.
                    switch (code){
                        case 0: //购买成功
                            CISApiDispatcher.UnitySendMessage("XiaoMiSDKMgr", "BuyItemSuccess","");

                            break;
                        case -18006:
                            CISApiDispatcher.UnitySendMessage("XiaoMiSDKMgr", "BuyItemCancel","");
                            break;
                        case -18005:
                            CISApiDispatcher.UnitySendMessage("XiaoMiSDKMgr", "BuyItemCancel","");
                            break;
                        case -18004:
                            CISApiDispatcher.UnitySendMessage("XiaoMiSDKMgr", "BuyItemCancel","");
                            break;
                        case -18003:
                            CISApiDispatcher.UnitySendMessage("XiaoMiSDKMgr", "BuyItemFailed","");
                            break;
                        case -102:
                            CISApiDispatcher.UnitySendMessage("XiaoMiSDKMgr", "BuyItemFailed","");
                            break;
                        default:
                            break;
                    }

                    // Sent after the switch for every code, so Unity always receives the raw
                    // value. For example, code -18005 produces BuyItemCancel followed by LogCode
                    // with the text -18005.
                    CISApiDispatcher.UnitySendMessage("XiaoMiSDKMgr", "LogCode",Integer.toString(code));
                }

            });
        } catch (Exception e) {
            // Only an exception thrown synchronously by miUniPay lands here. It is logged, and no
            // message reaches Unity for that purchase.
            Log.d(TAG, "pay exception: " + e.toString());
        }
    }

    public void XiaoMiRealNameVerify(){

        // Success and failure each send a distinct message to XiaoMiSDKMgr, with payloads true and
        // failed. closeProgress only logs.
        MiCommplatform.getInstance().realNameVerify(XiaoMiMainActivity.this, new OnRealNameVerifyProcessListener() {
            @Override
            public void onSuccess() {
                CISApplication.LogD(TAG, "RealName Verify Success.");
                CISApiDispatcher.UnitySendMessage("XiaoMiSDKMgr", "XiaoMiRealNameVerifySuccess","true");
            }

            @Override
            public void onFailure() {
                CISApplication.LogD(TAG, "RealName Verify Failed.");
                CISApiDispatcher.UnitySendMessage("XiaoMiSDKMgr", "XiaoMiRealNameVerifyFailed","failed");
            }

            @Override
            public void closeProgress() {
                CISApplication.LogD(TAG, "RealName CloseProgress");
            }

        });
    }

    public void XiaoMiLogin() {
        Log.d(TAG, "Login Start");
        MiCommplatform.getInstance().miLogin(XiaoMiMainActivity.this, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo info) {
                Log.d(TAG, "return code:" + code);
                // Each failure code gets its own payload under XiaoMiLoginFailed: -102 gives
                // failed, -18006 gives action executed, -12 gives cancel, and any other code gives
                // failed other.
                switch (code) {
                    case -102:
                        Log.d(TAG, "login fail");
                        CISApiDispatcher.UnitySendMessage("XiaoMiSDKMgr", "XiaoMiLoginFailed","failed");
                        break;
                    // On success, the uid is stored in the field and Unity receives a JSON text
                    // with keys uid and sessionID. Because org.json removes a key whose value is
                    // null, a null session id yields a payload without sessionID.
                    case 0:
                        try {
                            uid = info.getUid();
                        } catch (Exception e) {
                            Log.d(TAG, "login exception:" + e.toString());
                        }
                        String sessionId = info.getSessionId();
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("uid", uid);
                            obj.put("sessionID", sessionId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "login done");
                        CISApiDispatcher.UnitySendMessage("XiaoMiSDKMgr", "XiaoMiLoginDone",obj.toString());
                        break;
                    case -18006:
                        Log.d(TAG, "login fail: action executed");
                        CISApiDispatcher.UnitySendMessage("XiaoMiSDKMgr", "XiaoMiLoginFailed","action executed");
                        break;
                    case -12:
                        Log.d(TAG, "login cancel");
                        CISApiDispatcher.UnitySendMessage("XiaoMiSDKMgr", "XiaoMiLoginFailed","cancel");
                        break;
                    default:
                        Log.d(TAG, "login fail: other");
                        CISApiDispatcher.UnitySendMessage("XiaoMiSDKMgr", "XiaoMiLoginFailed","failed other");
                        break;
                }
            }
        });
    }

    /**
     * Exceptions from miAppExit are caught and discarded without logging, so nothing is sent to
     * Unity in that case.
     */
    public void XiaoMiExit(){
        try {
            MiCommplatform.getInstance().miAppExit(XiaoMiMainActivity.this, new OnExitListner() {

                @Override
                public void onExit(int code) {
                    CISApplication.LogD("errorCode===" , code + "");
                    // Only code 10001 tells the game to quit. Any other code is logged and nothing
                    // is sent.
                    if (code == 10001) {
                        CISApiDispatcher.UnitySendMessage("CIS.QuitingGame", "SDKConfirmQuitGame","");

                    }
                }

            });
        } catch (Exception e) {
        }
    }
}
