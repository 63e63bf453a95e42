package com.couchbase.analytics.adapter;

import com.couchbase.analytics.util.ByteBufInputStream;
import com.couchbase.client.core.deps.io.netty.buffer.ByteBuf;
import com.couchbase.client.core.deps.io.netty.buffer.Unpooled;
import com.couchbase.client.core.deps.io.netty.util.ReferenceCountUtil;
import com.couchbase.client.dcp.message.DcpMutationMessage;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.external.api.IRawRecord;
import org.apache.commons.io.IOUtils;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.util.ByteArrayAccessibleOutputStream;
import org.apache.hyracks.util.LogRedactionUtil;
import org.apache.hyracks.util.StorageUtil;
import org.apache.hyracks.util.string.UTF8StringUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xerial.snappy.Snappy;
import org.xerial.snappy.SnappyInputStream;

/**
 * Behaves the same as {@link ByteBufToDcpRecordConverter} except that it uncompresses the value of documents that are
 * compressed using the "snappy" compression algorithm using the Java Snappy library.
 * <p>
 * The uncompressed values are written into a buffer owned by this class, which implements its own TTL-based
 * shrinking behavior to keep the memory usage more reasonable.
 */
public class CompressionAwareByteBufToDcpRecordConverter extends ByteBufToDcpRecordConverter {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final int SNAPPY_BUFFER_INITIAL_SIZE = 128;
    private static final long SNAPPY_BUFFER_TTL_NANOS = TimeUnit.SECONDS.toNanos(15);

    // Shrink the buffer if its used length is less than 1/2 its current capacity
    private static final int SNAPPY_BUFFER_OVERSIZE_FACTOR = 2;
    /**
     * Reused for every decompression; resetTo points it at the next compressed value.
     */
    private final ByteBufInputStream valueInputStream;
    private final SnappyOutputStream snappyOutputStream;
    private ByteBuf uncompressedValueBuf;
    private long lastResetOrGrowthNanos;
    private int lastUsedLength;

    /**
     * These counters are only reported in the close log.
     */
    private int increases = 0;
    private int resets = 0;
    private int failures = 0;
    private int maxSize = 0;

