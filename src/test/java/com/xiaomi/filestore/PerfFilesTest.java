/*
 * Checks PerfFiles' counter file, where each line holds type#tag#code#subCode%%%count#value.
 * writePerf merges items into the file and sums count and value for lines with the same key;
 * readRecords returns the lines that parse in full. Items with a zero count or a negative value
 * are skipped, and a stored line whose numbers do not parse is replaced by the new item.
 */
package com.xiaomi.filestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xiaomi.perf.data.PerfItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PerfFilesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static PerfItem item(String tag, long count, long value) {
        PerfItem item = new PerfItem();
        // Type, code and subCode are fixed, so only the tag tells keys apart.
        item.type = 1;
        item.tag = tag;
        item.code = 2;
        item.subCode = 3;
        item.count = count;
        item.value = value;
        return item;
    }

    private String file(String... lines) throws Exception {
        File file = folder.newFile();
        // Writes one line for each argument.
        Files.write(file.toPath(), Arrays.asList(lines));
        return file.getPath();
    }

    private static HashSet<String> lines(String path) throws Exception {
        // A set, because the order of lines in the file is not asserted.
        return new HashSet<>(Files.readAllLines(new File(path).toPath()));
    }

    @Test
    public void writePerfSumsEachKeyOnItsOwnLine() throws Exception {
        // The perf directory does not exist yet, so writePerf must create it.
        String path = new File(folder.getRoot(), "perf/counters").getPath();
        PerfFiles.writePerf(path, new PerfItem[]{item("net", 3, 120)});
        PerfFiles.writePerf(path, new PerfItem[]{item("net", 2, 80), item("db", 1, 7)});

        // net sums to 3+2=5 counts and 120+80=200 value; db appears once with its own values.
        assertEquals(new HashSet<>(Arrays.asList("1#net#2#3%%%5#200", "1#db#2#3%%%1#7")), lines(path));
    }

    @Test
    public void readRecordsGivesEachRecordAsSerialized() throws Exception {
        String path = new File(folder.getRoot(), "counters").getPath();
        PerfFiles.writePerf(path, new PerfItem[]{item("net", 3, 120), item("db", 1, 7)});

        List<String> records = PerfFiles.readRecords(path);

        // Records come back in the same form PerfItem.serialize() produces.
        assertEquals(new HashSet<>(Arrays.asList(item("net", 3, 120).serialize(), item("db", 1, 7).serialize())),
            new HashSet<>(records));
        assertEquals(2, records.size());
    }

    @Test
    public void writePerfSkipsBadItemsAndReplacesBadStoredEntries() throws Exception {
        String path = file("1#net#2#3%%%x#5", "1#db#2#3%%%4#9");
        PerfFiles.writePerf(path, new PerfItem[]{item("net", 2, 8), item("db", 0, 1), item("db", 1, -1)});
        // The stored net count "x" does not parse, so the new 2#8 replaces it rather than adding
        // to it; both db items are skipped (count 0, value -1), so db keeps 4#9.
        assertEquals(new HashSet<>(Arrays.asList("1#net#2#3%%%2#8", "1#db#2#3%%%4#9")), lines(path));

        // An empty array leaves the file as it was.
        PerfFiles.writePerf(path, new PerfItem[0]);
        assertEquals(new HashSet<>(Arrays.asList("1#net#2#3%%%2#8", "1#db#2#3%%%4#9")), lines(path));
    }

    @Test
    public void readRecordsDropsBadLines() throws Exception {
        String path = file("1#net#2#3%%%4#9", "1#net#2#3", "%%%4#9", "1#net#2#3%%%", "1#net#2%%%4#9",
            "x#net#2#3%%%4#9", "1#net#x#3%%%4#9", "1#net#2#x%%%4#9", "1#net#2#3%%%4#x");

        assertEquals(Arrays.asList("1#net#2#3%%%4#9"), PerfFiles.readRecords(path));
        // An empty path or a missing file gives an empty list.
        assertTrue(PerfFiles.readRecords("").isEmpty());
        assertTrue(PerfFiles.readRecords(new File(folder.getRoot(), "missing").getPath()).isEmpty());
    }
}
