// Stand-in for the push SDK's perf record, written from PerfFiles' calls and its file's line form.
package com.xiaomi.perf.data;

public class PerfRecord {
    public int type;
    public String tag;
    public int code;
    public int subCode;
    public long count;
    public long value;

    /** The record in the perf file's own line form: "type#tag#code#subCode%%%count#value". */
    public String serialize() {
        return type + "#" + tag + "#" + code + "#" + subCode + "%%%" + count + "#" + value;
    }
}
