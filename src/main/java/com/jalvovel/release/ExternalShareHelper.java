/*
 * Turns an incoming share Intent into a plain map: optional trimmed text under "text", and an
 * "items" list describing private cache copies of the shared URIs. parseIntent picks URIs from
 * EXTRA_STREAM according to the action and falls back to ClipData only when that gives nothing.
 * Each URI passes through addUriIfNeeded, which drops nulls and repeats before copyUri runs.
 * copyUri refuses URIs pointing at this app's own data, resolves MIME type and display name,
 * copies the bytes under a UUID-prefixed name and classifies the result.
 */
package com.jalvovel.release;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 将 Android 系统分享意图（{@link Intent}）解析为 Flutter 分享模型。
 *
 * <p>流程：
 *  1) 从 Intent 中提取文本、单文件/多文件 URI、ClipData；
 *  2) 通过 ContentResolver 将 URI 指向的文件复制到 App 私有缓存目录；
 *  3) 构造一个 Map 对象返回，供 {@link MainActivity} 通过 MethodChannel 传给 Flutter。</p>
 *
 * <p>注意：涉及 IO，应在后台线程调用。</p>
 */
public final class ExternalShareHelper {

    /** 收到的分享文件集中落盘的缓存子目录名。 */
    private static final String SHARE_CACHE_DIR = "external_share";

    /**
     * Private constructor; every member is static.
     */
    private ExternalShareHelper() {
    }

