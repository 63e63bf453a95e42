// Stand-in for the change-stream client's parsed system event, not the real library. See
// DcpSystemEventMessage for the layout.
package com.couchbase.client.dcp.message;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

public class DcpSystemEvent {
    public enum Type {
        COLLECTION_CREATED(0),
        COLLECTION_DROPPED(1),
        COLLECTION_FLUSHED(2),
        SCOPE_CREATED(3),
        SCOPE_DROPPED(4),
        COLLECTION_CHANGED(5);

        private final int code;

        Type(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        static Type of(int code) {
            for (Type t : values()) {
                if (t.code == code) {
                    return t;
                }
            }
            throw new IllegalArgumentException("unknown system event id " + code);
        }
    }

    private final Type type;
    private final short vbucket;
    private final long seqno;
    private final long manifestUid;
    private final int scopeId;
    private final String name;

    DcpSystemEvent(Type type, short vbucket, long seqno, long manifestUid, int scopeId, String name) {
        this.type = type;
        this.vbucket = vbucket;
        this.seqno = seqno;
        this.manifestUid = manifestUid;
        this.scopeId = scopeId;
        this.name = name;
    }

    public static long getSeqno(ByteBuf buf) {
        return DcpSystemEventMessage.seqno(buf);
    }

    public static DcpSystemEvent parse(ByteBuf buf) {
        Type type = Type.of(DcpSystemEventMessage.id(buf));
        short vbucket = DcpSystemEventMessage.vbucket(buf);
        long seqno = DcpSystemEventMessage.seqno(buf);
        ByteBuf value = MessageUtil.getContent(buf);
        long manifestUid = value.getLong(0);
        int scopeId = value.getInt(8);
        String name = MessageUtil.getKey(buf).toString(StandardCharsets.UTF_8);
        if (type == Type.COLLECTION_DROPPED) {
            return new CollectionDropped(vbucket, seqno, manifestUid, scopeId, value.getInt(12));
        }
        return new DcpSystemEvent(type, vbucket, seqno, manifestUid, scopeId, name);
    }

    /** Builds a system event message; the collection id is left out for scope events (pass -1). */
    public static ByteBuf build(Type type, short vbucket, int streamId, long seqno, long manifestUid, int scopeId,
            int collectionId, String name) {
        java.nio.ByteBuffer value = java.nio.ByteBuffer.allocate(collectionId < 0 ? 12 : 16);
        value.putLong(manifestUid).putInt(scopeId);
        if (collectionId >= 0) {
            value.putInt(collectionId);
        }
        return MessageUtil.build(MessageUtil.DCP_SYSTEM_EVENT_OPCODE, vbucket, streamId, (byte) 0, 0,
                DcpSystemEventMessage.extras(seqno, type.code()), name.getBytes(StandardCharsets.UTF_8),
                value.array());
    }

    public Type getType() {
        return type;
    }

    public short getVbucket() {
        return vbucket;
    }

    public long getSeqno() {
        return seqno;
    }

    public long getManifestUid() {
        return manifestUid;
    }

    public int getScopeId() {
        return scopeId;
    }

    public String getName() {
        return name;
    }
}
