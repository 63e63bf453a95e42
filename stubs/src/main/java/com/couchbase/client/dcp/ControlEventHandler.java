// Stand-in for the change-stream client's control handler, not the real library.
package com.couchbase.client.dcp;

import io.netty.buffer.ByteBuf;

@FunctionalInterface
public interface ControlEventHandler {
    /** Gets a snapshot marker or OSO snapshot marker; the handler releases it. */
    void onEvent(DcpAckHandle ackHandle, ByteBuf event);
}
