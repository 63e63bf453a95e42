// Stand-in for the change-stream client's flow-control acknowledgement, not the real library.
package com.couchbase.client.dcp;

import io.netty.buffer.ByteBuf;

public interface DcpAckHandle {
    /** Gives the bytes of the message back to the connection's flow-control window. */
    void ack(ByteBuf message);

    final class Util {
        public static final DcpAckHandle NOOP_ACK_HANDLE = message -> {
        };

        private Util() {
        }
    }
}
