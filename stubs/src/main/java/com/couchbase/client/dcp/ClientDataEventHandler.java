// Stand-in for the change-stream client's data handler, not the real library.
package com.couchbase.client.dcp;

import io.netty.buffer.ByteBuf;

@FunctionalInterface
public interface ClientDataEventHandler {
    /** Gets a mutation, deletion, system event or seqno-advanced message; the handler releases it. */
    void onEvent(DcpAckHandle ackHandle, ByteBuf event);
}
