/*
 * Drives App's default uncaught-exception handler and checks what it leaves behind. It should
 * write a JSON report into App.CRASH_DIR under the files directory, keep at most twenty reports by
 * age, and write none when a DeadSystemException sits among the first eight links of the cause
 * chain. Every throwable should still be passed on to the handler that was default before App
 * started.
 */
package com.jalvovel.release;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.DeadSystemException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /** What reached the handler that was installed before the app started. */
    private static final List<Throwable> previous = new ArrayList<>();

    private File dir;

    @BeforeClass
    public static void installPreviousHandler() {
        // Installed once for the whole class; the lambda only records, so the tests can see which
        // throwables were passed on.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> previous.add(throwable));
    }

    @Before
    public void setUp() {
        // The list is static and shared by all tests, so it is emptied before each one.
        previous.clear();
        // Only the path is built here; the directory is not created, which lets the pruning test
        // require mkdirs() to succeed.
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), App.CRASH_DIR);
    }

    private static void crash(Throwable throwable) {
        // Calls the default handler directly on the test thread, so a crash can be simulated
        // without a thread dying.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
    }

    private String[] reports() {
        String[] names = dir.list();
        // File.list() returns null when the directory does not exist, which happens when no report
        // has ever been written.
        return names == null ? new String[0] : names;
    }

    @Test
    public void uncaughtExceptionWritesReportThenReachesPreviousHandler() throws Exception {
        // The quote, backslash and newline must survive JSON escaping, since the report is parsed
        // back and compared to toString().
        RuntimeException error = new IllegalStateException("bad \"quote\" \\ and\nnew line");
        Thread worker = new Thread(() -> {
            throw error;
        }, "worker");
        worker.start();
        // The handler runs on the dying worker thread, so the join ensures it has finished before
        // the directory is read.
        worker.join();

        String[] names = reports();
        assertEquals(1, names.length);
        JSONObject report = new JSONObject(new String(Files.readAllBytes(new File(dir, names[0]).toPath()), "UTF-8"));
        assertEquals("android_java", report.getString("errorType"));
        assertTrue(report.getBoolean("fatal"));
        assertEquals(error.toString(), report.getString("errorSummary"));
        // The trace starts with a line naming the thread, followed by the throwable's own text.
        assertTrue(report.getString("stackTrace").startsWith("thread: worker\n" + error));
        assertEquals("android", report.getString("platform"));
        assertEquals(Build.BRAND, report.getString("brand"));
        assertEquals(Build.MODEL, report.getString("model"));
        // The expected API level 35 matches the SDK level these tests run at; identity also
        // reports sdkInt 35.
        assertEquals("Android " + Build.VERSION.RELEASE + " (API 35)", report.getString("osVersion"));
        assertEquals("1.0.0", report.getString("appVersion"));
        assertEquals("1", report.getString("buildNumber"));
        // The file name is derived from the report's own occurredAt value.
        assertEquals("crash_" + report.getLong("occurredAt") + ".json", names[0]);
        // The previous handler receives exactly this throwable, once.
        assertEquals(Arrays.asList(error), previous);
    }

    @Test
    public void oldestReportsGoSoThatTwentyRemain() throws Exception {
        assertTrue(dir.mkdirs());
        for (int i = 0; i < 25; i++) {
            File old = new File(dir, "crash_" + i + ".json");
            assertTrue(old.createNewFile());
            // Timestamps rise with i, so crash_0 is the oldest file and crash_24 the newest.
            assertTrue(old.setLastModified(1_000_000L + i * 1000L));
        }

        // The new report is written now, so it is newer than all twenty-five files above.
        crash(new RuntimeException("again"));

        // 25 old files plus 1 new report make 26; keeping twenty deletes the six oldest.
        assertEquals(20, reports().length);
        for (int i = 0; i < 25; i++) {
            // Files crash_0 to crash_5 must be gone and crash_6 to crash_24 must remain.
            assertEquals("crash_" + i, i >= 6, new File(dir, "crash_" + i + ".json").exists());
        }
    }

    @Test
    public void deadSystemInFirstEightLinksWritesNoReport() {
        Throwable eighth = new DeadSystemException();
        for (int i = 0; i < 7; i++) {
            // Seven wrappers put the DeadSystemException eighth in the chain, counting the top
            // throwable as first.
            eighth = new RuntimeException(eighth);
        }
        crash(eighth);
        assertArrayEquals(new String[0], reports());

        // One more wrapper pushes the DeadSystemException to ninth place, past the depth that is
        // checked, so this crash gets a report.
        Throwable ninth = new RuntimeException(eighth);
        crash(ninth);
        assertEquals(1, reports().length);
        assertEquals(Arrays.asList(eighth, ninth), previous);
    }
}
