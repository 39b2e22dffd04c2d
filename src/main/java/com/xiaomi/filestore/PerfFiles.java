/*
 * Keeps per-key performance totals in a text file, one "key%%%count#value" line per key, where the
 * key joins a record's type, tag, code and subCode with "#". writePerf locks a sibling ".lock"
 * file, loads existing lines with readMap, adds each item's count and value to the stored pair,
 * and rewrites the file through writeMap. readRecords takes the same lock, parses each line back
 * into a PerfRecord and returns its serialized form, skipping lines that do not parse. Errors are
 * logged and swallowed, so callers see an empty or partial list, or an unchanged file, instead of
 * an exception.
 */
package com.xiaomi.filestore;

import android.text.TextUtils;

import com.xiaomi.channel.commonutils.logger.Logger;
import com.xiaomi.perf.data.PerfItem;
import com.xiaomi.perf.data.PerfRecord;
import com.xiaomi.push.IoUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PerfFiles {
    /**
     * Example: type 1, tag "x", code 2, subCode 3 give "1#x#2#3", the form parseRecord splits back
     * apart.
     */
    public static String toKey(PerfRecord perfRecord) {
        return perfRecord.type + "#" + perfRecord.tag + "#" + perfRecord.code + "#" + perfRecord.subCode;
    }

    // Each line is "type#tag#code#subCode%%%count#value"; the file is read under a lock held on "<path>.lock".
    public static List<String> readRecords(String path) {
        List<String> list = new ArrayList<>();
        // An empty path or a missing data file yields an empty list without touching the lock
        // file.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            FileLock fileLock = null;
            File file = null;
            RandomAccessFile randomAccessFile = null;
            BufferedReader bufferedReader = null;
            try {
                file = new File(path + ".lock");
                IoUtils.prepareFile(file);
                randomAccessFile = new RandomAccessFile(file, "rw");
                // The exclusive lock is held on the separate ".lock" file, not on the data file,
                // and lock() blocks until it is granted.
                fileLock = randomAccessFile.getChannel().lock();
                bufferedReader = new BufferedReader(new FileReader(path));
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Part 0 is the key and part 1 the "count#value" pair; any further parts are
                    // ignored.
                    String[] split = line.split("%%%");
                    if (split.length >= 2 && !TextUtils.isEmpty(split[0]) && !TextUtils.isEmpty(split[1])) {
                        PerfRecord record = parseRecord(split[0]);
                        long[] pair;
                        // A line is kept only when both its key and its pair parse; otherwise
                        // record is cleared and the line dropped.
                        if (record != null && (pair = parseLongPair(split[1])) != null) {
                            record.count = pair[0];
                            record.value = pair[1];
                        } else {
                            record = null;
                        }
                        if (record != null) {
                            // The list holds each record's serialize() output, not the raw file
                            // line.
                            list.add(record.serialize());
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            } finally {
                if (fileLock != null && fileLock.isValid()) {
                    try {
                        fileLock.release();
                    } catch (IOException e) {
                        Logger.logException(e);
                    }
                }
                IoUtils.closeQuietly(randomAccessFile);
                IoUtils.closeQuietly(bufferedReader);
                if (file != null) {
                    // The lock file is removed after reading; writePerf calls prepareFile on it
                    // again before locking.
                    file.delete();
                }
            }
        }
        return list;
    }

    /**
     * Writes nothing for an empty map, leaving any existing file in place; otherwise it deletes
     * and rewrites the whole file in HashMap iteration order.
     */
    private static void writeMap(String path, HashMap<String, String> entries) {
        if (!TextUtils.isEmpty(path) && entries != null) {
            if (entries.size() != 0) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                BufferedWriter bufferedWriter = null;
                try {
                    bufferedWriter = new BufferedWriter(new FileWriter(file));
                    for (String key : entries.keySet()) {
                        bufferedWriter.write(key + "%%%" + entries.get(key));
                        bufferedWriter.newLine();
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                } finally {
                    IoUtils.closeQuietly(bufferedWriter);
                }
            }
        }
    }

    // Merges the items into the stored totals, adding count and value to any existing entry with the same key.
    public static void writePerf(String path, PerfItem[] items) {
        // An empty array or empty path does nothing.
        if (items.length > 0 && !TextUtils.isEmpty(path)) {
            FileLock fileLock = null;
            RandomAccessFile randomAccessFile = null;
            try {
                File file = new File(path + ".lock");
                IoUtils.prepareFile(file);
                randomAccessFile = new RandomAccessFile(file, "rw");
                fileLock = randomAccessFile.getChannel().lock();
                // Reading, merging and writing all happen under the lock, so other holders of the
                // same lock file never see a half-merged state.
                HashMap<String, String> entries = readMap(path);
                for (PerfItem perfItem : items) {
                    if (perfItem != null) {
                        String key = toKey(perfItem);
                        long count = perfItem.count;
                        long value = perfItem.value;
                        // Items with an empty key, a count of zero or less, or a negative value
                        // are skipped.
                        if (!TextUtils.isEmpty(key) && count > 0 && value >= 0) {
                            String stored = entries.get(key);
                            StringBuilder stringBuilder;
                            // A new key stores the item's own pair, e.g. count 2 and value 150
                            // give "2#150".
                            if (TextUtils.isEmpty(stored)) {
                                stringBuilder = new StringBuilder();
                                stringBuilder.append(count);
                                stringBuilder.append("#");
                                stringBuilder.append(value);
                            } else {
                                long[] storedPair = parseLongPair(stored);
                                // An unparsable or out-of-range stored pair is replaced by the
                                // item's own pair; value is still unchanged when appended below.
                                if (storedPair == null || storedPair[0] <= 0 || storedPair[1] < 0) {
                                    stringBuilder = new StringBuilder();
                                    stringBuilder.append(count);
                                    stringBuilder.append("#");
                                } else {
                                    // Example: stored "3#300" plus an item with count 2 and value
                                    // 150 becomes "5#450".
                                    value += storedPair[1];
                                    stringBuilder = new StringBuilder();
                                    stringBuilder.append(count + storedPair[0]);
                                    stringBuilder.append("#");
                                }
                                stringBuilder.append(value);
                            }
                            entries.put(key, stringBuilder.toString());
                        }
                    }
                }
                writeMap(path, entries);
            } catch (Throwable th) {
                // Any Throwable, including errors, only logs a fixed message; the file keeps
                // whatever was last written.
                Logger.logMessage("failed to write perf to file ");
            } finally {
                if (fileLock != null && fileLock.isValid()) {
                    try {
                        fileLock.release();
                    } catch (IOException e) {
                        Logger.logException(e);
                    }
                }
                IoUtils.closeQuietly(randomAccessFile);
            }
        }
    }

    private static long[] parseLongPair(String pair) {
        long[] result = new long[2];
        try {
            String[] split = pair.split("#");
            // With fewer than two "#" parts the result is null, so readRecords drops the line.
            if (split.length >= 2) {
                // Parts are trimmed before parsing, so " 4 # 9 " gives [4, 9]; a
                // NumberFormatException is logged and yields null.
                result[0] = Long.parseLong(split[0].trim());
                result[1] = Long.parseLong(split[1].trim());
                return result;
            }
            return null;
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Keeps lines with a non-empty key and a non-empty pair; a later line with the same key
     * replaces an earlier one. The pair is not validated here, since writePerf checks it.
     */
    private static HashMap<String, String> readMap(String path) {
        HashMap<String, String> entries = new HashMap<>();
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader(path));
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    String[] split = line.split("%%%");
                    if (split.length >= 2 && !TextUtils.isEmpty(split[0])) {
                        if (!TextUtils.isEmpty(split[1])) {
                            entries.put(split[0], split[1]);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            } finally {
                IoUtils.closeQuietly(bufferedReader);
            }
        }
        return entries;
    }

    private static PerfRecord parseRecord(String key) {
        PerfRecord perfRecord = null;
        try {
            String[] split = TextUtils.isEmpty(key) ? null : key.split("#");
            // The key needs at least four non-empty "#" parts; extra parts are ignored.
            if (split == null || split.length < 4 || TextUtils.isEmpty(split[0])) {
                return null;
            }
            if (TextUtils.isEmpty(split[1]) || TextUtils.isEmpty(split[2])) {
                return null;
            }
            if (TextUtils.isEmpty(split[3])) {
                return null;
            }
            perfRecord = new PerfRecord();
            // type, code and subCode must parse as int; a failure logs a message and returns null.
            perfRecord.type = Integer.parseInt(split[0]);
            perfRecord.tag = split[1];
            perfRecord.code = Integer.parseInt(split[2]);
            perfRecord.subCode = Integer.parseInt(split[3]);
            return perfRecord;
        } catch (Exception e) {
            Logger.logMessage("parse per key error");
        }
        return null;
    }
}
