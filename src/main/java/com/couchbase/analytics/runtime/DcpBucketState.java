/*
 * Stores a bucket's DCP progress as one byte array split into three equal sections of 8-byte
 * longs, indexed by partition: uuids, then sequence numbers, then snapshot end sequence numbers.
 * The accessors compute offsets into these sections. The update methods only move seqs and
 * snapshot ends forward, while min and max combine two states partition by partition by comparing
 * seqs. isWithin checks each stored partition against a failover log, and invalidate marks a state
 * so that this check fails.
 */
package com.couchbase.analytics.runtime;

import com.couchbase.analytics.adapter.CompleteBucketFailoverLog;
import com.couchbase.analytics.adapter.CompletePartitionFailoverLog;
import com.couchbase.analytics.dcp.IBucketDcpState;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.hyracks.data.std.primitive.LongPointable;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DcpBucketState implements IBucketDcpState, Serializable {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The seq that invalidate writes; isInvalid tests partition 0's seq against it.
     */
    private static final long INVALID = -1L;
    private static final long serialVersionUID = 1L;
    private static final int ENTRY_CHAR_SIZE = String.valueOf(Long.MIN_VALUE).length() * 2 + 4 + 4;
    private final byte[] state;
    private final int seqOffset;
    private final int snapshotEndSeqOffset;

    /**
     * Each section is length/3 bytes, so a length that is a multiple of 24 gives whole partitions;
     * the given array is kept as is, not copied.
     */
    public DcpBucketState(byte[] state) {
        this.state = state;
        seqOffset = state.length / 3;
        snapshotEndSeqOffset = seqOffset * 2;
    }

    /**
     * Example: 4 partitions give 96 zeroed bytes, seqOffset 32 and snapshotEndSeqOffset 64, so
     * partition 2's uuid, seq and snapshot end sit at bytes 16, 48 and 80.
     */
    public DcpBucketState(int numOfPartitions) {
        this.state = new byte[numOfPartitions * 8 * 3];
        seqOffset = state.length / 3;
        snapshotEndSeqOffset = seqOffset * 2;
    }

    /**
     * Returns the live array, so writing to it changes this state.
     */
    public byte[] getBytes() {
        return state;
    }

    public long getUuid(short vbid) {
        int offset = offset(vbid);
        return get(offset);
    }

    @Override
    public long getSeq(short vbid) {
        int offset = offset(vbid) + seqOffset;
        return get(offset);
    }

    public long getSnapshotEndSeq(short vbid) {
        int offset = offset(vbid) + snapshotEndSeqOffset;
        return get(offset);
    }

    /**
     * This state keeps uuids, seqnos and snapshot ends only; with no purge seqno persisted, a stream
     * resumes from purge seqno 0.
     */
    public long getPurgeSeq(short vbid) {
        return 0L;
    }

    /**
     * offset is an absolute byte position in the array, not a partition index.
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

    public void setSnapshotEndSeq(short vbid, long snopshotEndSeq) {
        int offset = offset(vbid) + snapshotEndSeqOffset;
        LongPointable.setLong(state, offset, snopshotEndSeq);
    }

    /**
     * A uuid of 0 or less leaves the stored uuid alone, and seq and snapshot end are raised only
     * when the new value is larger; example: a stored seq of 50 with an incoming 40 keeps 50.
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
     * Writes all three values unconditionally, unlike update.
     */
    private void overwrite(short vbid, long uuid, long seq, long snapshotEndSeq) {
        int offset = offset(vbid);
        LongPointable.setLong(state, offset, uuid);
        LongPointable.setLong(state, offset + seqOffset, seq);
        LongPointable.setLong(state, offset + snapshotEndSeqOffset, snapshotEndSeq);
    }

    /**
     * Byte offset within one section; callers add the section offset themselves.
     */
    private int offset(short partition) {
        return partition * 8;
    }

    @Override
    public String toString() {
        // Produces entries like "0:uuid,seq,snapshotEnd", separated by commas inside square
        // brackets.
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
     * Folds each partition of a partial state into this one by its partition id; entries with a
     * uuid of 0 or less are ignored.
     */
    public void update(ReceiverPartialDcpBucketState partialState) {
        int numPartitions = partialState.getNumberOfPartitions();
        for (short i = 0; i < numPartitions; i++) {
            short vbucket = partialState.getPartitionId(i);
            long uuid = partialState.getPartitionUuid(i);
            if (uuid > 0) {
                update(vbucket, uuid, partialState.getPartitionSeq(i), partialState.getPartitionSnapshotEndSequence(i));
            }
        }
    }

    @Override
    public int getNumOfPartitions() {
        return seqOffset / 8;
    }

    public int getSeqOffset() {
        return seqOffset;
    }

    /**
     * Copies the array, so the copy and this state can change independently.
     */
    public DcpBucketState copy() {
        return new DcpBucketState(Arrays.copyOf(state, state.length));
    }

    /**
     * Sets every partition to uuid 0, with seq and snapshot end -1; throws on a state with no
     * partitions.
     */
    public void invalidate() {
        int size = getNumOfPartitions();
        if (size == 0) {
            throw new IllegalStateException("Can't invalidate a dcp state of size 0");
        }
        for (short i = 0; i < size; i++) {
            overwrite(i, 0, INVALID, INVALID);
        }
    }

    public boolean isInvalid() {
        return getSeq((short) 0) == INVALID;
    }

    /**
     * Per partition, keeps whichever entry has the lower seq and takes the other state's uuid and
     * snapshot end along with it; an empty other state zeroes every partition of a non-empty one.
     */
    public void min(DcpBucketState other) {
        if (other == this) {
            return;
        }
        if (other.getNumOfPartitions() == 0) {
            if (getNumOfPartitions() > 0) {
                zeroOut();
            }
            return;
        }
        int size = getNumOfPartitions();
        // offset walks the seq section, and the other state is read at the same byte offsets.
        int offset = seqOffset;
        for (short i = 0; i < size; i++) {
            long seq = get(offset);
            long oSeq = other.get(offset);
            if (oSeq < seq) {
                overwrite(i, other.getUuid(i), oSeq, other.getSnapshotEndSeq(i));
            }
            offset += 8;
        }
    }

    private void zeroOut() {
        int size = getNumOfPartitions();
        if (size == 0) {
            throw new IllegalStateException("Can't zero out a dcp state of size 0");
        }
        for (short i = 0; i < size; i++) {
            overwrite(i, 0, 0, 0);
        }
    }

    /**
     * Takes the other state's entry wherever its seq is higher, with the snapshot end set to the
     * larger of the two. Because offset already starts at seqOffset, offset plus seqOffset lands
     * in the snapshot end section. Example: seqs 10 vs 15 and ends 20 vs 15 give seq 15 and end
     * 20.
     */
    public void max(DcpBucketState other) {
        if (other == this || other.getNumOfPartitions() == 0) {
            return;
        }
        int size = getNumOfPartitions();
        int offset = seqOffset;
        for (short i = 0; i < size; i++) {
            long seq = get(offset);
            long oSeq = other.get(offset);
            if (oSeq > seq) {
                overwrite(i, other.getUuid(i), oSeq,
                        Math.max(get(offset + seqOffset), other.get(offset + seqOffset)));
            }
            offset += 8;
        }
    }

    /**
     * An empty failover log accepts any state; otherwise an invalidated state fails, and each
     * partition index below the log's partition count must pass.
     */
    public boolean isWithin(CompleteBucketFailoverLog bucketFailoverLog) {
        if (bucketFailoverLog.getNumOfBucketPartitions() > 0) {
            if (isInvalid()) {
                LOGGER.warn("An invalidated during rebalance dataset is getting connected. rolling back to 0");
                return false;
            }
            for (short bucketPartition = 0; bucketPartition < bucketFailoverLog.getNumOfBucketPartitions(); bucketPartition++) {
                CompletePartitionFailoverLog bucketPartitionFailoverLog =
                        bucketFailoverLog.getBucketPartitionFailoverLog(bucketPartition);
                if (!isWithin(bucketPartition, bucketPartitionFailoverLog)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * returns true if the stored state of the partition is within the history of the given failover log
     */
    private boolean isWithin(short vbid, CompletePartitionFailoverLog failoverLog) {
        long uuid = getUuid(vbid);
        if (uuid == 0) {
            // never seen anything from this partition.
            return true;
        }
        // It is the snapshot end, not the seq, that gets compared against the log.
        long seq = getSnapshotEndSeq(vbid);
        if (seq == 0) {
            // never seen any snapshot from this partition.
            return true;
        }
        // Walks the log from its last entry to its first, with upperBound holding the seq of the
        // entry after the current one, starting unbounded. Example: with entries
        // (u0,0),(u1,100),(u2,250) and a stored uuid u1 with end 180, index 2 sets upperBound to
        // 250, then index 1 matches and 180 <= 250 passes; an end of 300 would fail.
        int i = failoverLog.getSize();
        long upperBound = Long.MAX_VALUE;
        while (i > 0) {
            i--;
            long entryUuid = failoverLog.getUuid(i);
            long entrySeq = failoverLog.getSeq(i);
            if (entryUuid == uuid) {
                boolean isWithin = seq <= upperBound;
                if (!isWithin) {
                    log(vbid, failoverLog);
                }
                return isWithin;
            }
            upperBound = entrySeq;
        }
        // The stored uuid appears nowhere in the log, so the partition has no place in its
        // history.
        log(vbid, failoverLog);
        return false;
    }

    /**
     * Builds the messages only when WARN is enabled, since they concatenate the log's string form.
     */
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
     * Sums the per-partition seq differences; an empty smaller state counts as all zeros, and any
     * partition where smaller is ahead throws. Example: seqs (10,20) against (4,20) give 6.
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
            diff += (seq - oSeq);
            offset += 8;
        }
        return diff;
    }
}
