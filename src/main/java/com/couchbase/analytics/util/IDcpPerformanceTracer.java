/*
 * Receives DCP flow-control events. It adds queued and consumed hooks for an ack handle to the
 * inherited flow-control callbacks. NOOP implements all four hooks as empty methods, so callers
 * can pass it when events should be ignored.
 */
package com.couchbase.analytics.util;

import com.couchbase.client.dcp.DcpAckHandle;
import com.couchbase.client.dcp.conductor.DcpChannel;
import com.couchbase.client.dcp.util.FlowControlCallback;

@SuppressWarnings("squid:S1610")
public interface IDcpPerformanceTracer extends FlowControlCallback {
    IDcpPerformanceTracer NOOP = new IDcpPerformanceTracer() {
        @Override
        public void queued(DcpAckHandle ack) {
        }

        @Override
        public void consumed(DcpAckHandle ack) {
        }

        @Override
        public void bufferAckWaterMarkReached(DcpAckHandle ack, DcpChannel channel, int ackCounter,
                int ackWatermark) {
        }

        @Override
        public void ackFlushedThroughNetwork(DcpAckHandle ack, DcpChannel channel) {

        }
    };

    void queued(DcpAckHandle ack);

    void consumed(DcpAckHandle ack);
}
