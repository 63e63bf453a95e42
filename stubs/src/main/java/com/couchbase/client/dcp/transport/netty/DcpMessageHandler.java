// Stand-in for the change-stream client's message handler, not the real library: the ack handle of
// one connection, counting the acknowledged bytes against its flow-control window.
package com.couchbase.client.dcp.transport.netty;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;
import com.couchbase.client.dcp.DcpAckHandle;
import com.couchbase.client.dcp.conductor.DcpChannel;
import com.couchbase.client.dcp.util.FlowControlCallback;

public class DcpMessageHandler implements DcpAckHandle {
    private final DcpChannel channel;
    private final FlowControlCallback callback;
    private final int ackWatermark;
    private final Runnable onAck;
    private int ackCounter;
    private long unacked;

    public DcpMessageHandler(DcpChannel channel, FlowControlCallback callback, int ackWatermark, Runnable onAck) {
        this.channel = channel;
        this.callback = callback;
        this.ackWatermark = ackWatermark;
        this.onAck = onAck;
    }

    public static void release(ByteBuf message) {
        ReferenceCountUtil.release(message);
    }

    public DcpChannel getDcpChannel() {
        return channel;
    }

    /** Called by the client for each message it hands out. */
    public synchronized void sent(ByteBuf message) {
        unacked += message.readableBytes();
    }

    public synchronized long unackedBytes() {
        return unacked;
    }

    @Override
    public void ack(ByteBuf message) {
        boolean flush;
        int counter;
        synchronized (this) {
            int bytes = message.readableBytes();
            unacked = Math.max(0, unacked - bytes);
            ackCounter += bytes;
            counter = ackCounter;
            flush = ackCounter >= ackWatermark;
            if (flush) {
                ackCounter = 0;
            }
        }
        // Reaching the watermark only calls the callback here; the real handler also writes a
        // buffer acknowledgement for the counted bytes to the server over its channel.
        if (flush) {
            callback.bufferAckWaterMarkReached(this, channel, counter, ackWatermark);
            callback.ackFlushedThroughNetwork(this, channel);
        }
        onAck.run();
    }
}
