/*
 * Hands a downloaded APK to the system installer. The file path is turned into a content URI from
 * this app's FileProvider, whose authority is the package name plus ".fileProvider", and read
 * access on that URI is granted to the receiving activity.
 */
package com.jalvovel.release;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 打开下载好的 APK，交给系统安装器处理。
 *
 * <p>文件通过 {@link FileProvider} 转成 {@code content://} URI，
 * 并添加 {@link Intent#FLAG_GRANT_READ_URI_PERMISSION} 把读权限临时授权给系统安装器。
 */
public final class SelfPackageOpener {

    private SelfPackageOpener() {
    }

    /**
     * 发起 ACTION_VIEW Intent，把 APK 交给系统安装器处理。
     * 文件不存在或为空时抛出 {@link IllegalArgumentException}。
     */
    public static void open(Activity activity, String filePath) {
        File file = new File(filePath);
        // A nonexistent path also reports length 0, so both cases end in the same exception before
        // any Intent is built.
        if (!file.exists() || file.length() <= 0) {
            throw new IllegalArgumentException("package file is empty");
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK starts the installer in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
        // configured paths.
        Uri uri = FileProvider.getUriForFile(
            activity,
            activity.getPackageName() + ".fileProvider",
            file
        );
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }
}
