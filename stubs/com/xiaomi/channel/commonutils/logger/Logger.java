// Stand-in for the push SDK's logger, written from PerfFiles' calls: it writes to android.util.Log.
package com.xiaomi.channel.commonutils.logger;

import android.util.Log;

public final class Logger {

    private static final String TAG = "PerfFiles";

    private Logger() {
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "", throwable);
    }

    public static void logMessage(String message) {
        Log.w(TAG, message);
    }
}
