package com.couchbase.analytics.runtime;

import org.apache.hyracks.data.std.primitive.LongPointable;

/**
 * The DCP progress of one ingestion partition for one stream, in the order of the connector
 * session's partitions: one 8-byte seq per ingested vbid (the seq of the last tuple forwarded), and
 * the stream state's snapshot ends.
 */
public class DcpBucketSequences {
    private final ConnectorSessionDcpState connectorState;
    private final ConnectorStreamDcpState streamState;
    private final byte[] state;

    public DcpBucketSequences(ConnectorSessionDcpState connectorState, ConnectorStreamDcpState streamState) {
        this.connectorState = connectorState;
        this.streamState = streamState;
        this.state = new byte[connectorState.getNumberOfPartitions() * 8];
    }

    public byte[] bytes() {
        return state;
    }

    /** The snapshot end of the vbid at the given index. */
    public long snapshotEndSeq(int index) {
        return LongPointable.getLong(streamState.bytes(), index * ConnectorStreamDcpState.entrySize());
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

    public ConnectorSessionDcpState getConnectorState() {
        return connectorState;
    }

    @Override
    public String toString() {
        short numPartitions = (short) getNumOfPartitions();
        StringBuilder aString = new StringBuilder("Number of Partitions = " + numPartitions + "\n");
        for (short i = 0; i < numPartitions; i++) {
            aString.append("vbid = " + connectorState.getPartitionId(i) + ", seq = "
                    + LongPointable.getLong(state, i * 8) + "\n");
        }
        return aString.toString();
    }

    public int getNumOfPartitions() {
        // Example: 3 partitions take 24 bytes.
        return state.length / 8;
    }
}
