package com.gallaria.cisframework;

/**
 * The outcome of an asynchronous request: either success with its data, or an error code and
 * message, with the SDK's own error code when there is one.
 */
public class APIResult<T> {
    public boolean success;
    public T data;
    public int errorCode;
    public String errorMsg;
    public int agentErrorCode;

    public static <T> APIResult<T> Success(T data) {
        APIResult<T> result = new APIResult<>();
        result.success = true;
        result.data = data;
        return result;
    }

    public static <T> APIResult<T> Error(int code, String msg) {
        return Error(code, msg, 0);
    }

    public static <T> APIResult<T> Error(int code, String msg, int agentErr) {
        APIResult<T> result = new APIResult<>();
        result.errorCode = code;
        result.errorMsg = msg;
        result.agentErrorCode = agentErr;
        return result;
    }
}
