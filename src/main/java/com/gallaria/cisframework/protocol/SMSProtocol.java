/*
 * Routes SMS verification traffic between the CIS dispatcher and pluggable SMS SDK back ends, and
 * builds the messages sent back. RegisterProtocol stores each back end in a static map keyed by
 * SDK id and registers one shared instance as the dispatcher receiver for that id under the SMS
 * category. Incoming messages reach processMessage (no reply) or processMessageCall (returns a
 * reply). Both find the back end by msg.Protocol, so a back end must be registered before messages
 * for its id arrive. Back ends report outcomes through the static Send_ methods, which post
 * messages under PROTOCOL, and build call replies with the Ret_ methods.
 */
package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SMS verification protocol
 */
final public class SMSProtocol implements CISApiDispatcher.CISApiProtocol
{
    /**
     * Created on first use by RegisterProtocol; every registered SDK id shares this one receiver
     * object.
     */
    private static SMSProtocol instance;
    private static SMSProtocol GetInstance()
    {
        if(null == instance) instance = new SMSProtocol();
        return instance;
    }

    /**
     * Protocol name given to every message that the Send_ and Ret_ methods create.
     */
    public static String PROTOCOL = "com.gallaria.sms";

    /**
     * Payload of Send_PNVPreVerificationResult.
     */
    public static class CISSMS_PreVerificationResult
    {
        public String phone;
        public String service_operator;
    }
    /**
     * Payload of Send_RequestVerificationResult; usedType tells which of the verify types was
     * applied.
     */
    public static class CISSMSVerificationResult
    {
        public CISSMSRetCode errcode;
        public String zone;
        public String phone;
        public String token;
        public String provider;
        public CISSMSVerifyType usedType;
    }
    
    public enum SMSSDKEnum
    {
        DummySMSSDKInfo(0),
        MobSMSSDKInfo(1),
        LeanSMSSDKInfo(2);

        private final int val;
        public int getValue()
        {
            return val;
        }

        private SMSSDKEnum(int value)
        {
            val = value;
        }

        /**
         * Any value outside 0 to 2 returns null, e.g. fromInteger(3) gives null.
         */
        public static SMSSDKEnum fromInteger(int value) {
            switch (value) {
                case 0:
                    return DummySMSSDKInfo;
                case 1:
                    return MobSMSSDKInfo;
                case 2:
                    return LeanSMSSDKInfo;
                default:
                    return null;
            }
        }
    }

    /**
     * Error codes lie in the 8300 to 8306 range, while SUCCESS is 0.
     */
    public enum CISSMSRetCode
    {
        SUCCESS (0),
        ER_SMS_SEND_FAIL (8300),
        ER_SMS_SEND_LIMIT (8301),
        ER_SMS_FREQUENCY_LIMIT (8302),
        ER_SMS_INVALID_PHONE_NUMBER (8303),
        ER_SMS_INVALID_PARAMS (8304),
        ER_CODE_INVALID (8305),
        ER_SMS_CANCEL (8306);

        private final int val;
        public int getValue()
        {
            return val;
        }

        private CISSMSRetCode(int value)
        {
            val = value;
        }

        /**
         * An unlisted value such as 8307 returns null instead of throwing.
         */
        public static CISSMSRetCode fromInteger(int value) {
            switch (value) {
                case 0:
                    return SUCCESS;
                case 8300:
                    return ER_SMS_SEND_FAIL;
                case 8301:
                    return ER_SMS_SEND_LIMIT;
                case 8302:
                    return ER_SMS_FREQUENCY_LIMIT;
                case 8303:
                    return ER_SMS_INVALID_PHONE_NUMBER;
                case 8304:
                    return ER_SMS_INVALID_PARAMS;
                case 8305:
                    return ER_CODE_INVALID;
                case 8306:
                    return ER_SMS_CANCEL;
                default:
                    return null;
            }
        }
    }

    public enum CISSMSVerifyType
    {
        SMS(0),
        PhoneNumber(1),
        Combined(2);

        private final int val;
        public int getValue()
        {
            return val;
        }

        private CISSMSVerifyType(int value)
        {
            val = value;
        }

        /**
         * processMessage passes its result straight to the back end, so an unknown "type" integer
         * arrives there as null.
         */
        public static CISSMSVerifyType fromInteger(int value) {
            switch (value) {
                case 0:
                    return SMS;
                case 1:
                    return PhoneNumber;
                case 2:
                    return Combined;
                default:
                    return null;
            }
        }
    }

    public static class CISSMSCountryCode
    {
        public String rule;
        public String zone;
    }

    /**
     * Maps SDK id to back end. Registering an id a second time replaces the earlier back end, as
     * HashMap.put overwrites.
     */
    static private HashMap<String,ISMSProtocol> SDKProtocolDict = new HashMap<String,ISMSProtocol>();

    public void Log(String msg)
    {
        android.util.Log.d("CISSMS",msg);
    }
    
    /**
     * Calls arrive from processMessage and processMessageCall. The void methods return nothing to
     * the dispatcher, so their outcomes can reach callers only as separate messages, such as those
     * the Send_ methods build.
     */
    public interface ISMSProtocol
    {
        // get SMS SDK id
        CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);

