package com.couchbase.analytics.adapter;

import java.nio.charset.StandardCharsets;

import com.couchbase.client.core.deps.io.netty.buffer.ByteBuf;
import com.couchbase.client.core.deps.io.netty.buffer.ByteBufUtil;
import com.couchbase.client.core.deps.io.netty.buffer.Unpooled;

import org.apache.asterix.external.api.IRawRecord;

/**
 * Raw record over the value bytes of a DCP message. The buffer is not owned: the message that holds
 * it is released by the converter.
 */
public class ByteBufRecord implements IRawRecord<ByteBuf> {
    private ByteBuf value = Unpooled.EMPTY_BUFFER;

    @Override
    public byte[] getBytes() {
        return ByteBufUtil.getBytes(value);
    }

    @Override
    public ByteBuf get() {
        return value;
    }

    /** A reset record is empty (a deletion or control message carries no value). */
    @Override
    public void reset() {
        value = Unpooled.EMPTY_BUFFER;
    }

    @Override
    public int size() {
        return value.readableBytes();
    }

    @Override
    public void set(ByteBuf value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value.toString(StandardCharsets.UTF_8);
    }
}
