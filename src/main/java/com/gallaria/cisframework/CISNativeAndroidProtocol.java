/*
 * Routes the commands of one message protocol between a dispatcher and a platform-specific
 * subclass. One-way commands enter through processMessage, which unpacks named properties into
 * typed arguments for the matching abstract Receive_ handler. Request-reply commands enter through
 * processMessageCall, which returns whatever message the handler builds. Both paths end in
 * overridable Dispatch_ hooks that do nothing by default. Handlers answer calls with the Ret_
 * builders, which only construct a reply named "ret". The Send_ methods instead build a message
 * and push it at once through CISApiDispatcher.SendMessage.
 */
package com.gallaria.cisframework;

import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.CISApiDispatcher.CISApiProtocol;
import com.gallaria.cisframework.Defines.CISNativeDeviceInfo;
import com.gallaria.cisframework.Defines.CISNativeLocaleInfo;
import com.gallaria.cisframework.Defines.CISNativeUnitTestStatus;
import com.gallaria.cisframework.Defines.CISNetworkStatus;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Base for the native Android side of the "com.gallaria.native.android" protocol. It maps incoming
 * command names to abstract Receive_ handlers, and it builds outgoing Send_ pushes and Ret_
 * replies under the same protocol name.
 */
abstract class CISNativeAndroidProtocol implements CISApiProtocol {
    /**
     * Protocol name stamped on every message created by the Send_ and Ret_ builders. It is a
     * mutable static, so reassigning it changes the name for all later messages from every
     * instance.
     */
    public static String PROTOCOL = "com.gallaria.native.android";

    /**
     * Writes a debug-level entry under the fixed tag "CISNativeAndroid"; the catch blocks below
     * log under the message's protocol instead.
     */
    public void Log(String text) {
        android.util.Log.d("CISNativeAndroid", text);
    }

    /**
     * Handles one-way commands, and any exception from decoding or a handler is caught and logged,
     * so the caller never sees a failure. Being final, it is extended through Dispatch_Message
     * rather than by overriding.
     */
    public final void processMessage(String cmd, CISApiMessage msg) {
        try {
            // A String switch compares with equals, so command names are case-sensitive. A name
            // matching no case goes straight to Dispatch_Message.
            switch (cmd) {
                case "SharedPrefSet":
                    Receive_SharedPrefSet(msg.getPropertyString("key"),
                            msg.getPropertyString("value"));
                    break;
                case "OpenURL":
                    // The anonymous TypeToken subclass keeps HashMap<String, String> at runtime,
                    // which a class literal cannot because of erasure, so the options decode as
                    // string pairs; the cast itself is unchecked.
                    Receive_OpenURL(msg.getPropertyString("url"),
                            (HashMap<String, String>) msg.getProperty("options"
                                    , new TypeToken<HashMap<String, String>>() {
                                    }.getType()));
                    break;
                case "RequestPermission":
                    // The permissions property is decoded straight into a String array, and code
                    // as an int.
                    Receive_RequestPermission(msg.getProperty("permissions", String[].class)
                            , msg.getPropertyInt("code"));
                    break;
                case "RequestPermissionRational":
                    // Eight properties are passed in the order of the abstract signature: the
                    // permission, the title, two messages, two confirm labels, one cancel label
                    // and the request code.
                    Receive_RequestPermissionRational(msg.getPropertyString("permission")
                            , msg.getPropertyString("title")
                            , msg.getPropertyString("message1")
                            , msg.getPropertyString("message2")
                            , msg.getPropertyString("confirmBtnTxt1")
                            , msg.getPropertyString("confirmBtnTxt2")
                            , msg.getPropertyString("cancelBtnTxt")
                            , msg.getPropertyInt("code"));
                    break;
                case "ShowToast":
                    Receive_ShowToast(msg.getPropertyString("title")
                            , msg.getPropertyString("message"));
                    break;
                case "ShowAndroidToast":
                    Receive_ShowAndroidToast(msg.getPropertyString("message")
                            , msg.getPropertyBool("isShort"));
                    break;
                case "GetPackageSignature":
                    Receive_GetPackageSignature();
                    break;
                case "StartToCrash":
                    Receive_StartToCrash();
                    break;
            }
            // Runs for every command, including those already handled above. An override of
            // Dispatch_Message therefore also sees known commands and must not repeat their work;
            // its boolean result is ignored here.
            Dispatch_Message(cmd, msg);
        } catch (Exception e) {
            // Uses the incoming message's protocol as the log tag, with the exception text
            // appended after the command name.
            android.util.Log.e(msg.Protocol, "ProcessMsg - " + cmd + "\n " + e);
            e.printStackTrace();
        }
    }

