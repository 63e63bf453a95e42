package com.couchbase.analytics.runtime;

import org.apache.hyracks.data.std.primitive.LongPointable;

/**
 * The DCP progress of one ingestion partition, in the order of the connector session's partitions:
 * per stream and vbid, the seq of the last tuple forwarded, and the stream states' snapshot ends.
 * The bytes hold, per vbid, the lowest of them over the streams, as every stream of the bucket has
 * reached at least that point.
 */
public class DcpBucketSequences {
    private final ConnectorSessionDcpState connectorState;
    private final ConnectorStreamDcpState[] streamStates;
    private final long[][] seqs;
    private final byte[] state;

    public DcpBucketSequences(ConnectorSessionDcpState connectorState, ConnectorStreamDcpState[] streamStates) {
        this.connectorState = connectorState;
        this.streamStates = streamStates;
        this.seqs = new long[streamStates.length][connectorState.getNumberOfPartitions()];
        this.state = new byte[connectorState.getNumberOfPartitions() * 8];
    }

    /** The lowest seq of each vbid over the streams. */
    public byte[] bytes() {
        for (int i = 0; i < state.length / 8; i++) {
            long min = Long.MAX_VALUE;
            for (long[] streamSeqs : seqs) {
                min = Math.min(min, streamSeqs[i]);
            }
            LongPointable.setLong(state, i * 8, seqs.length == 0 ? 0 : min);
        }
        return state;
    }

    /** The lowest snapshot end of the vbid at the given index over the streams. */
    public long snapshotEndSeq(int index) {
        long min = Long.MAX_VALUE;
        for (ConnectorStreamDcpState stream : streamStates) {
            if (stream != null) {
                min = Math.min(min, LongPointable.getLong(stream.bytes(), index * ConnectorStreamDcpState.entrySize()));
            }
        }
        return min == Long.MAX_VALUE ? 0 : min;
    }

    /** Streams are numbered from 1; the vbid must be one of the connector's. */
    public void seq(int streamId, short vbid, long seq) {
        seqs[streamId - 1][connectorState.getPartitionIndex(vbid)] = seq;
    }

    public ConnectorSessionDcpState getConnectorState() {
        return connectorState;
    }

    @Override
    public String toString() {
        StringBuilder aString = new StringBuilder("Number of Partitions = " + getNumOfPartitions() + "\n");
        for (int i = 0; i < getNumOfPartitions(); i++) {
            aString.append("vbid = " + connectorState.getPartitionId(i) + ", seqs = ");
            for (long[] streamSeqs : seqs) {
                aString.append(streamSeqs[i]).append(' ');
            }
            aString.append('\n');
        }
        return aString.toString();
    }

    public int getNumOfPartitions() {
        return state.length / 8;
    }
}
