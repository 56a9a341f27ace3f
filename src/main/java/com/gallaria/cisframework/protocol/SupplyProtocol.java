/*
 * Routes messages from the CIS API dispatcher to per-protocol supply handlers and builds the
 * messages those handlers send back. RegisterProtocol stores a handler under its protocol string
 * and registers one shared receiver with the dispatcher. Incoming messages are matched to a
 * handler by msg.Protocol. One-way messages go through processMessage, and request-reply messages
 * go through processMessageCall. Each feature interface has a pair of static helpers that test the
 * handler with instanceof and call the Receive_ method matching msg.Method. The static Send_
 * helpers push messages out through CISApiDispatcher.SendMessage, while the Ret_ helpers build the
 * reply a Receive_ call method returns.
 */
package com.gallaria.cisframework.protocol;

import android.util.Log;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;

import java.util.HashMap;

/*
filename: SupplyProtocol.java
*/
public final class SupplyProtocol implements CISApiDispatcher.CISApiProtocol {
	/**
	 * Protocol string stamped on every message the Send_ and Ret_ helpers create. It is not final,
	 * so those helpers read whatever value it holds at the time they are called.
	 */
	public static String PROTOCOL = "com.gallaria.supply";
	/**
	 * Text form of the Supply protocol category.
	 */
	public static final String CATEGORY = Defines.ProtocolCategory.Supply.toString();
	
	/**
	 * One receiver object serves every registered protocol, so it keeps no per-protocol state of
	 * its own; all per-protocol lookups go through SDKProtocolDict.
	 */
	private static SupplyProtocol instance;
	private static SupplyProtocol GetInstance(){
		if(instance == null)
			instance = new SupplyProtocol();
	return instance;
	}
	
	/**
	 * Writes a debug line under the fixed tag "CISSupply".
	 */
	public void Log(String msg){
		Log.d("CISSupply", msg);
	}
	
	/**
	 * Handler for each protocol string, keyed by the value that arrives later as msg.Protocol.
	 * Every dispatch path reads this map.
	 */
	private static HashMap<String, ISupplyProtocol> SDKProtocolDict = new HashMap<>();
	
	/**
	 * Must run before any message for that protocol arrives, or lookups find no handler.
	 * Registering the same protocol string again replaces the stored handler, because HashMap.put
	 * overwrites the key. The dispatcher is then told to route that protocol's Supply-category
	 * messages to the shared instance.
	 */
	public static void RegisterProtocol(String protocol, ISupplyProtocol sdk){
		SDKProtocolDict.put(protocol, sdk);
		CISApplication.Log("CIS", "Supply regist:" + sdk);
		CISApiDispatcher.RegistReceiver(protocol, SupplyProtocol.GetInstance(), new Defines.ProtocolCategory[]{Defines.ProtocolCategory.Supply});
	}
	
