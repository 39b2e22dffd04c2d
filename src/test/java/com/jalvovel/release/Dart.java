package com.jalvovel.release;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.robolectric.shadows.ShadowLooper;

/** The Dart side of the app, for the start and the tests, through the Flutter stand-in. */
final class Dart {

    /**
     * These must be the exact channel names the app registers.
     */
    static final String EXTERNAL_SHARE = "openim.external_share/channel";
    static final String PACKAGE_UPDATE = "openim.package_update/channel";
    static final String APP_UPDATE = "openim.app_update/channel";

    private Dart() {
    }

    static DartExecutor of(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor();
    }

    /** Calls a method and, when the answer comes from a background thread, waits for it. */
    static DartExecutor.Reply call(MainActivity activity, String channel, String method, Object arguments)
            throws InterruptedException {
        DartExecutor.Reply reply = of(activity).call(channel, method, arguments);
        // A reply can come back at once; otherwise it arrives from a background thread through the
        // main looper.
        while (!reply.answered) {
            awaitPost();
        }
        return reply;
    }

    /** Waits for a background thread of the app to post to the main looper, then runs what it posted. */
    static void awaitPost() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Polls for at most 2000 × 5 ms = 10 s.
        for (int i = 0; i < 2000 && main.isIdle(); i++) {
            Thread.sleep(5);
        }
        if (main.isIdle()) {
            throw new AssertionError("nothing was posted to the main looper");
        }
        // Runs everything queued on the main looper, including the posted reply.
        main.idle();
    }
}
