/*
 * Turns one DCP message buffer into a reused DcpRecord. It reads the opcode at offset 0 and fills
 * the five metadata slots: key, packed flags and vbucket, seqno, CAS and flags. For a mutation it
 * also points the value at the document content. The same dcpRecord and value are overwritten by
 * every convert call, so each result must be consumed before the next call. setCollectionCapable
 * should be called before converting, because it changes how keys are read. The buffer is freed
 * only by release, never by convert.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.input.DcpRecord;
import com.couchbase.analytics.input.IRecordToDcpRecord;
import com.couchbase.analytics.lang.IngestionJobUtil;
import com.couchbase.analytics.metadata.CBMetadataRecordTypes;
import com.couchbase.client.core.deps.io.netty.buffer.ByteBuf;
import com.couchbase.client.dcp.message.DcpDataMessage;
import com.couchbase.client.dcp.message.DcpMutationMessage;
import com.couchbase.client.dcp.message.DcpOsoSnapshotMarkerMessage;
import com.couchbase.client.dcp.message.DcpSeqnoAdvancedMessage;
import com.couchbase.client.dcp.message.DcpSystemEventMessage;
import com.couchbase.client.dcp.message.MessageUtil;
import com.couchbase.client.dcp.transport.netty.DcpMessageHandler;

import java.nio.charset.StandardCharsets;

import org.apache.asterix.common.exceptions.RuntimeDataException;
import org.apache.asterix.external.api.IRawRecord;
import org.apache.asterix.om.types.BuiltinType;
import org.apache.asterix.om.types.IAType;
import org.apache.asterix.om.utils.RecordUtil;
import org.apache.hyracks.api.exceptions.HyracksDataException;

/**
 * Converts hyracks {@link IRawRecord} of {@link ByteBuf} containing a DCP mutation to the storage format of:
 * [Data Content, CbasMetaRecordTypes] where Data Content is an open portion while CbasMetaRecordTypes is a closed
 * portion composed of all the needed information about the record.
 */
public class ByteBufToDcpRecordConverter implements IRecordToDcpRecord {
    /**
     * Slot positions passed to dcpRecord.setMetadata; setMetadata writes all five for every
     * accepted message, so no slot keeps a value from an earlier message.
     */
    private static final int FIELD_SLOT_KEY = 0;
    private static final int FIELD_SLOT_VBUCKET = 1;
    private static final int FIELD_SLOT_SEQNO = 2;
    private static final int FIELD_SLOT_CAS = 3;
    private static final int FIELD_SLOT_FLAGS = 4;

    /**
     * System events, OSO markers and seqno-advanced messages carry no document key, CAS or flags,
     * so these defaults fill those slots.
     */
    private static final String EMPTY_KEY = "";
    private static final int NO_FLAGS = 0;
    private static final long NO_CAS = 0L;

    private static final int[] PK_INDICATOR = { 1 };
    /**
     * The primary key sits at index 0, the same position as FIELD_SLOT_KEY, and is typed as a
     * string like the key written there.
     */
    private static final int[] PK_INDEXES = { 0 };
    private static final IAType[] PK_TYPES = { BuiltinType.ASTRING };

    //holds result DCP record
    private final DcpRecord dcpRecord;
    /**
     * The value is handed to dcpRecord in the constructor, so setting it later changes the content
     * of the returned record.
     */
    protected final ByteBufRecord value = new ByteBufRecord();
    /**
     * Defaults to false and is passed to DcpDataMessage.key, so it must be set before the first
     * convert.
     */
    private boolean collectionCapable;

    public ByteBufToDcpRecordConverter() throws HyracksDataException {
        dcpRecord = new DcpRecord(value, CBMetadataRecordTypes.CB_META_RECORD_TYPE.getFieldTypes(),
                RecordUtil.FULLY_OPEN_RECORD_TYPE, PK_INDICATOR, PK_INDEXES, PK_TYPES);
    }

    public DcpRecord getDcpRecord() {
        return dcpRecord;
    }

    /**
     * Returns the same dcpRecord instance on every call, so the previous result is replaced.
     */
    @Override
    public DcpRecord convert(IRawRecord<? extends ByteBuf> input) throws HyracksDataException {
        // input.get() returns ByteBuf; it is not released here
        ByteBuf buffer = input.get();
        processMessage(buffer);
        return dcpRecord;
    }

    /**
     * A mutation's value may point into this buffer, so the returned record should not be read
     * after this call.
     */
    public void release(IRawRecord<? extends ByteBuf> record) {
        // releases the ByteBuf that comes from DCP
        DcpMessageHandler.release(record.get());
    }

