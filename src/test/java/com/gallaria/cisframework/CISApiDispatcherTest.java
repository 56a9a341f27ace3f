/*
 * Checks the dispatcher end to end. It covers three things: the manifest's application starts with
 * its configured SDK, calls and one-way messages keep their message ids, and several receivers can
 * share one protocol name. It also checks what absent properties read as and how outgoing ids are
 * assigned.
 */
package com.gallaria.cisframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.gallaria.AppTest;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.CISApiDispatcher.CISApiProtocol;
import com.gallaria.xiaomi.CISXiaomi;
import com.gallaria.xiaomi.XiaoMiApplication;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CISApiDispatcherTest extends AppTest {

    @Test
    public void manifestAppStartsWithConfiguredSDKs() {
        assertTrue(CISApplication.getApplication() instanceof XiaoMiApplication);
        // s_SDKs is already filled when the application exists, before any activity is launched.
        assertTrue(CISApplication.s_SDKs.get(0) instanceof CISXiaomi);
        launch();
        assertTrue(CISApiDispatcher.GetProtocolsByCategory(Defines.ProtocolCategory.Login.getValue()).contains("com.gallaria.xiaomi"));
    }

    @Test
    public void callAndOneWayMessageTravelWithTheirIds() {
        launch();
        // The reply to a call carries the caller's MessageId, 41, and the id the registered SDK
        // returns.
        JsonObject reply = call("com.gallaria.xiaomi", "GetSDKId", 41, "category", 0);
        assertEquals(41, reply.get("MessageId").getAsLong());
        assertEquals("XiaoMiLoginSDKInfo", props(reply).get("id").getAsString());

        // The answer to a one-way message arrives later as a push with the same method name and id
        // 42.
        send("com.gallaria.xiaomi", "SDKQuitGame", 42);
        List<JsonObject> answers = pushes("SDKQuitGame");
        assertEquals(1, answers.size());
        assertEquals(42, answers.get(0).get("MessageId").getAsLong());
    }

    @Test
    public void receiversShareANameAndIdsFollowTheRules() {
        List<String> got = new ArrayList<>();
        class First implements CISApiProtocol {
            public void processMessage(String method, CISApiMessage msg) { got.add("first " + method); }
            public CISApiMessage processMessageCall(String method, CISApiMessage msg) { return null; }
        }
        class Second implements CISApiProtocol {
            public void processMessage(String method, CISApiMessage msg) {
                // Absent properties read as null, 0 and false, which gives the expected string
                // second null0false.
                got.add("second " + msg.getPropertyString("absent") + msg.getPropertyInt("absent") + msg.getPropertyBool("absent"));
            }
            public CISApiMessage processMessageCall(String method, CISApiMessage msg) { return CISApiMessage.create("t", "ret"); }
        }
        // Two First instances and one Second share a name, yet only one first Ping is recorded.
        // Registering a second First under the same name adds no second delivery.
        CISApiDispatcher.RegistReceiver("com.test.shared", new First());
        CISApiDispatcher.RegistReceiver("com.test.shared", new First());
        CISApiDispatcher.RegistReceiver("com.test.shared", new Second());
        send("com.test.shared", "Ping", 5);
        assertEquals(List.of("first Ping", "second null0false"), got);
        // First returns null and Second returns a reply with no id of its own, yet the reply comes
        // back carrying the caller's id 6.
        assertEquals(6, call("com.test.shared", "Ask", 6).get("MessageId").getAsLong());

        CISApiMessage own = CISApiMessage.create("t", "a");
        // A message that already has an id keeps it when sent, so SendMessage returns 99.
        own.SetMsgId(99);
        assertEquals(99, CISApiDispatcher.SendMessage(own));
        // The preset id applies only to the next message without an id. The send after that gets a
        // different id.
        CISApiDispatcher.SetNextSendMsgId(77);
        assertEquals(77, CISApiDispatcher.SendMessage(CISApiMessage.create("t", "b")));
        assertNotEquals(77, CISApiDispatcher.SendMessage(CISApiMessage.create("t", "c")));
    }
}