    abstract void Receive_SharedPrefSet(String key,String value);

    abstract void Receive_OpenURL(String url,HashMap<String, String> options);

    abstract void Receive_RequestPermission(String[] permissions,int code);

    abstract void Receive_RequestPermissionRational(String permission,String title,String message1,String message2,String confirmBtnTxt1,String confirmBtnTxt2,String cancelBtnTxt,int code);

    abstract void Receive_ShowToast(String title,String message);

    abstract void Receive_ShowAndroidToast(String message,boolean isShort);

    abstract void Receive_GetPackageSignature();

    abstract void Receive_StartToCrash();

    /**
     * Handles request-reply commands: each known name returns the reply built by its handler,
     * normally through a Ret_ builder. Unknown names go to Dispatch_MessageCall. Callers must
     * accept null, which comes back on an exception and from the default hook.
     */
    public final CISApiMessage processMessageCall(String cmd, CISApiMessage msg) {
        try {
            switch (cmd) {
                case "NativeIsSupport":
                    return Receive_NativeIsSupport();
                case "SharedPrefGet":
                    return Receive_SharedPrefGet(msg.getPropertyString("key"));
                case "TestTransferClass":
                    // The "info" property is deserialized into CISNativeDeviceInfo;
                    // Ret_TestTransferClassRet writes the same type under the same key, so a reply
                    // can mirror the request.
                    return Receive_TestTransferClass(msg.getProperty("info"
                            , CISNativeDeviceInfo.class));
                case "GetAppTargetSDKVersion":
                    return Receive_GetAppTargetSDKVersion();
                case "GetIsDeviceRooted":
                    return Receive_GetIsDeviceRooted();
                case "GetOSVersionRelease":
                    return Receive_GetOSVersionRelease();
                case "GetOSVersionSDK":
                    return Receive_GetOSVersionSDK();
                case "GetVersionCode":
                    return Receive_GetVersionCode();
                case "GetExternalStorageDirectory":
                    return Receive_GetExternalStorageDirectory();
                case "GetPrimaryStorageVolumePath":
                    return Receive_GetPrimaryStorageVolumePath();
                case "CanOpenURL":
                    return Receive_CanOpenURL(msg.getPropertyString("url"));
                case "CheckPermission":
                    return Receive_CheckPermission(msg.getPropertyString("permission"));
                case "GetURLQueryRecords":
                    return Receive_GetURLQueryRecords();
                case "GetRotationLockStatus":
                    return Receive_GetRotationLockStatus();
                case "GetIsVPNConnected":
                    return Receive_GetIsVPNConnected();
                case "GetIsPackageInstalled":
                    return Receive_GetIsPackageInstalled(msg.getPropertyString("bundleId"));
                case "GetLocaleInfo":
                    return Receive_GetLocaleInfo();
                case "GetPasteBoardString":
                    return Receive_GetPasteBoardString();
                case "GetDevToolStatus":
                    return Receive_GetDevToolStatus();
                case "GetBuildUUID":
                    return Receive_GetBuildUUID();
                case "GetAllowBackgroundIntent":
                    return Receive_GetAllowBackgroundIntent();
                case "IsSimulator":
                    return Receive_IsSimulator();
                case "GetSDKDebugValue":
                    return Receive_GetSDKDebugValue();
                case "GetNetworkStatus":
                    return Receive_GetNetworkStatus();
            }
            // Reached only when no case returned. Unlike processMessage, known commands never
            // reach this hook.
            return Dispatch_MessageCall(cmd, msg);
        } catch (Exception e) {
            android.util.Log.e(msg.Protocol, "ProcessMsg - " + cmd + "\n " + e);
            e.printStackTrace();
            // A null here cannot be told apart from the null the default Dispatch_MessageCall
            // returns for an unhandled command.
            return null;
        }
    }

    abstract CISApiMessage Receive_NativeIsSupport();

    abstract CISApiMessage Receive_SharedPrefGet(String key);

    abstract CISApiMessage Receive_TestTransferClass(CISNativeDeviceInfo info);

    abstract CISApiMessage Receive_GetAppTargetSDKVersion();

    abstract CISApiMessage Receive_GetIsDeviceRooted();

    abstract CISApiMessage Receive_GetOSVersionRelease();

    abstract CISApiMessage Receive_GetOSVersionSDK();

    abstract CISApiMessage Receive_GetVersionCode();

    abstract CISApiMessage Receive_GetExternalStorageDirectory();