    private void processMessage(ByteBuf buffer) throws HyracksDataException {
        // Resets first because one record object is reused for every message.
        dcpRecord.reset();

        // ByteBuf reads big-endian, so the magic byte lands in the high byte; a magic byte with
        // its top bit set gives a negative short, which is why each message type has a negative
        // case.
        final short opcode = buffer.getShort(0);
        // magic byte and opcode; each message is accepted with either magic 0x80 or 0x08
        switch (opcode) {
            case -32681:
            case 2135: { // mutation
                // Only mutations read flags and content; a deletion gets NO_FLAGS and no content
                // step.
                final int flags = DcpMutationMessage.flags(buffer);
                processMetadata(buffer, flags);
                processContent(buffer);
                break;
            }
            case -32680:
            case 2136: { // deletion
                processMetadata(buffer, NO_FLAGS);
                break;
            }
            case -32673:
            case 2143: { // system event
                final short vbid = DcpSystemEventMessage.vbucket(buffer);
                final long seq = DcpSystemEventMessage.seqno(buffer);
                final short cbasFlags = IngestionJobUtil.extractCbasFlags(buffer);
                // Packs the vbucket the same way as for data messages, so consumers decode one
                // layout for all messages.
                final int meta = combine(cbasFlags, vbid);
                setMetadata(EMPTY_KEY, meta, seq, NO_CAS, NO_FLAGS);
                break;
            }
            case -32667:
            case 2149: { // OSO snapshot marker
                final short vbid = DcpOsoSnapshotMarkerMessage.vbucket(buffer);
                // For an OSO marker, the seqno slot holds the marker's max seqno.
                final long seq = DcpOsoSnapshotMarkerMessage.maxSeqNo(buffer);
                final short cbasFlags = IngestionJobUtil.extractCbasFlags(buffer);
                final int meta = combine(cbasFlags, vbid);
                setMetadata(EMPTY_KEY, meta, seq, NO_CAS, NO_FLAGS);
                break;
            }
            case -32668:
            case 2148: { // seqno advanced
                final short vbid = DcpSeqnoAdvancedMessage.vbucket(buffer);
                final long seq = DcpSeqnoAdvancedMessage.getSeqno(buffer);
                final short cbasFlags = IngestionJobUtil.extractCbasFlags(buffer);
                final int meta = combine(cbasFlags, vbid);
                setMetadata(EMPTY_KEY, meta, seq, NO_CAS, NO_FLAGS);
                break;
            }
            default:
                // Any other opcode fails the conversion, and the error carries a readable dump of
                // the message.
                throw new AnalyticsHyracksException(ErrorCode.DCP_UNKNOWN_MESSAGE, MessageUtil.humanize(buffer));
        }
    }

    private void processMetadata(ByteBuf buffer, int flags) throws HyracksDataException {
        final String recordKey = DcpDataMessage.key(buffer, collectionCapable).toString(StandardCharsets.UTF_8);
        final short vbucketId = DcpDataMessage.partition(buffer);
        final long bySeqno = DcpDataMessage.bySeqno(buffer);
        final long revisionSeqno = DcpDataMessage.cas(buffer);
        final short cbasFlags = IngestionJobUtil.extractCbasFlags(buffer);
        final int meta = combine(cbasFlags, vbucketId);
        setMetadata(recordKey, meta, bySeqno, revisionSeqno, flags);
    }

    private void setMetadata(String key, int vbucket, long seq, long cas, int flags) throws HyracksDataException {
        try {
            dcpRecord.setMetadata(FIELD_SLOT_KEY, key); // key
            dcpRecord.setMetadata(FIELD_SLOT_VBUCKET, vbucket);
            dcpRecord.setMetadata(FIELD_SLOT_SEQNO, seq);
            dcpRecord.setMetadata(FIELD_SLOT_CAS, cas);
            dcpRecord.setMetadata(FIELD_SLOT_FLAGS, flags);
        } catch (Exception ex) {
            throw new RuntimeDataException(
                    org.apache.asterix.common.exceptions.ErrorCode.FAILED_TO_PARSE_METADATA);
        }
    }

    /**
     * Protected so a subclass can swap in transformed content; here the content is used as it is.
     */
    protected void processContent(ByteBuf buffer) throws HyracksDataException {
        value.set(DcpMutationMessage.content(buffer));
    }

    private static int combine(short hi, short lo) {
        // Masking the low value stops sign extension: with hi=1 and lo=-1, the result is 0x1FFFF =
        // 131071. Without the mask, lo would widen to -1 and overwrite the high bits.
        return (hi << 16) | (lo & 0xFFFF);
    }

    public void setCollectionCapable(boolean isCollectionCapable) {
        this.collectionCapable = isCollectionCapable;
    }

    public boolean isCollectionCapable() {
        return collectionCapable;
    }
}
