// Stand-in for the change-stream client's stream open refused with a rollback, not the real library.
package com.couchbase.client.dcp.events;

import com.couchbase.client.dcp.state.StreamPartitionState;

public class OpenStreamRollbackResponse implements DcpEvent {
    private final StreamPartitionState partitionState;
    private final long rollbackSeqno;

    public OpenStreamRollbackResponse(StreamPartitionState partitionState, long rollbackSeqno) {
        this.partitionState = partitionState;
        this.rollbackSeqno = rollbackSeqno;
    }

    @Override
    public Type getType() {
        return Type.OPEN_STREAM_ROLLBACK_RESPONSE;
    }

    public StreamPartitionState getPartitionState() {
        return partitionState;
    }

    public long getRollbackSeqno() {
        return rollbackSeqno;
    }

    /** A rollback to seqno 0 leaves nothing of the vbucket's history. */
    public boolean isFullRollback() {
        return rollbackSeqno == 0;
    }

    @Override
    public String toString() {
        return "OpenStreamRollbackResponse{" + partitionState + ", rollbackSeqno="
                + Long.toUnsignedString(rollbackSeqno) + "}";
    }
}
