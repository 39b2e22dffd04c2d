/*
 * Tests the app-update channel's identity and verifyApk and the package-update channel's
 * openPackage against Robolectric's package manager. setUp gives the installed package one signing
 * certificate. apk() registers parsed archive info for a small file, so verifyApk sees a package
 * with a chosen name, version code, minSdk and signers. The error codes the tests expect define
 * the checks: a path and version code must be given, the package names must match, the version
 * code must equal the requested one and exceed the installed 1, minSdk must not exceed 35, there
 * must be one signer with the given hash, and the installed app must have no rotation history.
 */
package com.jalvovel.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PackageUpdateTest {

    private static final String PACKAGE = "com.jalvovel.release";
    /**
     * Two different certificate byte arrays; the tests only need them to differ.
     */
    private static final Signature SIGNER = new Signature(new byte[]{1, 2, 3, 4});
    /**
     * The hex digest the tests expect for SIGNER, both as identity's signerSha256 and as the value
     * verifyApk must match.
     */
    private static final String SIGNER_SHA256 = "9f64a747e1b97f131fabb6b447296c9b6f0201e79fb3c5356e6c77e89b6a806a";
    private static final Signature OTHER = new Signature(new byte[]{5, 6, 7, 8});

    private MainActivity activity;
    private PackageInfo installed;

    @Before
    public void setUp() {
        // A full activity setup is needed because the channels live on the activity's Flutter
        // engine.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The device's state: the installed app is signed with one certificate.
        installed = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PACKAGE);
        installed.signatures = new Signature[]{SIGNER};
    }

    private DartExecutor.Reply call(String channel, String method, Map<String, Object> arguments) throws Exception {
        return Dart.call(activity, channel, method, arguments);
    }

    /** A downloaded APK, as the system's parser would read it. */
    private String apk(String packageName, long versionCode, int minSdk, Signature... signers) throws Exception {
        // Every call writes the same file name, so each apk() overwrites the previous file and
        // replaces its registered info.
        File file = new File(activity.getFilesDir(), "update.apk");
        // Two non-empty bytes are enough; the contents are never parsed, because the package info
        // comes from the shadow.
        Files.write(file.toPath(), new byte[]{'P', 'K'});
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.minSdkVersion = minSdk;
        info.signatures = signers;
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(file.getCanonicalPath(), info);
        return file.getPath();
    }

    /**
     * Null values are still put in the map, so a missing argument reaches the handler as null.
     */
    private static Map<String, Object> args(String path, String packageName, String signer, Object versionCode) {
        Map<String, Object> args = new HashMap<>();
        args.put("path", path);
        args.put("packageName", packageName);
        args.put("signerSha256", signer);
        args.put("versionCode", versionCode);
        return args;
    }

    private String verify(String path, String packageName, String signer, Object versionCode) throws Exception {
        // Returns only the error code, which is null when the call succeeds.
        return call(Dart.APP_UPDATE, "verifyApk", args(path, packageName, signer, versionCode)).errorCode;
    }

    @Test
    public void identityReportsThisInstallation() throws Exception {
        Map<?, ?> identity = (Map<?, ?>) call(Dart.APP_UPDATE, "identity", null).value;

        assertEquals(PACKAGE, identity.get("packageName"));
        assertEquals(SIGNER_SHA256, identity.get("signerSha256"));
        // Long 1L rather than 1: the version code is reported as a long, and an Integer would not
        // be equal here.
        assertEquals(1L, identity.get("versionCode"));
        assertEquals("1.0.0", identity.get("versionName"));
        assertEquals(35, identity.get("sdkInt"));
        assertEquals(Arrays.asList(Build.SUPPORTED_ABIS), identity.get("supportedAbis"));
        String id = (String) identity.get("installationId");
        // A parse followed by toString() round-trips only a canonical UUID string.
        assertEquals(id, UUID.fromString(id).toString());
        // A second call returns the same id, so the id is stored and reused rather than made anew.
        assertEquals(id, ((Map<?, ?>) call(Dart.APP_UPDATE, "identity", null).value).get("installationId"));
    }

    @Test
    public void identityNeedsOneCertificateAndAValidStoredId() throws Exception {
        File stored = new File(activity.getNoBackupFilesDir(), "app_update_installation_id");
        // The string is 36 ASCII bytes, the length of a UUID, yet it is not one, so a check on
        // length alone would accept it.
        Files.write(stored.toPath(), "not-a-uuid-but-thirty-six-bytes-long".getBytes(StandardCharsets.US_ASCII));
        String id = (String) ((Map<?, ?>) call(Dart.APP_UPDATE, "identity", null).value).get("installationId");
        assertNotEquals("not-a-uuid-but-thirty-six-bytes-long", id);
        // The new id has been written over the invalid stored one.
        assertEquals(id, new String(Files.readAllBytes(stored.toPath()), StandardCharsets.US_ASCII));

        // Two signers or none both leave identity without a single certificate to report.
        installed.signatures = new Signature[]{SIGNER, OTHER};
        assertEquals("IDENTITY_UNAVAILABLE", call(Dart.APP_UPDATE, "identity", null).errorCode);
        installed.signatures = null;
        assertEquals("IDENTITY_UNAVAILABLE", call(Dart.APP_UPDATE, "identity", null).errorCode);
    }

    @Test
    public void verifyApkAcceptsANewerBuildOfTheSameAppAndSigner() throws Exception {
        String path = apk(PACKAGE, 2, 21, SIGNER);
        // The answer is Boolean true, not just the absence of an error.
        assertEquals(true, call(Dart.APP_UPDATE, "verifyApk", args(path, PACKAGE, SIGNER_SHA256, 2)).value);
    }

    @Test
    public void verifyApkRefusesAnotherPackageVersionOrSdk() throws Exception {
        String path = apk(PACKAGE, 2, 21, SIGNER);
        // A missing version code fails as PARSE_FAILED, the same code as an unreadable file.
        assertEquals("PARSE_FAILED", verify(path, PACKAGE, SIGNER_SHA256, null));
        assertEquals("PARSE_FAILED", verify(path + ".missing", PACKAGE, SIGNER_SHA256, 2));
        assertEquals("PACKAGE_MISMATCH", verify(path, "com.other", SIGNER_SHA256, 2));
        // The APK's version is 2 but 3 was asked for.
        assertEquals("VERSION_MISMATCH", verify(path, PACKAGE, SIGNER_SHA256, 3));
        assertEquals("PACKAGE_MISMATCH", verify(apk("com.other", 2, 21, SIGNER), PACKAGE, SIGNER_SHA256, 2));
        // The version equals the requested one but does not exceed the installed 1.
        assertEquals("VERSION_MISMATCH", verify(apk(PACKAGE, 1, 21, SIGNER), PACKAGE, SIGNER_SHA256, 1));
        // minSdk 36 is above the device's 35.
        assertEquals("MIN_SDK_UNSUPPORTED", verify(apk(PACKAGE, 2, 36, SIGNER), PACKAGE, SIGNER_SHA256, 2));
    }

    @Test
    public void verifyApkNeedsTheSameSingleSigner() throws Exception {
        assertEquals("SIGNER_MISMATCH", verify(apk(PACKAGE, 2, 21, OTHER), PACKAGE, SIGNER_SHA256, 2));
        // The APK's signer is right, but the expected hash given is not its hash.
        assertEquals("SIGNER_MISMATCH", verify(apk(PACKAGE, 2, 21, SIGNER), PACKAGE, "0".repeat(64), 2));
        // Two signers or none give SIGNER_UNAVAILABLE, which is kept apart from a wrong signer.
        assertEquals("SIGNER_UNAVAILABLE", verify(apk(PACKAGE, 2, 21, SIGNER, OTHER), PACKAGE, SIGNER_SHA256, 2));
        assertEquals("SIGNER_UNAVAILABLE", verify(apk(PACKAGE, 2, 21), PACKAGE, SIGNER_SHA256, 2));

        installed.signingInfo = new SigningInfo();
        shadowOf(installed.signingInfo).setSignatures(new Signature[]{SIGNER});
        // The installed app now has a past certificate (OTHER) before SIGNER, so the update is
        // refused even though the current signer matches.
        shadowOf(installed.signingInfo).setPastSigningCertificates(new Signature[]{OTHER, SIGNER});
        assertEquals("SIGNER_ROTATED", verify(apk(PACKAGE, 2, 21, SIGNER), PACKAGE, SIGNER_SHA256, 2));
    }

    @Test
    public void openPackageHandsTheApkToTheInstaller() throws Exception {
        // The file lies under filesDir/downloads, which maps to the files/downloads path of the
        // content URI below.
        File download = new File(activity.getFilesDir(), "downloads/app.apk");
        assertTrue(download.getParentFile().mkdirs());
        Files.write(download.toPath(), new byte[]{'P', 'K'});
        Map<String, Object> args = new HashMap<>();
        args.put("path", download.getPath());

        assertEquals(true, call(Dart.PACKAGE_UPDATE, "openPackage", args).value);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The authority is the package name plus ".fileProvider", and the files root maps to
        // filesDir.
        assertEquals("content://com.jalvovel.release.fileProvider/files/downloads/app.apk", started.getDataString());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // Without the read grant, the installer could not open the content URI.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void openPackageRefusesAnEmptyPathOrFile() throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("path", "");
        // An empty path is rejected as an argument; an empty file or a missing one fails later, as
        // open_failed.
        assertEquals("invalid_path", call(Dart.PACKAGE_UPDATE, "openPackage", args).errorCode);
        File empty = new File(activity.getFilesDir(), "empty.apk");
        assertTrue(empty.createNewFile());
        args.put("path", empty.getPath());
        assertEquals("open_failed", call(Dart.PACKAGE_UPDATE, "openPackage", args).errorCode);
        args.put("path", empty.getPath() + ".missing");
        assertEquals("open_failed", call(Dart.PACKAGE_UPDATE, "openPackage", args).errorCode);
    }
}
