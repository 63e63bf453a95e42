package com.couchbase.analytics.runtime;

import org.apache.hyracks.data.std.primitive.LongPointable;

/**
 * One 8-byte seq per ingested vbid, in the order of the connector state's partitions.
 */
public class DcpBucketSequences {
    private final ConnectorPartialDcpState connectorState;
    private final byte[] state;

    public DcpBucketSequences(ConnectorPartialDcpState connectorState) {
        this.connectorState = connectorState;
        this.state = new byte[connectorState.getNumberOfPartitions() * 8];
    }

    public byte[] bytes() {
        return state;
    }

    public long seq(short vbid) {
        return LongPointable.getLong(state, offset(vbid));
    }

    public void seq(short vbid, long seq) {
        LongPointable.setLong(state, offset(vbid), seq);
    }

    /**
     * The vbid is mapped to its index in the connector state, so it must be an ingested vbid.
     */
    private int offset(short vbid) {
        int index = connectorState.getPartitionIndex(vbid);
        return index * 8;
    }

    @Override
    public String toString() {
        short numPartitions = (short) getNumOfPartitions();
        StringBuilder aString = new StringBuilder("Number of Partitions = " + numPartitions + "\n");
        for (short i = 0; i < numPartitions; i++) {
            aString.append("vbid = " + connectorState.getPartitionId(i) + ", seq = " + seq(i) + "\n");
        }
        return aString.toString();
    }

    public int getNumOfPartitions() {
        // Example: 3 partitions take 24 bytes.
        return state.length / 8;
    }
}
