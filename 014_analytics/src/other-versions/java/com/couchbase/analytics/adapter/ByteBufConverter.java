/*
 * Turns one DCP mutation or deletion buffer into a reusable record whose metadata holds key,
 * partition, sequence number, CAS and flags, and whose value is the document body decoded from
 * UTF-8. convert picks the message kind and fills the metadata in a fixed order. For mutations it
 * then calls set, which decodes the body in 4096-byte chunks and carries incomplete multi-byte
 * sequences over to the next chunk. The record, decoder and buffers are reused by every call, so
 * the next convert overwrites a returned record and calls must not overlap. The input buffer is
 * released even when conversion throws.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.metadata.CBMetadataRecordTypes;
import com.couchbase.client.dcp.message.DcpDeletionMessage;
import com.couchbase.client.dcp.message.DcpMutationMessage;
import com.couchbase.client.deps.io.netty.buffer.ByteBuf;
import com.couchbase.client.deps.io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;

import org.apache.asterix.external.api.IRawRecord;
import org.apache.asterix.external.input.record.CharArrayRecord;
import org.apache.asterix.external.input.record.RecordWithMetadataAndPK;
import org.apache.asterix.external.input.record.converter.IRecordToRecordWithMetadataAndPKConverter;
import org.apache.asterix.om.types.BuiltinType;
import org.apache.asterix.om.types.IAType;
import org.apache.asterix.om.utils.RecordUtil;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ByteBufConverter implements IRecordToRecordWithMetadataAndPKConverter<ByteBuf, char[]> {
    private static final Logger LOGGER = LogManager.getLogger();
    private final RecordWithMetadataAndPK<char[]> recordWithMetadata;
    private final CharArrayRecord value;
    private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
    /**
     * Scratch buffers for set. 4096 chars always hold the output of 4096 bytes, because UTF-8
     * never yields more UTF-16 chars than input bytes, so decoding into chars cannot overflow.
     */
    private final ByteBuffer bytes = ByteBuffer.allocate(4096);
    private final CharBuffer chars = CharBuffer.allocate(4096);

    /**
     * The primary key is the string at metadata index 0, which is where convert stores the
     * document key.
     */
    private static final int[] PK_INDICATOR = { 1 };
    private static final int[] PK_INDEXES = { 0 };
    private static final IAType[] PK_TYPES = { BuiltinType.ASTRING };

    public ByteBufConverter(IHyracksTaskContext ctx) {
        value = new CharArrayRecord();
        recordWithMetadata = new RecordWithMetadataAndPK<>(value, CBMetadataRecordTypes.CB_META_RECORD_TYPE.getFieldTypes(),
                RecordUtil.FULLY_OPEN_RECORD_TYPE, PK_INDICATOR, PK_INDEXES, PK_TYPES);
    }

    @Override
    public RecordWithMetadataAndPK<char[]> convert(IRawRecord<? extends ByteBuf> input) throws IOException {
        ByteBuf buffer = input.get();
        try {
            if (DcpMutationMessage.is(buffer)) {
                final String key = DcpMutationMessage.key(buffer).toString(StandardCharsets.UTF_8);
                final short vbid = DcpMutationMessage.partition(buffer);
                final long seq = DcpMutationMessage.bySeqno(buffer);
                final long cas = DcpMutationMessage.cas(buffer);
                final int flags = DcpMutationMessage.flags(buffer);

                int i = 0;

                // Metadata slots are positional: key, partition, sequence number, CAS, then flags.
                // The deletion branch keeps the same order.
                recordWithMetadata.reset();
                recordWithMetadata.setMetadata(i++, key);
                recordWithMetadata.setMetadata(i++, vbid);
                recordWithMetadata.setMetadata(i++, seq);
                recordWithMetadata.setMetadata(i++, cas);
                recordWithMetadata.setMetadata(i++, flags);

                try {
                    set(DcpMutationMessage.content(buffer), decoder, bytes, chars, value);
                } catch (AnalyticsHyracksException ahe) {
                    LOGGER.log(Level.WARN, "Failed to decode record with key: " + key + ". Switching operation to delete", ahe);
                    // Code 12 is what set throws on bad UTF-8. Clearing the value drops chars
                    // already appended from earlier chunks, so no partial body is returned.
                    if (ahe.getErrorCode() == 12) {
                        value.reset();
                    }
                }
            } else if (DcpDeletionMessage.is(buffer)) {
                final String key = DcpDeletionMessage.key(buffer).toString(StandardCharsets.UTF_8);
                final short vbid = DcpDeletionMessage.partition(buffer);
                final long seq = DcpDeletionMessage.bySeqno(buffer);
                final long cas = DcpDeletionMessage.cas(buffer);

                int i = 0;
                recordWithMetadata.reset();
                recordWithMetadata.setMetadata(i++, key);
                recordWithMetadata.setMetadata(i++, vbid);
                recordWithMetadata.setMetadata(i++, seq);
                recordWithMetadata.setMetadata(i++, cas);
                // Deletions carry no flags, so slot 4 is filled with 0 to keep the layout.
                recordWithMetadata.setMetadata(i++, 0);
            } else {
                // The finally block still releases the buffer on this path.
                throw new HyracksDataException("Unknown DCP message");
            }

            return recordWithMetadata;
        } finally {
            // Every needed field has already been copied out into the key string, the primitives
            // or the value before this release.
            ReferenceCountUtil.release(buffer);
        }
    }

    private static void set(ByteBuf content, CharsetDecoder decoder, ByteBuffer bytes, CharBuffer chars,
            CharArrayRecord record) throws IOException {
        // Start offset
        int position = content.readerIndex();
        final int limit = content.writerIndex();
        int contentSize = content.readableBytes();
        // Drops any bytes left over from an earlier call that threw mid-decode.
        bytes.clear();
        while (position < limit) {
            chars.clear();
            // Transfer bytes. Ensure we read only what was written
            if (contentSize - position < bytes.capacity()) {
                // Ensure that we don't decode until the end of the content
                bytes.limit(contentSize - position);
            }
            // Copying starts just past any leftover bytes already kept at the front of bytes, and
            // stops when bytes reaches its limit.
            content.getBytes(position + bytes.position(), bytes);
            // Increase the offset by the number of transferred bytes
            position += bytes.position();
            // Get ready to decode
            bytes.flip();

            CoderResult result = decoder.decode(bytes, chars, false);
            // decode runs with endOfInput false, so a truncated final sequence reports underflow
            // rather than an error. Bytes still remaining once position reaches limit therefore
            // mean the content ends mid-character.
            if (result.isError() || (result.isUnderflow() && position == limit && bytes.remaining() > 0)) {
                // Malformed input, or an incomplete sequence left at the end of the content
                throw new AnalyticsHyracksException(12, new Serializable[] { result.toString() });
            }
            // If it didn't all decode then keep the rest as-is
            if (bytes.hasRemaining()) {
                // Remove the already decoded data and position the rest for the next read
                bytes.compact();
                // Set position once the decoded bytes are discarded
                position -= bytes.position();
            } else {
                // Position and limit are equal. Simply clear
                bytes.clear();
            }
            // Ready the characters for reading
            chars.flip();
            record.append(chars);
        }
        // For empty content the loop never runs, and the record is ended with no characters.
        record.endRecord();
    }
}
