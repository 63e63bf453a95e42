/*
 * Reads a packed byte array without copying it: a short at offset 0 and a partition count n at
 * offset 2, followed by n short partition ids, n long uuids, n long snapshot-end sequences and n
 * long sequences. With n = 2, the ids sit at 4 and 6, the uuids at 8 and 16, the snapshot ends at
 * 24 and 32, and the sequences at 40 and 48. reset points the same reader at another array.
 */
package com.couchbase.analytics.runtime;

import org.apache.hyracks.data.std.primitive.LongPointable;
import org.apache.hyracks.data.std.primitive.ShortPointable;

public class ReceiverPartialDcpBucketState {
    private byte[] state;

    public ReceiverPartialDcpBucketState(byte[] state) {
        this.state = state;
    }

    public void reset(byte[] state) {
        this.state = state;
    }

    public short getNumberOfAllPartitions() {
        return ShortPointable.getShort(state, 0);
    }

    public short getNumberOfPartitions() {
        return ShortPointable.getShort(state, 2);
    }

    public short getPartitionId(int index) {
        return ShortPointable.getShort(state, getPartitionIdOffset(index));
    }

    public long getPartitionUuid(int index) {
        return LongPointable.getLong(state, getUuidOffset(index));
    }

    public long getPartitionSeq(int index) {
        return LongPointable.getLong(state, getSeqOffset(index));
    }

    private int getPartitionIdOffset(int index) {
        return (4 + (2 * index));
    }

    private int getUuidOffset(int index) {
        short numPartitions = getNumberOfPartitions();
        return (4 + (2 * numPartitions) + (8 * index));
    }

    /**
     * The sequences come after the ids, the uuids and the snapshot ends, so they skip 2 + 8 + 8
     * bytes per partition.
     */
    private int getSeqOffset(int index) {
        short numPartitions = getNumberOfPartitions();
        return (4 + ((2 + 8 + 8) * numPartitions) + (8 * index));
    }

    private int getSnapshotEndSeqOffset(int index) {
        short numPartitions = getNumberOfPartitions();
        return (4 + ((2 + 8) * numPartitions) + (8 * index));
    }

    public long getPartitionSnapshotEndSequence(int index) {
        return LongPointable.getLong(state, getSnapshotEndSeqOffset(index));
    }

}
