/*
 * Checks that SMS and Supply messages sent to a registered protocol name reach the matching method
 * of the SDK registered under that name, and that results pushed back carry the expected protocol
 * and data. The recording SDK is a dynamic proxy. It appends each interface call, with its
 * arguments, to one static list, which the @Before method empties so every test starts from
 * nothing. Methods returning CISApiMessage answer with a message named after the called method, so
 * a request-style call can be checked by its reply. The send, call, pushes and props helpers come
 * from AppTest.
 */
package com.gallaria.cisframework.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.gallaria.AppTest;
import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * SMS and Supply SDK modules are not in this repo: a recording SDK stands for them.
 */
public class ProtocolRoutingTest extends AppTest {
    /**
     * Every proxy shares this list, and the assertions compare it as a whole, so the order of
     * calls within a test matters.
     */
    private static final List<String> calls = new ArrayList<>();

    /** An SDK implementing the given interfaces: records each call; a call method answers with its own name. */
    @SuppressWarnings("unchecked")
    private static <T> T sdk(Class<?>... interfaces) {
        return (T) Proxy.newProxyInstance(ProtocolRoutingTest.class.getClassLoader(), interfaces, (proxy, method, args) -> {
            // Object methods are answered here and never recorded: equals compares identity,
            // hashCode is a constant 1 and toString is "sdk".
            if (method.getDeclaringClass() == Object.class)
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 1 : "sdk";
            // A call with no arguments records just its name. Other calls add their arguments as
            // rendered by deepToString, so a map argument appears as {key=k} inside the brackets.
            calls.add(method.getName() + (args == null ? "" : " " + Arrays.deepToString(args)));
            // Only methods that return CISApiMessage produce a reply; every other method answers
            // null.
            return method.getReturnType() == CISApiMessage.class ? CISApiMessage.create("test", method.getName()) : null;
        });
    }

    @Before
    public void clearCalls() {
        calls.clear();
    }

    @Test
    public void smsMessagesReachTheRegisteredSdk() {
        SMSProtocol.RegisterProtocol("com.test.sms", sdk(SMSProtocol.ISMSProtocol.class));
        send("com.test.sms", "SDKInit", 1, "data", Map.of("key", "k"), "category", 3);
        send("com.test.sms", "RequestVerification", 2, "type", 1, "zone", "86", "phone", "138", "template", "t1", "extra", Map.of("a", "b"));
        send("com.test.sms", "RefreshSMSCountryCode", 3);
        send("com.test.sms", "RequestPNVPreverification", 4);
        assertEquals("Receive_GetSDKId", call("com.test.sms", "GetSDKId", 5, "category", 3).get("Method").getAsString());
        assertEquals("Receive_GetSupportedVerifyType", call("com.test.sms", "GetSupportedVerifyType", 6).get("Method").getAsString());
        // A protocol name with no registered SDK gives a null reply and, as the list below shows,
        // records no call.
        assertNull(call("com.test.none", "GetSDKId", 7, "category", 3));
        // Calls are expected in send order. The numeric category 3 arrives as SMS and verify type
        // 1 as PhoneNumber. The keyed arguments are passed by position in zone, phone, template,
        // extra order.
        assertEquals(List.of("Receive_SDKInit [{key=k}, SMS]", "Receive_RequestVerification [PhoneNumber, 86, 138, t1, {a=b}]",
                "Receive_RefreshSMSCountryCode", "Receive_RequestPNVPreverification", "Receive_GetSDKId [SMS]",
                "Receive_GetSupportedVerifyType"), calls);

        SMSProtocol.CISSMSVerificationResult verified = new SMSProtocol.CISSMSVerificationResult();
        verified.phone = "138";
        verified.errcode = SMSProtocol.CISSMSRetCode.SUCCESS;
        // Results pushed out by the framework are read back from pushes by method name, with the
        // value nested under result.data.
        SMSProtocol.Send_RequestVerificationResult(APIResult.Success(verified));
        SMSProtocol.Send_SDKInitResult("MobSMSSDKInfo", true, null);
        JsonObject result = props(pushes("RequestVerificationResult").get(0)).getAsJsonObject("result").getAsJsonObject("data");
        assertEquals("138", result.get("phone").getAsString());
        // The pushed Protocol is the framework's own com.gallaria.sms, not the com.test.sms name
        // the SDK was registered under.
        assertEquals("com.gallaria.sms", pushes("SDKInitResult").get(0).get("Protocol").getAsString());
        assertEquals("MobSMSSDKInfo", props(pushes("SDKInitResult").get(0)).get("sdkId").getAsString());
    }