    public CompressionAwareByteBufToDcpRecordConverter() throws HyracksDataException {
        try {
            // A valid compressed value gives the stream an initial source; resetTo replaces it
            // before every read.
            byte[] compressed = Snappy.compress("");
            this.valueInputStream = new ByteBufInputStream(Unpooled.wrappedBuffer(compressed));
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
        this.snappyOutputStream = new SnappyOutputStream(SNAPPY_BUFFER_INITIAL_SIZE);
        // Wraps the output stream's array directly, so it must be rewrapped whenever the stream
        // reallocates or shrinks that array.
        this.uncompressedValueBuf = Unpooled.wrappedBuffer(snappyOutputStream.getByteArray());
        this.lastResetOrGrowthNanos = System.nanoTime();
    }

    @Override
    protected void processContent(ByteBuf buffer) throws HyracksDataException {
        if (DcpMutationMessage.snappyCompressed(buffer)) {
            // The returned buffer is shared and is overwritten by the next snappy value.
            value.set(uncompressSnappyValue(DcpMutationMessage.content(buffer)));
        } else {
            super.processContent(buffer);
        }
    }

    @Override
    public void release(IRawRecord<? extends ByteBuf> record) {
        super.release(record);
        // Shrinking is attempted only here and in close, never while a value is being
        // decompressed.
        maybeShrinkSnappyBuffer();
    }

    public void close() {
        // on close, shrink and reset the buffer
        this.snappyOutputStream.resetAndShrink(SNAPPY_BUFFER_INITIAL_SIZE);
        updateValueBuf(this.snappyOutputStream);
        LOGGER.debug("buffer increases={} resets={} failures={} maxSize={} finalSize={}", increases, resets, failures,
                StorageUtil.toHumanReadableSize(maxSize),
                StorageUtil.toHumanReadableSize(this.snappyOutputStream.capacity()));
    }

    private void updateValueBuf(ByteArrayAccessibleOutputStream outputStream) {
        // releasing the previous buffer will not free its memory
        ReferenceCountUtil.release(uncompressedValueBuf);
        uncompressedValueBuf = Unpooled.wrappedBuffer(outputStream.getByteArray());
    }

    private ByteBuf uncompressSnappyValue(ByteBuf compressedValue) throws HyracksDataException {
        this.valueInputStream.resetTo(compressedValue);
        try (SnappyInputStream sis = new SnappyInputStream(valueInputStream)) {
            // Comparing array identity before and after the copy detects growth; growth restarts
            // the TTL and forces a rewrap.
            byte[] before = this.snappyOutputStream.getByteArray();
            this.snappyOutputStream.reset();
            IOUtils.copy(sis, this.snappyOutputStream);
            this.lastUsedLength = this.snappyOutputStream.getLength();
            byte[] after = this.snappyOutputStream.getByteArray();
            if (before != after) {
                // underlying buffer is reallocated
                increases++;
                maxSize = Math.max(maxSize, after.length);
                lastResetOrGrowthNanos = System.nanoTime();
                updateValueBuf(this.snappyOutputStream);
            } else {
                // no need for reallocation
                uncompressedValueBuf.clear();
            }
            // ready for reading
            uncompressedValueBuf.writerIndex(snappyOutputStream.getLength());
            maybeResetSnappyBufferTtl();
            return uncompressedValueBuf;
        } catch (Error | RuntimeException e) {
            logUncompressFailure(e);
            throw e;
        } catch (Exception e) {
            logUncompressFailure(e);
            throw HyracksDataException.create(e);
        }
    }

    /**
     * The TTL restarts only when the last value used at least half the capacity: capacity 1024
     * with 600 bytes used restarts it, with 400 bytes it keeps running.
     */
    private void maybeResetSnappyBufferTtl() {
        int capacity = this.snappyOutputStream.capacity();
        // only a buffer grown beyond its initial size has a TTL worth resetting
        if (capacity > SNAPPY_BUFFER_INITIAL_SIZE && lastUsedLength != 0) {
            if (isCapacityJustified(capacity, lastUsedLength)) {
                //we are using the buffer and it's justified, reset TTL
                lastResetOrGrowthNanos = System.nanoTime();
            }
        }
    }

    /**
     * Shrinks back to the initial size only when capacity exceeds it, the TTL has expired, and the
     * last use does not justify the capacity.
     */
    private void maybeShrinkSnappyBuffer() {
        int capacity = this.snappyOutputStream.capacity();
        if (capacity <= SNAPPY_BUFFER_INITIAL_SIZE) {
            // capacity is not greater than initial, nothing to do
            return;
        }
        long now = System.nanoTime();
        if (now - this.lastResetOrGrowthNanos < SNAPPY_BUFFER_TTL_NANOS) {
            // buffer has not reached TTL
            return;
        }
        if (lastUsedLength > 0 && isCapacityJustified(capacity, lastUsedLength)) {
            // last used length justifies capacity, no reset needed.
            return;
        }
        // no need to justify length since capacity is large and we last used it a long time ago
        if (this.snappyOutputStream.resetAndShrink(SNAPPY_BUFFER_INITIAL_SIZE)) {
            //buffer was shrunk
            resets++;
            updateValueBuf(this.snappyOutputStream);
        }
        // The TTL restarts and the used length clears even when resetAndShrink reports no shrink.
        lastResetOrGrowthNanos = now;
        lastUsedLength = 0;
    }

    private boolean isCapacityJustified(int capacity, int used) {
        // Multiplying as long keeps a large used length from overflowing int.
        long limit = used * (long) SNAPPY_BUFFER_OVERSIZE_FACTOR;
        return capacity <= limit;
    }

    private void logUncompressFailure(Throwable e) {
        failures++;
        try {
            // processMetadata runs before processContent, so slot 0 already holds the key of the
            // failing record. If reading it fails, that error is attached as suppressed and the
            // original is logged without the key.
            String key = UTF8StringUtil.toString(getDcpRecord().getMetadata(0).getByteArray(), 1);
            LOGGER.warn("Failed to uncompress DCP record id {}", LogRedactionUtil.userData(key), e);
        } catch (Exception suppressed) {
            e.addSuppressed(suppressed);
            LOGGER.debug("Failed to uncompress DCP record", e);
        }
    }

    /**
     * The output stream of the uncompressed values, which can report and shrink its capacity.
     */
    private static class SnappyOutputStream extends ByteArrayAccessibleOutputStream {
        SnappyOutputStream(int size) {
            super(size);
        }

        int capacity() {
            return buf.length;
        }

        /** Empties the stream; returns whether its buffer was larger than size and was shrunk. */
        boolean resetAndShrink(int size) {
            reset();
            if (buf.length > size) {
                buf = new byte[size];
                return true;
            }
            return false;
        }
    }
}
