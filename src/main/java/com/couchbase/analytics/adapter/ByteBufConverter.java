/*
 * Turns each DCP mutation or deletion message held in a Netty ByteBuf into one reusable record
 * with metadata and a primary key. convert reads the document key, partition, sequence number, CAS
 * and, for mutations, the flags into five metadata slots. For mutations it also UTF-8 decodes the
 * body into a char-array record through set. The decoder, byte and char buffers and the output
 * record are fields made once and reused on every call, so the returned object is overwritten by
 * the next convert. The input buffer is released on every path.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.metadata.CBMetadataRecordTypes;
import com.couchbase.client.dcp.message.DcpDeletionMessage;
import com.couchbase.client.dcp.message.DcpMutationMessage;
import com.couchbase.client.core.deps.io.netty.buffer.ByteBuf;
import com.couchbase.client.core.deps.io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

import org.apache.asterix.external.api.IRawRecord;
import org.apache.asterix.external.input.record.CharArrayRecord;
import org.apache.asterix.external.input.record.RecordWithMetadataAndPK;
import org.apache.asterix.external.input.record.converter.IRecordToRecordWithMetadataAndPKConverter;
import org.apache.asterix.om.types.BuiltinType;
import org.apache.asterix.om.types.IAType;
import org.apache.asterix.om.utils.RecordUtil;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class ByteBufConverter implements IRecordToRecordWithMetadataAndPKConverter<ByteBuf, char[]> {
    /**
     * The same instance is returned by every convert call and wraps value, so a caller must finish
     * with one result before converting the next message.
     */
    private final RecordWithMetadataAndPK<char[]> recordWithMetadata;
    private final CharArrayRecord value;
    private final CharsetDecoder decoder;
    private final ByteBuffer bytes;
    private final CharBuffer chars;
    /**
     * These three arrays describe a single primary-key field, typed as a string, and are handed to
     * the record in the constructor.
     */
    private static final int[] PK_INDICATOR = new int[] { 1 };
    private static final int[] PK_INDEXES = new int[] { 0 };
    private static final IAType[] PK_TYPES = new IAType[] { BuiltinType.ASTRING };
    private final BiConsumer<RecordWithMetadataAndPK<char[]>, Exception> loggingHandler;

    public ByteBufConverter(IHyracksTaskContext ctx,
            BiConsumer<RecordWithMetadataAndPK<char[]>, Exception> loggingHandler) {
        value = new CharArrayRecord();
        decoder = StandardCharsets.UTF_8.newDecoder();
        // Both buffers hold 4096 units; UTF-8 never decodes to more chars than it had bytes, so
        // one pass of decoded chars always fits in chars.
        bytes = ByteBuffer.allocate(1024 * 4);
        chars = CharBuffer.allocate(1024 * 4);
        this.loggingHandler = loggingHandler;
        recordWithMetadata = new RecordWithMetadataAndPK<char[]>(value,
                CBMetadataRecordTypes.CB_META_RECORD_TYPE.getFieldTypes(), RecordUtil.FULLY_OPEN_RECORD_TYPE,
                PK_INDICATOR, PK_INDEXES, PK_TYPES);
    }

    @Override
    public RecordWithMetadataAndPK<char[]> convert(IRawRecord<? extends ByteBuf> input) throws IOException {
        ByteBuf buffer = input.get();
        String key;
        short vbid;
        long seq;
        long cas;
        int i = 0;
        try {
            // Metadata is written in a fixed order, key then partition, sequence number, CAS and
            // flags, at slots 0 to 4, the same order in both branches.
            if (DcpMutationMessage.is(buffer)) {
                // Get the information of the record
                key = DcpMutationMessage.key(buffer).toString(StandardCharsets.UTF_8);
                vbid = DcpMutationMessage.partition(buffer);
                seq = DcpMutationMessage.bySeqno(buffer);
                cas = DcpMutationMessage.cas(buffer);
                int flags = DcpMutationMessage.flags(buffer);

                // Set the meta
                recordWithMetadata.reset();
                recordWithMetadata.setMetadata(i++, key);
                recordWithMetadata.setMetadata(i++, vbid);
                recordWithMetadata.setMetadata(i++, seq);
                recordWithMetadata.setMetadata(i++, cas);
                recordWithMetadata.setMetadata(i, flags);

                // Set the record
                try {
                    set(DcpMutationMessage.content(buffer), decoder, bytes, chars, value);
                } catch (Exception ex) {
                    // A body that fails to decode is not thrown; the value is emptied and the
                    // error is wrapped with code 3114, keeping the original parameters when it
                    // already was a HyracksDataException.
                    value.reset();
                    HyracksDataException hdx;
                    if (ex instanceof HyracksDataException) {
                        HyracksDataException hdxOriginal = (HyracksDataException) ex;
                        hdx = HyracksDataException.create(3114, ex, hdxOriginal.getParams());
                    } else {
                        hdx = HyracksDataException.create(3114, ex);
                    }
                    // After logging, the record is still returned below with its metadata filled
                    // and an empty value.
                    loggingHandler.accept(recordWithMetadata, hdx);
                }
            } else if (DcpDeletionMessage.is(buffer)) {
                // Get the information of the record
                key = DcpDeletionMessage.key(buffer).toString(StandardCharsets.UTF_8);
                vbid = DcpDeletionMessage.partition(buffer);
                seq = DcpDeletionMessage.bySeqno(buffer);
                cas = DcpDeletionMessage.cas(buffer);

                // Set the meta
                recordWithMetadata.reset();
                recordWithMetadata.setMetadata(i++, key);
                recordWithMetadata.setMetadata(i++, vbid);
                recordWithMetadata.setMetadata(i++, seq);
                recordWithMetadata.setMetadata(i++, cas);
                // Deletions carry no flags and no body, so the last slot gets 0 and set is not
                // called.
                recordWithMetadata.setMetadata(i, 0);
            } else {
                throw new AnalyticsHyracksException(47);
            }
            return recordWithMetadata;
        } catch (HyracksDataException ex) {
            // throw the actual hyracks exception.
            throw ex;
        } catch (Exception ex) {
            // Any non-Hyracks failure, such as a message the accessors cannot read, becomes code
            // 3115 and the original exception is dropped.
            throw new AnalyticsHyracksException(3115);
        } finally {
            // Release the buffer
            ReferenceCountUtil.release(buffer);
        }
    }

    /**
     * Streams the readable bytes of content through the fixed-size byte buffer in chunks, decoding
     * each chunk and appending the chars to record, then ends the record.
     */
    private static void set(ByteBuf content, CharsetDecoder decoder, ByteBuffer bytes, CharBuffer chars,
            CharArrayRecord record) throws IOException {
        int position = content.readerIndex();
        int limit = content.writerIndex();
        int contentSize = content.readableBytes();
        bytes.clear();
        CoderResult result;
        while (position < limit) {
            chars.clear();
            // Shrinks the read window on the last chunk: with 5000 bytes and position 4094, only
            // 906 slots are used instead of 4096.
            if (contentSize - position < bytes.capacity()) {
                bytes.limit(contentSize - position);
            }

            // Reads after any bytes carried over from the previous pass, which compact left at the
            // start of the buffer.
            content.getBytes(position + bytes.position(), bytes);
            position += bytes.position();
            bytes.flip();

            result = decoder.decode(bytes, chars, false);
            // Fails on malformed or unmappable input, or when all input has been read yet bytes
            // remain undecoded, meaning the body ends inside a multi-byte sequence.
            if (result.isError() || result.isUnderflow() && position == limit && bytes.remaining() > 0) {
                throw new AnalyticsHyracksException(3116, result.toString());
            }

            /*
             * if there are bytes remaining: compact: the bytes not decoded are placed in the beginning of the buffer
             * position: set the next writing location for getBytes
             */
            if (bytes.hasRemaining()) {
                bytes.compact();
                // Steps position back over the undecoded tail: if 2 bytes of a 4096-byte chunk
                // remain, position goes from 4096 to 4094, and the next getBytes resumes at 4094 +
                // 2.
                position -= bytes.position();
            } else {
                bytes.clear(); // Otherwise clear.
            }

            // append what has been decoded so far
            chars.flip();
            record.append(chars);
        }
        // Runs once after the loop, also when the content is empty and the loop never ran.
        record.endRecord();
    }
}
