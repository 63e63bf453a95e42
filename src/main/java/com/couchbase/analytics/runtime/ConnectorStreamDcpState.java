/*
 * Holds one 8-byte snapshot end sequence number per tracked partition in a flat byte array, with a
 * partition's slot given by its position in the constructor's array. The constructor maps each
 * partition id to that position. setSnapshotEndSeq writes through the map, bytes hands out the
 * array itself, and toString reads values back for the ids the map holds.
 */
package com.couchbase.analytics.runtime;

import com.couchbase.analytics.lang.IngestionJobUtil;

import it.unimi.dsi.fastutil.shorts.ShortSet;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;

import org.apache.hyracks.data.std.primitive.LongPointable;

public class ConnectorStreamDcpState {
    /**
     * Indexed by partition id, so ids must be below numTotalPartitions; holds the slot position,
     * or -1 for an id that is not tracked.
     */
    private final int[] partitionToIndex;
    private final byte[] state;

    public ConnectorStreamDcpState(int numTotalPartitions, short[] partitions) {
        if (partitions.length > Short.MAX_VALUE) {
            throw new IllegalArgumentException("Number of partitions can't be greater than " + Short.MAX_VALUE);
        }
        if (partitions.length > numTotalPartitions) {
            throw new IllegalArgumentException("Number of partitions " + partitions.length
                    + " can't be greater than number of total partitions " + numTotalPartitions);
        }
        partitionToIndex = new int[numTotalPartitions];
        Arrays.fill(partitionToIndex, -1);
        // There is no header, only the entries, so the array length alone gives the partition
        // count; e.g. 4 partitions take 32 bytes.
        state = new byte[partitions.length * entrySize()];
        for (int i = 0; i < partitions.length; i++) {
            // The order is not checked; an id's position in partitions decides its slot.
            partitionToIndex[partitions[i]] = i;
        }
    }

    public static int entrySize() {
        return endSeqSize();
    }

    public static int endSeqSize() {
        return Long.BYTES;
    }

    public short getNumberOfPartitions() {
        // E.g. 32 bytes / 8 = 4 partitions.
        return (short) (state.length / entrySize());
    }

    public int getPartitionIndex(short partition) {
        return partitionToIndex[partition];
    }

    public void setSnapshotEndSeq(short partition, long snapshotEnd) {
        int index = partitionToIndex[partition];
        int offset = getSnapshotEndSeqOffset(index);
        LongPointable.setLong(state, offset, snapshotEnd);
    }

    private int getSnapshotEndSeqOffset(int index) {
        // Slot i starts at 8 * i, so index 2 covers bytes 16 to 23.
        return endSeqSize() * index;
    }

    public byte[] bytes() {
        // Returns the backing array, not a copy, so writes by callers change this state.
        return state;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        final ShortSet vbids = IngestionJobUtil.extractVbucketsFromIndex(partitionToIndex);
        builder.append("numPartitions=").append(vbids.size()).append(" [");
        builder.append('[');
        IngestionJobUtil.consolidateAppendVbucketStates(vbids.iterator(), this::getSnapshotEndSeq, Function.identity(), builder);
        builder.append(']');
        return builder.toString();
    }

    private Optional<Long> getSnapshotEndSeq(short i) {
        int partitionIndex = getPartitionIndex(i);
        // An untracked id is reported as empty instead of reading a slot.
        if (partitionIndex == -1) {
            return Optional.empty();
        }
        int offset = getSnapshotEndSeqOffset(partitionIndex);
        return Optional.of(LongPointable.getLong(state, offset));
    }
}
