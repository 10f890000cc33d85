/*
 * Tracks a print job for one target with progress counters, an error count, an error cap
 * MAX_ERR_CNT of 2 and a payload. Equality and hash depend only on tarId.
 */
package com.pelvelio.zingmsg.domain;

public class PrinterTaskInfo {

    public static final int MAX_ERR_CNT = 2;

    public String tarType;
    public String tarId;

    //该job处理的进度
    public int nowProcCnt = 1;
    //可以决定进度
    public int nowEndCnt = 0;
    //已经处理时错误的次数
    public int errCnt = 0;

    public String pb;

    @Override
    public boolean equals(Object obj) {
        PrinterTaskInfo b = (PrinterTaskInfo) obj;
        return tarId.equals(b.tarId);
    }

    @Override
    public int hashCode() {
        int result = tarId.hashCode();
        result = 31 * result + tarId.hashCode();
        return result;
    }
}
