// Stand-in for the change-stream client's flow-control callback, not the real library.
package com.couchbase.client.dcp.util;

import com.couchbase.client.dcp.DcpAckHandle;
import com.couchbase.client.dcp.conductor.DcpChannel;

public interface FlowControlCallback {
    FlowControlCallback NOOP = new FlowControlCallback() {
        @Override
        public void bufferAckWaterMarkReached(DcpAckHandle ack, DcpChannel channel, int ackCounter,
                int ackWatermark) {
        }

        @Override
        public void ackFlushedThroughNetwork(DcpAckHandle ack, DcpChannel channel) {
        }
    };

    void bufferAckWaterMarkReached(DcpAckHandle ack, DcpChannel channel, int ackCounter, int ackWatermark);

    void ackFlushedThroughNetwork(DcpAckHandle ack, DcpChannel channel);
}
