// Stand-in for the change-stream client's failover log update, not the real library.
package com.couchbase.client.dcp.events;

import com.couchbase.client.dcp.state.SessionPartitionState;

public class FailoverLogUpdateEvent implements DcpEvent {
    private final SessionPartitionState partitionState;

    public FailoverLogUpdateEvent(SessionPartitionState partitionState) {
        this.partitionState = partitionState;
    }

    @Override
    public Type getType() {
        return Type.FAILOVER_LOG_RESPONSE;
    }

    public SessionPartitionState getPartitionState() {
        return partitionState;
    }
}
