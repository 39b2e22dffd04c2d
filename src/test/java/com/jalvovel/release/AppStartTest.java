/*
 * Launches MainActivity under Robolectric with its default launcher setup and checks the wiring a
 * normal start needs: the application object is App, App's crash handler is the default one, and
 * each of the three method channels answers.
 */
package com.jalvovel.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsFromManifestWithCrashHandlerAndEachChannelAnswers() throws Exception {
        // setup() runs the activity through its normal start, so the engine and its channels exist
        // before any call below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getApplication() instanceof App);
        // A prefix match on the class name accepts App itself or any class nested in it (such as
        // App$1), since the handler need not be App.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(App.class.getName()));

        DartExecutor.Reply initial = Dart.call(activity, Dart.EXTERNAL_SHARE, "getInitialShare", null);
        assertTrue(initial.answered);
        // A launch with no share intent answers at once with null, not with a pending result.
        assertNull(initial.value);
        // With no arguments at all, openPackage fails on the path check.
        assertEquals("invalid_path", Dart.call(activity, Dart.PACKAGE_UPDATE, "openPackage", null).errorCode);
        for (String channel : new String[]{Dart.EXTERNAL_SHARE, Dart.PACKAGE_UPDATE, Dart.APP_UPDATE}) {
            // The channel name is the assertion message, so a failure tells which channel did not
            // answer "unknown" with not-implemented.
            assertTrue(channel, Dart.call(activity, channel, "unknown", null).notImplemented);
        }
    }
}
