/*
 * Tests the crash-log integration inside the Xiaomi app. A plain start leaves no tombstones and
 * the test Java crash writes one. A launcher shortcut toggles the upload preference. Tombstones
 * left by an earlier run are parsed at start, posted to a local LogStoreServer and deleted.
 * Because the application starts lazily, a test first fills leftBehind and then launches;
 * RestartedApp writes those files and switches uploads on before the normal start code runs. A
 * post that cannot be delivered must leave its tombstone in place.
 */
package com.gallaria.xcrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;

import com.gallaria.AppTest;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.xiaomi.XiaoMiApplication;
import com.gallaria.xiaomi.XiaoMiMainActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import logstore.LogStoreServer;
import xcrash.TombstoneManager;

/** The app starts when a test first asks for it, so a test lays down the earlier run's state first. */
@LazyApplication(LazyLoad.ON)
public class CISXcrashTest extends AppTest {
    /** Tombstones that an earlier run left: file name to text. */
    static final Map<String, String> leftBehind = new LinkedHashMap<>();
    private LogStoreServer store;

    /** The manifest's application, started after an earlier run left tombstones and turned uploads on. */
    public static class RestartedApp extends XiaoMiApplication {
        @Override
        protected void attachBaseContext(Context base) {
            // commit writes synchronously, so the switch is already on when the parent start code
            // runs.
            base.getSharedPreferences("cis_shared_pref", MODE_PRIVATE).edit().putBoolean(CISXcrash.KEY_UPLOAD_CRASHLOG, true).commit();
            // This is the same folder that tombstones() reads later.
            File dir = new File(base.getFilesDir(), "tombstones");
            dir.mkdirs();
            try {
                for (Map.Entry<String, String> tombstone : leftBehind.entrySet())
                    Files.writeString(new File(dir, tombstone.getKey()).toPath(), tombstone.getValue());
            } catch (Exception e) {
                // attachBaseContext cannot throw checked exceptions, so a write failure is
                // rethrown unchecked and stops the start.
                throw new RuntimeException(e);
            }
            // Called last so the start code sees both the files and the switch.
            super.attachBaseContext(base);
        }
    }

    @Before
    public void noEarlierRun() {
        // leftBehind is static and outlives each test, so it is emptied before every one.
        leftBehind.clear();
    }