    abstract CISApiMessage Receive_GetPrimaryStorageVolumePath();

    abstract CISApiMessage Receive_CanOpenURL(String url);

    /**
     * The parameter is named id, but processMessageCall passes it the "permission" property.
     */
    abstract CISApiMessage Receive_CheckPermission(String id);

    abstract CISApiMessage Receive_GetURLQueryRecords();

    abstract CISApiMessage Receive_GetRotationLockStatus();

    abstract CISApiMessage Receive_GetIsVPNConnected();

    /**
     * processMessageCall passes this parameter the message's "bundleId" property.
     */
    abstract CISApiMessage Receive_GetIsPackageInstalled(String packageName);

    abstract CISApiMessage Receive_GetLocaleInfo();

    abstract CISApiMessage Receive_GetPasteBoardString();

    abstract CISApiMessage Receive_GetDevToolStatus();

    abstract CISApiMessage Receive_GetBuildUUID();

    abstract CISApiMessage Receive_GetAllowBackgroundIntent();

    abstract CISApiMessage Receive_IsSimulator();

    abstract CISApiMessage Receive_GetSDKDebugValue();

    abstract CISApiMessage Receive_GetNetworkStatus();

    /**
     * Extension hook for one-way commands, called after the built-in switch for every command. The
     * default does nothing and returns false, and processMessage discards that result.
     */
    public boolean Dispatch_Message(String cmd, CISApiMessage msg) {
        return false;
    }

    /**
     * Extension hook for call commands missing from the built-in switch. Whatever it returns
     * becomes the reply, and the default null means no reply.
     */
    public CISApiMessage Dispatch_MessageCall(String cmd, CISApiMessage msg) {
        return null;
    }

