/*
 * Packs the DCP state of the vbuckets one connector ingests into a single byte array, in the
 * layout described below. A vbid-to-index table lets an entry's uuid and snapshot end be written
 * by vbid. The constructor writes the header and the vbids, and setUuid and setSnapshotEndSeq fill
 * the rest. getBytes returns the array itself, so later setter calls show through it.
 */
package com.couchbase.analytics.runtime;

import java.util.Arrays;

import org.apache.hyracks.data.std.primitive.LongPointable;
import org.apache.hyracks.data.std.primitive.ShortPointable;

public class ConnectorPartialDcpState {
    /*
     * bytes 0:1: total number of all vbids in the bucket
     * bytes 2:3: total number of vbids being ingested
     * bytes 4:((n*2)+3): the vbids being ingested
     * bytes ((n*2)+4):((n*10)+3): the assigned/estimated uuid for a vbid
     * bytes ((n*10)+4):((n*18)+3): the snapshot_end seq# for a vbid
     */
    private final short[] partitions;
    /**
     * Indexed by vbid over all bucket partitions; -1 marks a vbid this connector does not ingest.
     */
    private final int[] partitionToIndex;
    private final byte[] state;

    public ConnectorPartialDcpState(int numTotalPartitions, short[] partitions) {
        // Counts are stored as shorts in the header, hence the Short.MAX_VALUE limit.
        if (partitions.length > Short.MAX_VALUE) {
            throw new IllegalArgumentException("Number of partitions can't be greater than " + Short.MAX_VALUE);
        } else if (partitions.length > numTotalPartitions) {
            throw new IllegalArgumentException("Number of partitions " + partitions.length
                    + " can't be greater than number of total partitions " + numTotalPartitions);
        }
        this.partitions = partitions;
        partitionToIndex = new int[numTotalPartitions];
        Arrays.fill(partitionToIndex, -1);
        // Size is 4 + 18n bytes. For n = 2 that is 40, with the vbids at 4 and 6, the uuids at 8
        // and 16, and the snapshot ends at 24 and 32.
        state = new byte[(2 * 2) + (entrySize() * partitions.length)];
        ShortPointable.setShort(state, 0, (short) numTotalPartitions);
        ShortPointable.setShort(state, 2, (short) partitions.length);
        for (int i = 0; i < partitions.length; i++) {
            // Each vbid must be below numTotalPartitions, or this index throws
            // ArrayIndexOutOfBoundsException.
            partitionToIndex[partitions[i]] = i;
            setPartitionId(i, partitions[i]);
        }
    }

    public void setPartitionId(int i, short partition) {
        int offset = getPartitionIdOffset(i);
        ShortPointable.setShort(state, offset, partition);
    }

    public static int entrySize() {
        return partitionSize() + uuidSize() + endSeqSize();
    }

    public static int partitionSize() {
        return 2;
    }

    public static int uuidSize() {
        return 8;
    }

    public static int endSeqSize() {
        return 8;
    }

    public short getNumberOfAllPartitions() {
        return ShortPointable.getShort(state, 0);
    }

    public short getNumberOfPartitions() {
        return ShortPointable.getShort(state, 2);
    }

    /**
     * Returns -1 for a vbid in the bucket that this connector does not ingest.
     */
    public int getPartitionIndex(short vbid) {
        return partitionToIndex[vbid];
    }

    public void setUuid(short vbid, long uuid) {
        // The vbid must be one passed to the constructor; its index picks the entry within the
        // uuid block.
        int index = partitionToIndex[vbid];
        int offset = getUuidOffset(index);
        LongPointable.setLong(state, offset, uuid);
    }

    public void setSnapshotEndSeq(short vbid, long snapshotEnd) {
        int index = partitionToIndex[vbid];
        int offset = getSnapshotEndSeqOffset(index);
        LongPointable.setLong(state, offset, snapshotEnd);
    }

    private int getPartitionIdOffset(int index) {
        return 4 + (partitionSize() * index);
    }

    private int getUuidOffset(int index) {
        // Sections are laid out by partitions.length, which equals the count in the header.
        return 4 + (partitionSize() * partitions.length) + (uuidSize() * index);
    }

    private int getSnapshotEndSeqOffset(int index) {
        return 4 + (partitionSize() * partitions.length) + (uuidSize() * partitions.length) + (endSeqSize() * index);
    }

    public byte[] getBytes() {
        return state;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        // Output is JSON-shaped text listing every entry with its vbid, uuid and snapshot end.
        str.append("{ \"class\" : \"").append(getClass().getSimpleName()).append("\", \"all-partitions\" : ")
                .append(getNumberOfAllPartitions()).append(", \"partitions\" : [ ");
        final int numPartitions = partitions.length;
        for (int i = 0; i < numPartitions; i++) {
            if (i > 0) {
                str.append(", ");
            }
            str.append("{ \"partition\" : ").append(getPartitionId(i)).append(", \"uuid\" : ")
                    .append(getPartitionUuid(i)).append(", \"snapshot-end\" : ").append(getSnapshotEndSeq(i))
                    .append(" }");
        }
        return str.append(" ] }").toString();
    }

    private long getPartitionUuid(int i) {
        int offset = getUuidOffset(i);
        return LongPointable.getLong(state, offset);
    }

    private long getSnapshotEndSeq(int i) {
        int offset = getSnapshotEndSeqOffset(i);
        return LongPointable.getLong(state, offset);
    }

    public short getPartitionId(int i) {
        int offset = getPartitionIdOffset(i);
        return ShortPointable.getShort(state, offset);
    }
}
