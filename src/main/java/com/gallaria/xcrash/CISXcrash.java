/*
 * Sets up xCrash crash capture at process start and, when log upload is switched on, reads each
 * crash file under the app's tombstones directory, parses it into key/value fields, a one-line
 * reason and a stack trace, and posts it as deflate-compressed JSON through a Volley queue,
 * deleting the file once the post succeeds. InitAttachBaseContext must run before anything else,
 * because it fills the static context, request queue, upload id and identity fields that every
 * other method reads. Register flips the stored upload switch, which InitAttachBaseContext reads
 * on the next start. The dispatcher routes test-crash messages to the single instance.
 */
package com.gallaria.xcrash;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import xcrash.XCrash;

/**
 * All state is static; the one instance exists so it can be handed to CISApiDispatcher as the
 * receiver.
 */
public class CISXcrash implements CISApiDispatcher.CISApiProtocol {

    final static String KEY_UPLOAD_CRASHLOG = "com.gallaria.xcrash.upload";
    final static String KEY_ACCOUNTID = "native.accountid";
    final static String KEY_UDID = "native.udid";

    private final static String TAG = "CISXcrash";
    private final static String URL = "https://crash-logs.cn-shanghai.log.example/logstores/crashlog/track";

    /**
     * Counts only lines read by the outer loop of ExtractCrashInfo; lines consumed inside a
     * stack-trace block are not counted, so a trace can run past this limit.
     */
    private final static int MAX_LINE_COUNT = 200; // =最大上报内容

    private static Context s_app = null;

    private static CISXcrash s_inst = null;

    public enum CrashInfoType {
        Default(0),
        ANR(1),
        Native(2),
        Java(3);
        private final int value;
        CrashInfoType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

        /**
         * Maps the stored int back to its constant, e.g. 3 gives Java; any value outside 0 to 3
         * gives null.
         */
        public static CrashInfoType fromInteger(int x) {
            switch(x) {
                case 0:
                    return Default;
                case 1:
                    return ANR;
                case 2:
                    return Native;
                case 3:
                    return Java;
            }
            return null;
        }
    }

    /**
     * One parsed crash file; Data collects the quoted fields, e.g. the line "Crash type: 'java'"
     * is stored as crash_type mapped to java.
     */
    private static final class CrashInfoData {
        File file;
        HashMap<String, String> Data;
        CrashInfoType crashType;
        String Reason;
        String ContentHeader;
        String trace;
        String uploadId;

        /**
         * Writes the fixed fields into Data, overwriting any parsed key of the same name, then
         * wraps Data as the only entry of a __logs__ list beside __topic__ and __source__. userid
         * and udid come from the static fields read during InitAttachBaseContext.
         */
        String getSLSJsonStr() {
            Data.put("content", ContentHeader);
            Data.put("upload_id", uploadId);
            Data.put("reason", Reason);
            Data.put("trace", trace);
            Data.put("userid", s_accountid);
            Data.put("udid", s_udid);
            Map<String, Object> json = new HashMap<>();
            json.put("__topic__", "topic");
            json.put("__source__", "source");
            List<Map<String, String>> logv = new ArrayList<>();
            logv.add(Data);
            json.put("__logs__", logv);
            
            return s_gson.toJson(json);
        }
    }

    private static Gson s_gson = new Gson();
    private static RequestQueue s_reqQueue = null;
    private static int uploadCount = 0;
    /**
     * Generated once per InitAttachBaseContext call, so every file uploaded in one launch carries
     * the same upload_id, which is also shown in the success toast.
     */
    private static String uploadGUID;

    private static boolean s_uploadLog = false;
    /**
     * Set only from the "autoUpload" config value; when true, uploading is forced on and the toast
     * messages and shortcut are skipped.
     */
    private static boolean s_autoUpload = false;
    private static String s_udid, s_accountid;

