// Stand-in for the change-stream client's stream end event, not the real library.
package com.couchbase.client.dcp.events;

import com.couchbase.client.dcp.state.StreamPartitionState;
import com.couchbase.client.dcp.state.StreamState;

public class StreamEndEvent implements DcpEvent {
    private final StreamPartitionState partitionState;
    private final StreamEndReason reason;

    public StreamEndEvent(StreamPartitionState partitionState, StreamEndReason reason) {
        this.partitionState = partitionState;
        this.reason = reason;
    }

    @Override
    public Type getType() {
        return Type.STREAM_END;
    }

    public StreamPartitionState getPartitionState() {
        return partitionState;
    }

    public StreamState getStreamState() {
        return partitionState.getStreamState();
    }

    public short partition() {
        return partitionState.vbid();
    }

    public StreamEndReason reason() {
        return reason;
    }

    @Override
    public String toString() {
        return "StreamEndEvent{" + partitionState + ", reason=" + reason + "}";
    }
}
