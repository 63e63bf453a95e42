/*
 * Reads a Netty ByteBuf through both the InputStream and DataInput interfaces, using absolute get
 * calls on a private cursor. resetTo captures the readable window [readerIndex, writerIndex) once,
 * and every read advances only the local position. The DataInput methods go through need, which
 * checks the remaining length before any bytes are touched, so a short read throws without moving
 * the cursor.
 */
package com.couchbase.analytics.util;

import java.io.DataInput;
import java.io.EOFException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.couchbase.client.core.deps.io.netty.buffer.ByteBuf;

/**
 * Input stream and DataInput over the readable bytes of a buffer, that can be pointed at another
 * buffer. Reading does not move the buffer's own reader index; reading past the end throws
 * EOFException (DataInput) or returns -1 (InputStream).
 */
public class ByteBufInputStream extends InputStream implements DataInput {
    /**
     * Only this class's own cursor moves. Bytes written to the buffer after resetTo are not
     * visible, because end stays fixed until the next reset.
     */
    private ByteBuf buffer;
    private int position;
    private int end;

    public ByteBufInputStream(ByteBuf buffer) {
        resetTo(buffer);
    }

    /**
     * Lets one instance be reused for another buffer without allocating. The old position is
     * discarded.
     */
    public void resetTo(ByteBuf buffer) {
        this.buffer = buffer;
        this.position = buffer.readerIndex();
        this.end = buffer.writerIndex();
    }

    @Override
    public int read() {
        // getUnsignedByte yields 0 to 255, so a 0xFF byte is never confused with the -1 end
        // marker.
        return position < end ? buffer.getUnsignedByte(position++) : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        // A zero-length request returns 0 even at the end, as the InputStream contract requires,
        // rather than -1.
        if (len == 0) {
            return 0;
        }
        int n = Math.min(len, end - position);
        if (n <= 0) {
            return -1;
        }
        buffer.getBytes(position, b, off, n);
        position += n;
        return n;
    }

    @Override
    public int available() {
        return end - position;
    }

    @Override
    public long skip(long n) {
        // Negative n is clamped to 0, and large n to the bytes left. For example, 10 left and n =
        // 50 gives 10.
        int skipped = (int) Math.max(0, Math.min(n, end - position));
        position += skipped;
        return skipped;
    }

    /**
     * Returns the start index of an n-byte field and then advances. With 3 bytes left, need(4)
     * throws and position is unchanged.
     */
    private int need(int n) throws EOFException {
        if (end - position < n) {
            throw new EOFException();
        }
        int at = position;
        position += n;
        return at;
    }

    @Override
    public void readFully(byte[] b) throws EOFException {
        readFully(b, 0, b.length);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws EOFException {
        buffer.getBytes(need(len), b, off, len);
    }

    @Override
    public int skipBytes(int n) {
        return (int) skip(n);
    }

    @Override
    public boolean readBoolean() throws EOFException {
        return buffer.getByte(need(1)) != 0;
    }

    @Override
    public byte readByte() throws EOFException {
        return buffer.getByte(need(1));
    }

    @Override
    public int readUnsignedByte() throws EOFException {
        return buffer.getUnsignedByte(need(1));
    }

    @Override
    public short readShort() throws EOFException {
        return buffer.getShort(need(2));
    }

    @Override
    public int readUnsignedShort() throws EOFException {
        return buffer.getUnsignedShort(need(2));
    }

    @Override
    public char readChar() throws EOFException {
        return buffer.getChar(need(2));
    }

    @Override
    public int readInt() throws EOFException {
        return buffer.getInt(need(4));
    }

    @Override
    public long readLong() throws EOFException {
        return buffer.getLong(need(8));
    }

    @Override
    public float readFloat() throws EOFException {
        return buffer.getFloat(need(4));
    }

    @Override
    public double readDouble() throws EOFException {
        return buffer.getDouble(need(8));
    }

    /**
     * Each byte becomes one char. LF, CR or CRLF ends a line, so "a\r\nb" yields "a" and then "b".
     * Null comes only when no bytes remain.
     */
    @Override
    public String readLine() {
        if (position >= end) {
            return null;
        }
        StringBuilder line = new StringBuilder();
        while (position < end) {
            int c = buffer.getUnsignedByte(position++);
            if (c == '\n') {
                break;
            }
            if (c == '\r') {
                if (position < end && buffer.getByte(position) == '\n') {
                    position++;
                }
                break;
            }
            line.append((char) c);
        }
        return line.toString();
    }

    @Override
    public String readUTF() throws EOFException {
        // If fewer than length bytes follow, need throws after the 2-byte prefix has already been
        // consumed.
        int length = readUnsignedShort();
        return buffer.toString(need(length), length, StandardCharsets.UTF_8);
    }
}
