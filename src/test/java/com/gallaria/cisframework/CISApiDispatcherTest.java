package com.gallaria.cisframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallaria.AppTest;
import com.gallaria.xiaomi.CISXiaomi;
import com.gallaria.xiaomi.XiaoMiApplication;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;

public class CISApiDispatcherTest extends AppTest {

    @Test
    public void manifestAppStartsWithConfiguredSDKs() {
        assertTrue(CISApplication.getApplication() instanceof XiaoMiApplication);
        assertTrue(CISApplication.s_SDKs.get(0) instanceof CISXiaomi);
        launch();
        assertTrue(CISApiDispatcher.GetProtocolsByCategory(Defines.ProtocolCategory.Login.getValue()).contains("com.gallaria.xiaomi"));
    }

    @Test
    public void callAndOneWayMessageTravelWithTheirIds() {
        launch();
        JsonObject reply = call("com.gallaria.xiaomi", "GetSDKId", 41, "category", 0);
        assertEquals(41, reply.get("MessageId").getAsLong());
        assertEquals("XiaoMiLoginSDKInfo", props(reply).get("id").getAsString());

        send("com.gallaria.xiaomi", "SDKInit_Login", 42, "category", 0);
        List<JsonObject> results = pushes("SDKInitResult");
        assertEquals(1, results.size());
        assertEquals("com.gallaria.login", results.get(0).get("Protocol").getAsString());
        assertTrue(props(results.get(0)).get("success").getAsBoolean());
    }
}