        // initialize SMS SDK
        void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category);

        // request verification
        void Receive_RequestVerification(CISSMSVerifyType type, String zone, String phone, String templateID, HashMap extra);

        // request phone number pre-verification
        void Receive_RequestPNVPreverification();

        // refresh supported country codes
        void Receive_RefreshSMSCountryCode();

        // get supported verify types
        CISApiDispatcher.CISApiMessage Receive_GetSupportedVerifyType();
    }

    public static void RegisterProtocol(String SDKId, ISMSProtocol SDKProtocol)
    {
        // The map entry is written before the dispatcher registration so that a message routed to
        // this id can already find its back end.
        SDKProtocolDict.put(SDKId,SDKProtocol);
        // Register with the dispatcher
        CISApplication.Log("CIS","SMS regist:" + SDKProtocol);
        // The id is registered with this singleton, and processMessage later gets it back as
        // msg.Protocol to choose the back end.
        CISApiDispatcher.RegistReceiver(SDKId, GetInstance(), new Defines.ProtocolCategory[]{Defines.ProtocolCategory.SMS});
    }

    @Override
    final public void processMessage(String method,CISApiDispatcher.CISApiMessage msg)
    {
        try {
            // An id with no registered back end makes the map lookup return null, so the call
            // throws NullPointerException, which the catch below logs.
            switch (method) {
                case "RequestVerification": {
                    // Methods that match no case are ignored without a log entry.
                    CISSMSVerifyType type = CISSMSVerifyType.fromInteger(msg.getPropertyInt("type"));
                    String zone = msg.getPropertyString("zone");
                    String phone = msg.getPropertyString("phone");
                    String template = msg.getPropertyString("template");
                    HashMap extra = msg.getProperty("extra", HashMap.class);
                    SDKProtocolDict.get(msg.Protocol).Receive_RequestVerification(type, zone, phone, template, extra);
                }
                break;

                case "SDKInit": {
                    HashMap data = msg.getProperty("data", HashMap.class);
                    // The category arrives as an integer and is turned back into the enum before
                    // the back end is called.
                    Defines.ProtocolCategory category = Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category"));
                    SDKProtocolDict.get(msg.Protocol).Receive_SDKInit(data, category);
                }
                break;

                case "RefreshSMSCountryCode":
                    SDKProtocolDict.get(msg.Protocol).Receive_RefreshSMSCountryCode();
                    break;

                case "RequestPNVPreverification":
                    SDKProtocolDict.get(msg.Protocol).Receive_RequestPNVPreverification();
                    break;
            }
        }
        catch (Exception ex)
        {
            // The exception is logged with the SDK id as tag and then swallowed, so the dispatcher
            // never sees the failure.
            android.util.Log.e(msg.Protocol,"ProcessMsg - " + method + "\n " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Returns null for an unknown method, an unregistered SDK id, or any exception.
     */
    @Override
    final public CISApiDispatcher.CISApiMessage processMessageCall(String method,CISApiDispatcher.CISApiMessage msg)
    {
        try
        {
            switch (method) {
                case "GetSDKId": {
                    Defines.ProtocolCategory category = Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category"));
                    // Whatever the back end returns is the reply, typically a message built with
                    // Ret_GetSDKIdRet.
                    return SDKProtocolDict.get(msg.Protocol).Receive_GetSDKId(category);
                }

                case "GetSupportedVerifyType":
                    // A back end can build this reply with Ret_GetSupportedVerifyTypeRet.
                    return SDKProtocolDict.get(msg.Protocol).Receive_GetSupportedVerifyType();
            }
        }
        catch (Exception ex)
        {
            android.util.Log.e(msg.Protocol,"ProcessMsg - " + method + "\n " + ex);
            ex.printStackTrace();
        }

        return null;
    }

    //Calls

    public static void Send_SDKInitResult(String SDKId, boolean success, HashMap extra)
    {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL,"SDKInitResult");
        // A null SDKId or extra is left out, so the receiver finds the key absent rather than
        // null, while "success" is always set.
        if(null != SDKId) msg.putProperty("sdkId",SDKId);
        msg.putProperty("success",success);
        if(null != extra) msg.putProperty("extra",extra);
        CISApiDispatcher.SendMessage(msg);
    }

    public static void Send_RefreshSMSCountryCodeResult(ArrayList<CISSMSCountryCode> codes)
    {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL,"RefreshSMSCountryCodeResult");
        // Only a null list is left out; an empty list is still sent under "codes".
        if(null != codes) msg.putProperty("codes",codes);
        CISApiDispatcher.SendMessage(msg);
    }

    public static void Send_RequestVerificationResult(APIResult<CISSMSVerificationResult> result)
    {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL,"RequestVerificationResult");
        // The result is put in unconditionally, even when it is null.
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }

    public static void Send_PNVPreVerificationResult(APIResult<CISSMS_PreVerificationResult> result)
    {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL,"PNVPreVerificationResult");
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }

    // Returns //
    public static CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String id)
    {
        // Every reply uses the method name "ret". The caller can tell replies apart only by the call it
        // made.
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL,"ret");
        // A null id leaves the reply with no "id" property at all.
        if(null != id) msg.putProperty("id", id);
        return msg;
    }

    public static CISApiDispatcher.CISApiMessage Ret_GetSupportedVerifyTypeRet(ArrayList<CISSMSVerifyType> types)
    {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL,"ret");
        // The types go under the key "result", not "types"; a null list leaves the reply without
        // that key.
        if(null != types) msg.putProperty("result", types);
        return msg;
    }
}
