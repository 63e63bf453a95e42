// Stand-in for the change-stream client's out-of-order snapshot marker accessors, not the real
// library. Extras: flags (4 bytes, 0x01 begin, 0x02 end). The protocol's end marker carries no seqno;
// the highest seqno of the snapshot is written into the unused cas field.
package com.couchbase.client.dcp.message;

import io.netty.buffer.ByteBuf;

public final class DcpOsoSnapshotMarkerMessage {
    public static final int BEGIN = 0x01;
    public static final int END = 0x02;

    private DcpOsoSnapshotMarkerMessage() {
    }

    public static boolean begin(ByteBuf buf) {
        return (buf.getInt(MessageUtil.extrasOffset(buf)) & BEGIN) != 0;
    }

    public static short vbucket(ByteBuf buf) {
        return MessageUtil.getVbucket(buf);
    }

    public static long maxSeqNo(ByteBuf buf) {
        return buf.getLong(16);
    }

    public static void setMaxSeqNo(long seqno, ByteBuf buf) {
        buf.setLong(16, seqno);
    }
}
