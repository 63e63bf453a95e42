package com.couchbase.analytics.util;

import java.io.InputStream;

import com.couchbase.client.core.deps.io.netty.buffer.ByteBuf;

/**
 * Input stream over the readable bytes of a buffer, that can be pointed at another buffer. Reading
 * does not move the buffer's own reader index.
 */
public class ByteBufInputStream extends InputStream {
    private ByteBuf buffer;
    private int position;
    private int end;

    public ByteBufInputStream(ByteBuf buffer) {
        resetTo(buffer);
    }

    public void resetTo(ByteBuf buffer) {
        this.buffer = buffer;
        this.position = buffer.readerIndex();
        this.end = buffer.writerIndex();
    }

    @Override
    public int read() {
        return position < end ? buffer.getUnsignedByte(position++) : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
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
        int skipped = (int) Math.max(0, Math.min(n, end - position));
        position += skipped;
        return skipped;
    }
}
