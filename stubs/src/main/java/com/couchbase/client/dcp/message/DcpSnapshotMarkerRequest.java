// Stand-in for the change-stream client's snapshot marker accessors, not the real library. Version 1
// markers hold start (8), end (8) and flags (4) in the extras. Version 2.2 markers hold a one-byte
// version in the extras and, in the value, start (8), end (8), flags (4), max visible seqno (8), high
// completed seqno (8) and purge seqno (8).
package com.couchbase.client.dcp.message;

import java.util.OptionalLong;

import io.netty.buffer.ByteBuf;

public final class DcpSnapshotMarkerRequest {
    public static final int V1_EXTRAS_LENGTH = 20;
    public static final int FLAG_MEMORY = 0x01;
    public static final int FLAG_DISK = 0x02;

    private DcpSnapshotMarkerRequest() {
    }

    public abstract static class VersionSpecificHandler {
        abstract int base(ByteBuf buf);

        public short partition(ByteBuf buf) {
            return MessageUtil.getVbucket(buf);
        }

        public long startSeqno(ByteBuf buf) {
            return buf.getLong(base(buf));
        }

        public long endSeqno(ByteBuf buf) {
            return buf.getLong(base(buf) + 8);
        }

        public int flags(ByteBuf buf) {
            return buf.getInt(base(buf) + 16);
        }

        public abstract OptionalLong purgeSeqno(ByteBuf buf);
    }

    private static final VersionSpecificHandler V1 = new VersionSpecificHandler() {
        @Override
        int base(ByteBuf buf) {
            return MessageUtil.extrasOffset(buf);
        }

        @Override
        public OptionalLong purgeSeqno(ByteBuf buf) {
            return OptionalLong.empty();
        }
    };

    private static final VersionSpecificHandler V2_2 = new VersionSpecificHandler() {
        @Override
        int base(ByteBuf buf) {
            return MessageUtil.extrasOffset(buf) + MessageUtil.getExtrasLength(buf) + MessageUtil.getKeyLength(buf);
        }

        @Override
        public OptionalLong purgeSeqno(ByteBuf buf) {
            return OptionalLong.of(buf.getLong(base(buf) + 36));
        }
    };

    public static VersionSpecificHandler handler(ByteBuf buf) {
        return MessageUtil.getExtrasLength(buf) == V1_EXTRAS_LENGTH ? V1 : V2_2;
    }

    public static ByteBuf build(short vbucket, int streamId, long start, long end, int flags, long purgeSeqno,
            boolean v22) {
        java.nio.ByteBuffer body = java.nio.ByteBuffer.allocate(v22 ? 44 : V1_EXTRAS_LENGTH);
        body.putLong(start).putLong(end).putInt(flags);
        if (v22) {
            body.putLong(end).putLong(end).putLong(purgeSeqno);
            return MessageUtil.build(MessageUtil.DCP_SNAPSHOT_MARKER_OPCODE, vbucket, streamId, (byte) 0, 0,
                    new byte[] { 2 }, new byte[0], body.array());
        }
        return MessageUtil.build(MessageUtil.DCP_SNAPSHOT_MARKER_OPCODE, vbucket, streamId, (byte) 0, 0,
                body.array(), new byte[0], new byte[0]);
    }
}
