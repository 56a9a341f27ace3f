/*
 * Carries analytics requests from CISUmengProtocol to Umeng's UMConfigure and MobclickAgent calls.
 * The constructor registers the same object twice: once under PROTOCOL_ANALYTICS in the Analytics
 * category, and once under PROTOCOL. Either name therefore reaches these overrides. Each override
 * takes the application context and reshapes its arguments into the map, JSON object or string
 * that the matching Umeng call takes.
 */
package com.gallaria.umeng;

import android.content.Context;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Umeng analytics behind CISUmengProtocol. The application creates it from the config's SDK list;
 * it registers itself under the analytics protocol and under its own name.
 */
public class CISUmeng extends CISUmengProtocol {
    /**
     * Returned by Receive_GetSDKId whatever category is asked for, since cat is ignored.
     */
    static final String SDK_ID = "UmengAnalyticsSDKInfo";

    public CISUmeng() {
        CISApiDispatcher.RegistReceiver(PROTOCOL_ANALYTICS, this, new Defines.ProtocolCategory[]{Defines.ProtocolCategory.Analytics});
        CISApiDispatcher.RegistReceiver(PROTOCOL, this);
    }

    /**
     * Uses the application rather than an activity, so every call works before any activity
     * starts.
     */
    private static Context context() {
        return CISApplication.getApplication();
    }

    @Override
    void Receive_SDKInit(HashMap param) {
        // appKey and channel are cast to String from the init map. A missing key passes null, and
        // a value that is not a string throws ClassCastException.
        UMConfigure.init(context(), (String) param.get("appKey"), (String) param.get("channel"), UMConfigure.DEVICE_TYPE_PHONE, null);
    }

    @Override
    void Receive_LogEvent(String eventName, HashMap param) {
        MobclickAgent.onEventObject(context(), eventName, param);
    }

    @Override
    void Receive_LogTransection(String item, String transId, String sku, double price, String currencyCode, HashMap param) {
        // Packs the transaction into one event named transaction. The caller's map is nested under
        // data only when it is not null, and price stays a double.
        Map<String, Object> data = new HashMap<>();
        if (param != null)
            data.put("data", param);
        data.put("item", item);
        data.put("transId", transId);
        data.put("sku", sku);
        data.put("price", price);
        data.put("currencyCode", currencyCode);
        MobclickAgent.onEventObject(context(), "transaction", data);
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory cat) {
        return Ret_GetSDKIdRet(SDK_ID);
    }

    @Override
    void Receive_LogException(String desc, boolean isFatal, String exceptionType, String stackTrace, HashMap param) {
        // The error report takes a single string, so type, a fatal marker, description and stack
        // trace are joined. For example, type IOException, fatal, desc disk gives "IOException
        // (fatal): disk", a newline, then the trace.
        MobclickAgent.reportError(context(), exceptionType + (isFatal ? " (fatal): " : ": ") + desc + "\n" + stackTrace);
    }

    @Override
    void Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent eventType, HashMap param) {
        // A null event type is logged and dropped. Otherwise the enum constant's name becomes the
        // Umeng event name, with param as its attributes.
        if (eventType == null) {
            Log("LogSpecialEvent: unknown event type");
            return;
        }
        MobclickAgent.onEventObject(context(), eventType.name(), param);
    }

    @Override
    void Receive_LogUserData(String customerId, String gender, int age, String userSource) {
        try {
            // Stored as pre-properties, the same mechanism Receive_RegistSuperProperty uses.
            // userSource goes under the key version, and age stays a number.
            JSONObject properties = new JSONObject();
            properties.put("userId", customerId);
            properties.put("gender", gender);
            properties.put("age", age);
            properties.put("version", userSource);
            MobclickAgent.registerPreProperties(context(), properties);
        } catch (JSONException e) {
            Log("LogUserData: " + e);
        }
    }

    @Override
    void Receive_RegisterAccount(String accountName) {
        Map<String, Object> data = new HashMap<>();
        data.put("account", accountName);
        MobclickAgent.onEventObject(context(), "register_account", data);
    }

    @Override
    void Receive_StartSession(String accountName) {
        // Sign-in takes the account name. Receive_EndSession below ignores its argument because
        // sign-off takes none.
        MobclickAgent.onProfileSignIn(accountName);
    }

    @Override
    void Receive_EndSession(String accountName) {
        MobclickAgent.onProfileSignOff();
    }

    @Override
    void Receive_RegistSuperProperty(HashMap param) {
        // The whole map is converted to a JSONObject and registered in one call.
        MobclickAgent.registerPreProperties(context(), new JSONObject(param));
    }

    @Override
    void Receive_UnregisterSuperProperty(String[] keys) {
        // Keys are removed one at a time; a null array throws NullPointerException here.
        for (String key : keys)
            MobclickAgent.unregisterPreProperty(context(), key);
    }
}
