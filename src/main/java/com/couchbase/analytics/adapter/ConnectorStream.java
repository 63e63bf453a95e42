package com.couchbase.analytics.adapter;

import com.couchbase.analytics.runtime.ConnectorStreamDcpState;

/**
 * One DCP stream of a connector: its stream id (1-based) and the collections it carries, with the
 * DCP state of the partitions it has ingested so far.
 */
public class ConnectorStream {
    public final int streamId;
    private final int[] cids;
    private ConnectorStreamDcpState streamState;

    public ConnectorStream(int streamId, int... cids) {
        this.streamId = streamId;
        this.cids = cids;
    }

    public int getStreamId() {
        return streamId;
    }

    public int[] getCids() {
        return cids;
    }

    public ConnectorStreamDcpState getStreamState() {
        return streamState;
    }

    public void setStreamState(ConnectorStreamDcpState streamState) {
        this.streamState = streamState;
    }
}
