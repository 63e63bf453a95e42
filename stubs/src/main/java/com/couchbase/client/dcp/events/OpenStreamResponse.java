// Stand-in for the change-stream client's successful stream open, not the real library.
package com.couchbase.client.dcp.events;

import com.couchbase.client.dcp.state.StreamPartitionState;

public class OpenStreamResponse implements DcpEvent {
    private final StreamPartitionState partitionState;

    public OpenStreamResponse(StreamPartitionState partitionState) {
        this.partitionState = partitionState;
    }

    @Override
    public Type getType() {
        return Type.OPEN_STREAM_RESPONSE;
    }

    public StreamPartitionState getPartitionState() {
        return partitionState;
    }
}
