/*
 * Installs a default uncaught-exception handler when the Application is created. On each crash it
 * writes one JSON report into a crash_reports folder under the files directory, and then either
 * ends the process itself or passes the crash to the handler that was installed before. The report
 * is skipped when a dead-system exception appears in the cause chain. writeCrashFile trims old
 * reports, captures the stack and version data, builds the JSON by hand with jsonString, and syncs
 * the file to disk.
 */
package com.jalvovel.release;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

/// Application 级别的**崩溃捕获器**。
///
/// 在 Application 启动时装一个 [Thread.UncaughtExceptionHandler]：
///  1. 在进程尚未死掉、Java 栈还完好的这一刻，把崩溃数据直接写到 `filesDir/crash_reports/crash_<ts>.json`
///  2. 然后调用原 handler，让系统继续正常的崩溃流程
public class App extends Application {

    private static final String TAG = "App";

    /// 崩溃文件目录名。
    static final String CRASH_DIR = "crash_reports";

    /// 目录中最多保留多少个崩溃文件，超过就删除最老的。
    private static final int MAX_CRASH_FILES = 20;

    /// 堆栈最多写入多少字符（超过截断）。
    private static final int MAX_STACK_CHARS = 60_000;

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed right after super.onCreate, so from then on the handler covers crashes on any
        // thread of this process that has no handler of its own.
        installCrashHandler();
    }

    private void installCrashHandler() {
        // The current default is captured before it is replaced, because the lambda forwards to it
        // at the end; it may be null.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                // 系统服务已死亡导致的崩溃不写崩溃文件。
                if (!isDeadSystemCrash(throwable)) {
                    writeCrashFile(thread, throwable);
                }
            } catch (Throwable secondary) {
                // 任何写文件的错误都不要再抛出来（会再触发本 handler → 递归）。
                Log.e(TAG, "write crash file failed", secondary);
            }

            // This check runs after the report is written, so a detach-race crash is still
            // recorded unless its chain also holds a dead-system exception.
            if (isFlutterEngineDetachRace(throwable)) {
                // FlutterJNI 已与 native 脱离引发的崩溃：记录日志后直接结束进程，不交给前一个 handler。
                Log.e(TAG, "suppressed flutter engine detach race crash", throwable);
                // The process is killed and System.exit follows, so the prior handler's crash flow
                // never runs for this case.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
                return;
            }

            // 把异常继续交给前一个 handler（通常是系统默认）。
            if (previous != null) {
                // When there was no prior handler, the lambda just returns.
                previous.uncaughtException(thread, throwable);
            }
        });
    }

    /// 判断异常链（最多 8 层）中是否存在 DeadSystemException / DeadSystemRuntimeException。
    private static boolean isDeadSystemCrash(Throwable throwable) {
        Throwable cur = throwable;
        // The walk stops at null or after 8 links, which also bounds a cause chain that points
        // back to itself.
        for (int i = 0; cur != null && i < 8; i++) {
            // Classes are matched by exact name string, so subclasses of these two types do not
            // count.
            String clsName = cur.getClass().getName();
            if (clsName.equals("android.os.DeadSystemException")
                    || clsName.equals("android.os.DeadSystemRuntimeException")) {
                return true;
            }
            cur = cur.getCause();
        }
        return false;
    }

    /// 判断异常链（最多 8 层）中是否有 "FlutterJNI is not attached to native" 的消息。
    private static boolean isFlutterEngineDetachRace(Throwable throwable) {
        Throwable cur = throwable;
        for (int i = 0; cur != null && i < 8; i++) {
            // getMessage can be null for exceptions built without a message; the match is a plain
            // substring test.
            String message = cur.getMessage();
            if (message != null && message.contains("FlutterJNI is not attached to native")) {
                return true;
            }
            cur = cur.getCause();
        }
        return false;
    }

    private void writeCrashFile(Thread thread, Throwable throwable) {
        File dir = new File(getFilesDir(), CRASH_DIR);
        // If the folder is missing and cannot be created, the report is dropped and the handler
        // carries on to the forwarding steps.
        if (!dir.exists() && !dir.mkdirs()) {
            // 写不进就放弃，不阻断后续 handler。
            return;
        }

        // 目录超限就删最老的，避免堆积。
        trimOldFiles(dir);

        // 堆栈采样
        StringWriter sw = new StringWriter();
        // printStackTrace renders the full trace with its causes; the cut to 60,000 chars can land
        // in the middle of a line.
        throwable.printStackTrace(new PrintWriter(sw));
        String stack = sw.toString();
        if (stack.length() > MAX_STACK_CHARS) {
            stack = stack.substring(0, MAX_STACK_CHARS);
        }

        // 版本信息（失败不阻断）
        String appVersion = "";
        String buildNumber = "";
        // Any Exception from the lookup leaves both version fields as empty strings instead of
        // blocking the report.
        try {
            PackageInfo pi;
            // API 33 and above use the PackageInfoFlags overload; older levels use the int-flag
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pi = getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.PackageInfoFlags.of(0));
            } else {
                pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            }
            appVersion = pi.versionName == null ? "" : pi.versionName;
            // From API 28 the long version code is read; older levels read the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                buildNumber = String.valueOf(pi.getLongVersionCode());
            } else {
                buildNumber = String.valueOf(pi.versionCode);
            }
        } catch (Exception ignore) {}

        long now = System.currentTimeMillis();

        // 手写简单 JSON，不依赖其他库。
        // errorSummary 和 stackTrace 都做 JSON 转义（含换行、引号、反斜杠）。
        String json = "{"
            + "\"errorType\":\"android_java\","
            + "\"fatal\":true,"
            + "\"errorSummary\":" + jsonString(truncate(String.valueOf(throwable), 500)) + ","
            + "\"stackTrace\":" + jsonString("thread: " + thread.getName() + "\n" + stack) + ","
            + "\"platform\":\"android\","
            + "\"brand\":" + jsonString(Build.BRAND) + ","
            + "\"model\":" + jsonString(Build.MODEL) + ","
            + "\"osVersion\":" + jsonString("Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")") + ","
            + "\"appVersion\":" + jsonString(appVersion) + ","
            + "\"buildNumber\":" + jsonString(buildNumber) + ","
            + "\"occurredAt\":" + now
            + "}";

        // The file name reuses now, matching occurredAt inside the JSON; the errorSummary above is
        // capped at 500 chars by truncate.
        File out = new File(dir, "crash_" + now + ".json");
        // try-with-resources closes the stream even when write or sync throws; such failures are
        // only logged.
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(json.getBytes(StandardCharsets.UTF_8));
            // fsync 确保在进程被杀之前真正落盘。
            fos.getFD().sync();
        } catch (Exception e) {
            Log.e(TAG, "flush crash file failed", e);
        }
    }

    /// 超过上限就按最老优先删除，给新崩溃腾位置。
    private void trimOldFiles(File dir) {
        // Only names ending in .json count toward the limit; listFiles returns null on an I/O
        // error, and then nothing is trimmed.
        File[] all = dir.listFiles((d, n) -> n.endsWith(".json"));
        // Trimming starts once 20 or more reports exist, so the write that follows never takes the
        // count above 20.
        if (all == null || all.length < MAX_CRASH_FILES) return;

        Arrays.sort(all, Comparator.comparingLong(File::lastModified));
        // Keeps the MAX_CRASH_FILES - 1 newest files: with 23 reports, 23 - 19 = 4 of the oldest
        // are deleted, leaving 19 plus the new one; failed deletes are ignored.
        int toDelete = all.length - (MAX_CRASH_FILES - 1);
        for (int i = 0; i < toDelete; i++) {
            all[i].delete();
        }
    }

    /**
     * Cuts by char count: with max 500, a 700-char summary keeps its first 500 chars; null becomes
     * empty.
     */
    private static String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }

    /// 极简 JSON 字符串转义，只处理崩溃场景会遇到的情况。
    private static String jsonString(String s) {
        // null still yields a quoted value, so every field stays a valid JSON string.
        if (s == null) return "\"\"";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
        return sb.toString();
    }
}
