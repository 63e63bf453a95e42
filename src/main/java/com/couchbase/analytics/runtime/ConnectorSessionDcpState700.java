/*
 * Builds connector session state for partition ids that are evenly spaced, so the ids are stored
 * as a first id and a step instead of as ranges. The constructor checks the ids against the total,
 * fills the inherited partition-to-index map and writes an 8-byte header: total partitions,
 * partition count, first id, step. One 8-byte uuid per partition follows. The two overrides report
 * the count and the uuid start from this layout.
 */
package com.couchbase.analytics.runtime;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.hyracks.data.std.primitive.ShortPointable;

public class ConnectorSessionDcpState700 extends ConnectorSessionDcpState {
    public ConnectorSessionDcpState700(int numTotalPartitions, short[] partitions) {
        // The map-only parent constructor builds no range layout, so this constructor writes all
        // of its own state.
        super(new int[numTotalPartitions]);
        if (partitions.length > Short.MAX_VALUE) {
            throw new IllegalArgumentException("Number of partitions can't be greater than " + Short.MAX_VALUE);
        }
        if (partitions.length > numTotalPartitions) {
            throw new IllegalArgumentException("Number of partitions " + partitions.length
                    + " can't be greater than number of total partitions " + numTotalPartitions);
        }
        // -1 marks partition ids this state does not hold; the loop below overwrites each given id
        // with its position.
        Arrays.fill(partitionToIndexMap, -1);
        // Header plus one uuid slot per partition, e.g. 3 partitions give 8 + 3 * 8 = 32 bytes.
        state = new byte[UUIDS_OFFSET + (partitions.length * entrySize())];
        ShortPointable.setShort(state, 0, (short) numTotalPartitions);
        ShortPointable.setShort(state, PARTITIONS_OFFSET, (short)partitions.length);
        if (!ArrayUtils.isSorted(partitions)) {
            throw new IllegalArgumentException("partitions must be sorted!");
        }
        // The step comes from the first two ids, and a single partition stores step 0; an empty
        // array fails when partitions[0] is read.
        short step = (short) (partitions.length == 1 ? 0 : partitions[1] - partitions[0] );
        partitionToIndexMap[partitions[0]] = 0;
        for (int i = 1; i < partitions.length; ++i) {
            // Every gap must equal the first one: {2, 5, 8} has step 3 and passes, while {2, 5, 9}
            // throws for indexes 1 and 2.
            if (partitions[i] - partitions[i - 1] != step) {
                throw new IllegalArgumentException("constant partition frequency required (expected: " +
                        step + " got " + (partitions[i] - partitions[i - 1]) + " between indexes " + (i - 1) + " and " + i + "!: " + Arrays.toString(partitions));
            }
            partitionToIndexMap[partitions[i]] = i;
        }
        ShortPointable.setShort(state,PARTITION_ID_BASE_OFFSET, partitions[0]);
        ShortPointable.setShort(state,PARTITION_ID_STEP_OFFSET, step);
    }

    private static int entrySize() {
        return Long.BYTES;
    }

    @Override
    public short getNumberOfPartitions() {
        // Read back from the header, not derived from the array length.
        return ShortPointable.getShort(state, PARTITIONS_OFFSET);
    }

    @Override
    protected int getUuidsOffset() {
        return UUIDS_OFFSET;
    }

    public static final int ALL_PARTITIONS_OFFSET = 0;

    public static final int PARTITIONS_OFFSET = 2;

    public static final int PARTITION_ID_BASE_OFFSET = 4;

    public static final int PARTITION_ID_STEP_OFFSET = 6;

    public static final int UUIDS_OFFSET = 8;

    /*
     * Layout: number of total partitions (2 bytes), number of partitions (2 bytes), first partition id (2 bytes),
     * step between consecutive partition ids (2 bytes), then one 8-byte uuid per partition.
     */
}
