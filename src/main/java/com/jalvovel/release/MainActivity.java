/*
 * Hosts the Flutter UI and registers two method channels on the engine's messenger: one delivers
 * parsed share intents to Dart, the other handles openPackage through SelfPackageOpener. Share
 * intents from launch and from onNewIntent go to handleShareIntent, which parses on a single
 * background thread and posts the result back to the main looper. Three main-thread fields,
 * shareParsingInFlight, initialShareRequested and pendingInitialShare, decide whether a finished
 * result is pushed via onShare or held until Dart calls getInitialShare.
 */
package com.jalvovel.release;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Flutter 主入口 Activity，同时承担两类职责：
 *
 *  1) **外部分享入口**：当 OpenIM 被作为系统分享目标时，把 Intent 中的文本/文件解析成 Map
 *     通过 MethodChannel 投递给 Flutter（参见 {@link ExternalShareHelper}）。
 *  2) **安装包通道**：注册 {@link AndroidPackageUpdateChannel}，并通过 openPackage
 *     调用系统安装器打开已下载的 APK。
 *
 * <p>解析放到后台线程执行，避免主线程因复制大文件而阻塞 UI；
 * Flutter 若在后台线程还没返回结果前就来等结果，会设置 {@link #initialShareRequested}
 * 标记，结果返回后直接推送而不是挂起缓存。</p>
 */
public class MainActivity extends FlutterFragmentActivity {

    private static final String EXTERNAL_SHARE_CHANNEL = "openim.external_share/channel";
    private static final String PACKAGE_UPDATE_CHANNEL = "openim.package_update/channel";

    private static final String TAG = "MainActivity";

    private MethodChannel externalShareChannel;
    private MethodChannel packageUpdateChannel;
    private AndroidPackageUpdateChannel packageIdentityChannel;
    /**
     * Holds at most one unclaimed result; a newer one replaces it, and it is cleared once handed
     * to Dart.
     */
    private Map<String, Object> pendingInitialShare;
    /**
     * A single thread, so parses run one at a time in the order they were queued.
     */
    private final ExecutorService shareExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both flags are touched only on the main thread, where channel handlers and the posted
     * callback run.
     */
    private boolean shareParsingInFlight = false;
    private boolean initialShareRequested = false;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        packageIdentityChannel = new AndroidPackageUpdateChannel(this, flutterEngine.getDartExecutor().getBinaryMessenger());

        // 外部分享回调通道：Flutter 端用 getInitialShare 主动拉取冷启动时的分享数据，
        // onShare 由原生推送。
        externalShareChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), EXTERNAL_SHARE_CHANNEL);
        externalShareChannel.setMethodCallHandler(this::onExternalShareMethodCall);

        packageUpdateChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), PACKAGE_UPDATE_CHANNEL);
        packageUpdateChannel.setMethodCallHandler(this::onPackageUpdateMethodCall);

        // 启动阶段立即处理一次启动 Intent。
        handleShareIntent(getIntent(), false);
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current; fromNewIntent true makes the result push at once
        // instead of being cached.
        setIntent(intent);
        handleShareIntent(intent, true);
    }

    private void onExternalShareMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if ("getInitialShare".equals(call.method)) {
            // Flutter 冷启动时主动拉取挂起的分享数据。如果此时解析还在进行中，
            // 本次返回 null，并标记在解析完成后直接推送。
            Map<String, Object> value = pendingInitialShare;
            // A cached result is returned once and then cleared, so a second call gets null.
            if (value != null) {
                result.success(value);
                pendingInitialShare = null;
                return;
            }
            // The flag is set only while a parse runs; with nothing pending or running, null is
            // returned and no push follows.
            if (shareParsingInFlight) {
                initialShareRequested = true;
            }
            result.success(null);
            return;
        }
        result.notImplemented();
    }

    private void onPackageUpdateMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // 目前只暴露 openPackage 一个方法，调用系统安装器打开已经下载到本地的 APK。
        if (!"openPackage".equals(call.method)) {
            result.notImplemented();
            return;
        }
        Object pathValue = call.argument("path");
        // A path that is not a String, or is empty, gets invalid_path without touching any file.
        if (!(pathValue instanceof String) || ((String) pathValue).isEmpty()) {
            result.error("invalid_path", "path is empty", null);
            return;
        }
        try {
            // open throws for missing or zero-length files and can also fail in FileProvider or
            // startActivity; every such failure becomes open_failed with the exception message.
            SelfPackageOpener.open(this, (String) pathValue);
            result.success(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open downloaded package", e);
            result.error("open_failed", e.getMessage(), null);
        }
    }

    /**
     * 把系统分享 Intent 解析为 Flutter 可用的 Map。
     *
     * <p>解析过程包含文件复制、MIME 探测等相对耗时操作，放到 {@link #shareExecutor} 执行。
     * 回到主线程后，若来自新 Intent 或 Flutter 已在等待，则通过 onShare 推送；
     * 否则缓存到 {@link #pendingInitialShare}。解析失败时只记录日志。</p>
     */
    private void handleShareIntent(Intent intent, boolean fromNewIntent) {
        String action = intent.getAction();
        // Any other action, including a plain launch, leaves the share state untouched.
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            return;
        }

        // Set on the main thread before scheduling, so a getInitialShare arriving during the parse
        // sees it.
        shareParsingInFlight = true;
        shareExecutor.execute(() -> {
            Map<String, Object> parsed;
            try {
                parsed = ExternalShareHelper.parseIntent(this, intent);
            } catch (Exception e) {
                Log.e(TAG, "Failed to handle shared intent", e);
                parsed = null;
            }
            final Map<String, Object> parsedShare = parsed;
            mainHandler.post(() -> {
                // Cleared even on failure, and a failed parse also drops a waiting request, so
                // Dart gets nothing for that intent.
                shareParsingInFlight = false;
                if (parsedShare == null) {
                    initialShareRequested = false;
                    return;
                }
                // Cold-start example: getInitialShare arrives mid-parse, returns null and sets
                // initialShareRequested; on completion shouldPushNow is true and onShare delivers
                // the map.
                boolean shouldPushNow = fromNewIntent || initialShareRequested;
                initialShareRequested = false;
                // If the channel is not set up yet, the result falls back to the cache.
                if (shouldPushNow && externalShareChannel != null) {
                    externalShareChannel.invokeMethod("onShare", parsedShare);
                    return;
                }
                pendingInitialShare = parsedShare;
            });
        });
    }

    @Override
    protected void onDestroy() {
        if (packageIdentityChannel != null) {
            packageIdentityChannel.close();
        }
        // shutdown accepts no new tasks, but a parse already queued still runs to completion.
        shareExecutor.shutdown();
        super.onDestroy();
    }
}
