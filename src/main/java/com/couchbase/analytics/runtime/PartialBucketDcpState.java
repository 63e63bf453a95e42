package com.couchbase.analytics.runtime;

import org.apache.hyracks.data.std.primitive.LongPointable;
import org.apache.hyracks.data.std.primitive.ShortPointable;

/**
 * Layout: a short total partition count at offset 0, the negated group count at offset 2, 4-byte
 * groups from offset 4, then one 8-byte UUID per partition. With 3 groups the UUIDs start at 4 + 3
 * * 4 = 16, so UUID index 2 sits at 32.
 */
public abstract class PartialBucketDcpState {

    //[# of partitions][partition group 0 .. N][UUID0 ... UUID M]
    /**
     * Encoding: [# of partitions]
     */
    protected static final int ALL_PARTITIONS_OFFSET = 0;
    /**
     * Encoding: [# of partition groups]
     */
    protected static final int PARTITION_GROUPS_COUNT_OFFSET = ALL_PARTITIONS_OFFSET + Short.BYTES;
    /**
     * Encoding: [partition group 0 .. N]
     */
    protected static final int PARTITION_GROUP_OFFSET = PARTITION_GROUPS_COUNT_OFFSET + Short.BYTES;
    protected static final int PARTITION_GROUP_SIZE = 4;
    protected static final int UUID_SIZE = Long.BYTES;

    protected byte[] state;

    /**
     * Stays -1 until a subclass fills it from the bytes.
     */
    protected short numPartitions = -1;
    protected short[] indexToPartitionMap;

    protected PartialBucketDcpState() {
    }

    /* *************************
     * Public Functions - START
     * *************************
     */

    public byte[] bytes() {
        return state;
    }

    /**
     * @return the total number of partitions in the whole bucket
     */
    public short getNumberOfAllPartitions() {
        return ShortPointable.getShort(state, ALL_PARTITIONS_OFFSET);
    }

    /**
     * @return the total number of partitions that are represented in this state
     */
    public short getNumberOfPartitions() {
        return numPartitions;
    }

    /**
     * @param index
     * @return the id of the partition with the specified {@code index}
     */
    public short getPartitionId(int index) {
        // index is a position within this state, not a partition id.
        return indexToPartitionMap[index];
    }

    /**
     * @param index
     * @return the UUID of the partition with the specified {@code index}
     */
    public long getPartitionUuid(int index) {
        return LongPointable.getLong(state, getUuidOffset(index));
    }

    /* *************************
     * Public Functions - END
     * *************************
     */

    /* *************************
     * Helper Functions - START
     * *************************
     */

    // the partition group count is stored negated
    protected short getNumberOfPartitionGroups() {
        // A stored value of -3 reads as 3 groups.
        return (short) -ShortPointable.getShort(state, PARTITION_GROUPS_COUNT_OFFSET);
    }

    protected int getUuidsOffset() {
        return PARTITION_GROUP_OFFSET + (getNumberOfPartitionGroups() * PARTITION_GROUP_SIZE);
    }

    protected int getUuidOffset(int index) {
        return getUuidsOffset() + (UUID_SIZE * index);
    }

    /* *************************
     * Helper Functions - END
     * *************************
     */
}
