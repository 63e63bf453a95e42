// Stand-in for the change-stream client's mutation accessors, not the real library. Extras (31 bytes):
// by-seqno, rev-seqno, flags (4), expiry (4), lock time (4), meta length (2), nru (1).
package com.couchbase.client.dcp.message;

import io.netty.buffer.ByteBuf;

public final class DcpMutationMessage extends DcpDataMessage {
    public static final int EXTRAS_LENGTH = 31;

    private DcpMutationMessage() {
    }

    public static boolean is(ByteBuf buf) {
        byte magic = buf.getByte(0);
        return (magic == MessageUtil.MAGIC_REQ || magic == MessageUtil.MAGIC_REQ_FLEX)
                && MessageUtil.getOpcode(buf) == MessageUtil.DCP_MUTATION_OPCODE;
    }

    public static ByteBuf key(ByteBuf buf) {
        return MessageUtil.getKey(buf);
    }

    public static ByteBuf content(ByteBuf buf) {
        return MessageUtil.getContent(buf);
    }

    public static int flags(ByteBuf buf) {
        return buf.getInt(MessageUtil.extrasOffset(buf) + 16);
    }

    public static int expiry(ByteBuf buf) {
        return buf.getInt(MessageUtil.extrasOffset(buf) + 20);
    }

    public static boolean snappyCompressed(ByteBuf buf) {
        return (MessageUtil.getDataType(buf) & MessageUtil.DATATYPE_SNAPPY) != 0;
    }

    public static byte[] extras(long bySeqno, long revSeqno, int flags, int expiry) {
        byte[] extras = new byte[EXTRAS_LENGTH];
        java.nio.ByteBuffer.wrap(extras).putLong(bySeqno).putLong(revSeqno).putInt(flags).putInt(expiry);
        return extras;
    }
}
