/*
 * Turns string-typed messages for the Umeng analytics protocol into typed calls on abstract
 * Receive_ hooks, which a concrete subclass implements. processMessage handles one-way messages.
 * It picks the hook by message type, reads each argument from the message by property name, and
 * returns nothing. processMessageCall handles request/response messages, where the hook's returned
 * message becomes the reply; Ret_GetSDKIdRet is the helper a subclass can use to build that reply.
 * In both entry points, a failure while reading properties or inside a hook is logged and
 * swallowed, so the caller never sees an exception.
 */
package com.gallaria.umeng;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.Defines;

import java.util.HashMap;

abstract class CISUmengProtocol implements CISApiDispatcher.CISApiProtocol {
    /**
     * Not final, so it can be reassigned at run time. Ret_GetSDKIdRet reads it each time it builds
     * a reply, so a change affects only replies created afterwards.
     */
    public static String PROTOCOL = "com.gallaria.umeng";
    public static final String PROTOCOL_ANALYTICS = "com.gallaria.analytics";

    public void Log(String message) {
        Log.d("CISUmeng", message);
    }

    @Override
    public void processMessage(String msgType, CISApiDispatcher.CISApiMessage msg) {
        try {
            // Type names must match exactly, including the spellings LogTransection and
            // RegistSuperProperty. An unrecognised type falls to default and is ignored without
            // any logging.
            switch (msgType) {
                case "SDKInit":{
                    // "data" is read as a raw HashMap. What a missing key yields depends on
                    // CISApiMessage.getProperty.
                    Receive_SDKInit(msg.getProperty("data", HashMap.class));
                    break;
                }
                case "LogEvent":{
                    Receive_LogEvent(msg.getPropertyString("name"), msg.getProperty("data", HashMap.class));
                    break;
                }
                case "LogTransection":{
                    Receive_LogTransection(msg.getPropertyString("item"), msg.getPropertyString("transId"), msg.getPropertyString("sku"),
                            msg.getPropertyDouble("price"), msg.getPropertyString("currencyCode"), msg.getProperty("data", HashMap.class));
                    break;
                }
                case "LogException":{
                    Receive_LogException(msg.getPropertyString("desc"), msg.getPropertyBool("isFatal"), msg.getPropertyString("exceptType"),
                            msg.getPropertyString("stackTrace"), msg.getProperty("data", HashMap.class));
                    break;
                }
                case "LogSpecialEvent":{
                    Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent.fromInteger(msg.getPropertyInt("eventType")), msg.getProperty("data", HashMap.class));
                    break;
                }
                case "LogUserData":{
                    // The hook's parameter names differ from the message keys: userId arrives as
                    // customerId and version arrives as userSource.
                    Receive_LogUserData(msg.getPropertyString("userId"), msg.getPropertyString("gender"), msg.getPropertyInt("age"),
                            msg.getPropertyString("version"));
                    break;
                }
                case "RegisterAccount":{
                    Receive_RegisterAccount(msg.getPropertyString("userId"));
                    break;
                }
                case "StartSession":{
                    Receive_StartSession(msg.getPropertyString("userId"));
                    break;
                }
                case "EndSession":{
                    Receive_EndSession(msg.getPropertyString("userId"));
                    break;
                }
                case "RegistSuperProperty":{
                    Receive_RegistSuperProperty(msg.getProperty("data", HashMap.class));
                    break;
                }
                case "UnregisterSuperProperty":{
                    Receive_UnregisterSuperProperty(msg.getProperty("keys", String[].class));
                    break;
                }
                default:{
                    break;
                }
            }
        } catch (Exception e) {
            // If reading an argument throws, the hook is never called; if the hook itself throws,
            // it stops part-way. Either way the message's own Protocol field serves as the log
            // tag.
            Log.e(msg.Protocol, "ProcessMsg - " + msgType + "\n " + e);
            e.printStackTrace();
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage  processMessageCall(String msgType, CISApiDispatcher.CISApiMessage msg) {
        try {
            switch (msgType) {
                case "GetSDKId":{
                    return Receive_GetSDKId(Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                }
                default:{
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(msg.Protocol, "ProcessMsg - " + msgType + "\n " + e);
            e.printStackTrace();
        }
        // Reached for any type other than GetSDKId and after a caught exception, so callers must
        // treat null as "no reply".
        return null;
    }

    abstract void Receive_SDKInit(HashMap param);
    abstract void Receive_LogEvent(String eventName, HashMap param);
    abstract void Receive_LogTransection(String item,String transId,String sku,double price,String currencyCode,HashMap param);

    abstract CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory cat);

    abstract void Receive_LogException(String desc, boolean isFatal, String exceptionType, String stackTrace, HashMap param);
    abstract void Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent eventType, HashMap param);
    abstract void Receive_LogUserData(String customerId, String gender, int age, String userSource);
    abstract void Receive_RegisterAccount(String accountName);
    abstract void Receive_StartSession(String accountName);
    abstract void Receive_EndSession(String accountName);

    abstract void Receive_RegistSuperProperty(HashMap param);
    abstract void Receive_UnregisterSuperProperty(String[] keys);

    /**
     * Builds a reply of type ret under PROTOCOL. A null id leaves out the id property instead of
     * failing, so the caller still gets a message, just without an id.
     */
    public CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String id) {
        CISApiDispatcher.CISApiMessage ret = CISApiDispatcher.CISApiMessage.create(CISUmengProtocol.PROTOCOL, "ret");
        if (id != null) {ret.putProperty("id", id);}
        return ret;
    }
}
