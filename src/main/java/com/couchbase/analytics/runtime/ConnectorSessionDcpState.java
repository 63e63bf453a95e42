package com.couchbase.analytics.runtime;

import com.couchbase.analytics.lang.IngestionJobUtil;

import it.unimi.dsi.fastutil.shorts.ShortSet;
import it.unimi.dsi.fastutil.shorts.ShortShortPair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.hyracks.data.std.primitive.LongPointable;
import org.apache.hyracks.data.std.primitive.ShortPointable;

public class ConnectorSessionDcpState extends PartialBucketDcpState {

    protected final int[] partitionToIndexMap;

    /**
     * partitions must be non-empty and sorted, and each id must be below numTotalPartitions. An
     * empty array fails at partitions[0].
     */
    public ConnectorSessionDcpState(int numTotalPartitions, short[] partitions) {
        if (partitions.length > Short.MAX_VALUE) {
            throw new IllegalArgumentException("Number of partitions can't be greater than " + Short.MAX_VALUE);
        }
        numPartitions = (short) partitions.length;
        if (numPartitions > numTotalPartitions) {
            throw new IllegalArgumentException(
                    "Number of partitions " + numPartitions + " can't be greater than number of total partitions "
                            + numTotalPartitions);
        }
        partitionToIndexMap = new int[numTotalPartitions];
        indexToPartitionMap = new short[partitions.length];
        Arrays.fill(partitionToIndexMap, -1);
        // The range scan below relies on ascending order to find runs.
        if (!ArrayUtils.isSorted(partitions)) {
            throw new IllegalArgumentException("partitions must be sorted!");
        }

        /*
         * Specifying every vbucket in 2 bytes is inefficient. An appropriate optimization would be to put each range
         * of partitions (e.g. 1-5) inside a pair of shorts. In this case, each range would be specified in 4 bytes.
         *
         * Layout: number of total partitions (2 bytes), negated number of ranges (2 bytes), each range as a
         * (start, end) pair of shorts, then 8 bytes per partition.
         */
        // identify the ranges
        List<ShortShortPair> groups = new ArrayList<>();
        short start = partitions[0];
        short last = start;
        partitionToIndexMap[partitions[0]] = 0;
        indexToPartitionMap[0] = partitions[0];
        for (int i = 1; i < numPartitions; i++) {
            // For example, {0,1,2,5,6,9} gives the ranges (0,2), (5,6) and (9,9).
            short step = (short) (partitions[i] - partitions[i - 1]);
            if (step != 1) {
                // end of the range
                short end = last;
                groups.add(ShortShortPair.of(start, end));
                // next range
                start = partitions[i];
                last = start;
            } else {
                // contiguous
                last = partitions[i];
            }
            partitionToIndexMap[partitions[i]] = i;
            indexToPartitionMap[i] = partitions[i];
        }
        short end = partitions[numPartitions - 1];
        groups.add(ShortShortPair.of(start, end));
        // serialize ranges
        // A 4-byte header, then 4 bytes per range, then 8 per partition
        state = new byte[4 + (groups.size() * 4) + (numPartitions * 8)];
        int offset = 2;
        // The range count is stored negated. The 700 layout keeps a positive partition count at
        // this same offset.
        ShortPointable.setShort(state, offset, (short) -groups.size());
        offset += Short.BYTES;
        for (int i = 0; i < groups.size(); i++) {
            ShortPointable.setShort(state, offset, groups.get(i).firstShort());
            offset += Short.BYTES;
            ShortPointable.setShort(state, offset, groups.get(i).secondShort());
            offset += Short.BYTES;
        }
        // numTotalPartitions is narrowed to a short here.
        ShortPointable.setShort(state, 0, (short) numTotalPartitions);
    }

    protected ConnectorSessionDcpState(int[] partitionToIndexMap) {
        // For subclasses that build their own state
        this.partitionToIndexMap = partitionToIndexMap;

    }

    /**
     * Returns -1 for a vbucket outside this session.
     */
    public int getPartitionIndex(short vbid) {
        return partitionToIndexMap[vbid];
    }

    /**
     * vbid must belong to this session; otherwise its index is -1.
     */
    public void setUuid(short vbid, long uuid) {
        int index = partitionToIndexMap[vbid];
        int offset = getUuidOffset(index);
        LongPointable.setLong(state, offset, uuid);
    }

    @Override
    public String toString() {
        final StringBuilder str = new StringBuilder(getClass().getSimpleName());
        str.append("{ ");
        final ShortSet vbids = IngestionJobUtil.extractVbucketsFromIndex(partitionToIndexMap);
        str.append("numPartitions=").append(vbids.size()).append(", uuidMap=[");
        IngestionJobUtil.consolidateAppendVbucketStates(vbids.iterator(), vbid -> getPartitionUuid(partitionToIndexMap[vbid]), Function.identity(), str);
        return str.append("] }").toString();
    }
}
