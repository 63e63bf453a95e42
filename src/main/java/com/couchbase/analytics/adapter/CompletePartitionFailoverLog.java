/*
 * Holds one partition's failover log as a flat serializable array of longs, with entry i's UUID at
 * slot 2i and its sequence number at slot 2i + 1. It is filled once from a PartitionState and then
 * only read.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.client.dcp.state.FailoverLogEntry;
import com.couchbase.client.dcp.state.PartitionState;

import java.io.Serializable;

public class CompletePartitionFailoverLog implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long[] history;

    public CompletePartitionFailoverLog(PartitionState pState) {
        // Two longs per entry: a 3-entry log gives length 6, with entry 2 at slots 4 and 5.
        history = new long[pState.getFailoverLogSize() * 2];
        for (int i = 0; i < pState.getFailoverLogSize(); i++) {
            FailoverLogEntry entry = pState.getFailoverLog(i);
            int offset = getOffset(i);
            history[offset] = entry.getUuid();
            history[offset + 1] = entry.getSeqno();
        }
    }

    private int getOffset(int i) {
        return i * 2;
    }

    /**
     * Halves the array length to recover the entry count, so 6 slots give 3 entries.
     */
    public int getSize() {
        return history.length / 2;
    }

    /**
     * No range check is made; an index at or past getSize() runs off the array.
     */
    public long getUuid(int index) {
        int offset = getOffset(index);
        return history[offset];
    }

    public long getSeq(int index) {
        int offset = getOffset(index);
        return history[offset + 1];
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(" {\"failover-log\": [ ");
        int size = getSize();
        for (int i = 0; i < size; i++) {
            long uuid = getUuid(i);
            long seq = getSeq(i);
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(" {\"uuid\" : ").append(uuid).append(", \"seq\" : ").append(seq).append(" }");
        }
        builder.append(" ] }");
        return builder.toString();
    }
}
