/*
 * Base class for Robolectric tests that drive the app through CISApiDispatcher using the host's
 * JSON wire form. Before each test, resetHost clears the sends recorded by UnityPlayer and the
 * calls recorded by MiCommplatform, and restores MiCommplatform's scripted answers, so pushes from
 * one test do not show up in the next. The helpers build messages, make calls, deliver one-way
 * messages, drain the main looper and filter recorded pushes by method.
 */
package com.gallaria;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.xiaomi.XiaoMiMainActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives the manifest's app as the Unity host does: JSON messages into CISApiDispatcher, replies
 * and UnitySendMessage pushes back out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final Gson gson = new Gson();

    @Before
    public void resetHost() {
        UnityPlayer.sent.clear();
        MiCommplatform.calls.clear();
        MiCommplatform.answerDelayMillis = 0;
        // Every test starts from these fixed answers. A test that needs a different one sets the
        // field after this method has run.
        MiCommplatform.loginCode = -102;
        MiCommplatform.loginAccount = null;
        MiCommplatform.payCode = -18003;
        MiCommplatform.exitCode = 10001;
        MiCommplatform.realNameVerified = false;
    }

    protected static XiaoMiMainActivity launch() {
        // setup() takes the activity through create, start and resume, so anything it registers
        // during startup is in place before a test sends messages.
        return Robolectric.buildActivity(XiaoMiMainActivity.class).setup().get();
    }

    /** The wire form of a message; props are key, value pairs. */
    protected static String message(String protocol, String method, long id, Object... props) {
        // props alternates key and value. An odd count throws ArrayIndexOutOfBoundsException, and
        // a key that is not a string throws ClassCastException. For example,
        // message("p","m",7,"a",1) gives
        // {"Protocol":"p","Method":"m","MessageId":7,"Properties":{"a":1}}, with LinkedHashMap
        // keeping that order.
        Map<String, Object> properties = new LinkedHashMap<>();
        for (int i = 0; i < props.length; i += 2)
            properties.put((String) props[i], props[i + 1]);
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("Protocol", protocol);
        msg.put("Method", method);
        msg.put("MessageId", id);
        msg.put("Properties", properties);
        return gson.toJson(msg);
    }

    protected static JsonObject call(String protocol, String method, long id, Object... props) {
        // A synchronous call. A null reply stays null instead of being parsed.
        String reply = CISApiDispatcher.CallMessage(message(protocol, method, id, props));
        return reply == null ? null : gson.fromJson(reply, JsonObject.class);
    }

    protected static void send(String protocol, String method, long id, Object... props) {
        CISApiDispatcher.ReceiveMessage(message(protocol, method, id, props));
        // Handlers may post work to the main looper, so the looper is drained before the test
        // reads pushes.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dispatcher's pushes with this method name, oldest first. */
    protected static List<JsonObject> pushes(String method) {
        List<JsonObject> found = new ArrayList<>();
        // The list is copied before scanning. In each entry, index 1 holds the Unity method name
        // and index 2 the JSON, and only OnMessage sends are dispatcher pushes.
        for (String[] call : new ArrayList<>(UnityPlayer.sent)) {
            if (call[1].equals("OnMessage")) {
                JsonObject msg = gson.fromJson(call[2], JsonObject.class);
                if (msg.get("Method").getAsString().equals(method))
                    found.add(msg);
            }
        }
        return found;
    }

    protected static JsonObject props(JsonObject msg) {
        return msg.getAsJsonObject("Properties");
    }
}
