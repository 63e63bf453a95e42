// Stand-in for the change-stream client's system event accessors, not the real library. Extras
// (13 bytes): by-seqno, event id (4), version (1); the value holds the manifest uid (8), scope id (4)
// and, for collection events, the collection id (4); the key holds the name of a created scope or
// collection.
package com.couchbase.client.dcp.message;

import io.netty.buffer.ByteBuf;

public final class DcpSystemEventMessage {
    public static final int EXTRAS_LENGTH = 13;

    private DcpSystemEventMessage() {
    }

    public static long seqno(ByteBuf buf) {
        return buf.getLong(MessageUtil.extrasOffset(buf));
    }

    public static short vbucket(ByteBuf buf) {
        return MessageUtil.getVbucket(buf);
    }

    public static int id(ByteBuf buf) {
        return buf.getInt(MessageUtil.extrasOffset(buf) + 8);
    }

    public static byte[] extras(long seqno, int eventId) {
        byte[] extras = new byte[EXTRAS_LENGTH];
        java.nio.ByteBuffer.wrap(extras).putLong(seqno).putInt(eventId);
        return extras;
    }
}
