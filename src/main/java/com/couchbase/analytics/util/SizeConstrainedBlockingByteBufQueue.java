package com.couchbase.analytics.util;

import com.couchbase.client.core.deps.io.netty.buffer.ByteBuf;

/**
 * A blocking queue bounded by the total bytes of the buffers it holds.
 */
public class SizeConstrainedBlockingByteBufQueue extends SizeConstrainedBlockingQueue<ByteBuf> {

    public SizeConstrainedBlockingByteBufQueue(int bytesLimit, OversizedItemPolicy oversizedItemPolicy) {
        super(bytesLimit, oversizedItemPolicy);
    }

    /**
     * Only readable bytes count, so data already read and spare capacity do not use up the limit.
     */
    @Override
    protected int sizeOf(ByteBuf entry) {
        return entry.readableBytes();
    }

}