    /**
     * 将 Intent 解析为可直接交给 Flutter 的纯数据结构。
     * 路径：ACTION_SEND（单文件）/ ACTION_SEND_MULTIPLE（多文件）/ ClipData（兜底）。
     * 任意 URI 复制失败都会抛出 {@link IOException}。
     */
    public static Map<String, Object> parseIntent(Context context, Intent intent) throws IOException {
        // The map always holds source and items, even when no text and no files arrive.
        Map<String, Object> result = new HashMap<>();
        result.put("source", "android_intent");
        ArrayList<Map<String, Object>> items = new ArrayList<>();
        result.put("items", items);

        String sharedText = extractText(intent);
        // Text made only of whitespace trims to empty and is left out.
        if (!TextUtils.isEmpty(sharedText)) {
            result.put("text", sharedText);
        }

        String action = intent.getAction();
        String type = intent.getType();
        // Shared by every source below, so a URI repeated in a SEND_MULTIPLE list, or seen again
        // in ClipData, is copied once.
        Set<String> uriKeys = new HashSet<>();

        if (Intent.ACTION_SEND.equals(action)) {
            // The intent's declared type is handed down as the fallback MIME for this single item.
            Uri stream = getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri.class);
            addUriIfNeeded(context, items, uriKeys, stream, type);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // The same intent type serves as the fallback MIME for every URI in the list.
            ArrayList<Uri> streams = getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri.class);
            if (streams != null) {
                for (Uri uri : streams) {
                    addUriIfNeeded(context, items, uriKeys, uri, type);
                }
            }
        }

        // EXTRA_STREAM 中没有文件时，从 ClipData 中兜底扫描。
        if (items.isEmpty() && intent.getClipData() != null) {
            for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                // Clip items that carry only text give a null URI here, which addUriIfNeeded
                // skips.
                Uri uri = intent.getClipData().getItemAt(i).getUri();
                addUriIfNeeded(context, items, uriKeys, uri, type);
            }
        }

        return result;
    }

    /**
     * 跨版本兼容的 {@link Intent#getParcelableExtra} 包装：API 33+ 走新带类型签名，
     * 旧版本回退到强转的弃用方法。
     */
    private static <T> T getParcelableExtra(Intent intent, String name, Class<T> clazz) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(name, clazz);
        }
        // clazz.cast throws ClassCastException if the extra holds another type; a null extra
        // passes through as null.
        return clazz.cast(getParcelableExtraLegacy(intent, name));
    }

    /**
     * 跨版本兼容的 {@link Intent#getParcelableArrayListExtra} 包装。
     * 旧版 API 不带类型参数，需要在此手动做过滤转型。
     */
    private static <T> ArrayList<T> getParcelableArrayListExtra(Intent intent, String name, Class<T> clazz) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableArrayListExtra(name, clazz);
        }
        // Entries that are not of clazz are dropped silently, so a mixed list yields only the
        // matching entries.
        ArrayList<?> raw = getParcelableArrayListExtraLegacy(intent, name);
        if (raw == null) {
            return null;
        }
        ArrayList<T> dest = new ArrayList<>(raw.size());
        for (Object item : raw) {
            if (clazz.isInstance(item)) dest.add(clazz.cast(item));
        }
        return dest;
    }

    /**
     * 旧版 API 中 {@link Intent#getParcelableExtra(String)} 已被标记 deprecated，
     * 此处用方法级注解压制 lint，调用点只能命中本方法一处。
     */
    @SuppressWarnings("deprecation")
    private static Object getParcelableExtraLegacy(Intent intent, String name) {
        return intent.getParcelableExtra(name);
    }

    /**
     * {@link Intent#getParcelableArrayListExtra(String)} 的旧版包装；
     * 同样需要 deprecation 压制，并由 {@link #getParcelableArrayListExtra} 做安全转型。
     */
    @SuppressWarnings("deprecation")
    private static ArrayList<?> getParcelableArrayListExtraLegacy(Intent intent, String name) {
        return intent.getParcelableArrayListExtra(name);
    }

    /** uri 去重：以 URI 字符串作为唯一键，复制失败时直接抛 IO 异常。 */
    private static void addUriIfNeeded(Context context,
                                       ArrayList<Map<String, Object>> items,
                                       Set<String> seen,
                                       Uri uri,
                                       String fallbackMime) throws IOException {
        if (uri == null) {
            return;
        }
        String key = uri.toString();
        // Set.add returns false for a string already seen, so a repeat returns before any copy.
        if (!seen.add(key)) {
            return;
        }
        // Any IOException from copyUri propagates and ends the whole parse, discarding items
        // already built.
        items.add(copyUri(context, uri, fallbackMime));
    }

    /**
     * 把分享 Uri 指向的真实文件复制到 `cacheDir/external_share/` 下，
     * 文件名加 UUID 前缀以避免冲突。
     */
    private static Map<String, Object> copyUri(Context context, Uri uri, String fallbackMime) throws IOException {
        if (isAppPrivate(context, uri)) {
            throw new IOException("Refusing app-private uri: " + uri);
        }
        ContentResolver resolver = context.getContentResolver();
        // MIME precedence is the resolver's type, then the intent type, then
        // application/octet-stream; e.g. a null resolver type with intent type image/png gives
        // image/png.
        String mimeType = resolver.getType(uri);
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = TextUtils.isEmpty(fallbackMime) ? "application/octet-stream" : fallbackMime;
        }

        String fileName = queryDisplayName(resolver, uri);
        File dir = new File(context.getCacheDir(), SHARE_CACHE_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Failed to create cache dir: " + dir.getAbsolutePath());
        }

        // The UUID prefix keeps repeated shares of the same name apart in one folder.
        File output = new File(dir, UUID.randomUUID() + "_" + sanitizeFileName(fileName));
        // openInputStream may return null, so the check sits inside the block; both streams close
        // even when the copy throws.
        try (InputStream inputStream = resolver.openInputStream(uri);
             OutputStream outputStream = new FileOutputStream(output)) {
            if (inputStream == null) {
                throw new IOException("Cannot open input stream for uri: " + uri);
            }
            // Each pass writes only the bytes actually read; read returns -1 only at end of
            // stream.
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        }

        Map<String, Object> item = new HashMap<>();
        item.put("path", output.getAbsolutePath());
        // fileName keeps the unsanitized display name, while path uses the sanitized copy.
        item.put("fileName", fileName);
        item.put("mimeType", mimeType);
        item.put("type", classifyType(mimeType));
        // size is measured on the copied file, not taken from the provider.
        item.put("size", output.length());
        return item;
    }

    /** 指向本应用私有数据的 Uri：dataDir 下的 file://，或本应用自己的 provider。 */
    private static boolean isAppPrivate(Context context, Uri uri) throws IOException {
        // Both sides are canonicalized so ".." segments and symlinks resolve before comparing; the
        // appended separator stops a sibling such as /data/x/app2 from matching /data/x/app.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            return (new File(uri.getPath()).getCanonicalPath() + File.separator).startsWith(dataDir + File.separator);
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && uri.getAuthority() != null) {
            // An authority that resolves to no provider gives null and is not treated as private.
            ProviderInfo provider = context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
            return provider != null && context.getPackageName().equals(provider.packageName);
        }
        // Other schemes, and file or content URIs lacking a path or authority, are not treated as
        // private.
        return false;
    }

    /** 提取分享文本，去掉首尾空白；字段仅在非空时返回，便于 Flutter 侧判空。 */
    private static String extractText(Intent intent) {
        // Read as CharSequence so styled text is accepted too; null and empty both give null.
        CharSequence value = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (!TextUtils.isEmpty(value)) {
            return value.toString().trim();
        }
        return null;
    }

    /**
     * 查询分享文件的展示名称。优先使用 {@link OpenableColumns#DISPLAY_NAME}，
     * 失败则回退到 URI 路径最后一段；都没有时使用兜底名 {@code shared_file}。
     */
    private static String queryDisplayName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            // Any query failure, such as a SecurityException, is swallowed and falls to the path
            // fallback; finally closes the cursor on every path.
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    String value = cursor.getString(index);
                    if (!TextUtils.isEmpty(value)) {
                        return value;
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Only the text after the last slash is kept, e.g. "a/b.jpg" → "b.jpg"; a trailing slash
        // such as "a/" is returned as is and sanitizeFileName later turns it into "a_".
        String last = uri.getLastPathSegment();
        if (!TextUtils.isEmpty(last)) {
            int slash = last.lastIndexOf('/');
            if (slash >= 0 && slash < last.length() - 1) {
                return last.substring(slash + 1);
            }
            return last;
        }
        return "shared_file";
    }

    /**
     * 清洗文件名中可能让本地文件系统异常的字符（Windows 保留字符 + 路径分隔符）。
     * 始终保证返回非空字符串。
     */
    private static String sanitizeFileName(String fileName) {
        // Trims first, then replaces each of \ / : * ? " < > | with _, e.g. "a:b?.txt" →
        // "a_b_.txt"; a name that trims to nothing falls back to shared_file.
        String value = TextUtils.isEmpty(fileName) ? "shared_file" : fileName.trim();
        value = value.replaceAll("[\\\\/:*?\"<>|]", "_");
        return value.isEmpty() ? "shared_file" : value;
    }

    /** 按 MIME 顶层类型归类为 image/video/file 三类。 */
    private static String classifyType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return "file";
        }
        // Locale.US keeps lowercasing independent of the device locale, e.g. IMAGE/JPEG → image.
        String lower = mimeType.toLowerCase(Locale.US);
        if (lower.startsWith("image/")) {
            return "image";
        }
        if (lower.startsWith("video/")) {
            return "video";
        }
        return "file";
    }
}
