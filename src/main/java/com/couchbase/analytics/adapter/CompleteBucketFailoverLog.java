/*
 * Copies the failover log of every partition in a DCP session state into a serializable array
 * indexed by partition number, so it can be stored or shipped apart from the session. toString
 * renders all partitions as one JSON-like history list.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.client.dcp.state.SessionState;

import java.io.Serializable;

public class CompleteBucketFailoverLog implements Serializable {
    private static final long serialVersionUID = 1L;
    private final CompletePartitionFailoverLog[] partitionFailoverLogs;

    public CompleteBucketFailoverLog(SessionState sessionState) {
        // The array length is fixed by the session's partition count at construction; later
        // session changes are not seen.
        partitionFailoverLogs = new CompletePartitionFailoverLog[sessionState.getNumOfPartitions()];
        for (int i = 0; i < partitionFailoverLogs.length; i++) {
            partitionFailoverLogs[i] = new CompletePartitionFailoverLog(sessionState.get(i));
        }
    }

    public int getNumOfBucketPartitions() {
        return partitionFailoverLogs.length;
    }

    /**
     * The index is used as is, so a value outside 0 to getNumOfBucketPartitions() - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public CompletePartitionFailoverLog getBucketPartitionFailoverLog(int i) {
        return partitionFailoverLogs[i];
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{ \"class\" : \"" + this.getClass().getSimpleName() + "\", \"history\" : ");
        builder.append("[ ");
        for (int i = 0; i < partitionFailoverLogs.length; i++) {
            if (i != 0) {
                builder.append(", ");
            }
            builder.append(partitionFailoverLogs[i]);
        }

        builder.append(" ] }");
        return builder.toString();
    }
}
