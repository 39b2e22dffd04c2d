// Stand-in for the push SDK's perf item: a PerfRecord handed to PerfFiles.writePerf.
package com.xiaomi.perf.data;

public class PerfItem extends PerfRecord {
}