    /**
     * Pushes a permission result straight to the dispatcher. The arrays go under "permission"
     * (singular) and "result" only when non-null, so a receiver must allow either key to be
     * missing; "code" is always present.
     */
    public void Send_OnRequestPermission(int code, String[] permissions, int[] result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "OnRequestPermission");
        msg.putProperty("code", code);
        if(permissions != null)
            msg.putProperty("permission", permissions);
        if(result != null)
            msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * Same shape as the permission result above, but for one permission and an int result. Since
     * an int cannot be null, "result" is always present.
     */
    public void Send_OnRequestPermissionRational(int code, String permissions, int result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "OnRequestPermissionRational");
        msg.putProperty("code", code);
        if(permissions != null)
            msg.putProperty("permission", permissions);
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * When url is null the message is still sent, just without a "url" key.
     */
    public void Send_OnURLQuery(String url) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "OnURLQuery");
        if(url != null)
            msg.putProperty("url", url);
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * Pushes the answer as a separate CanOpenURLRet message, whereas Ret_CanOpenURLRet returns it
     * as the reply to a call; both use the key "result".
     */
    public void Send_CanOpenURLRet(boolean result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "CanOpenURLRet");
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }
    /**
     * Push counterpart of Ret_GetOSVersionSDKRet, using the same "version" key.
     */
    public void Send_GetOSVersionSDKRet(int version) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "GetOSVersionSDKRet");
        msg.putProperty("version", version);
        CISApiDispatcher.SendMessage(msg);
    }
    /**
     * action is omitted when null, but status is put unconditionally, so the "status" key is
     * present whatever its value.
     */
    public void Send_UnitTestEmitAction(String action,APIResult<CISNativeUnitTestStatus> status) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "UnitTestEmitAction");
        if(action != null)
            msg.putProperty("action", action);

        msg.putProperty("status", status);
        CISApiDispatcher.SendMessage(msg);
    }
    /**
     * json is forwarded as an already-encoded string and is not parsed here.
     */
    public void Send_ActivityOnConfigurationChange(String json) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ActivityOnConfigurationChange");
        if(json != null)
            msg.putProperty("json", json);
        CISApiDispatcher.SendMessage(msg);
    }
    /**
     * Sends status.getValue() rather than the enum object, so status must be non-null here.
     */
    public void Send_NetworkStatusChange(CISNetworkStatus status) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "NetworkStatusChange");
        msg.putProperty("status", status.getValue());
        CISApiDispatcher.SendMessage(msg);
    }
    /**
     * The boolean is sent under "type" as is; this class gives it no further meaning.
     */
    public void Send_SystemTimeChange(boolean type) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "SystemTimeChange");
        msg.putProperty("type", type);
        CISApiDispatcher.SendMessage(msg);
    }
    /**
     * Push version of the TestTransferClass exchange; "info" is left out when info is null.
     */
    public void Send_TestTransferClass(CISNativeDeviceInfo info) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "TestTransferClass");
        if(info != null)
            msg.putProperty("info", info);
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * Sends a message that carries only the command name and no properties.
     */
    public void Send_IsSimulator() {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "IsSimulator");
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * Each Ret_ builder uses the command name "ret" and only returns the message; nothing is sent
     * until processMessageCall hands it back to its caller. Replies therefore differ only by their
     * keys, here "supported".
     */
    public CISApiMessage Ret_NativeIsSupportRet(boolean result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("supported", result);
        return msg;
    }

    /**
     * A null value yields a reply with no "value" key at all, so absence of the key, not an empty
     * string, marks null.
     */
    public CISApiMessage Ret_SharedPrefGetRet(String value) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        if(value != null)
            msg.putProperty("value", value);
        return msg;
    }

    public CISApiMessage Ret_TestTransferClassRet(CISNativeDeviceInfo info) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        if(info != null)
            msg.putProperty("info", info);
        return msg;
    }

    /**
     * Uses the same "version" key as the OS SDK reply; only the request tells the two apart.
     */
    public CISApiMessage Ret_GetAppTargetSDKVersionRet(int version) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("version", version);
        return msg;
    }

    public CISApiMessage Ret_GetIsDeviceRootedRet(boolean result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("result", result);
        return msg;
    }

    public CISApiMessage Ret_GetOSVersionReleaseRet(String version) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        if(version != null)
            msg.putProperty("version", version);
        return msg;
    }

    public CISApiMessage Ret_GetOSVersionSDKRet(int version) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("version", version);
        return msg;
    }

    /**
     * The version code travels as a String here, unlike the int SDK versions.
     */
    public CISApiMessage Ret_GetVersionCodeRet(String version) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        if(version != null)
            msg.putProperty("version", version);
        return msg;
    }

    /**
     * Both storage replies put the string under "path", even though the parameter is named url.
     */
    public CISApiMessage Ret_GetExternalStorageDirectoryRet(String url) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        if(url != null)
            msg.putProperty("path", url);
        return msg;
    }

    public CISApiMessage Ret_GetPrimaryStorageVolumePathRet(String url) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        if(url != null)
            msg.putProperty("path", url);
        return msg;
    }

    public CISApiMessage Ret_CanOpenURLRet(boolean result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("result", result);
        return msg;
    }

    /**
     * The int result goes under "status", not "result".
     */
    public CISApiMessage Ret_CheckPermissionRet(int result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("status", result);
        return msg;
    }

    public CISApiMessage Ret_GetURLQueryRecordsRet(String[] result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        if(result != null)
            msg.putProperty("urls", result);
        return msg;
    }

    /**
     * The int result goes under the key "code".
     */
    public CISApiMessage Ret_GetRotationLockStatusRet(int result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("code", result);
        return msg;
    }

    public CISApiMessage Ret_GetIsVPNConnectedRet(boolean result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("connected", result);
        return msg;
    }

    public CISApiMessage Ret_GetIsPackageInstalledRet(boolean result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("isInstalled", result);
        return msg;
    }

    public CISApiMessage Ret_GetLocaleInfoRet(CISNativeLocaleInfo info) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        if(info != null)
            msg.putProperty("info", info);
        return msg;
    }

    /**
     * The clipboard string goes under the key "ret", the same word as the reply's command name.
     */
    public CISApiMessage Ret_GetPasteBoardStringRet(String result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        if(result != null)
            msg.putProperty("ret", result);
        return msg;
    }

    public CISApiMessage Ret_GetDevToolStatusRet(boolean result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("enable", result);
        return msg;
    }

    public CISApiMessage Ret_GetBuildUUIDRet(String uuid) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        if(uuid != null)
            msg.putProperty("uuid", uuid);
        return msg;
    }

    public CISApiMessage Ret_GetAllowBackgroundIntentRet(boolean ret) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("allow", ret);
        return msg;
    }

    public CISApiMessage Ret_IsSimulatorRet(boolean isSimulator) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("isSimulator", isSimulator);
        return msg;
    }

    /**
     * The boolean also goes under "ret", so the command name and the key share the word.
     */
    public CISApiMessage Ret_GetSDKDebugValueRet(boolean ret) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("ret", ret);
        return msg;
    }

    /**
     * Like Send_NetworkStatusChange, this sends getValue(), so status must be non-null.
     */
    public CISApiMessage Ret_GetNetworkStatusRet(CISNetworkStatus status) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("status", status.getValue());
        return msg;
    }
}
