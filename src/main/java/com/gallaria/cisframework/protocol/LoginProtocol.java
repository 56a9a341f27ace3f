/*
 * Routes login messages from the dispatcher to the login SDK registered under each protocol name.
 * RegisterProtocol stores the SDK in a static map and registers one shared LoginProtocol instance
 * under the Login category. processMessage and processMessageCall then choose the SDK by
 * msg.Protocol. Base methods go to ILoginProtocol, and further methods are passed on only when the
 * SDK also implements ILoginExtProtocol or IRealNameExtProtocol. Results return through static
 * helpers that build every message under PROTOCOL.
 */
package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;

import java.util.HashMap;

/**
 * Login protocol: routes host messages to the login SDK registered under the message's protocol
 * name, and builds the pushes and replies under PROTOCOL.
 */
public final class LoginProtocol implements CISApiDispatcher.CISApiProtocol {
    public static String PROTOCOL = "com.gallaria.login";

    private static LoginProtocol instance;

    /**
     * Created lazily and shared by every registered name, so which SDK is used depends on
     * msg.Protocol alone.
     */
    private static LoginProtocol GetInstance() {
        if (instance == null)
            instance = new LoginProtocol();
        return instance;
    }

    /**
     * Keyed by protocol name; a second registration under the same name replaces the first SDK.
     */
    private static HashMap<String, ILoginProtocol> SDKProtocolDict = new HashMap<>();

    public static void RegisterProtocol(String protocol, ILoginProtocol sdk) {
        SDKProtocolDict.put(protocol, sdk);
        CISApplication.Log("CIS", "Login regist:" + sdk);
        CISApiDispatcher.RegistReceiver(protocol, GetInstance(), new Defines.ProtocolCategory[]{Defines.ProtocolCategory.Login});
    }

    @Override
    public void processMessage(String method, CISApiMessage msg) {
        try {
            // The SDK is looked up once for all three switches. A null entry fails only when a
            // case calls it, and that NullPointerException is caught below. An unknown method with
            // no SDK passes through with no error, because instanceof is false for null.
            ILoginProtocol sdk = SDKProtocolDict.get(msg.Protocol);
            // The three switches run one after another, not as alternatives. Their case names do
            // not overlap, so a method matches at most one case in total.
            switch (method) {
                case "SDKInit_Login":
                    sdk.Receive_SDKInit(msg.getProperty("data", HashMap.class),
                            Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                    break;
                case "LoginRequest":
                    sdk.Receive_LoginRequest(msg.getProperty("data", HashMap.class));
                    break;
                case "Logout":
                    sdk.Receive_Logout();
                    break;
            }
            // Reached only when the SDK implements the extension; otherwise ReportUserInfo and
            // AntiAddictionConfirm are dropped without a log entry.
            if (sdk instanceof ILoginExtProtocol) {
                ILoginExtProtocol ext = (ILoginExtProtocol) sdk;
                switch (method) {
                    case "ReportUserInfo":
                        ext.Receive_ReportUserInfo(msg.getProperty("data", HashMap.class));
                        break;
                    case "AntiAddictionConfirm":
                        ext.Receive_AntiAddictionConfirm(msg.getProperty("data", HashMap.class));
                        break;
                }
            }
            // Checked separately from the extension above, so an SDK that implements both
            // interfaces receives both sets of methods.
            if (sdk instanceof IRealNameExtProtocol) {
                IRealNameExtProtocol realName = (IRealNameExtProtocol) sdk;
                switch (method) {
                    case "GetRealNameUserInfo":
                        realName.Receive_GetRealNameUserInfo();
                        break;
                    case "RequestRealNameVerify":
                        realName.Receive_RequestRealNameVerify();
                        break;
                    case "NotifyUserAgreed":
                        realName.Receive_NotifyUserAgreed();
                        break;
                }
            }
        } catch (Exception e) {
            android.util.Log.e(msg.Protocol, "ProcessMsg - " + method + "\n " + e);
            e.printStackTrace();
        }
    }

    @Override
    public CISApiMessage processMessageCall(String method, CISApiMessage msg) {
        try {
            // Both cases return whatever message the SDK builds. Unknown methods, a missing SDK
            // and exceptions all end in null.
            switch (method) {
                case "GetSDKId":
                    return SDKProtocolDict.get(msg.Protocol).Receive_GetSDKId(
                            Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                case "GetLoginUserData":
                    return SDKProtocolDict.get(msg.Protocol).Receive_GetLoginUserData(msg.getProperty("data", HashMap.class));
            }
        } catch (Exception e) {
            android.util.Log.e(msg.Protocol, "ProcessMsg - " + method + "\n " + e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same shape as the init result: sdkId and extra are omitted when null, and success is always
     * present.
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
     * The three result pushes differ only in method name. Each goes through Send_Result, which
     * puts the APIResult under result.
     */
    public static void Send_LoginRequestResult(APIResult result) {
        Send_Result("LoginRequestResult", result);
    }

    public static void Send_GetRealNameUserInfoResult(APIResult result) {
        Send_Result("GetRealNameUserInfoResult", result);
    }

    public static void Send_RequestRealNameVerifyRet(APIResult result) {
        Send_Result("RequestRealNameVerifyRet", result);
    }

    private static void Send_Result(String method, APIResult result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, method);
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * The reply an SDK returns from Receive_GetSDKId. Its method is ret, and there is no id key
     * when id is null.
     */
    public static CISApiMessage Ret_GetSDKIdRet(String id) {
        CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
        if (id != null)
            ret.putProperty("id", id);
        return ret;
    }

    public interface ILoginProtocol {
        CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);

        void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category);

        void Receive_LoginRequest(HashMap data);

        CISApiMessage Receive_GetLoginUserData(HashMap data);

        void Receive_Logout();
    }

    /**
     * Optional interface for SDKs that accept user-info reports and anti-addiction confirmations;
     * processMessage detects it with instanceof.
     */
    public interface ILoginExtProtocol extends ILoginProtocol {
        void Receive_ReportUserInfo(HashMap data);

        void Receive_AntiAddictionConfirm(HashMap data);
    }

    /**
     * Optional real-name interface. Its three requests carry no payload from the message.
     */
    public interface IRealNameExtProtocol extends ILoginProtocol {
        void Receive_GetRealNameUserInfo();

        void Receive_RequestRealNameVerify();

        void Receive_NotifyUserAgreed();
    }

    public enum LoginSDKEnum {
        XiaoMiLoginSDKInfo
    }

    /**
     * Fixed numeric login result codes, read through getValue.
     */
    public enum CISLoginRetCode {
        SDK_AUTH_FAILED(7001),
        SDK_USER_CANCEL(7002);

        private final int value;
        CISLoginRetCode(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public static class CISLoginUserData {
        public String userid;
        public String token;
        public String ptype;
    }
}
