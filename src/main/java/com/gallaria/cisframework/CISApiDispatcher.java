package com.gallaria.cisframework;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Routes messages between Unity and the native receivers. Unity hands JSON messages to
 * ReceiveMessage (one-way) and CallMessage (with a reply); native code pushes messages back with
 * SendMessage, which reaches the Unity object "CISApiDispatcher" through UnitySendMessage.
 */
public class CISApiDispatcher {

    public interface CISApiProtocol {
        void processMessage(String method, CISApiMessage msg);

        CISApiMessage processMessageCall(String method, CISApiMessage msg);
    }

    /**
     * Wire form: {"Protocol":…, "Method":…, "MessageId":…, "Properties":{…}}. A missing property
     * reads as null, 0 or false.
     */
    public static class CISApiMessage {
        public String Protocol;
        public String Method;
        public long MessageId;
        private JsonObject Properties = new JsonObject();

        public static CISApiMessage create(String protocol, String method) {
            CISApiMessage msg = new CISApiMessage();
            msg.Protocol = protocol;
            msg.Method = method;
            return msg;
        }

        public void SetMsgId(long id) {
            MessageId = id;
        }

        public void putProperty(String key, Object value) {
            Properties.add(key, s_Gson.toJsonTree(value));
        }

        public <T> T getProperty(String key, Class<T> cls) {
            return s_Gson.fromJson(getElement(key), cls);
        }

        public Object getProperty(String key, Type type) {
            return s_Gson.fromJson(getElement(key), type);
        }

        public String getPropertyString(String key) {
            return getProperty(key, String.class);
        }

        public int getPropertyInt(String key) {
            Integer value = getProperty(key, Integer.class);
            return value == null ? 0 : value;
        }

        public boolean getPropertyBool(String key) {
            Boolean value = getProperty(key, Boolean.class);
            return value != null && value;
        }

        public double getPropertyDouble(String key) {
            Double value = getProperty(key, Double.class);
            return value == null ? 0 : value;
        }

        private JsonElement getElement(String key) {
            return Properties == null ? null : Properties.get(key);
        }
    }

    private static final String TAG = "CISApiDispatcher";
    static final Gson s_Gson = new Gson();
    private static final Map<String, List<CISApiProtocol>> s_Receivers = new LinkedHashMap<>();
    private static final Map<String, Set<Defines.ProtocolCategory>> s_Categories = new LinkedHashMap<>();
    private static CISApiMessage s_MsgCtx;
    private static Long s_NextSendMsgId;
    private static long s_LastMsgId;

    public static void RegistReceiver(String protocol, CISApiProtocol receiver) {
        RegistReceiver(protocol, receiver, new Defines.ProtocolCategory[0]);
    }

    /**
     * Several receivers may share a protocol name; one of the same class registered again under
     * that name replaces the earlier one.
     */
    public static synchronized void RegistReceiver(String protocol, CISApiProtocol receiver, Defines.ProtocolCategory[] categories) {
        List<CISApiProtocol> receivers = s_Receivers.computeIfAbsent(protocol, k -> new ArrayList<>());
        receivers.removeIf(r -> r.getClass() == receiver.getClass());
        receivers.add(receiver);
        Set<Defines.ProtocolCategory> kept = s_Categories.computeIfAbsent(protocol, k -> EnumSet.noneOf(Defines.ProtocolCategory.class));
        kept.addAll(Arrays.asList(categories));
        CISApplication.LogD(TAG, "RegistReceiver " + protocol + " " + receiver.getClass().getName());
    }

    /**
     * The host's listing: a JSON array of the protocol names registered under the category.
     */
    public static synchronized String GetProtocolsByCategory(int category) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Set<Defines.ProtocolCategory>> entry : s_Categories.entrySet()) {
            if (entry.getValue().contains(Defines.ProtocolCategory.fromInteger(category)))
                names.add(entry.getKey());
        }
        return s_Gson.toJson(names);
    }

    /**
     * The message being handled, so that an asynchronous answer can keep its id.
     */
    public static CISApiMessage MsgCtx() {
        return s_MsgCtx;
    }

    /**
     * The next message sent without an id of its own takes this one.
     */
    public static synchronized void SetNextSendMsgId(long id) {
        s_NextSendMsgId = id;
    }

    /**
     * Host to native, one-way: every receiver of the protocol gets the message.
     */
    public static void ReceiveMessage(String json) {
        CISApiMessage msg = s_Gson.fromJson(json, CISApiMessage.class);
        CISApiMessage outer = s_MsgCtx;
        s_MsgCtx = msg;
        try {
            for (CISApiProtocol receiver : receiversOf(msg)) {
                receiver.processMessage(msg.Method, msg);
            }
        } finally {
            s_MsgCtx = outer;
        }
    }

    /**
     * Host to native, with a reply: the first receiver that answers gives the reply, which
     * carries the request's id. Null when none answers.
     */
    public static String CallMessage(String json) {
        CISApiMessage msg = s_Gson.fromJson(json, CISApiMessage.class);
        CISApiMessage outer = s_MsgCtx;
        s_MsgCtx = msg;
        try {
            for (CISApiProtocol receiver : receiversOf(msg)) {
                CISApiMessage ret = receiver.processMessageCall(msg.Method, msg);
                if (ret != null) {
                    ret.SetMsgId(msg.MessageId);
                    return s_Gson.toJson(ret);
                }
            }
            return null;
        } finally {
            s_MsgCtx = outer;
        }
    }

    private static synchronized List<CISApiProtocol> receiversOf(CISApiMessage msg) {
        List<CISApiProtocol> receivers = s_Receivers.get(msg.Protocol);
        if (receivers == null) {
            CISApplication.LogE(TAG, "No receiver for " + msg.Protocol + " " + msg.Method);
            return new ArrayList<>();
        }
        return new ArrayList<>(receivers);
    }

    /**
     * Native to host. Returns the id that the message went out with.
     */
    public static long SendMessage(CISApiMessage msg) {
        synchronized (CISApiDispatcher.class) {
            if (msg.MessageId == 0) {
                if (s_NextSendMsgId != null) {
                    msg.MessageId = s_NextSendMsgId;
                    s_NextSendMsgId = null;
                } else {
                    msg.MessageId = ++s_LastMsgId;
                }
            }
        }
        UnitySendMessage(TAG, "OnMessage", s_Gson.toJson(msg));
        return msg.MessageId;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
}
