package com.gallaria.xcrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutManager;

import com.gallaria.AppTest;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.xiaomi.XiaoMiMainActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import logstore.LogStoreServer;
import xcrash.TombstoneManager;

public class CISXcrashTest extends AppTest {
    private LogStoreServer store;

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

    /** Crash capture's start, as the application's attachBaseContext makes it, with the switch on. */
    private static void restartWithUploadOn() {
        CISApplication.getSharedPrefernce().edit().putBoolean(CISXcrash.KEY_UPLOAD_CRASHLOG, true).commit();
        CISXcrash.InitAttachBaseContext(app(), XiaoMiMainActivity.class);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
    }

    private File tombstone(String name, String text) throws Exception {
        tombstones().mkdirs();
        return Files.writeString(new File(tombstones(), name).toPath(), text).toFile();
    }

    @Test
    public void javaCrashReachesTheStoreOnTheNextStart() throws Exception {
        store = new LogStoreServer(18457, File.createTempFile("crashlog", ".jsonl"));
        TombstoneManager.clearAllTombstones();
        send("com.gallaria.xcrash", "testAnr", 1);
        send("com.gallaria.xcrash", "testNativeCrash", 2);
        send("com.gallaria.xcrash", "testJavaCrash", 3);
        await(() -> TombstoneManager.getJavaTombstones().length > 0);
        File written = TombstoneManager.getJavaTombstones()[0];
        // xCrash keeps the files folder of the first app in this JVM: move the file to this app's.
        File tombstone = new File(tombstones(), written.getName());
        tombstones().mkdirs();
        assertTrue(written.equals(tombstone) || written.renameTo(tombstone));

        restartWithUploadOn();
        await(() -> !tombstone.exists());
        assertFalse(tombstone.exists());
        JsonObject entry = store.entries.get(0);
        assertEquals("java", entry.get("crash_type").getAsString());
        assertTrue(entry.get("trace").getAsString().contains("test java exception"));
    }

    @Test
    public void shortcutLaunchFlipsTheUploadSwitch() {
        assertEquals("xcrash_shortcut", app().getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getId());
        Intent shortcut = new Intent(app(), XiaoMiMainActivity.class).putExtra("shortcut", "xcrash");
        Robolectric.buildActivity(XiaoMiMainActivity.class, shortcut).setup().newIntent(shortcut);
        assertEquals("关闭日志上传", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(CISApplication.getSharedPrefernce().getBoolean(CISXcrash.KEY_UPLOAD_CRASHLOG, true));
        Robolectric.buildActivity(XiaoMiMainActivity.class, shortcut).setup();
        assertTrue(CISApplication.getSharedPrefernce().getBoolean(CISXcrash.KEY_UPLOAD_CRASHLOG, false));
    }

    @Test
    public void tombstonesAreParsedIntoEntries() throws Exception {
        store = new LogStoreServer(18457, File.createTempFile("crashlog", ".jsonl"));
        tombstone("a.java.xcrash", "Crash type: 'java'\nApp version: '1.0'\njava stacktrace:\n"
                + "java.lang.IllegalStateException: outer\n\tat a.b(c.java:1)\nCaused by: java.lang.NullPointerException: inner\n"
                + "\tat d.e(f.java:2)\n\nlogcat:\nafter\n");
        tombstone("b.native.xcrash", "Crash type: 'native'\nsignal 11 (SIGSEGV), code 1 (SEGV_MAPERR)\nbacktrace:\n"
                + "    #00 pc 01 libc.so (abort+1)\n    #01 pc 02 libgame.so\nstack:\nafter\n");
        tombstone("c.anr.xcrash", "Crash type: 'anr'\nline\n".repeat(150));
        restartWithUploadOn();
        await(() -> tombstones().list().length == 0);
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
    public void aRefusedPostKeepsTheFile() throws Exception {
        File kept = tombstone("d.java.xcrash", "Crash type: 'java'\n");
        restartWithUploadOn();
        await(() -> ShadowLog.getLogsForTag("CISXcrash").stream().anyMatch(l -> l.msg.startsWith("send crashlog failed")));
        assertTrue(kept.exists());
    }
}