    @After
    public void stopStore() {
        if (store != null)
            store.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static File tombstones() {
        return new File(app().getFilesDir(), "tombstones");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, idling and sleeping 25 ms each round (about five seconds). It
        // returns silently on timeout, so the assertion that follows reports the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
    }

    /** The first Java tombstone as xCrash has written it so far. */
    private static String javaCrashText() {
        File[] found = TombstoneManager.getJavaTombstones();
        try {
            // Returns an empty string when nothing is written yet or the read fails, so the
            // polling condition stays false instead of throwing.
            return found.length == 0 ? "" : Files.readString(found[0].toPath());
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void aPlainStartRecordsOnlyTheTestJavaCrash() throws Exception {
        launch();
        // Gives start-time work time to finish before checking that no tombstone exists.
        Thread.sleep(500);
        assertEquals(0, TombstoneManager.getAllTombstones().length);
        send("com.gallaria.xcrash", "testAnr", 1);
        send("com.gallaria.xcrash", "testNativeCrash", 2);
        send("com.gallaria.xcrash", "testJavaCrash", 3);
        await(() -> javaCrashText().contains("test java exception"));
        assertTrue(javaCrashText().contains("test java exception"));
        // Removes the tombstone so it does not leak into later runs.
        TombstoneManager.clearAllTombstones();
    }

    @Test
    public void shortcutLaunchFlipsTheUploadSwitch() {
        // The app registers this shortcut when it starts.
        assertEquals("xcrash_shortcut", app().getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getId());
        Intent shortcut = new Intent(app(), XiaoMiMainActivity.class).putExtra("shortcut", "xcrash");
        // The same shortcut intent arrives twice, at creation and through newIntent, and each
        // delivery flips the switch.
        Robolectric.buildActivity(XiaoMiMainActivity.class, shortcut).setup().newIntent(shortcut);
        assertEquals("关闭日志上传", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        // The default here is true, so reading false proves the value was written.
        assertFalse(CISApplication.getSharedPrefernce().getBoolean(CISXcrash.KEY_UPLOAD_CRASHLOG, true));
        // A third delivery flips the switch back on; the default of false in the next read proves
        // the write.
        Robolectric.buildActivity(XiaoMiMainActivity.class, shortcut).setup();
        assertTrue(CISApplication.getSharedPrefernce().getBoolean(CISXcrash.KEY_UPLOAD_CRASHLOG, false));
    }

    @Test
    @Config(application = RestartedApp.class)
    public void tombstonesReachTheStoreAtStart() throws Exception {
        // Listens on port 18457 and stores posts in a temporary JSON-lines file. store.entries
        // exposes each posted entry as a JsonObject.
        store = new LogStoreServer(18457, File.createTempFile("crashlog", ".jsonl"));
        // For a Java crash, the reason is the Caused by line joined to its first frame by a space.
        // The trace is the stack with that line removed. The content is the file with the stack
        // lines and the logcat header cut out.
        leftBehind.put("a.java.xcrash", "Crash type: 'java'\nApp version: '1.0'\njava stacktrace:\n"
                + "java.lang.IllegalStateException: outer\n\tat a.b(c.java:1)\nCaused by: java.lang.NullPointerException: inner\n"
                + "\tat d.e(f.java:2)\n\nlogcat:\nafter\n");
        // For a native crash, the reason joins the signal line to the first backtrace frame,
        // keeping that frame's own leading spaces.
        leftBehind.put("b.native.xcrash", "Crash type: 'native'\nsignal 11 (SIGSEGV), code 1 (SEGV_MAPERR)\nbacktrace:\n"
                + "    #00 pc 01 libc.so (abort+1)\n    #01 pc 02 libgame.so\nstack:\nafter\n");
        // 150 copies of two lines, 300 lines in all, which the upload caps at 200.
        leftBehind.put("c.anr.xcrash", "Crash type: 'anr'\nline\n".repeat(150));
        launch();
        // The folder is empty once each file has been posted and deleted.
        await(() -> tombstones().list().length == 0);
        assertEquals(0, tombstones().list().length);
        assertEquals(3, store.entries.size());
        for (JsonObject entry : store.entries) {
            switch (entry.get("crash_type").getAsString()) {
                case "java":
                    assertEquals("1.0", entry.get("app_version").getAsString());
                    assertEquals("Caused by: java.lang.NullPointerException: inner \tat d.e(f.java:2)", entry.get("reason").getAsString());
                    assertEquals("java.lang.IllegalStateException: outer\n\tat a.b(c.java:1)\n\tat d.e(f.java:2)\n\n", entry.get("trace").getAsString());
                    assertEquals("Crash type: 'java'\nApp version: '1.0'\njava stacktrace:\nafter\n", entry.get("content").getAsString());
                    break;
                case "native":
                    assertEquals("signal 11 (SIGSEGV), code 1 (SEGV_MAPERR)     #00 pc 01 libc.so (abort+1)", entry.get("reason").getAsString());
                    assertTrue(entry.get("trace").getAsString().endsWith("#01 pc 02 libgame.so\n"));
                    break;
                default:
                    assertEquals(200, entry.get("content").getAsString().split("\n").length);
            }
        }
    }

    @Test
    @Config(application = RestartedApp.class)
    public void aRefusedPostKeepsTheFile() throws Exception {
        // No store is started here, so the post cannot be delivered.
        leftBehind.put("d.java.xcrash", "Crash type: 'java'\n");
        launch();
        await(() -> ShadowLog.getLogsForTag("CISXcrash").stream().anyMatch(l -> l.msg.startsWith("send crashlog failed")));
        // delete returning true proves the file survived, and it also cleans up.
        assertTrue(new File(tombstones(), "d.java.xcrash").delete());
    }
}
