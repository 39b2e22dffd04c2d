package com.jalvovel.release;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start: launches MainActivity in Robolectric as Android would, with the launcher intent, or
 * as a share target for -Dshare=FILE[,FILE] and -Dtext=TEXT; then, as Dart, asks getInitialShare
 * and prints what came back, or, when the parse was still running, what the app pushed with onShare
 * once it had finished.
 * {@code mvn -q test -Dtest=Start -Dshare=a.txt,b.png -Dtext=hello}
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        String share = System.getProperty("share", "");
        String text = System.getProperty("text");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Starts as the launcher would unless a share or a text is given.
        if (!share.isEmpty() || text != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            // Splitting "" gives one empty element, which the isEmpty check skips.
            for (String path : share.split(",")) {
                if (!path.isEmpty()) {
                    uris.add(Uri.fromFile(new File(path).getAbsoluteFile()));
                }
            }
            intent = share(text, uris.toArray(new Uri[0]));
            // As a sender would: the file's own type, a wildcard for several, plain text for none.
            intent.setType(uris.isEmpty() ? "text/plain"
                : uris.size() == 1 ? URLConnection.guessContentTypeFromName(share) : "*/*");
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Object initialShare = Dart.call(activity, Dart.EXTERNAL_SHARE, "getInitialShare", null).value;
        // A launcher start has nothing pending; for a share, null means the parse is still
        // running, so wait for the onShare push.
        if (initialShare == null && !Intent.ACTION_MAIN.equals(intent.getAction())) {
            Dart.awaitPost();
            initialShare = Dart.of(activity).received(Dart.EXTERNAL_SHARE).get(0).arguments;
        }
        System.out.println(initialShare);
    }

    /** A share of a text and URIs, as another app sends it. */
    static Intent share(String text, Uri... uris) {
        // Several URIs need SEND_MULTIPLE with an ArrayList extra, one goes as a single stream,
        // and none sends text only.
        Intent intent = new Intent(uris.length > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        if (uris.length > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
        } else if (uris.length == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris[0]);
        }
        // A null text is still put, as an extra whose value is null.
        return intent.putExtra(Intent.EXTRA_TEXT, text);
    }
}
