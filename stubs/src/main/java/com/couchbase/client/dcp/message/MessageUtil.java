// Stand-in for the change-stream client's message helpers, not the real library. Messages use the
// memcached binary protocol layout: a 24-byte header (magic, opcode, key length, extras length, data
// type, vbucket, total body length, opaque, cas), then framing extras, extras, key and value. Magic
// 0x80 has a 2-byte key length; magic 0x08 carries framing extras (here the stream id: frame 0x22 and
// two bytes) and a 1-byte key length.
package com.couchbase.client.dcp.message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public final class MessageUtil {
    public static final byte MAGIC_REQ = (byte) 0x80;
    public static final byte MAGIC_REQ_FLEX = (byte) 0x08;
    public static final int HEADER_SIZE = 24;
    public static final byte DCP_STREAM_END_OPCODE = 0x55;
    public static final byte DCP_SNAPSHOT_MARKER_OPCODE = 0x56;
    public static final byte DCP_MUTATION_OPCODE = 0x57;
    public static final byte DCP_DELETION_OPCODE = 0x58;
    public static final byte DCP_SYSTEM_EVENT_OPCODE = 0x5f;
    public static final byte DCP_SEQNO_ADVANCED_OPCODE = 0x64;
    public static final byte DCP_OSO_SNAPSHOT_MARKER_OPCODE = 0x65;
    public static final byte DATATYPE_JSON = 0x01;
    public static final byte DATATYPE_SNAPPY = 0x02;
    private static final int STREAM_ID_FRAME = 0x22;

    private MessageUtil() {
    }

    /**
     * Builds a message. A stream id of 0 means none (magic 0x80); the key must stay under 256 bytes
     * when a stream id is given.
     */
    public static ByteBuf build(byte opcode, short vbucket, int streamId, byte dataType, long cas, byte[] extras,
            byte[] key, byte[] value) {
        int framing = streamId > 0 ? 3 : 0;
        int bodyLength = framing + extras.length + key.length + value.length;
        ByteBuf buf = Unpooled.buffer(HEADER_SIZE + bodyLength);
        buf.writeByte(streamId > 0 ? MAGIC_REQ_FLEX : MAGIC_REQ);
        buf.writeByte(opcode);
        if (streamId > 0) {
            buf.writeByte(framing);
            buf.writeByte(key.length);
        } else {
            buf.writeShort(key.length);
        }
        buf.writeByte(extras.length);
        buf.writeByte(dataType);
        buf.writeShort(vbucket);
        buf.writeInt(bodyLength);
        buf.writeInt(0);
        buf.writeLong(cas);
        if (streamId > 0) {
            buf.writeByte(STREAM_ID_FRAME);
            buf.writeShort(streamId);
        }
        buf.writeBytes(extras);
        buf.writeBytes(key);
        buf.writeBytes(value);
        return buf;
    }

    public static byte getOpcode(ByteBuf buf) {
        return buf.getByte(1);
    }

    public static short getVbucket(ByteBuf buf) {
        return buf.getShort(6);
    }

    public static int getOpaque(ByteBuf buf) {
        return buf.getInt(12);
    }

    /** Sets the low 16 bits of the opaque. */
    public static void setOpaqueLo(short value, ByteBuf buf) {
        buf.setShort(14, value);
    }

    public static long getCas(ByteBuf buf) {
        return buf.getLong(16);
    }

    public static byte getDataType(ByteBuf buf) {
        return buf.getByte(5);
    }

    static boolean flexible(ByteBuf buf) {
        return buf.getByte(0) == MAGIC_REQ_FLEX;
    }

    static int framingExtrasLength(ByteBuf buf) {
        return flexible(buf) ? buf.getUnsignedByte(2) : 0;
    }

    public static int getKeyLength(ByteBuf buf) {
        return flexible(buf) ? buf.getUnsignedByte(3) : buf.getUnsignedShort(2);
    }

    public static int getExtrasLength(ByteBuf buf) {
        return buf.getUnsignedByte(4);
    }

    public static int extrasOffset(ByteBuf buf) {
        return HEADER_SIZE + framingExtrasLength(buf);
    }

    static int keyOffset(ByteBuf buf) {
        return extrasOffset(buf) + getExtrasLength(buf);
    }

    public static ByteBuf getExtras(ByteBuf buf) {
        return buf.slice(extrasOffset(buf), getExtrasLength(buf));
    }

    public static ByteBuf getKey(ByteBuf buf) {
        return buf.slice(keyOffset(buf), getKeyLength(buf));
    }

    public static ByteBuf getContent(ByteBuf buf) {
        int offset = keyOffset(buf) + getKeyLength(buf);
        return buf.slice(offset, HEADER_SIZE + buf.getInt(8) - offset);
    }

    /** The stream id from the framing extras; throws IllegalStateException when the message has none. */
    public static int streamId(ByteBuf buf) {
        int end = extrasOffset(buf);
        for (int i = HEADER_SIZE; i < end;) {
            int frame = buf.getUnsignedByte(i);
            int id = frame >> 4;
            int length = frame & 0x0f;
            if (id == 2 && length == 2) {
                return buf.getUnsignedShort(i + 1);
            }
            i += 1 + length;
        }
        throw new IllegalStateException("message has no stream id: " + humanizeOpcode(buf));
    }

    /** The collection id: the unsigned LEB128 prefix of the key. */
    public static int getCid(ByteBuf buf) {
        return (int) readLeb128(buf, keyOffset(buf));
    }

    /** Length in bytes of the LEB128 value at the given index. */
    static int leb128Length(ByteBuf buf, int index) {
        int i = index;
        while ((buf.getByte(i) & 0x80) != 0) {
            i++;
        }
        return i - index + 1;
    }

    static long readLeb128(ByteBuf buf, int index) {
        long result = 0;
        int shift = 0;
        byte b;
        do {
            b = buf.getByte(index++);
            result |= (long) (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return result;
    }

    public static byte[] leb128(long value) {
        byte[] tmp = new byte[10];
        int n = 0;
        long v = value;
        do {
            byte b = (byte) (v & 0x7f);
            v >>>= 7;
            if (v != 0) {
                b |= (byte) 0x80;
            }
            tmp[n++] = b;
        } while (v != 0);
        return java.util.Arrays.copyOf(tmp, n);
    }

    public static String humanizeOpcode(ByteBuf buf) {
        switch (getOpcode(buf)) {
            case DCP_STREAM_END_OPCODE:
                return "DCP_STREAM_END";
            case DCP_SNAPSHOT_MARKER_OPCODE:
                return "DCP_SNAPSHOT_MARKER";
            case DCP_MUTATION_OPCODE:
                return "DCP_MUTATION";
            case DCP_DELETION_OPCODE:
                return "DCP_DELETION";
            case DCP_SYSTEM_EVENT_OPCODE:
                return "DCP_SYSTEM_EVENT";
            case DCP_SEQNO_ADVANCED_OPCODE:
                return "DCP_SEQNO_ADVANCED";
            case DCP_OSO_SNAPSHOT_MARKER_OPCODE:
                return "DCP_OSO_SNAPSHOT_MARKER";
            default:
                return String.format("OPCODE_0x%02x", getOpcode(buf) & 0xff);
        }
    }

    public static String humanize(ByteBuf buf) {
        StringBuilder sb = new StringBuilder(humanizeOpcode(buf));
        sb.append(" [magic 0x").append(Integer.toHexString(buf.getUnsignedByte(0))).append(", vbucket ")
                .append(getVbucket(buf)).append(", opaque 0x").append(Integer.toHexString(getOpaque(buf)))
                .append(", cas ").append(getCas(buf)).append(", extras ").append(getExtrasLength(buf))
                .append(" bytes, key ").append(getKeyLength(buf)).append(" bytes, total ")
                .append(buf.readableBytes()).append(" bytes]");
        return sb.toString();
    }
}
