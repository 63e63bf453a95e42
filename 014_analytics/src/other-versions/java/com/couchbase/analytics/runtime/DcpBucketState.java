/*
 * Keeps a bucket's per-partition DCP progress (uuid, sequence number and snapshot end sequence) in
 * one byte array of 8-byte longs split into three equal sections: all uuids, then all seqs, then
 * all snapshot end seqs. The partition count is derived from the array length. update only moves
 * seq values forward, min and max pick the per-partition extreme by seq, isWithin checks a state
 * against the source's failover logs, and diff sums seq gaps between two states. getBytes returns
 * the backing array itself, not a copy.
 */
package com.couchbase.analytics.runtime;

import com.couchbase.analytics.adapter.CompleteBucketFailoverLog;
import com.couchbase.analytics.adapter.CompletePartitionFailoverLog;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.hyracks.data.std.primitive.LongPointable;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DcpBucketState implements Serializable {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final long INVALID = -1;
    private static final long serialVersionUID = 1L;
    private static final int ENTRY_CHAR_SIZE = String.valueOf(Long.MIN_VALUE).length() * 2 + 4 + 4;
    private final byte[] state;
    /**
     * Byte offset where the seq section starts: a third of the array. For 1024 partitions the
     * array is 24576 bytes, so seqOffset is 8192 and snapshotEndSeqOffset is 16384.
     */
    private final int seqOffset;
    private final int snapshotEndSeqOffset;

    /**
     * Wraps the given array without copying; its length must be a multiple of 24 for the three
     * sections to line up with whole partitions.
     */
    public DcpBucketState(byte[] state) {
        this.state = state;
        this.seqOffset = state.length / 3;
        this.snapshotEndSeqOffset = 2 * seqOffset;
    }

    public DcpBucketState(int numOfPartitions) {
        // Zero-filled, so every partition starts at uuid 0, seq 0 and snapshot end 0.
        this.state = new byte[numOfPartitions * 8 * 3];
        this.seqOffset = state.length / 3;
        this.snapshotEndSeqOffset = 2 * seqOffset;
    }

    public byte[] getBytes() {
        return state;
    }

    public long getUuid(short vbid) {
        int offset = offset(vbid);
        return get(offset);
    }

    public long getSeq(short vbid) {
        int offset = offset(vbid) + seqOffset;
        return get(offset);
    }

    public long getSnapshotEndSeq(short vbid) {
        int offset = offset(vbid) + snapshotEndSeqOffset;
        return get(offset);
    }

    /**
     * Takes an absolute byte offset into the array, not a partition index.
     */
    public long get(int offset) {
        return LongPointable.getLong(state, offset);
    }

    public void setUuid(short vbid, long uuid) {
        int offset = offset(vbid);
        LongPointable.setLong(state, offset, uuid);
    }

    public void setSeq(short vbid, long seq) {
        int offset = offset(vbid) + seqOffset;
        LongPointable.setLong(state, offset, seq);
    }

    public void setSnapshotEndSeq(short vbid, long snapshotEndSeq) {
        int offset = offset(vbid) + snapshotEndSeqOffset;
        LongPointable.setLong(state, offset, snapshotEndSeq);
    }

    /**
     * The uuid is taken whenever it is positive, but seq and snapshot end only move forward: a
     * stored seq of 100 stays 100 if 90 arrives, even though the uuid may still be replaced.
     */
    public void update(short vbid, long uuid, long seq, long snapshotEnd) {
        int offset = offset(vbid);
        if (uuid > 0) {
            LongPointable.setLong(state, offset, uuid);
        }
        long prevSeq = LongPointable.getLong(state, offset + seqOffset);
        if (seq > prevSeq) {
            LongPointable.setLong(state, offset + seqOffset, seq);
        }
        long prevSnapshotEnd = LongPointable.getLong(state, offset + snapshotEndSeqOffset);
        if (snapshotEnd > prevSnapshotEnd) {
            LongPointable.setLong(state, offset + snapshotEndSeqOffset, snapshotEnd);
        }
    }

    /**
     * Unlike update, writes all three values unconditionally, so values may move backward.
     */
    private void overwrite(short vbid, long uuid, long seq, long snapshotEndSeq) {
        int offset = offset(vbid);
        LongPointable.setLong(state, offset, uuid);
        LongPointable.setLong(state, offset + seqOffset, seq);
        LongPointable.setLong(state, offset + snapshotEndSeqOffset, snapshotEndSeq);
    }

    /**
     * Position inside one section; partition 5 gives 40, and callers add seqOffset or
     * snapshotEndSeqOffset to reach the other sections.
     */
    private int offset(short partition) {
        return partition * Long.BYTES;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        int numPartitions = getNumOfPartitions();
        for (short i = 0; i < numPartitions; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append('"').append(i).append(':').append(getUuid(i)).append(',').append(getSeq(i)).append(',')
                    .append(getSnapshotEndSeq(i)).append('"');
        }
        builder.append(']');
        return builder.toString();
    }

    /**
     * Index i is a position in the partial state, and the real partition id is read from it;
     * entries whose uuid is not positive are skipped.
     */
    public void update(ReceiverPartialDcpBucketState partialState) {
        int numPartitions = partialState.getNumberOfPartitions();
        for (short i = 0; i < numPartitions; i++) {
            short vbucket = partialState.getPartitionId(i);
            long uuid = partialState.getPartitionUuid(i);
            if (uuid > 0) {
                update(vbucket, uuid, partialState.getPartitionSeq(i),
                        partialState.getPartitionSnapshotEndSequence(i));
            }
        }
    }

    public int getNumOfPartitions() {
        // For example, seqOffset 8192 divided by 8 gives 1024 partitions.
        return seqOffset / Long.BYTES;
    }

    public int getSeqOffset() {
        return seqOffset;
    }

    public DcpBucketState copy() {
        // Copies the array, so changes to the copy do not affect this state.
        return new DcpBucketState(Arrays.copyOf(state, state.length));
    }

    /**
     * Marks every partition with uuid 0 and both seq values set to -1; isInvalid then detects this
     * marker.
     */
    public void invalidate() {
        int size = getNumOfPartitions();
        if (size == 0) {
            throw new IllegalStateException("Can't invalidate a dcp state of size 0");
        }
        for (short i = 0; i < size; i++) {
            overwrite(i, 0L, INVALID, INVALID);
        }
    }

    public boolean isInvalid() {
        // Checks only partition 0's seq, so it needs at least one partition.
        return getSeq((short) 0) == INVALID;
    }

    /**
     * For each partition, keeps whichever side has the lower seq, taking all three values from the
     * other state when its seq is lower. For example, a stored seq of 50 against 30 takes the
     * other side's uuid, 30 and its snapshot end. An empty other state zeroes this one.
     */
    public void min(DcpBucketState other) {
        if (other == this) {
            return;
        }

        // other can be empty
        if (other.getNumOfPartitions() == 0) {
            if (getNumOfPartitions() > 0) {
                zeroOut();
            }
            return;
        }

        // this can never be empty
        int size = getNumOfPartitions();
        // The offset walks the seq section directly, 8 bytes per partition, and the same offset is
        // used on the other state, so both must have the same partition count.
        int offset = seqOffset;
        for (short i = 0; i < size; i++) {
            long seq = get(offset);
            long oSeq = other.get(offset);
            if (oSeq < seq) {
                overwrite(i, other.getUuid(i), oSeq, other.getSnapshotEndSeq(i));
            }
            offset += Long.BYTES;
        }
    }

    private void zeroOut() {
        int size = getNumOfPartitions();
        if (size == 0) {
            throw new IllegalStateException("Can't zero out a dcp state of size 0");
        }
        for (short i = 0; i < size; i++) {
            overwrite(i, 0L, 0L, 0L);
        }
    }

    /**
     * Per-partition maximum by seq. Unlike min, an empty other state leaves this one unchanged.
     */
    public void max(DcpBucketState other) {
        if (other == this) {
            return;
        }

        if (other.getNumOfPartitions() == 0) {
            return;
        }

        int size = getNumOfPartitions();
        int offset = seqOffset;
        for (short i = 0; i < size; i++) {
            long seq = get(offset);
            long oSeq = other.get(offset);
            if (oSeq > seq) {
                // Adding seqOffset to an offset inside the seq section lands in the snapshot end
                // section, so the larger of the two snapshot ends is kept.
                overwrite(i, other.getUuid(i), oSeq,
                        Math.max(get(offset + seqOffset), other.get(offset + seqOffset)));
            }
            offset += Long.BYTES;
        }
    }

    /**
     * An empty failover log accepts any state; an invalidated state is always rejected. Otherwise,
     * every partition in the log must pass the per-partition check.
     */
    public boolean isWithin(CompleteBucketFailoverLog bucketFailoverLog) {
        if (bucketFailoverLog.getNumOfBucketPartitions() > 0) {
            if (isInvalid()) {
                LOGGER.warn("An invalidated during rebalance dataset is getting connected. rolling back to 0");
                return false;
            }

            for (short bucketPartition = 0; bucketPartition < bucketFailoverLog
                    .getNumOfBucketPartitions(); bucketPartition++) {
                CompletePartitionFailoverLog bucketPartitionFailoverLog = bucketFailoverLog
                        .getBucketPartitionFailoverLog(bucketPartition);
                if (!isWithin(bucketPartition, bucketPartitionFailoverLog)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A uuid of 0 or a snapshot end of 0 passes without checking. Otherwise the log is walked from
     * its newest entry backward. Each entry that does not match narrows the upper bound to that
     * entry's seq, and the matching uuid passes only if the stored snapshot end is at or below
     * that bound.
     */
    private boolean isWithin(short vbid, CompletePartitionFailoverLog failoverLog) {
        long uuid = getUuid(vbid);
        if (uuid == 0) {
            // don't check 0 because it's the same as rolling back
            return true;
        }
        long seq = getSnapshotEndSeq(vbid);
        if (seq == 0) {
            // don't check 0 because it's the same as rolling back
            return true;
        }
        // Example: the log holds (A,0), (B,500), (C,900) and the stored value is B with snapshot
        // end 600. C does not match, so the bound becomes 900. B matches, and 600 is at or below
        // 900, so the check passes; a snapshot end of 950 would fail.
        int i = failoverLog.getSize();
        long upperBound = Long.MAX_VALUE;
        while (i > 0) {
            // i is at the next uuid from the one we're interested in, which means that
            // i - 1 is at the entry of interest
            i--;
            long entryUuid = failoverLog.getUuid(i);
            long entrySeq = failoverLog.getSeq(i);
            if (entryUuid == uuid) {
                // uuid found, check that seq didn't go outside its bound
                boolean isWithin = seq <= upperBound;
                if (!isWithin) {
                    log(vbid, failoverLog);
                }
                return isWithin;
            }
            // no match yet, set the upper bound and keep going
            upperBound = entrySeq;
        }

        // The stored uuid is absent from the log, so the partition is rejected.
        log(vbid, failoverLog);
        return false;
    }

    private void log(short vbid, CompletePartitionFailoverLog failoverLog) {
        if (LOGGER.isWarnEnabled()) {
            long uuid = getUuid(vbid);
            long seq = getSeq(vbid);
            long snapshotEndSeq = getSnapshotEndSeq(vbid);
            LOGGER.log(Level.WARN, "partition " + vbid + "->(" + uuid + "," + seq + "," + snapshotEndSeq
                    + ") has branched off of the source history");
            LOGGER.log(Level.WARN, "The source history: " + failoverLog);
        }
    }

    /**
     * Instances cannot serve as keys in hash-based collections, although equals compares the
     * bytes.
     */
    @Override
    public int hashCode() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DcpBucketState)) {
            return false;
        }
        DcpBucketState other = (DcpBucketState) o;
        return Arrays.equals(getBytes(), other.getBytes());
    }

    /**
     * Sums this seq minus the smaller seq over all partitions. An empty smaller state counts as
     * all zeros. For example, [10,20] against [4,20] gives 6. Throws if any smaller seq is higher
     * than this one.
     */
    public long diff(DcpBucketState smaller) {
        long diff = 0L;
        int size = getNumOfPartitions();
        int offset = seqOffset;
        for (int i = 0; i < size; i++) {
            long seq = get(offset);
            long oSeq = smaller.getNumOfPartitions() == 0 ? 0L : smaller.get(offset);
            if (oSeq > seq) {
                throw new IllegalStateException("Expected " + smaller + " to be smaller than " + this);
            }
            diff += seq - oSeq;
            offset += Long.BYTES;
        }
        return diff;
    }
}
