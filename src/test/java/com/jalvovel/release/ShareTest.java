/*
 * Covers how incoming share intents become the map handed to Dart. ExternalShareHelper.parseIntent
 * copies each shared URI into cache/external_share and lists items with fileName, path, size,
 * mimeType and type, plus the trimmed text. MainActivity runs the parse on a background thread and
 * posts the result: a share from a cold start is given once to getInitialShare, while one that
 * arrives through a new intent, or finishes after Dart has already asked, is pushed as onShare.
 * Gated URIs block their reads until the gate latch opens, so each test controls when a parse can
 * finish; Dart.awaitPost then runs what was posted.
 */
package com.jalvovel.release;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.jalvovel.release.Start.share;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import io.flutter.plugin.common.MethodCall;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Each test gets a fresh folder outside the app's own directories, so its file URIs count as
     * shared.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Holds back the reading of gated URIs, so that a parse is still running until it opens. */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final Context context = RuntimeEnvironment.getApplication();

    private Uri file(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(UTF_8));
        return Uri.fromFile(file);
    }

    private Uri gated(String name, String content) {
        // A content URI of a sending app; the shadow resolver returns the stream registered for
        // it.
        Uri uri = Uri.parse("content://sender/shared/" + name);
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content.getBytes(UTF_8)) {
            @Override
            public synchronized int read(byte[] buffer, int offset, int length) {
                try {
                    // The result of await (false on timeout) is ignored.
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.read(buffer, offset, length);
            }
        });
        return uri;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(Object share) {
        // The map stores items as Object, so the list is cast back here.
        return (List<Map<String, Object>>) ((Map<String, Object>) share).get("items");
    }

    private static String copied(Map<String, Object> item) throws Exception {
        // Reads the copy at the item's path, which shows the content was copied and not just
        // referenced.
        return new String(Files.readAllBytes(new File((String) item.get("path")).toPath()), UTF_8);
    }

    private List<Map<String, Object>> parse(Intent intent) throws Exception {
        // Calls the parser directly on the test thread, with no activity and no posting.
        return items(ExternalShareHelper.parseIntent(context, intent));
    }

    @Test
    public void coldStartShareIsGivenToGetInitialShareOnce() throws Exception {
        // One padded text, a file URI and a gated content URI, sent with a wildcard type.
        Intent intent = share("  hello  ", file("notes.txt", "hi"), gated("photo.jpg", "jpeg!")).setType("*/*");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The gate opens only after launch, then awaitPost runs the posted result, so the initial
        // share is ready before Dart asks.
        gate.countDown();
        Dart.awaitPost();

        Map<?, ?> share = (Map<?, ?>) Dart.call(activity, Dart.EXTERNAL_SHARE, "getInitialShare", null).value;

        assertEquals("android_intent", share.get("source"));
        assertEquals("hello", share.get("text"));
        List<Map<String, Object>> items = items(share);
        assertEquals(2, items.size());
        assertEquals("notes.txt", items.get(0).get("fileName"));
        assertEquals("hi", copied(items.get(0)));
        // Size is a Long: 2 bytes for "hi".
        assertEquals(2L, items.get(0).get("size"));
        assertEquals("photo.jpg", items.get(1).get("fileName"));
        assertEquals("jpeg!", copied(items.get(1)));
        // The sender's resolver gives no type for this URI, so the intent's wildcard type is used,
        // and a wildcard maps to "file".
        assertEquals("*/*", items.get(1).get("mimeType"));
        assertEquals("file", items.get(1).get("type"));
        File cache = new File(activity.getCacheDir(), "external_share");
        assertEquals(cache, new File((String) items.get(1).get("path")).getParentFile());
        // The share is handed out once; a second request gets null.
        assertNull(Dart.call(activity, Dart.EXTERNAL_SHARE, "getInitialShare", null).value);
        // Nothing was pushed, since Dart took the share by asking for it.
        assertTrue(Dart.of(activity).received(Dart.EXTERNAL_SHARE).isEmpty());
    }

    @Test
    public void shareWhileRunningIsPushedWithOnShare() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Delivered to an already running activity, as a share that arrives while the app is open.
        controller.newIntent(share(null, gated("clip.mp4", "video")).setType("video/mp4"));
        gate.countDown();
        Dart.awaitPost();

        List<MethodCall> pushed = Dart.of(controller.get()).received(Dart.EXTERNAL_SHARE);
        assertEquals(1, pushed.size());
        assertEquals("onShare", pushed.get(0).method);
        Map<String, Object> item = items(pushed.get(0).arguments).get(0);
        assertEquals("clip.mp4", item.get("fileName"));
        // The video/mp4 intent type gives the item type "video".
        assertEquals("video", item.get("type"));
        assertEquals("video", copied(item));
    }

    @Test
    public void getInitialShareDuringParseGetsNullThenOnSharePush() throws Exception {
        // The gate is still closed, so the parse is still running after launch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share("x", gated("a.txt", "a"))).setup().get();

        // Asking during the parse returns null at once instead of waiting for the result.
        assertNull(Dart.call(activity, Dart.EXTERNAL_SHARE, "getInitialShare", null).value);
        gate.countDown();
        Dart.awaitPost();

        // When the parse finishes, the result is pushed exactly once, and getInitialShare stays
        // null afterwards.
        List<MethodCall> pushed = Dart.of(activity).received(Dart.EXTERNAL_SHARE);
        assertEquals(1, pushed.size());
        assertEquals("x", ((Map<?, ?>) pushed.get(0).arguments).get("text"));
        assertNull(Dart.call(activity, Dart.EXTERNAL_SHARE, "getInitialShare", null).value);
    }

    @Test
    public void otherIntentsAndUnopenableUrisGiveNothing() throws Exception {
        Uri missing = Uri.fromFile(new File(folder.getRoot(), "missing.txt"));
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class, share(null, gated("a.txt", "a"), missing)).setup();
        MainActivity activity = controller.get();

        assertNull(Dart.call(activity, Dart.EXTERNAL_SHARE, "getInitialShare", null).value);
        // ACTION_VIEW is not a share, so this intent must give nothing either.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, missing));
        gate.countDown();
        Dart.awaitPost();

        // No push arrives even though a.txt was readable: one unopenable URI drops the whole
        // share, not just that item.
        assertTrue(Dart.of(activity).received(Dart.EXTERNAL_SHARE).isEmpty());
        assertNull(Dart.call(activity, Dart.EXTERNAL_SHARE, "getInitialShare", null).value);
    }

    @Test
    public void clipDataIsTheFallbackAndEachUriIsCopiedOnce() throws Exception {
        Uri a = file("a.txt", "a");
        Uri b = file("b.txt", "b");
        Intent send = new Intent(Intent.ACTION_SEND);
        // ACTION_SEND with no EXTRA_STREAM, so the URIs come only from clip data: a, a again, then
        // b.
        send.setClipData(ClipData.newRawUri("", a));
        send.getClipData().addItem(new ClipData.Item(a));
        send.getClipData().addItem(new ClipData.Item(b));

        List<Map<String, Object>> fromClip = parse(send);
        // The duplicate a is copied once, and order is kept, so b comes second.
        assertEquals(2, fromClip.size());
        assertEquals("b", copied(fromClip.get(1)));
        // Duplicates in an EXTRA_STREAM list are merged the same way.
        assertEquals(2, parse(share(null, a, a, b)).size());
    }

    @Test
    public void theAppsOwnFilesAreNotTakenAsShared() throws Exception {
        File own = new File(context.getFilesDir(), "own.txt");
        Files.write(own.toPath(), "own".getBytes(UTF_8));
        // The same file, reached through the app's own file provider instead of a file URI.
        Uri viaProvider = Uri.parse("content://" + context.getPackageName() + ".fileProvider/files/own.txt");
        for (Uri uri : new Uri[]{Uri.fromFile(own), viaProvider}) {
            try {
                parse(share(null, uri));
                // Reached only if parse returned, which means the file was accepted as shared.
                fail(uri.toString());
            } catch (IOException expected) {
            }
        }
        // The cache directory was never created, so the refusal came before anything was copied.
        assertFalse(new File(context.getCacheDir(), "external_share").exists());
    }

    /** A sending app's provider that knows the type of what it shares. */
    public static final class TypedProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Answers image/png for any URI, so the resolver's type can be told apart from the
            // intent's text/plain.
            return "image/png";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void mimeTypeComesFromResolverThenIntentThenDefault() throws Exception {
        ShadowContentResolver.registerProviderInternal("typed", new TypedProvider());
        Uri provided = Uri.parse("content://typed/pic");
        shadowOf(context.getContentResolver()).registerInputStream(provided, new ByteArrayInputStream(new byte[1]));

        // The resolver's type wins over the intent's text/plain.
        Map<String, Object> fromResolver = parse(share(null, provided).setType("text/plain")).get(0);
        assertEquals("image/png", fromResolver.get("mimeType"));
        assertEquals("image", fromResolver.get("type"));
        // A file URI has no resolver type, so the intent's type is used.
        Map<String, Object> fromIntent = parse(share(null, file("clip.bin", "v")).setType("video/mp4")).get(0);
        assertEquals("video/mp4", fromIntent.get("mimeType"));
        assertEquals("video", fromIntent.get("type"));
        // With neither a resolver type nor an intent type, the default is
        // application/octet-stream, and its type is "file".
        Map<String, Object> unknown = parse(share(null, file("data.bin", "d"))).get(0);
        assertEquals("application/octet-stream", unknown.get("mimeType"));
        assertEquals("file", unknown.get("type"));
    }

    @Test
    public void namesComeFromThePathAndAreMadeSafeAndBlankTextIsLeftOut() throws Exception {
        // The encoded slash decodes to dir/name.txt in the last segment, and only the part after
        // that slash becomes the name.
        Uri nested = Uri.parse("content://sender/doc/dir%2Fname.txt");
        shadowOf(context.getContentResolver()).registerInputStream(nested, new ByteArrayInputStream(new byte[1]));
        // Text of blanks only trims to nothing, so the map gets no text key at all.
        Map<String, Object> share = ExternalShareHelper.parseIntent(context, share("   ", nested, file("a:b*.txt", "c")));

        assertFalse(share.containsKey("text"));
        List<Map<String, Object>> items = items(share);
        assertEquals("name.txt", items.get(0).get("fileName"));
        assertEquals("a:b*.txt", items.get(1).get("fileName"));
        // The fileName keeps the original "a:b*.txt", but on disk ':' and '*' become '_', after
        // some prefix; the path is the failure message.
        assertTrue((String) items.get(1).get("path"), ((String) items.get(1).get("path")).endsWith("_a_b_.txt"));
    }
}