    @Test
    public void supplyMessagesReachTheInterfacesTheSdkImplements() {
        // One proxy implements every optional Supply interface, so each prefixed message has a
        // method to land on; the bare SDK registered next implements only the base interface.
        SupplyProtocol.RegisterProtocol("com.test.supply", sdk(SupplyProtocol.ISupplyLocationProtocol.class,
                SupplyProtocol.ISupplyRatingProtocol.class, SupplyProtocol.ISupplyImageProtocol.class,
                SupplyProtocol.ISupplyScreenshotProtocol.class, SupplyProtocol.ISupplyLocalNotificationProtocol.class,
                SupplyProtocol.ISupplyTapTapForumProtocol.class, SupplyProtocol.ISupplyTapTapAntiAddictionProtocol.class,
                SupplyProtocol.ISupplyWebViewProtocol.class));
        SupplyProtocol.RegisterProtocol("com.test.bare", sdk(SupplyProtocol.ISupplyProtocol.class));
        String s = "com.test.supply";
        send(s, "SDKInit_Supply", 1, "data", Map.of("k", "v"), "category", 2);
        send(s, "Location_RequestLocation", 2);
        send(s, "Rating_LaunchPlatformRating", 3, "appId", "id1", "platform", 2);
        send(s, "Rating_LaunchInGameRating", 4);
        send(s, "Rating_LaunchInGameReview", 5, "appId", "id2");
        send(s, "Image_PickImage", 6);
        send(s, "Image_SaveImage", 7, "filePath", "/p.png");
        send(s, "Screenshot_Register", 8);
        send(s, "LocalNotification_ScheduleNotification", 9, "delay", 60, "title", "T", "text", "body", "notificationId", 4, "sound", "ding");
        send(s, "LocalNotification_CleanAllNotifications", 10);
        send(s, "LocalNotification_RegisterNotification", 11);
        send(s, "TapTapForum_OpenTapTapForum", 12, "orientation", 1);
        send(s, "TapTapAntiAddiction_CheckState", 13);
        send(s, "TapTapAntiAddiction_PaySuccess", 14, "amount", 6);
        send(s, "TapTapAntiAddiction_CheckPayLimit", 15, "amount", 7);
        send(s, "WebView_Open", 16, "url", "https://x", "concurrent", true);
        send(s, "WebView_Show", 17);
        send(s, "WebView_Hide", 18);
        // Request-style calls, each with message id 20 and category 2. Each must answer with a
        // reply named Receive_ plus the method.
        for (String method : new String[]{"GetSDKId", "Location_InitLocation", "Location_GetTelephonyCountryCode",
                "Rating_IsSupportInGameRating", "LocalNotification_HasLocalNotificationPermission",
                "TapTapAntiAddiction_GetUserType", "WebView_IsSupported"})
            assertEquals("Receive_" + method, call(s, method, 20, "category", 2).get("Method").getAsString());
        // The sends come first, then the calls from the loop. Category 2 arrives as Supply and
        // platform 2 as GooglePlay. ScheduleNotification's keys become arguments in delay, title,
        // text, notificationId, sound order.
        assertEquals(List.of("Receive_SDKInit [{k=v}, Supply]", "Receive_Location_RequestLocation",
                "Receive_Rating_LaunchPlatformRating [id1, GooglePlay]", "Receive_Rating_LaunchInGameRating",
                "Receive_Rating_LaunchInGameReview [id2]", "Receive_Image_PickImage", "Receive_Image_SaveImage [/p.png]",
                "Receive_Screenshot_Register", "Receive_LocalNotification_ScheduleNotification [60, T, body, 4, ding]",
                "Receive_LocalNotification_CleanAllNotifications", "Receive_LocalNotification_RegisterNotification",
                "Receive_TapTapForum_OpenTapTapForum [1]", "Receive_TapTapAntiAddiction_CheckState",
                "Receive_TapTapAntiAddiction_PaySuccess [6]", "Receive_TapTapAntiAddiction_CheckPayLimit [7]",
                "Receive_WebView_Open [https://x, true]", "Receive_WebView_Show", "Receive_WebView_Hide",
                "Receive_GetSDKId [Supply]", "Receive_Location_InitLocation", "Receive_Location_GetTelephonyCountryCode",
                "Receive_Rating_IsSupportInGameRating", "Receive_LocalNotification_HasLocalNotificationPermission",
                "Receive_TapTapAntiAddiction_GetUserType", "Receive_WebView_IsSupported"), calls);

        // Cleared so the bare SDK's assertions see only its own calls.
        calls.clear();
        send("com.test.bare", "WebView_Open", 30, "url", "https://x");
        send("com.test.bare", "Rating_LaunchInGameRating", 31);
        // Messages for interfaces the bare SDK does not implement are dropped: nothing is
        // recorded, and the request-style call answers null.
        assertNull(call("com.test.bare", "WebView_IsSupported", 32));
        assertEquals(List.of(), calls);
    }
}
