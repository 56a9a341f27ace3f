/*
 * Routes in-app purchase messages from the dispatcher to the SDK registered under each protocol
 * name. RegisterProtocol stores the SDK in a static map and registers one shared IAPProtocol
 * instance as the receiver for that name, in the IAP category. processMessage and
 * processMessageCall pick the SDK by msg.Protocol and call the matching Receive_ method. SDKs
 * answer through the static Send_ and Ret_ helpers, which build their messages under PROTOCOL, not
 * under the SDK's own name.
 */
package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;

import java.util.HashMap;

/**
 * In-app purchase protocol: routes host messages to the IAP SDK registered under the message's
 * protocol name, and builds the pushes and replies under PROTOCOL.
 */
public final class IAPProtocol implements CISApiDispatcher.CISApiProtocol {
    public static String PROTOCOL = "com.gallaria.iap";

    private static IAPProtocol instance;

    /**
     * The instance is created on first use and shared by every registered name. Routing to the
     * right SDK therefore depends on msg.Protocol, not on which receiver object the dispatcher
     * called.
     */
    private static IAPProtocol GetInstance() {
        if (instance == null)
            instance = new IAPProtocol();
        return instance;
    }

    /**
     * Keyed by protocol name; registering the same name again replaces the earlier SDK in this
     * map.
     */
    private static HashMap<String, IIAPProtocol> SDKProtocolDict = new HashMap<>();

    public static void RegisterProtocol(String protocol, IIAPProtocol sdk) {
        SDKProtocolDict.put(protocol, sdk);
        CISApplication.Log("CIS", "IAP regist:" + sdk);
        // The shared instance is registered, not the SDK, so processMessage and processMessageCall
        // below are the entry points for this name.
        CISApiDispatcher.RegistReceiver(protocol, GetInstance(), new Defines.ProtocolCategory[]{Defines.ProtocolCategory.IAP});
    }

    @Override
    public void processMessage(String method, CISApiMessage msg) {
        try {
            // Method names not listed fall through without effect. If no SDK is mapped for
            // msg.Protocol, get returns null and the call throws NullPointerException, which the
            // catch logs instead of passing it to the dispatcher.
            switch (method) {
                case "SDKInit_IAP":
                    // category arrives as an integer property and is turned into a
                    // ProtocolCategory by fromInteger before the SDK sees it.
                    SDKProtocolDict.get(msg.Protocol).Receive_SDKInit(msg.getProperty("data", HashMap.class),
                            Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                    break;
                case "PurchaseProduct":
                    SDKProtocolDict.get(msg.Protocol).Receive_PurchaseProduct(msg.getProperty("request", PurchaseRequest.class));
                    break;
                case "ConfirmPurchase":
                    SDKProtocolDict.get(msg.Protocol).Receive_ConfirmPurchase(msg.getProperty("transaction", TransactionInfo.class));
                    break;
                case "RestorePurchase":
                    SDKProtocolDict.get(msg.Protocol).Receive_RestorePurchase();
                    break;
            }
        } catch (Exception e) {
            // The log tag is the message's protocol name and the text names the failing method, so
            // one SDK's error stays inside this handler.
            android.util.Log.e(msg.Protocol, "ProcessMsg - " + method + "\n " + e);
            e.printStackTrace();
        }
    }

    @Override
    public CISApiMessage processMessageCall(String method, CISApiMessage msg) {
        try {
            // Only GetSDKId gets an answer; any other method, a missing SDK or an exception ends
            // in the null return below.
            if (method.equals("GetSDKId"))
                return SDKProtocolDict.get(msg.Protocol).Receive_GetSDKId(
                        Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
        } catch (Exception e) {
            android.util.Log.e(msg.Protocol, "ProcessMsg - " + method + "\n " + e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Pushes the init outcome to the host. sdkId and extra are left out when null, while success
     * is always written.
     */
    public static void Send_SDKInitResult(String sdkId, boolean success, HashMap extra) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "SDKInitResult");
        if (sdkId != null)
            msg.putProperty("sdkId", sdkId);
        msg.putProperty("success", success);
        if (extra != null)
            msg.putProperty("extra", extra);
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * One purchase outcome per push, carried as an APIResult under the result key.
     */
    public static void Send_OnPurchaseResult(APIResult result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "OnPurchaseResult");
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * Builds the reply an SDK returns from Receive_GetSDKId, with method name ret; the id key is
     * omitted when id is null.
     */
    public static CISApiMessage Ret_GetSDKIdRet(String id) {
        CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
        if (id != null)
            ret.putProperty("id", id);
        return ret;
    }

    /**
     * Implemented by each purchase SDK; each Receive_ method is called for exactly one method name
     * in the two dispatch methods above.
     */
    public interface IIAPProtocol {
        CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);

        void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category);

        void Receive_PurchaseProduct(PurchaseRequest request);

        void Receive_ConfirmPurchase(TransactionInfo transaction);

        void Receive_RestorePurchase();
    }

    public enum IAPSDKEnum {
        XiaoMiIAPSDKInfo
    }

    public enum IAPProviderType {
        XIAOMI
    }

    /**
     * Fixed numeric result codes, read through getValue.
     */
    public enum CISIAPRetCode {
        PurchaseFailed(6001),
        PurchaseCancel(6002),
        ProductNotFound(6003),
        NeedLogin(6004);

        private final int value;
        CISIAPRetCode(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    /**
     * Payload of PurchaseProduct, and also nested inside TransactionInfo for ConfirmPurchase.
     */
    public static class PurchaseRequest {
        public String sku;
        public double price;
        public String cisOrderID;
        public HashMap<String, String> extra;
    }

    /**
     * Pairs the original request with the provider type when a purchase is confirmed.
     */
    public static class TransactionInfo {
        public PurchaseRequest purchaseRequest;
        public IAPProviderType ptype;
    }
}
