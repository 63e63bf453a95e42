// Stand-in for the change-stream client's deletion accessors, not the real library. Extras (18 bytes):
// by-seqno, rev-seqno, meta length (2).
package com.couchbase.client.dcp.message;

import io.netty.buffer.ByteBuf;

public final class DcpDeletionMessage extends DcpDataMessage {
    public static final int EXTRAS_LENGTH = 18;

    private DcpDeletionMessage() {
    }

    public static boolean is(ByteBuf buf) {
        byte magic = buf.getByte(0);
        return (magic == MessageUtil.MAGIC_REQ || magic == MessageUtil.MAGIC_REQ_FLEX)
                && MessageUtil.getOpcode(buf) == MessageUtil.DCP_DELETION_OPCODE;
    }

    public static ByteBuf key(ByteBuf buf) {
        return MessageUtil.getKey(buf);
    }

    public static byte[] extras(long bySeqno, long revSeqno) {
        byte[] extras = new byte[EXTRAS_LENGTH];
        java.nio.ByteBuffer.wrap(extras).putLong(bySeqno).putLong(revSeqno);
        return extras;
    }
}