	/**
	 * Request-reply entry point; the returned message is the caller's answer. GetSDKId is handled
	 * here for every handler. Any other method goes through Dispatch_MessageCall, which tries the
	 * call helpers of each feature interface the handler implements.
	 */
	@Override
	public final CISApiMessage processMessageCall(String method, final CISApiDispatcher.CISApiMessage msg){
		try {
			switch(method){
                case "GetSDKId":
                    // The category arrives as an int and is mapped with
                    // Defines.ProtocolCategory.fromInteger. If no handler is stored for
                    // msg.Protocol, get returns null and the call throws, so the catch below
                    // returns null.
                    return SDKProtocolDict.get(msg.Protocol).Receive_GetSDKId(Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                default:
                    return Dispatch_MessageCall(method, msg);
            }
		} catch (Exception e) {
			// Exceptions from lookups, property reads or the handler itself are logged under the
			// protocol's tag instead of reaching the dispatcher.
			Log.e(msg.Protocol, "ProcessMsg - " + method + "\n " + e);
			e.printStackTrace();
			// A null reply means either the call failed or no handler answered.
			return null;
		}
	}
	
	/**
	 * Reports SDK initialisation to the dispatcher. The success flag is always sent, but a null
	 * sdkId or a null extra map is left out entirely rather than sent as null.
	 */
	public static void Send_SDKInitResult(String sdkId, boolean success, HashMap extra){
		CISApiMessage msg = CISApiMessage.create(PROTOCOL, "SDKInitResult");
        if(sdkId != null)
            msg.putProperty("sdkId", sdkId);
        msg.putProperty("success", success);
        if(extra != null)
            msg.putProperty("extra", extra);
        CISApiDispatcher.SendMessage(msg);
	}
	
	/**
	 * Reply for GetSDKId. Like every Ret_ helper, it uses the method name "ret" and is returned,
	 * not sent. A null id produces a reply with no id property.
	 */
	public static CISApiMessage Ret_GetSDKIdRet(String id){
		CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
        if(id != null)
            ret.putProperty("id", id);
        return ret;
	}
	
	/**
	 * One-way entry point, so nothing is returned to the sender, and failures are only logged.
	 */
	@Override
	public final void processMessage(String method, final CISApiDispatcher.CISApiMessage msg){
		try {
			switch(method){
                case "SDKInit_Supply":
                    // Hands the handler its "data" map and category. Execution then leaves the
                    // switch rather than returning.
                    SDKProtocolDict.get(msg.Protocol).Receive_SDKInit(
                    msg.getProperty("data", HashMap.class),
                    Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                    break;

            }
            // Every method reaches this point unless an exception was thrown, including
            // SDKInit_Supply. That method matches none of the feature helpers, so it is not
            // handled twice.
            Dispatch_Message(method, msg);
		} catch (Exception e) {
			Log.e(msg.Protocol, "ProcessMsg - " + method + "\n " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * The method argument is not read here; each helper switches on msg.Method. Returns false when
	 * no handler is stored for msg.Protocol.
	 */
	public boolean Dispatch_Message(String method, final CISApiDispatcher.CISApiMessage msg){
        ISupplyProtocol protocol = SDKProtocolDict.get(msg.Protocol);
        if(protocol == null)
            return false;

        // The helpers run in a fixed order: Location, Rating, Image, Screenshot,
        // LocalNotification, TapTapForum, TapTapAntiAddiction, WebView. A true from any helper
        // ends the chain early.
        if(Dispatch_ISupplyLocationProtocol(protocol, msg))
            return true;
        if(Dispatch_ISupplyRatingProtocol(protocol, msg))
            return true;
        if(Dispatch_ISupplyImageProtocol(protocol, msg))
            return true;
        if(Dispatch_ISupplyScreenshotProtocol(protocol, msg))
            return true;
        if(Dispatch_ISupplyLocalNotificationProtocol(protocol, msg))
            return true;
        if(Dispatch_ISupplyTapTapForumProtocol(protocol, msg))
            return true;
        if(Dispatch_ISupplyTapTapAntiAddictionProtocol(protocol, msg))
            return true;
        if(Dispatch_ISupplyWebViewProtocol(protocol, msg))
            return true;
        return false;
    }

    /**
     * Returns null when no handler is stored for msg.Protocol or when no call helper produces a
     * reply.
     */
    public CISApiMessage Dispatch_MessageCall(String method, final CISApiDispatcher.CISApiMessage msg){
        ISupplyProtocol protocol = SDKProtocolDict.get(msg.Protocol);
        if(protocol == null)
            return null;

        // The first non-null reply wins. A helper returns null both when the handler lacks that
        // interface and when the method name is not one of its call methods, so the chain moves on
        // in either case.
        CISApiMessage ret = DispatchCall_ISupplyLocationProtocol(protocol, msg);
        if(ret != null)
            return ret;
        ret = DispatchCall_ISupplyRatingProtocol(protocol, msg);
        if(ret != null)
            return ret;
        ret = DispatchCall_ISupplyImageProtocol(protocol, msg);
        if(ret != null)
            return ret;
        ret = DispatchCall_ISupplyScreenshotProtocol(protocol, msg);
        if(ret != null)
            return ret;
        ret = DispatchCall_ISupplyLocalNotificationProtocol(protocol, msg);
        if(ret != null)
            return ret;
        ret = DispatchCall_ISupplyTapTapForumProtocol(protocol, msg);
        if(ret != null)
            return ret;
        ret = DispatchCall_ISupplyTapTapAntiAddictionProtocol(protocol, msg);
        if(ret != null)
            return ret;
        ret = DispatchCall_ISupplyWebViewProtocol(protocol, msg);
        if(ret != null)
            return ret;
        return null;
    }

    // <sendmethod>

	
public static void Send_Location_InitLocationRet(boolean success){
// The pattern shared by the Send_ helpers: create a message named after the event, add properties,
// and push it through the dispatcher without waiting for an answer.
CISApiMessage msg = CISApiMessage.create(PROTOCOL, "Location_InitLocationRet");
msg.putProperty("success", success);
CISApiDispatcher.SendMessage(msg);
}
/**
 * Longitude and latitude are always sent, even when status is not Success. A null place-name
 * string is omitted rather than sent.
 */
public static void Send_Location_RequestLocationRet(LocationQueryStatus status, String isoCountry, String locality, String subLocality, double longitude, double latitude){
CISApiMessage msg = CISApiMessage.create(PROTOCOL, "Location_RequestLocationRet");
// The enum travels as its int value; for example, Timeout is sent as 3. A null status throws a
// NullPointerException here.
msg.putProperty("status", status.getValue());
if(isoCountry != null)
msg.putProperty("isoCountry", isoCountry);
if(locality != null)
msg.putProperty("locality", locality);
if(subLocality != null)
msg.putProperty("subLocality", subLocality);
msg.putProperty("longitude", longitude);
msg.putProperty("latitude", latitude);
CISApiDispatcher.SendMessage(msg);
}
/**
 * Carries the same status and isoCountry pair as Ret_Location_GetTelephonyCountryCodeRet, but
 * pushes it as an event instead of returning it.
 */
public static void Send_Location_GetTelephonyCountryCodeRet(LocationQueryStatus status, String isoCountry){
CISApiMessage msg = CISApiMessage.create(PROTOCOL, "Location_GetTelephonyCountryCodeRet");
msg.putProperty("status", status.getValue());
if(isoCountry != null)
msg.putProperty("isoCountry", isoCountry);
CISApiDispatcher.SendMessage(msg);
}
/**
 * Built for Receive_Location_InitLocation to return as its reply. Send_Location_InitLocationRet
 * carries the same flag as a pushed event.
 */
public static CISApiMessage Ret_Location_InitLocationRet(boolean success){
CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
ret.putProperty("success", success);
return ret;
}
/**
 * A null isoCountry leaves the key out of the reply.
 */
public static CISApiMessage Ret_Location_GetTelephonyCountryCodeRet(LocationQueryStatus status, String isoCountry){
CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
ret.putProperty("status", status.getValue());
if(isoCountry != null)
ret.putProperty("isoCountry", isoCountry);
return ret;
}
/**
 * Each of the three rating events carries only the int value of a RatingQueryStatus; for example,
 * AppRequired is sent as 2.
 */
public static void Send_Rating_LaunchPlatformRatingRet(RatingQueryStatus status){
CISApiMessage msg = CISApiMessage.create(PROTOCOL, "Rating_LaunchPlatformRatingRet");
msg.putProperty("status", status.getValue());
CISApiDispatcher.SendMessage(msg);
}
public static void Send_Rating_LaunchInGameRatingRet(RatingQueryStatus status){
CISApiMessage msg = CISApiMessage.create(PROTOCOL, "Rating_LaunchInGameRatingRet");
msg.putProperty("status", status.getValue());
CISApiDispatcher.SendMessage(msg);
}
public static void Send_Rating_LaunchInGameReviewRet(RatingQueryStatus status){
CISApiMessage msg = CISApiMessage.create(PROTOCOL, "Rating_LaunchInGameReviewRet");
msg.putProperty("status", status.getValue());
CISApiDispatcher.SendMessage(msg);
}
/**
 * Reply for Receive_Rating_IsSupportInGameRating; the answer is carried under the key "res".
 */
public static CISApiMessage Ret_Rating_IsSupportInGameRatingRet(boolean res){
CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
ret.putProperty("res", res);
return ret;
}
/**
 * The whole APIResult object is stored as one property. How it is encoded is left to putProperty.
 */
public static void Send_Image_PickImageRet(APIResult<CISImageInfo> image){
CISApiMessage msg = CISApiMessage.create(PROTOCOL, "Image_PickImageRet");
msg.putProperty("image", image);
CISApiDispatcher.SendMessage(msg);
}
/**
 * The outcome of a save request, wrapped as an APIResult of String.
 */
public static void Send_Image_SaveImageRet(APIResult<String> result){
CISApiMessage msg = CISApiMessage.create(PROTOCOL, "Image_SaveImageRet");
msg.putProperty("result", result);
CISApiDispatcher.SendMessage(msg);
}
/**
 * Screenshot event; a null path sends the event without a path property.
 */
public static void Send_Screenshot_OnScreenshotEvent(String path){
CISApiMessage msg = CISApiMessage.create(PROTOCOL, "Screenshot_OnScreenshotEvent");
if(path != null)
msg.putProperty("path", path);
CISApiDispatcher.SendMessage(msg);
}
/**
 * Reply for Receive_LocalNotification_HasLocalNotificationPermission.
 */
public static CISApiMessage Ret_LocalNotification_HasLocalNotificationPermissionRet(boolean permission){
CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
ret.putProperty("permission", permission);
return ret;
}
/**
 * Reply for Receive_WebView_IsSupported.
 */
public static CISApiMessage Ret_WebView_IsSupportedRet(boolean supported){
CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
ret.putProperty("supported", supported);
return ret;
}
/**
 * The local message variable is named message because the parameter msg holds the text. resultCode
 * is sent as a raw int and is not checked against any enum here.
 */
public static void Send_TapTapAntiAddiction_AntiAddicCallBackRet(int resultCode, String msg){
CISApiMessage message = CISApiMessage.create(PROTOCOL, "TapTapAntiAddiction_AntiAddicCallBackRet");
message.putProperty("resultCode", resultCode);
if(msg != null)
message.putProperty("msg", msg);
CISApiDispatcher.SendMessage(message);
}
/**
 * Reply for Receive_TapTapAntiAddiction_GetUserType, carrying the user type as a raw int.
 */
public static CISApiMessage Ret_TapTapAntiAddiction_GetUserTypeRet(int userType){
CISApiMessage ret = CISApiMessage.create(PROTOCOL, "ret");
ret.putProperty("userType", userType);
return ret;
}

    // </sendmethod>

public interface ISupplyLocationProtocol extends ISupplyProtocol{
/**
 * Void Receive_ methods reach the handler through processMessage. Methods returning CISApiMessage
 * reach it through processMessageCall, and their return value becomes the caller's reply.
 */
void Receive_Location_RequestLocation();
CISApiMessage Receive_Location_InitLocation();
CISApiMessage Receive_Location_GetTelephonyCountryCode();
}

/**
 * A handler that does not implement this interface is skipped, letting the chain move on to the
 * next helper.
 */
private static boolean Dispatch_ISupplyLocationProtocol(ISupplyProtocol supply, final CISApiDispatcher.CISApiMessage msg){
if(!(supply instanceof ISupplyLocationProtocol))  return false;
ISupplyLocationProtocol protocol = (ISupplyLocationProtocol)supply;
switch(msg.Method){
case "Location_RequestLocation":
protocol.Receive_Location_RequestLocation();
default:
return false;
}
}
/**
 * Serves the two location call methods; any other method name yields null.
 */
private static CISApiMessage DispatchCall_ISupplyLocationProtocol(ISupplyProtocol supply, final CISApiDispatcher.CISApiMessage msg){
if(!(supply instanceof ISupplyLocationProtocol))
return null;
ISupplyLocationProtocol protocol = (ISupplyLocationProtocol)supply;
switch(msg.Method){
case "Location_InitLocation":
return protocol.Receive_Location_InitLocation();
case "Location_GetTelephonyCountryCode":
return protocol.Receive_Location_GetTelephonyCountryCode();
default:
return null;
}
}
/**
 * Status codes 0 to 3, sent as ints by the location Send_ and Ret_ helpers.
 */
public static enum LocationQueryStatus{
Success(0), 
Failed(1), 
PermissionRequired(2), 
Timeout(3), 
;
private final int value;
public int getValue(){ return value; }
private LocationQueryStatus(int value){ this.value = value; }
/**
 * Reverse lookup from the int value. An unknown value such as 7 returns null instead of throwing.
 */
public static LocationQueryStatus fromInteger(int value){
switch(value){
case 0: return Success;
case 1: return Failed;
case 2: return PermissionRequired;
case 3: return Timeout;
}
return null;
}
};
/**
 * Rating feature: three one-way launch requests and one support query that expects a reply.
 */
public interface ISupplyRatingProtocol extends ISupplyProtocol{
void Receive_Rating_LaunchPlatformRating(String appId, RatingPlatform platform);
void Receive_Rating_LaunchInGameRating();
void Receive_Rating_LaunchInGameReview(String appId);
CISApiMessage Receive_Rating_IsSupportInGameRating();
}

/**
 * Reads the appId and platform properties from the message and passes them as arguments.
 */
private static boolean Dispatch_ISupplyRatingProtocol(ISupplyProtocol supply, final CISApiDispatcher.CISApiMessage msg){
if(!(supply instanceof ISupplyRatingProtocol))  return false;
ISupplyRatingProtocol protocol = (ISupplyRatingProtocol)supply;
switch(msg.Method){
case "Rating_LaunchPlatformRating":
// The platform int goes through RatingPlatform.fromInteger, so an unknown value such as 0 reaches
// the handler as null.
protocol.Receive_Rating_LaunchPlatformRating(
    msg.getPropertyString("appId"),
    RatingPlatform.fromInteger(msg.getPropertyInt("platform")));
break;
case "Rating_LaunchInGameRating":
protocol.Receive_Rating_LaunchInGameRating();
break;
case "Rating_LaunchInGameReview":
protocol.Receive_Rating_LaunchInGameReview(
    msg.getPropertyString("appId"));
break;
default:
return false;
}
return false;
}
/**
 * Only Rating_IsSupportInGameRating is served as a call.
 */
private static CISApiMessage DispatchCall_ISupplyRatingProtocol(ISupplyProtocol supply, final CISApiDispatcher.CISApiMessage msg){
if(!(supply instanceof ISupplyRatingProtocol))
return null;
ISupplyRatingProtocol protocol = (ISupplyRatingProtocol)supply;
switch(msg.Method){
case "Rating_IsSupportInGameRating":
return protocol.Receive_Rating_IsSupportInGameRating();
default:
return null;
}
}
/**
 * Status codes 0 to 4 used by the three rating events.
 */
public static enum RatingQueryStatus{
Success(0), 
Failed(1), 
AppRequired(2), 
SystemUnavailable(3), 
Timeout(4), 
;
private final int value;
public int getValue(){ return value; }
private RatingQueryStatus(int value){ this.value = value; }
public static RatingQueryStatus fromInteger(int value){
switch(value){
case 0: return Success;
case 1: return Failed;
case 2: return AppRequired;
case 3: return SystemUnavailable;
case 4: return Timeout;
}
return null;
}
};
/**
 * Numbering starts at 1, not 0, so fromInteger(0) returns null.
 */
public static enum RatingPlatform{
AppStore(1), 
GooglePlay(2), 
Taptap(3), 
;
private final int value;
public int getValue(){ return value; }
private RatingPlatform(int value){ this.value = value; }
public static RatingPlatform fromInteger(int value){
switch(value){
case 1: return AppStore;
case 2: return GooglePlay;
case 3: return Taptap;
}
return null;
}
};
/**
 * Image feature: picking and saving. Both are one-way, and results come back as events.
 */
public interface ISupplyImageProtocol extends ISupplyProtocol{
void Receive_Image_PickImage();
void Receive_Image_SaveImage(String filePath);
}

/**
 * For Image_SaveImage, the "filePath" property becomes the filePath argument.
 */
private static boolean Dispatch_ISupplyImageProtocol(ISupplyProtocol supply, final CISApiDispatcher.CISApiMessage msg){
if(!(supply instanceof ISupplyImageProtocol))  return false;
ISupplyImageProtocol protocol = (ISupplyImageProtocol)supply;
switch(msg.Method){
case "Image_PickImage":
protocol.Receive_Image_PickImage();
break;
case "Image_SaveImage":
protocol.Receive_Image_SaveImage(
    msg.getPropertyString("filePath"));
break;
default:
return false;
}
return false;
}
/**
 * The image interface declares no method that returns a reply, so this helper returns null once
 * the instanceof check passes.
 */
private static CISApiMessage DispatchCall_ISupplyImageProtocol(ISupplyProtocol supply, final CISApiDispatcher.CISApiMessage msg){
if(!(supply instanceof ISupplyImageProtocol))
return null;
ISupplyImageProtocol protocol = (ISupplyImageProtocol)supply;
switch(msg.Method){
default:
return null;
}
}
/**
 * Plain holder for a picked image, sent inside the APIResult of Send_Image_PickImageRet. No field
 * is set or checked in this class.
 */
public static class CISImageInfo{
public CISImagePickerSource source;
public String imageType;
public int width;
public int height;
public String filePath;
}
/**
 * Where a picked image came from, numbered 0 to 3. Unknown values from fromInteger yield null.
 */
public static enum CISImagePickerSource{
Unknown(0), 
Photo(1), 
Camera(2), 
SaveedPhotosAlbum(3), 
;
private final int value;
public int getValue(){ return value; }
private CISImagePickerSource(int value){ this.value = value; }
public static CISImagePickerSource fromInteger(int value){
switch(value){
case 0: return Unknown;
case 1: return Photo;
case 2: return Camera;
case 3: return SaveedPhotosAlbum;
}
return null;
}
};
/**
 * Screenshot feature: a single one-way register request; events come back through
 * Send_Screenshot_OnScreenshotEvent.
 */
public interface ISupplyScreenshotProtocol extends ISupplyProtocol{
void Receive_Screenshot_Register();
}

/**
 * Only Screenshot_Register is recognised by this helper.
 */
private static boolean Dispatch_ISupplyScreenshotProtocol(ISupplyProtocol supply, final CISApiDispatcher.CISApiMessage msg){
if(!(supply instanceof ISupplyScreenshotProtocol))  return false;
ISupplyScreenshotProtocol protocol = (ISupplyScreenshotProtocol)supply;
switch(msg.Method){
case "Screenshot_Register":
protocol.Receive_Screenshot_Register();
default:
return false;
}
}
/**
 * The screenshot interface has no call methods, so this helper can only return null.
 */
private static CISApiMessage DispatchCall_ISupplyScreenshotProtocol(ISupplyProtocol supply, final CISApiDispatcher.CISApiMessage msg){
if(!(supply instanceof ISupplyScreenshotProtocol))
return null;
ISupplyScreenshotProtocol protocol = (ISupplyScreenshotProtocol)supply;
switch(msg.Method){
default:
return null;
}
}
/**
 * Local notification feature: three one-way requests and one permission query that expects a
 * reply.
 */
public interface ISupplyLocalNotificationProtocol extends ISupplyProtocol{
void Receive_LocalNotification_ScheduleNotification(int delay, String title, String content, int id, String soundName);
void Receive_LocalNotification_CleanAllNotifications();
void Receive_LocalNotification_RegisterNotification();
CISApiMessage Receive_LocalNotification_HasLocalNotificationPermission();
}

/**
 * The message keys differ from the parameter names. See the mapping on the call below before
 * renaming either side.
 */
private static boolean Dispatch_ISupplyLocalNotificationProtocol(ISupplyProtocol supply, final CISApiDispatcher.CISApiMessage msg){
if(!(supply instanceof ISupplyLocalNotificationProtocol))  return false;
ISupplyLocalNotificationProtocol protocol = (ISupplyLocalNotificationProtocol)supply;
switch(msg.Method){
case "LocalNotification_ScheduleNotification":
// Key to parameter mapping: "delay" goes to delay, "title" to title, "text" to content,
// "notificationId" to id, and "sound" to soundName.
protocol.Receive_LocalNotification_ScheduleNotification(
    msg.getPropertyInt("delay"),
    msg.getPropertyString("title"),
    msg.getPropertyString("text"),
    msg.getPropertyInt("notificationId"),
    msg.getPropertyString("sound")
    );
break;
case "LocalNotification_CleanAllNotifications":
protocol.Receive_LocalNotification_CleanAllNotifications();
break;
case "LocalNotification_RegisterNotification":
protocol.Receive_LocalNotification_RegisterNotification();
break;
default:
return false;
}
return false;
}
/**
 * Only the permission query is served as a call.
 */
private static CISApiMessage DispatchCall_ISupplyLocalNotificationProtocol(ISupplyProtocol supply, final CISApiDispatcher.CISApiMessage msg){
if(!(supply instanceof ISupplyLocalNotificationProtocol))
return null;
ISupplyLocalNotificationProtocol protocol = (ISupplyLocalNotificationProtocol)supply;
switch(msg.Method){
case "LocalNotification_HasLocalNotificationPermission":
return protocol.Receive_LocalNotification_HasLocalNotificationPermission();
default:
return null;
}
}
/**
 * Forum feature: a single one-way open request.
 */
public interface ISupplyTapTapForumProtocol extends ISupplyProtocol{
void Receive_TapTapForum_OpenTapTapForum(int screenOrientation);
}

private static boolean Dispatch_ISupplyTapTapForumProtocol(ISupplyProtocol supply, final CISApiDispatcher.CISApiMessage msg){
if(!(supply instanceof ISupplyTapTapForumProtocol))  return false;
ISupplyTapTapForumProtocol protocol = (ISupplyTapTapForumProtocol)supply;
switch(msg.Method){
case "TapTapForum_OpenTapTapForum":
// The message key is "orientation", although the parameter is screenOrientation.
protocol.Receive_TapTapForum_OpenTapTapForum(
    msg.getPropertyInt("orientation")
    );
break;
default:
return false;
}
return false;
}
/**
 * The forum interface has no call methods, so this helper can only return null.
 */
private static CISApiMessage DispatchCall_ISupplyTapTapForumProtocol(ISupplyProtocol supply, final CISApiDispatcher.CISApiMessage msg){
if(!(supply instanceof ISupplyTapTapForumProtocol))
return null;
ISupplyTapTapForumProtocol protocol = (ISupplyTapTapForumProtocol)supply;
switch(msg.Method){
default:
return null;
}
}
/**
 * Anti-addiction feature: three one-way requests and one user-type query that expects a reply.
 */
public interface ISupplyTapTapAntiAddictionProtocol extends ISupplyProtocol{
void Receive_TapTapAntiAddiction_CheckState();
void Receive_TapTapAntiAddiction_PaySuccess(int amount);
void Receive_TapTapAntiAddiction_CheckPayLimit(int amount);
CISApiMessage Receive_TapTapAntiAddiction_GetUserType();
}

/**
 * For PaySuccess and CheckPayLimit, the int "amount" property is passed on to the handler.
 */
private static boolean Dispatch_ISupplyTapTapAntiAddictionProtocol(ISupplyProtocol supply, final CISApiDispatcher.CISApiMessage msg){
if(!(supply instanceof ISupplyTapTapAntiAddictionProtocol))  return false;
ISupplyTapTapAntiAddictionProtocol protocol = (ISupplyTapTapAntiAddictionProtocol)supply;
switch(msg.Method){
case "TapTapAntiAddiction_CheckState":
protocol.Receive_TapTapAntiAddiction_CheckState();
break;
case "TapTapAntiAddiction_PaySuccess":
protocol.Receive_TapTapAntiAddiction_PaySuccess(
    msg.getPropertyInt("amount"));
break;
case "TapTapAntiAddiction_CheckPayLimit":
protocol.Receive_TapTapAntiAddiction_CheckPayLimit(
    msg.getPropertyInt("amount"));
break;
default:
return false;
}
return false;
}
/**
 * Only TapTapAntiAddiction_GetUserType is served as a call.
 */
private static CISApiMessage DispatchCall_ISupplyTapTapAntiAddictionProtocol(ISupplyProtocol supply, final CISApiDispatcher.CISApiMessage msg){
if(!(supply instanceof ISupplyTapTapAntiAddictionProtocol))
return null;
ISupplyTapTapAntiAddictionProtocol protocol = (ISupplyTapTapAntiAddictionProtocol)supply;
switch(msg.Method){
case "TapTapAntiAddiction_GetUserType":
return protocol.Receive_TapTapAntiAddiction_GetUserType();
default:
return null;
}
}
/**
 * Codes are sparse rather than consecutive. For example, fromInteger(1025) returns PAY_LIMIT,
 * while fromInteger(1035) falls through the switch and returns null.
 */
public static enum AntiAddictionResultCode{
PAY_NO_LIMIT(1020), 
PAY_LIMIT(1025), 
TIME_LIMIT(1030), 
CHECK_SUCCESS(1040), 
NIGHT_STRICT(1050), 
SUBMIT_PAY_SUCCESS(3000), 
SUBMIT_PAY_FAIL(3500), 
;
private final int value;
public int getValue(){ return value; }
private AntiAddictionResultCode(int value){ this.value = value; }
public static AntiAddictionResultCode fromInteger(int value){
switch(value){
case 1020: return PAY_NO_LIMIT;
case 1025: return PAY_LIMIT;
case 1030: return TIME_LIMIT;
case 1040: return CHECK_SUCCESS;
case 1050: return NIGHT_STRICT;
case 3000: return SUBMIT_PAY_SUCCESS;
case 3500: return SUBMIT_PAY_FAIL;
}
return null;
}
};
/**
 * WebView feature: open, show and hide are one-way, and the support check expects a reply.
 */
public interface ISupplyWebViewProtocol extends ISupplyProtocol{
void Receive_WebView_Open(String url, boolean concurrent);
void Receive_WebView_Show();
void Receive_WebView_Hide();
CISApiMessage Receive_WebView_IsSupported();
}

private static boolean Dispatch_ISupplyWebViewProtocol(ISupplyProtocol supply, final CISApiDispatcher.CISApiMessage msg){
if(!(supply instanceof ISupplyWebViewProtocol))  return false;
ISupplyWebViewProtocol protocol = (ISupplyWebViewProtocol)supply;
switch(msg.Method){
case "WebView_Open":
// The "url" string and the "concurrent" boolean are read by key and passed to the handler.
protocol.Receive_WebView_Open(
    msg.getPropertyString("url"),
    msg.getPropertyBool("concurrent"));
break;
case "WebView_Show":
protocol.Receive_WebView_Show();
break;
case "WebView_Hide":
protocol.Receive_WebView_Hide();
break;
default:
return false;
}
return false;
}
/**
 * Only WebView_IsSupported is served as a call.
 */
private static CISApiMessage DispatchCall_ISupplyWebViewProtocol(ISupplyProtocol supply, final CISApiDispatcher.CISApiMessage msg){
if(!(supply instanceof ISupplyWebViewProtocol))
return null;
ISupplyWebViewProtocol protocol = (ISupplyWebViewProtocol)supply;
switch(msg.Method){
case "WebView_IsSupported":
return protocol.Receive_WebView_IsSupported();
default:
return null;
}
}
/**
 * Values run from 0 to 22 without gaps, so each value equals the constant's position in the
 * declaration.
 */
public static enum SupplementarySDKEnum{
DummySupplementarySDKInfo(0), 
QRLaunchSupplementarySDKInfo(1), 
QRScanSupplementarySDKInfo(2), 
RatingSupplementarySDKInfo(3), 
LocaleInfoSupplementarySDKInfo(4), 
LocalNotificationSupplementarySDKInfo(5), 
ImagePickerSupplementarySDKInfo(6), 
FacebookAdvertisingSupplementarySDKInfo(7), 
QRScanLiteSupplementarySDKInfo(8), 
UGUIDialogBoxSupplementarySDKInfo(9), 
SaveImageSupplementarySDKInfo(10), 
TapjoySupplementarySDKInfo(11), 
TapTapAntiAddictionSupplementarySDKInfo(12), 
AdjustSupplementarySDKInfo(13), 
PasteboardSupplementarySDKInfo(14), 
WebViewSupplementarySDKInfo(15), 
TapTapForumSupplementarySDKInfo(16), 
MSDKSupplementarySDKInfo(17), 
LocationSupplementarySDKInfo(18), 
OBBSupplementarySDKInfo(19), 
ScreenShotSupplementarySDKInfo(20), 
ImageSupplementarySDKInfo(21), 
XcrashSupplementarySDKInfo(22), 
;
private final int value;
public int getValue(){ return value; }
private SupplementarySDKEnum(int value){ this.value = value; }
/**
 * Reverse lookup, for example 18 to LocationSupplementarySDKInfo. Anything outside 0 to 22 returns
 * null.
 */
public static SupplementarySDKEnum fromInteger(int value){
switch(value){
case 0: return DummySupplementarySDKInfo;
case 1: return QRLaunchSupplementarySDKInfo;
case 2: return QRScanSupplementarySDKInfo;
case 3: return RatingSupplementarySDKInfo;
case 4: return LocaleInfoSupplementarySDKInfo;
case 5: return LocalNotificationSupplementarySDKInfo;
case 6: return ImagePickerSupplementarySDKInfo;
case 7: return FacebookAdvertisingSupplementarySDKInfo;
case 8: return QRScanLiteSupplementarySDKInfo;
case 9: return UGUIDialogBoxSupplementarySDKInfo;
case 10: return SaveImageSupplementarySDKInfo;
case 11: return TapjoySupplementarySDKInfo;
case 12: return TapTapAntiAddictionSupplementarySDKInfo;
case 13: return AdjustSupplementarySDKInfo;
case 14: return PasteboardSupplementarySDKInfo;
case 15: return WebViewSupplementarySDKInfo;
case 16: return TapTapForumSupplementarySDKInfo;
case 17: return MSDKSupplementarySDKInfo;
case 18: return LocationSupplementarySDKInfo;
case 19: return OBBSupplementarySDKInfo;
case 20: return ScreenShotSupplementarySDKInfo;
case 21: return ImageSupplementarySDKInfo;
case 22: return XcrashSupplementarySDKInfo;
}
return null;
}
};
/**
 * Base contract every handler must meet: it answers GetSDKId and accepts SDKInit_Supply. Features
 * are added by also implementing the ISupply interfaces above, which the dispatch helpers detect
 * with instanceof.
 */
public interface ISupplyProtocol {
CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);
void Receive_SDKInit(HashMap infodict, Defines.ProtocolCategory category);
}
}
