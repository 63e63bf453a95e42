// Stand-in for the change-stream client's accessors common to mutations and deletions, not the real
// library. Extras of both begin with the by-seqno (8 bytes) and the rev-seqno (8 bytes).
package com.couchbase.client.dcp.message;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

public class DcpDataMessage {
    protected DcpDataMessage() {
    }

    /** The document key; with collections, without its collection id prefix. */
    public static ByteBuf key(ByteBuf buf, boolean collectionCapable) {
        ByteBuf key = MessageUtil.getKey(buf);
        if (!collectionCapable) {
            return key;
        }
        int prefix = MessageUtil.leb128Length(key, 0);
        return key.slice(prefix, key.readableBytes() - prefix);
    }

    public static String keyString(ByteBuf buf, boolean collectionCapable) {
        return key(buf, collectionCapable).toString(StandardCharsets.UTF_8);
    }

    public static short partition(ByteBuf buf) {
        return MessageUtil.getVbucket(buf);
    }

    public static long bySeqno(ByteBuf buf) {
        return buf.getLong(MessageUtil.extrasOffset(buf));
    }

    public static long revisionSeqno(ByteBuf buf) {
        return buf.getLong(MessageUtil.extrasOffset(buf) + 8);
    }

    public static long cas(ByteBuf buf) {
        return MessageUtil.getCas(buf);
    }
}
