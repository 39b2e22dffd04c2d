/*
 * Exposes a Flutter method channel that reports the installed app's identity and checks a
 * downloaded APK before it is offered as an update. Calls arrive through the channel handler and
 * run one at a time on a single background executor. Each result is posted back to the main
 * looper, because a MethodChannel.Result must be answered on the platform thread. verifyApk parses
 * the archive and requires a matching package name, the expected and a higher version code, a
 * supported minSdk, and one signing certificate whose SHA-256 equals both the installed and the
 * expected signer. Every failure surfaces as result.error with one of the codes below.
 */
package com.jalvovel.release;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AndroidPackageUpdateChannel {
  /**
   * Codes passed as the first argument of result.error; each failure path picks one, and the
   * message carries the details.
   */
  private static final String PARSE_FAILED = "PARSE_FAILED";
  private static final String IDENTITY_UNAVAILABLE = "IDENTITY_UNAVAILABLE";
  private static final String SIGNER_UNAVAILABLE = "SIGNER_UNAVAILABLE";
  private static final String SIGNER_ROTATED = "SIGNER_ROTATED";
  private static final String SIGNER_MISMATCH = "SIGNER_MISMATCH";
  private static final String PACKAGE_MISMATCH = "PACKAGE_MISMATCH";
  private static final String VERSION_MISMATCH = "VERSION_MISMATCH";
  private static final String MIN_SDK_UNSUPPORTED = "MIN_SDK_UNSUPPORTED";
  private final Context context;
  private final MethodChannel channel;
  /**
   * A single thread runs calls in arrival order, so two installationId read-then-write sequences
   * from this instance never overlap.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());

  AndroidPackageUpdateChannel(Context context, BinaryMessenger messenger) {
    // Only the application context is kept, so this long-lived object holds no Activity.
    this.context = context.getApplicationContext();
    channel = new MethodChannel(messenger, "openim.app_update/channel");
    // The handler returns at once; all package and file work happens on the executor thread.
    channel.setMethodCallHandler((call, result) -> executor.execute(() -> {
      try {
        Object value;
        if ("identity".equals(call.method)) {
          value = identity();
        } else if ("verifyApk".equals(call.method)) {
          String path = call.argument("path");
          String packageName = call.argument("packageName");
          String signer = call.argument("signerSha256");
          Number version = call.argument("versionCode");
          // versionCode is read as Number because Dart integers can arrive as Integer or Long
          // depending on size.
          if (path == null || packageName == null || signer == null || version == null) {
            throw new ChannelError(PARSE_FAILED, "\u66f4\u65b0\u5305\u6821\u9a8c\u53c2\u6570\u4e0d\u5b8c\u6574");
          }
          verify(new File(path), packageName, signer, version.longValue());
          value = true;
        } else {
          // Unknown methods answer notImplemented and return early, so no success is posted after
          // it.
          main.post(result::notImplemented);
          return;
        }
        main.post(() -> result.success(value));
      } catch (ChannelError e) {
        main.post(() -> result.error(e.code, e.getMessage(), null));
      } catch (Exception e) {
        // Other exceptions get a code by method, e.g. a NameNotFoundException in identity gives
        // IDENTITY_UNAVAILABLE, and an IOException from getCanonicalPath in verifyApk gives
        // PARSE_FAILED.
        String code = "identity".equals(call.method) ? IDENTITY_UNAVAILABLE : PARSE_FAILED;
        main.post(() -> result.error(code, e.getClass().getSimpleName() + ": " + e.getMessage(), null));
      }
    }));
  }

  /**
   * Detaches the handler so no new calls arrive; shutdown still lets queued tasks finish and post
   * their results.
   */
  void close() {
    channel.setMethodCallHandler(null);
    executor.shutdown();
  }

  /**
   * API 28 and later fill signingInfo; older releases fill the deprecated signatures array.
   */
  private static int flags() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      ? PackageManager.GET_SIGNING_CERTIFICATES
      : PackageManager.GET_SIGNATURES;
  }

  private PackageInfo installed(int flags) throws Exception {
    PackageManager manager = context.getPackageManager();
    return manager.getPackageInfo(context.getPackageName(), flags);
  }

  /**
   * On API 28 and later the long code also carries versionCodeMajor in its upper 32 bits; older
   * releases only have the int code.
   */
  private static long version(PackageInfo info) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
  }

  /**
   * Returns the lowercase hex SHA-256 of the single signing certificate. reader supplies a second
   * GET_SIGNATURES read when signingInfo is null on API 28 and later, and unavailableCode lets
   * each caller choose its error code.
   */
  private static String signer(PackageInfo info, LegacyReader reader, String unavailableCode) throws ChannelError {
    Signature[] signatures;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
      SigningInfo signing = info.signingInfo;
      // Rotation is rejected as SIGNER_ROTATED whatever unavailableCode the caller passed.
      if (signing.hasPastSigningCertificates()) {
        throw new ChannelError(SIGNER_ROTATED,
          "\u7b7e\u540d\u8bc1\u4e66\u5e26\u8f6e\u6362\u5386\u53f2\uff0c\u5f53\u524d\u66f4\u65b0\u534f\u8bae\u53ea\u8ba4\u5355\u4e00\u8bc1\u4e66");
      }
      if (signing.hasMultipleSigners()) {
        throw new ChannelError(unavailableCode, "\u5b58\u5728\u591a\u4e2a\u7b7e\u540d\u8bc1\u4e66");
      }
      signatures = signing.getApkContentsSigners();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageInfo legacy;
      try {
        legacy = reader.read();
      } catch (Exception e) {
        throw new ChannelError(unavailableCode, "\u7b7e\u540d\u8bfb\u53d6\u5931\u8d25: " + e.getMessage());
      }
      signatures = legacy == null ? null : legacy.signatures;
    } else {
      signatures = info.signatures;
    }
    // Exactly one certificate is required; a null array is reported as a count of 0.
    if (signatures == null || signatures.length != 1) {
      throw new ChannelError(unavailableCode,
        "\u7b7e\u540d\u8bc1\u4e66\u6570\u91cf=" + (signatures == null ? 0 : signatures.length) + "\uff0c\u8981\u6c42\u6070\u597d\u4e00\u4e2a");
    }
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
      StringBuilder builder = new StringBuilder();
      for (byte value : digest) {
        // Masking with 0xff turns a signed byte into 0..255, so -1 prints as "ff"; 32 digest bytes
        // give 64 hex characters.
        builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      }
      return builder.toString();
    } catch (Exception e) {
      throw new ChannelError(unavailableCode, "\u7b7e\u540d\u6458\u8981\u5931\u8d25: " + e.getMessage());
    }
  }

  private Map<String, Object> identity() throws Exception {
    PackageInfo info = installed(flags());
    // The fallback reader rereads the installed package with GET_SIGNATURES.
    String signer = signer(info, () -> installed(PackageManager.GET_SIGNATURES), IDENTITY_UNAVAILABLE);
    Map<String, Object> result = new HashMap<>();
    result.put("installationId", installationId());
    result.put("packageName", info.packageName);
    result.put("signerSha256", signer);
    result.put("versionCode", version(info));
    result.put("versionName", info.versionName);
    result.put("sdkInt", Build.VERSION.SDK_INT);
    // The ABI array is wrapped as a List so the channel codec sends it as a list.
    result.put("supportedAbis", Arrays.asList(Build.SUPPORTED_ABIS));
    return result;
  }

  /**
   * The id lives in the no-backup directory, which Android excludes from automatic backup; it is
   * reused until that file is lost or invalid.
   */
  private String installationId() throws Exception {
    File storage = new File(context.getNoBackupFilesDir(), "app_update_installation_id");
    if (storage.isFile()) {
      try (FileInputStream input = new FileInputStream(storage)) {
        // 36 bytes is the length of a canonical UUID string: 32 hex digits and 4 hyphens.
        byte[] bytes = new byte[36];

        // A short read falls through to a new id; parsing and reformatting rejects anything that
        // is not a UUID.
        if (input.read(bytes) == bytes.length) {
          return UUID.fromString(new String(bytes, StandardCharsets.US_ASCII)).toString();
        }
      } catch (IllegalArgumentException e) {
        // Stored id is not a valid UUID; a new one is written below.
      }
    }
    String id = UUID.randomUUID().toString();
    // The new id overwrites the file, and the sync flushes it to storage before it is returned; an
    // IOException here reaches the caller.
    try (FileOutputStream output = new FileOutputStream(storage)) {
      output.write(id.getBytes(StandardCharsets.US_ASCII));
      output.getFD().sync();
    }
    return id;
  }

  private void verify(File file, String packageName, String expectedSigner, long expectedVersion) throws Exception {
    PackageInfo current = installed(flags());
    // The canonical path resolves links and "..", and the same string is used for both archive
    // parses.
    String path = file.getCanonicalPath();

    PackageInfo candidate = archive(path, flags());
    if (candidate == null
      || candidate.applicationInfo == null) {
      throw new ChannelError(PARSE_FAILED, "\u66f4\u65b0\u5305\u65e0\u6cd5\u89e3\u6790 sdk=" + Build.VERSION.SDK_INT);
    }
    if (!current.packageName.equals(candidate.packageName)
      || !current.packageName.equals(packageName)) {
      throw new ChannelError(PACKAGE_MISMATCH,
        "\u66f4\u65b0\u5305\u5305\u540d\u4e0d\u5339\u914d current=" + current.packageName + " candidate=" + candidate.packageName + " expected=" + packageName);
    }
    // Example: installed 41, expected 42. A candidate of 42 passes, 43 fails the first test, and a
    // 41 offered as expected fails the second.
    if (version(candidate) != expectedVersion || version(candidate) <= version(current)) {
      throw new ChannelError(VERSION_MISMATCH,
        "\u66f4\u65b0\u5305\u7248\u672c\u4e0d\u5339\u914d current=" + version(current) + " candidate=" + version(candidate) + " expected=" + expectedVersion);
    }
    if (candidate.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
      throw new ChannelError(MIN_SDK_UNSUPPORTED,
        "\u66f4\u65b0\u5305\u4e0d\u652f\u6301\u5f53\u524d\u7cfb\u7edf minSdk=" + candidate.applicationInfo.minSdkVersion + " sdk=" + Build.VERSION.SDK_INT);
    }
    String currentSigner = signer(current, () -> installed(PackageManager.GET_SIGNATURES), SIGNER_UNAVAILABLE);
    // The candidate's fallback parses the archive again with GET_SIGNATURES.
    String candidateSigner = signer(candidate, () -> archive(path, PackageManager.GET_SIGNATURES), SIGNER_UNAVAILABLE);
    // The comparison is case-sensitive against lowercase hex, so expectedSigner must be lowercase
    // to match.
    if (!currentSigner.equals(candidateSigner) || !currentSigner.equals(expectedSigner)) {
      throw new ChannelError(SIGNER_MISMATCH,
        "\u66f4\u65b0\u5305\u7b7e\u540d\u4e0d\u5339\u914d current=" + prefix(currentSigner) + " candidate=" + prefix(candidateSigner) + " expected=" + prefix(expectedSigner));
    }
  }

  private PackageInfo archive(String path, int flags) {
    PackageManager manager = context.getPackageManager();
    PackageInfo info = manager.getPackageArchiveInfo(path, flags);
    if (info != null && info.applicationInfo != null) {
      // Points the archive's ApplicationInfo paths at the file so resource lookups through it read
      // from that archive.
      info.applicationInfo.sourceDir = path;
      info.applicationInfo.publicSourceDir = path;
    }
    return info;
  }

  /**
   * Returns at most the first 12 characters for error messages; shorter strings come back whole.
   */
  private static String prefix(String value) {
    if (value == null) return "null";
    return value.substring(0, Math.min(12, value.length()));
  }

  /**
   * Lets signer take a deferred second read that may throw checked exceptions.
   */
  private interface LegacyReader {
    PackageInfo read() throws Exception;
  }

  /**
   * Carries the channel error code next to the message.
   */
  private static final class ChannelError extends Exception {
    final String code;

    ChannelError(String code, String message) {
      super(message);
      this.code = code;
    }
  }
}