    /**
     * The steps run in order because UploadCrashLogs, called near the end, needs s_app, uploadGUID
     * and a started queue, and getSLSJsonStr needs s_udid and s_accountid, which are read just
     * before it.
     */
    public static void InitAttachBaseContext(Context baseContext, Class activityClass) {
        // 设置 s_app
        s_app = baseContext;
        s_inst = new CISXcrash();
        uploadGUID = UUID.randomUUID().toString();

        // 初始化 xCrash SDK
        XCrash.init(s_app);

        // 创建发送队列 (from the given context: its application context is still null here)
        s_reqQueue = new RequestQueue(new DiskBasedCache(new File(s_app.getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
        // The queue must be started so requests added by UploadCrashLogs are actually dispatched;
        // Volley's default delivery then runs the response callbacks on the main thread.
        s_reqQueue.start();

        SharedPreferences sharedPreferences = CISApplication.getSharedPrefernce();
        //默认关闭自动日志上传
        String val = CISApplication.GetConfigData(CISXcrash.class.getName(), "autoUpload");
        // Only the exact lowercase string "true" turns this on; null, "True" or anything else
        // leaves it off.
        boolean autoUpload = val != null && val.equals("true");

        CISApplication.Log(TAG, "autoUpload:" + autoUpload);
        s_autoUpload = autoUpload;
        // Without preferences, no upload happens and UDID and account id stay null.
        if (sharedPreferences != null) {
            // Either the persisted switch set by Register or the auto-upload config enables
            // uploading for this launch.
            s_uploadLog = sharedPreferences.getBoolean(KEY_UPLOAD_CRASHLOG, false) || s_autoUpload; //如果要自动传日志，不用去缓存判断状态
            s_udid = sharedPreferences.getString(KEY_UDID, null);
            s_accountid = sharedPreferences.getString(KEY_ACCOUNTID, null);
            CISApplication.Log(TAG, String.format("UDID:%s UserId:%s", s_udid, s_accountid));
            CISApplication.Log(TAG, "uploadLog:" + s_uploadLog);
            if (s_uploadLog) {
                UploadCrashLogs();
            }
        }

        //如果不是自动提交，启动的时候显示shortcuts
        if (!s_autoUpload)
            SetupShortcuts(activityClass);


        CISApplication.Log(TAG, "xcrash register receiver");
        // Messages under the protocol name "com.gallaria.xcrash" are routed to processMessage and processMessageCall
        // below.
        CISApiDispatcher.RegistReceiver("com.gallaria.xcrash", s_inst);
    }

    /**
     * Needs API 25 or later; publishes a single dynamic shortcut with id xcrash_shortcut that
     * opens activityClass with ACTION_VIEW and the extra shortcut=xcrash. Uses s_app, so
     * InitAttachBaseContext must have run first.
     */
    public static void SetupShortcuts(Class activityClass) {
        // 添加入口
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            final ShortcutManager shortcutManager = s_app.getSystemService(ShortcutManager.class);

            final int maxShortcutCountPerActivity = shortcutManager.getMaxShortcutCountPerActivity();
            // A limit of zero means the launcher accepts no shortcuts for the activity, so nothing
            // is published.
            if (maxShortcutCountPerActivity > 0) {
                final Intent reShow = new Intent(s_app, activityClass);
                reShow.setAction(Intent.ACTION_VIEW);
                reShow.putExtra("shortcut", "xcrash");
                ShortcutInfo i = new ShortcutInfo.Builder(s_app, "xcrash_shortcut")
                        .setShortLabel("开关Crash日志")
                        .setLongLabel("开关Crash日志")
                        .setIcon(Icon.createWithResource(s_app, android.R.drawable.ic_menu_manage))
                        .setIntent(reShow)
                        .build();

                List<ShortcutInfo> infos = new ArrayList<>();
                infos.add(i);
                List<ShortcutInfo> dynamicShortcuts = shortcutManager.getDynamicShortcuts();
                // If dynamic shortcuts already exist, the one with the same id is refreshed
                // through updateShortcuts instead of being added a second time.
                if (dynamicShortcuts == null || dynamicShortcuts.size() == 0) {
                    shortcutManager.addDynamicShortcuts(infos);
                } else {
                    shortcutManager.updateShortcuts(infos);
                }
            }
        }
    }


    /**
     * Inverts the stored switch and saves it with apply, which writes to disk in the background.
     * The new value takes effect on upload only at the next InitAttachBaseContext, since nothing
     * here starts an upload; e.g. stored false becomes true and the toast reads 开启日志上传.
     */
    public static void Register() {
        SharedPreferences sharedPreferences = CISApplication.getSharedPrefernce();
        s_uploadLog = !sharedPreferences.getBoolean(KEY_UPLOAD_CRASHLOG, false);
        sharedPreferences.edit()
                .putBoolean(KEY_UPLOAD_CRASHLOG, s_uploadLog)
                .apply();
        if(!s_autoUpload) { //如果自动上传的话，就不显示toast了
            try {
                Toast.makeText(CISApplication.getApplication(), s_uploadLog ? "开启日志上传" : "关闭日志上传", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void processMessage(String method, CISApiDispatcher.CISApiMessage msg) {
        // Method names other than the three cases are ignored.
        switch (method) {
            case "testNativeCrash":
                XCrash.testNativeCrash(false);
                break;
            case "testJavaCrash":
                // The Java crash is thrown on a Timer thread after 500 ms, so processMessage
                // returns to its caller before the crash happens.
                TimerTask r = new TimerTask() {
                    @Override
                    public void run() {
                        XCrash.testJavaCrash(false);
                    }
                };
                Timer timer = new Timer();
                timer.schedule(r, 500);
                break;
            // testAnr is accepted but triggers nothing.
            case "testAnr":

                break;
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage processMessageCall(String method, CISApiDispatcher.CISApiMessage msg) {
        // Synchronous calls return null for every method.
        return null;
    }

    /**
     * Lets each file's send attach its own success and error handling to the shared Volley
     * listeners in SendToSLS.
     */
    private interface SendSLSCallback {
        void OnSuccess();
        void OnError(VolleyError err);
    }


    /**
     * 上报崩溃日志
     */
    private static void UploadCrashLogs() {
        String filesDir = s_app.getFilesDir() + "/tombstones";
        File dir = new File(filesDir);
        final File[] files = dir.listFiles();
        // 目录不存在时没有可上报的日志
        if (files == null)
            return;
        List<CrashInfoData> UploadDatas = new ArrayList<>();
        // All files are parsed before any is sent; a file whose reading throws is skipped and
        // stays on disk for the next launch.
        for (final File file : files) {
            try {
                FileReader fileReader = new FileReader(file);

                BufferedReader bufferedReader = new BufferedReader(fileReader);
                Log.d(TAG, "UploadCrashLogs: " + file.getAbsolutePath());
                CrashInfoData d = ExtractCrashInfo(bufferedReader);
                bufferedReader.close();
                fileReader.close();

                d.uploadId = uploadGUID;
                d.file = file;
                if (d != null) {
                    UploadDatas.add(d);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Each crash file becomes its own POST request.
        for (final CrashInfoData data : UploadDatas) {
            try {
                SendToSLS(data.getSLSJsonStr(), new SendSLSCallback() {
                    @Override
                    public void OnSuccess() {
                        // Deleting on success stops the file being sent again at the next start;
                        // on error the file is kept and retried then.
                        final File file = data.file;
                        String filePath = file.getPath();
                        CISApplication.LogD(TAG, "send crashlog success:" + filePath);
                        if (file.exists()) {
                            boolean isDeleted = file.delete();
                            CISApplication.LogD(TAG, "delete crashlogfile:" + filePath + " result:" + isDeleted);
                            // The toast is shown only when the file still existed and was just
                            // deleted, and only in manual mode.
                            if(!s_autoUpload)
                                Toast.makeText(CISApplication.getApplication(), "上传crashlog成功\n" + uploadGUID, Toast.LENGTH_LONG).show();
                        }
                        uploadCount++;
                    }

                    @Override
                    public void OnError(VolleyError err) {
                        final File file = data.file;
                        CISApplication.Log(TAG, "send crashlog failed:" + file.getPath());
                    }
                });
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
    /**
     * 提取Java调用栈信息
     * @param data
     * @param line  当前分析的一行文字
     * @param sr    当前的 reader
     * @param trace 如果是调用栈缓冲区，当前的堆栈会提取到这里
     * @return true 如果这行内容是java调用栈
     */
    private static boolean ExtractJavaStackTrace(CrashInfoData data, String line, BufferedReader sr, StringBuffer trace){
        // Starts only at the exact line "java stacktrace:", then consumes every line up to
        // "logcat:" or end of file, so none of them reach key/value parsing or the content field.
        // The first "Caused by:" line joined with the line after it becomes Reason; only that
        // following line, not the "Caused by:" line itself, is appended to trace.
        boolean isMatch = line.equals("java stacktrace:");
        if (!isMatch)
            return false;
        Log.d(TAG, "java_stacktrace break");
        String l;
        try {
            boolean gotReason = false;
            while ((l = sr.readLine()) != null) {
                if (l.equals("logcat:")) {
                    break;
                }
                if (gotReason == false && l.startsWith("Caused by:")) {
                    data.Reason = l;
                    l = sr.readLine();
                    if(l != null)
                        data.Reason += " " + l;
                    gotReason = true;
                }
                trace.append(l);
                trace.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true makes ExtractCrashInfo skip the other extractors and key/value parsing
        // for the trigger line.
        return true;
    }
    /**
     * 提取Native调用栈信息
     * @param data
     * @param line  当前分析的一行文字
     * @param sr    当前的 reader
     * @param trace 如果是调用栈缓冲区，当前的堆栈会提取到这里
     * @return true 如果这行内容是native调用栈
     */
    private static boolean ExtractNativeStackTrace(CrashInfoData data, String line, BufferedReader sr, StringBuffer trace){
        // Starts at any line beginning with "signal"; that line becomes Reason and the first trace
        // line. Lines up to "stack:" go into trace; after the first "backtrace:" line, the next
        // line is added to Reason, giving a reason of the form signal line, space, first backtrace
        // line.
        boolean isMatch = line.startsWith("signal");
        if (!isMatch)
            return false;
        Log.d(TAG, "native_stacktrace break");
        data.Reason = line;
        trace.append(line);
        trace.append("\n");
        try {
            String l2;
            boolean gotReason = false;
            while ((l2 = sr.readLine()) != null) {
                if (l2.equals("stack:")) {
                    break;
                }
                if (gotReason == false && l2.startsWith("backtrace:")) {
                    l2 = sr.readLine();
                    if(l2 != null)
                        data.Reason += " " + l2;
                    gotReason = true;
                }
                trace.append(l2);
                trace.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    /**
     * 识别ANR调用栈的起始行
     * @param data
     * @param line  当前分析的一行文字
     * @param sr    当前的 reader
     * @param trace 调用栈缓冲区
     * @return true 如果这行内容是ANR调用栈的起始行
     */
    private static boolean ExtractANRStackTrace(CrashInfoData data, String line, BufferedReader sr, StringBuffer trace){
        // Matches only the exact text "--- --- ", including the trailing space. Nothing is
        // consumed, so the lines after it still go through key/value parsing; the marker itself is
        // kept out of Data but stays in the content field.
        boolean isMatch = line.equals("--- --- ");
        if(!isMatch)
            return false;

        Log.d(TAG, "ANR break");
        return true;
    }

    /**
     * 提取崩溃文件内容
     * @param sr 文本输入流
     * @return 提取出的崩溃信息，sr 为 null 时返回 null
     */
    private static CrashInfoData ExtractCrashInfo(BufferedReader sr) {
        // A null result is possible only for a null reader; otherwise a filled object is always
        // returned.
        if(sr == null)
            return null;

        CrashInfoData data = new CrashInfoData();
        data.Data = new HashMap<>();
        String l;
        StringBuffer contentBuffer = new StringBuffer();
        StringBuffer trace = new StringBuffer();
        // The key is letters, digits, underscores or spaces before a colon; the value is
        // everything after the first quote up to the last quote on the line, e.g. "a: 'x' 'y'"
        // gives the value x' 'y.
        Pattern pKeyVal = Pattern.compile("^([\\d\\w ]+):\\s'(.+)'");
        int lineCount = 0;
        CrashInfoType crashType = CrashInfoType.Default;
        try {
            while ((l = sr.readLine()) != null) {
                boolean ret = false;
                // The || short-circuits, so at most one extractor handles a line, checked in the
                // order Java, native, ANR.
                ret = ret || ExtractJavaStackTrace(data, l, sr, trace);
                ret = ret || ExtractNativeStackTrace(data, l, sr, trace);
                ret = ret || ExtractANRStackTrace(data, l, sr, trace);
                if(!ret) {
                    Matcher m = pKeyVal.matcher(l);
                    if (m.find()) {
                        // Keys are lowercased and spaces become underscores; a key that appears
                        // twice keeps its last value.
                        String key = m.group(1).toLowerCase().replace(" ", "_");
                        String val = m.group(2);
                        if(key != null && key.equals("crash_type")){
                            crashType = parseCrashType(val);
                        }
                        data.Data.put(key, val);
                    }
                }
                lineCount++;
                // The line that passes the limit has already been parsed for fields but is not
                // added to the content; content thus holds at most 200 outer lines.
                if (lineCount > MAX_LINE_COUNT) { //最大上报内容
                    break;
                }
                // A stack block's trigger line is kept here, but the lines the extractor consumed
                // appear only in trace.
                contentBuffer.append(l);
                contentBuffer.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        data.crashType = crashType;
        data.ContentHeader = contentBuffer.toString();
        data.trace = trace.toString();
        return data;
    }
    /**
     * The comparison is case-sensitive, so "Java" falls back to Default.
     */
    private static CrashInfoType parseCrashType(String val){
        if(val == null || val.isEmpty())
            return CrashInfoType.Default;
        switch (val) {
            case "java":
                return CrashInfoType.Java;
            case "anr":
                return CrashInfoType.ANR;
            case "native":
                return CrashInfoType.Native;
            default:
                return CrashInfoType.Default;
        }
    }

    /**
     * 发送日志到阿里云SLS
     * @param data 输入的是序列化后的 JSON 对象
     * @return 总是返回 false，结果通过 callback 通知
     */
    private static boolean SendToSLS(String data, final SendSLSCallback callback) {
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        byte[] bytes = data.getBytes();
        byte[] datazip = Compress(bytes);

        final Map<String, String> headers = new HashMap<>();
        headers.put("x-log-apiversion", "0.6.0");
        // The raw size is the length before compression, e.g. a 1000-byte JSON string sends "1000"
        // however small the deflated body is.
        headers.put("x-log-bodyrawsize", bytes.length + "");
        headers.put("x-log-compresstype", "deflate");

        // A configured "url" value replaces the built-in endpoint for every request.
        String url = CISApplication.GetConfigData(CISXcrash.class.getName(), "url");
        StringRequest strRequest = new StringRequest(Request.Method.POST, url != null ? url : URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                CISApplication.LogD(TAG, "sendSLS:" + response);
                if(callback != null){
                    callback.OnSuccess();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CISApplication.Log(TAG, "sendSLSErr:" + error);
                if(callback != null){
                    callback.OnError(error);
                }
            }
        }){
            // 指定请求头
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
            @Override
            public byte[] getBody() throws AuthFailureError {
                return datazip;
            }
        };
        // The request runs asynchronously on the queue, so the result reaches the caller only
        // through the callback and the return value carries no outcome.
        s_reqQueue.add(strRequest);
        return false;
    }
    /**
     * 对 data 进行压缩
     * @param data 输入数据
     * @return 压缩后的数据
     */
    private static byte[] Compress(byte[] data) {
        // DeflaterOutputStream writes zlib-wrapped deflate data; close finishes the stream, and
        // without it the output would be cut short. If writing throws, the bytes produced so far
        // are returned.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DeflaterOutputStream dos = new DeflaterOutputStream(baos);
        try {
            dos.write(data);
            dos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

}
