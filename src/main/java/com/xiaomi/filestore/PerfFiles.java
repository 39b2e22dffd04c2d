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
    public static String toKey(PerfRecord perfRecord) {
        return perfRecord.type + "#" + perfRecord.tag + "#" + perfRecord.code + "#" + perfRecord.subCode;
    }

    // Each line is "type#tag#code#subCode%%%count#value"; the file is read under a lock held on "<path>.lock".
    public static List<String> readRecords(String str) {
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(str) && new File(str).exists()) {
            FileLock fileLock = null;
            File file = null;
            RandomAccessFile randomAccessFile = null;
            BufferedReader bufferedReader = null;
            try {
                file = new File(str + ".lock");
                IoUtils.prepareFile(file);
                randomAccessFile = new RandomAccessFile(file, "rw");
                fileLock = randomAccessFile.getChannel().lock();
                bufferedReader = new BufferedReader(new FileReader(str));
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    String[] split = readLine.split("%%%");
                    // Lines without the "%%%" separator or with an empty key or value half are
                    // skipped rather than failing the whole read.
                    if (split.length >= 2 && !TextUtils.isEmpty(split[0]) && !TextUtils.isEmpty(split[1])) {
                        PerfRecord parseRecord = parseRecord(split[0]);
                        long[] parseLongPair;
                        // A record is kept only when both the key and the count#value pair parse;
                        // either failure drops the line.
                        if (parseRecord != null && (parseLongPair = parseLongPair(split[1])) != null) {
                            parseRecord.count = parseLongPair[0];
                            parseRecord.value = parseLongPair[1];
                        } else {
                            parseRecord = null;
                        }
                        if (parseRecord != null) {
                            // Lines are re-serialized from the parsed record, so callers never see
                            // the raw stored text.
                            list.add(parseRecord.serialize());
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
                    // The lock file is deleted after every read, so the next reader or writer
                    // recreates it through prepareFile.
                    file.delete();
                }
            }
        }
        // Returns an empty list when the path is empty, the file is missing, or the lock cannot be
        // taken; a failure mid-file keeps the records parsed before it.
        return list;
    }

    private static void writeMap(String str, HashMap<String, String> hashMap) {
        if (!TextUtils.isEmpty(str) && hashMap != null) {
            // An empty map writes nothing and leaves the existing file untouched, unlike a
            // non-empty map, which replaces it.
            if (hashMap.size() != 0) {
                File file = new File(str);
                if (file.exists()) {
                    // The file is deleted and rewritten in full from the map; callers must already
                    // hold the lock, or another process's update between read and write is lost.
                    file.delete();
                }
                BufferedWriter bufferedWriter = null;
                try {
                    bufferedWriter = new BufferedWriter(new FileWriter(file));
                    for (String str2 : hashMap.keySet()) {
                        bufferedWriter.write(str2 + "%%%" + hashMap.get(str2));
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
    public static void writePerf(String str, PerfItem[] perfItemArr) {
        if (perfItemArr.length > 0 && !TextUtils.isEmpty(str)) {
            FileLock fileLock = null;
            RandomAccessFile randomAccessFile = null;
            try {
                File file = new File(str + ".lock");
                IoUtils.prepareFile(file);
                randomAccessFile = new RandomAccessFile(file, "rw");
                fileLock = randomAccessFile.getChannel().lock();
                HashMap<String, String> hashMap = readMap(str);
                for (PerfItem perfItem : perfItemArr) {
                    if (perfItem != null) {
                        String key = toKey(perfItem);
                        long j = perfItem.count;
                        long j2 = perfItem.value;
                        // Items with a count of zero or less or a negative value are ignored and
                        // never reach the file.
                        if (!TextUtils.isEmpty(key) && j > 0 && j2 >= 0) {
                            String str2 = hashMap.get(key);
                            StringBuilder stringBuilder;
                            if (TextUtils.isEmpty(str2)) {
                                stringBuilder = new StringBuilder();
                                stringBuilder.append(j);
                                stringBuilder.append("#");
                                stringBuilder.append(j2);
                            } else {
                                long[] parseLongPair = parseLongPair(str2);
                                // A stored entry that fails to parse or holds a non-positive count
                                // or a negative value is overwritten by this item alone rather
                                // than summed.
                                if (parseLongPair == null || parseLongPair[0] <= 0 || parseLongPair[1] < 0) {
                                    stringBuilder = new StringBuilder();
                                    stringBuilder.append(j);
                                    stringBuilder.append("#");
                                } else {
                                    // Counts and values are summed per key, for example stored
                                    // "3#120" plus an item with count 2 and value 80 gives
                                    // "5#200". The sums are plain long additions with no overflow
                                    // check.
                                    j2 += parseLongPair[1];
                                    stringBuilder = new StringBuilder();
                                    stringBuilder.append(j + parseLongPair[0]);
                                    stringBuilder.append("#");
                                }
                                stringBuilder.append(j2);
                            }
                            hashMap.put(key, stringBuilder.toString());
                        }
                    }
                }
                // Written while the lock is still held, so the read-merge-write cycle is atomic
                // with respect to other writers using the same lock file.
                writeMap(str, hashMap);
            } catch (Throwable th) {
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

    private static long[] parseLongPair(String str) {
        long[] jArr = new long[2];
        try {
            String[] split = str.split("#");
            // With fewer than two "#" parts the result is null, so readRecords drops the line.
            if (split.length >= 2) {
                jArr[0] = Long.parseLong(split[0].trim());
                jArr[1] = Long.parseLong(split[1].trim());
                return jArr;
            }
            return null;
        } catch (Exception e) {
            Logger.logException(e);
            // Any number that fails to parse makes the whole pair null.
            return null;
        }
    }

    private static HashMap<String, String> readMap(String str) {
        HashMap<String, String> hashMap = new HashMap<>();
        if (!TextUtils.isEmpty(str) && new File(str).exists()) {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader(str));
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    String[] split = readLine.split("%%%");
                    if (split.length >= 2 && !TextUtils.isEmpty(split[0])) {
                        if (!TextUtils.isEmpty(split[1])) {
                            hashMap.put(split[0], split[1]);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            } finally {
                IoUtils.closeQuietly(bufferedReader);
            }
        }
        return hashMap;
    }

    private static PerfRecord parseRecord(String str) {
        PerfRecord perfRecord = null;
        try {
            String[] split = TextUtils.isEmpty(str) ? null : str.split("#");
            if (split == null || split.length < 4 || TextUtils.isEmpty(split[0])) {
                return null;
            }
            // All four "#" fields must be non-empty; type, code and subCode must also parse as
            // int, or the method returns null.
            if (TextUtils.isEmpty(split[1]) || TextUtils.isEmpty(split[2])) {
                return null;
            }
            if (TextUtils.isEmpty(split[3])) {
                return null;
            }
            perfRecord = new PerfRecord();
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
