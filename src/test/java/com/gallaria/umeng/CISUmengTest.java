/*
 * Checks that each message on the Umeng analytics protocol becomes the expected Umeng call. The
 * MobclickAgent and UMConfigure classes record each call as a string in a static list, and both
 * lists are emptied before each test.
 */
package com.gallaria.umeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallaria.AppTest;
import com.gallaria.cisframework.CISApiDispatcher;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.Map;

public class CISUmengTest extends AppTest {
    private static final String A = CISUmengProtocol.PROTOCOL_ANALYTICS;
    private static final Map<String, String> DATA = Map.of("level", "3");

    @Before
    public void clearCalls() {
        MobclickAgent.calls.clear();
        UMConfigure.calls.clear();
    }

    @Test
    public void everyMessageReachesItsUmengCall() {
        send(A, "SDKInit", 1, "data", Map.of("appKey", "k1", "channel", "xiaomi"));
        send(A, "LogEvent", 2, "name", "open", "data", DATA);
        send(A, "LogTransection", 3, "item", "gems", "transId", "t1", "sku", "gem_60", "price", 6.5, "currencyCode", "CNY", "data", DATA);
        send(A, "LogException", 4, "desc", "boom", "isFatal", true, "exceptType", "NPE", "stackTrace", "at x");
        send(A, "LogSpecialEvent", 5, "eventType", 2, "data", DATA);
        send(A, "LogUserData", 6, "userId", "u1", "gender", "f", "age", 30, "version", "1.2");
        send(A, "RegistSuperProperty", 7, "data", DATA);
        send(A, "UnregisterSuperProperty", 8, "keys", new String[]{"a", "b"});
        send(A, "RegisterAccount", 9, "userId", "u1");
        send(A, "StartSession", 10, "userId", "u1");
        send(A, "EndSession", 11, "userId", "u1");
        assertEquals(List.of("init k1 xiaomi 1 null"), UMConfigure.calls);
        // LogTransection becomes one transaction event carrying all its fields, and LogException
        // becomes a single reportError line. Event type 2 becomes the LevelAchieved event, and
        // user data becomes a JSON property set with age kept as a number. Each unregistered key
        // gets its own call, and the session messages become sign-in and sign-off.
        assertEquals(List.of("onEventObject open {level=3}",
                "onEventObject transaction {item=gems, data={level=3}, transId=t1, price=6.5, sku=gem_60, currencyCode=CNY}",
                "reportError NPE (fatal): boom\nat x",
                "onEventObject LevelAchieved {level=3}",
                "registerPreProperties {\"userId\":\"u1\",\"gender\":\"f\",\"age\":30,\"version\":\"1.2\"}",
                "registerPreProperties {\"level\":\"3\"}",
                "unregisterPreProperty a", "unregisterPreProperty b",
                "onEventObject register_account {account=u1}",
                "onProfileSignIn u1", "onProfileSignOff"), MobclickAgent.calls);
        // The SDK id is requested on the main protocol name with category 4, while the analytics
        // name is the one listed under that category.
        assertEquals(CISUmeng.SDK_ID, props(call(CISUmengProtocol.PROTOCOL, "GetSDKId", 12, "category", 4)).get("id").getAsString());
        assertTrue(CISApiDispatcher.GetProtocolsByCategory(4).contains(A));
    }

    @Test
    public void unknownSpecialEventAndUnparsablePropertySendNothing() {
        // Event type 99 has no mapping. An age that is not a number drops the whole user-data call
        // rather than part of it.
        send(A, "LogSpecialEvent", 1, "eventType", 99, "data", DATA);
        send(A, "LogUserData", 2, "userId", "u1", "age", "old");
        assertEquals(List.of(), MobclickAgent.calls);
    }
}
