// Stand-in for the change-stream client's seqno-advanced accessors, not the real library. Extras: the
// seqno (8 bytes).
package com.couchbase.client.dcp.message;

import io.netty.buffer.ByteBuf;

public final class DcpSeqnoAdvancedMessage {
    private DcpSeqnoAdvancedMessage() {
    }

    public static long getSeqno(ByteBuf buf) {
        return buf.getLong(MessageUtil.extrasOffset(buf));
    }

    public static short vbucket(ByteBuf buf) {
        return MessageUtil.getVbucket(buf);
    }
}
