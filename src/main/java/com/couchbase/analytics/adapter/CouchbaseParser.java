/*
 * Turns raw DCP change records, held in Netty byte buffers, into serialized analytics records. For
 * each call, the converter fills one shared DcpRecord, the input stream is pointed at that
 * record's content, and a JSON parser writes the document to the output. Empty or rejected content
 * is written as MISSING. Most parse failures are counted, logged as JSON failure entries and also
 * written as MISSING, but metadata failures and bucket-flush markers are rethrown. parseMeta and
 * appendLastParsedPrimaryKeyToTuple read the same DcpRecord, so they only reflect the record given
 * to the latest parse call.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.analytics.bootstrap.IAnalyticsNcApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsError;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.input.DcpRecord;
import com.couchbase.analytics.lang.IngestionJobUtil;
import com.couchbase.analytics.metadata.CBMetadataRecordTypes;
import com.couchbase.analytics.util.ByteBufInputStream;
import com.couchbase.analytics.util.LoggingUtil;
import com.couchbase.client.core.deps.io.netty.buffer.ByteBuf;
import com.couchbase.client.core.deps.io.netty.buffer.ByteBufAllocator;
import com.couchbase.client.core.deps.io.netty.buffer.EmptyByteBuf;
import com.couchbase.client.core.deps.io.netty.buffer.Unpooled;
import com.couchbase.client.dcp.transport.netty.DcpMessageHandler;
import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.DataOutput;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.asterix.builders.RecordBuilder;
import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.external.api.IRawRecord;
import org.apache.asterix.external.api.IRecordWithMetadataParser;
import org.apache.asterix.om.types.ARecordType;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.utils.RecordUtil;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IFormattedException;
import org.apache.hyracks.api.util.ExceptionUtils;
import org.apache.hyracks.dataflow.common.comm.io.ArrayTupleBuilder;
import org.apache.hyracks.dataflow.common.utils.TaskUtil;
import org.apache.hyracks.util.LogRedactionUtil;
import org.apache.hyracks.util.string.UTF8StringUtil;
import org.apache.hyracks.util.trace.ITracer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One instance reuses a single input stream, DcpRecord and meta builder across calls, so each
 * parse overwrites the data the previous record left behind.
 */
public class CouchbaseParser implements IRecordWithMetadataParser<ByteBuf> {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Shared by every instance and configured once in the static block below, before any parser is
     * built from it.
     */
    private static final JsonFactory jsonFactory = new JsonFactory();

    // Type names
    protected static final String DOCUMENT_TYPE_NAME = "value";
    protected static final String META_TYPE_NAME = "meta";
    /**
     * Gives the record stream a source before the first resetTo call in doParse.
     */
    private static final EmptyByteBuf EMPTY_BYTE_BUF = new EmptyByteBuf(ByteBufAllocator.DEFAULT);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private final ByteBufInputStream recordStream;
    private final IStreamResolver streamResolver;

    /**
     * Incremented once for each exception that reaches the outer catch in doParse, including the
     * ones that are rethrown.
     */
    private long failedToParseCount = 0;

    static {
        // Duplicate keys in a document make the parser throw, which sends that record down the
        // failure path in doParse.
        jsonFactory.configure(JsonParser.Feature.STRICT_DUPLICATE_DETECTION, true);
        // Canonicalized, interned field names let repeated keys across many records share one
        // String instance.
        jsonFactory.configure(JsonFactory.Feature.CANONICALIZE_FIELD_NAMES, true);
        jsonFactory.configure(JsonFactory.Feature.INTERN_FIELD_NAMES, true);
    }

    /**
     * Fully open, so any field set is accepted; the schema is not used to reject documents.
     */
    private static final ARecordType DOCUMENT_TYPE = new ARecordType(DOCUMENT_TYPE_NAME,
            RecordUtil.FULLY_OPEN_RECORD_TYPE.getFieldNames(), RecordUtil.FULLY_OPEN_RECORD_TYPE.getFieldTypes(), true);

    private static final String BUCKET_NAME_FIELD_NAME = "bucket";
    private static final String SCOPE_NAME_FIELD_NAME = "scope";
    private static final String COLLECTION_NAME_FIELD_NAME = "collection";
    private static final String REASON_FIELD_NAME = "reason";
    private static final String DETAILS_FIELD_NAME = "details";
    private static final String CONTENT_FIELD_NAME = "content";
    private static final String TIMESTAMP_FIELD_NAME = "timestamp";

    /**
     * isFlush compares the first bytes of a raw buffer against this prefix to recognise flush
     * markers.
     */
    private static final ByteBuf FLUSH_MARKER_PREFIX =
            Unpooled.wrappedBuffer("__flush_marker_".getBytes(StandardCharsets.UTF_8));
    private static final int FLUSH_MARKER_PREFIX_LEN = FLUSH_MARKER_PREFIX.readableBytes();

    private final ByteBufToDcpRecordConverter converter;
    private final DcpJsonParser recordParser;
    private final RecordBuilder metaBuilder;
    private final ITracer tracer;
    private final long traceCategory;
    private final DcpRecord dcpRecord;
    private int numParsed = 0;
    private long parseDuration = 0;

    private String bucketName;
    private static final Logger FAILED_INGESTION_LOGGER = LogManager.getLogger("DcpIngestionFailureLogger");

    public CouchbaseParser(IHyracksTaskContext ctx) throws HyracksDataException {
        IAnalyticsNcApplicationContext appCtx =
                (IAnalyticsNcApplicationContext) ctx.getJobletContext().getServiceContext().getApplicationContext();
        // The converter depends on whether the node supports snappy-compressed DCP values.
        converter = appCtx.getNcProperties().isDcpSnappyCompressionSupported()
                ? new CompressionAwareByteBufToDcpRecordConverter() : new ByteBufToDcpRecordConverter();
        // Fetched once; every convert call refills this same object in place.
        dcpRecord = converter.getDcpRecord();
        recordStream = new ByteBufInputStream(EMPTY_BYTE_BUF);
        this.recordParser = new DcpJsonParser(DOCUMENT_TYPE, jsonFactory, recordStream);
        this.metaBuilder = new RecordBuilder();
        this.tracer = ctx.getJobletContext().getServiceContext().getTracer();
        this.traceCategory = tracer.getRegistry().get("Ingestion");
        // Only used when building failure entries, to map a stream id to scope and collection
        // names.
        this.streamResolver = (IStreamResolver) TaskUtil.get("CBAS:SR", ctx);
    }

    @Override
    public boolean parse(IRawRecord<? extends ByteBuf> record, DataOutput out) throws HyracksDataException {
        // With tracing on, timings are averaged over batches of 100. For example, 100 parses
        // taking 5,000,000 ns in total emit an avg-duration-ns of 50000, and then both counters
        // restart from zero.
        if (tracer.isEnabled(traceCategory)) {
            long before = System.nanoTime();
            boolean result = doParse(record, out);
            numParsed++;
            parseDuration += (System.nanoTime() - before);
            if (numParsed == 100) {
                parseDuration = parseDuration / numParsed;
                tracer.instant("Parse-Duration", traceCategory, ITracer.Scope.t,
                        () -> "{\"count\":" + numParsed + ",\"avg-duration-ns\":" + parseDuration + "}");
                parseDuration = 0;
                numParsed = 0;
            }
            return result;
        }
        return doParse(record, out);
    }

    private boolean doParse(IRawRecord<? extends ByteBuf> record, final DataOutput out) throws HyracksDataException {
        try {
            converter.convert(record);
            // The parser reads from recordStream, so it must point at the freshly converted
            // content before parse is called.
            recordStream.resetTo(dcpRecord.get());
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Parsing: " + LogRedactionUtil.userData(dcpRecord.getRecord().toString()));
            }
            if (dcpRecord.getRecord().size() == 0) { // an empty record is written as MISSING
                out.writeByte(ATypeTag.SERIALIZED_MISSING_TYPE_TAG);
                return true;
            } else {
                try {
                    if (!recordParser.parse(null, out)) {
                        // content the parser rejects is written as MISSING
                        out.writeByte(ATypeTag.SERIALIZED_MISSING_TYPE_TAG);
                    }
                    return true;
                } catch (Exception ex) {
                    // Formatter or Jackson root causes mean malformed content and are logged only
                    // at trace level. Any other cause is logged at warn level, and at debug level
                    // with the record content.
                    Throwable rootCause = ExceptionUtils.getRootCause(ex);
                    if (rootCause instanceof IFormattedException || rootCause instanceof JacksonException) {
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace("Failed to parse record due to {}. Record content: {}",
                                    LogRedactionUtil.userData(AnalyticsError.extractMessage(ex)),
                                    LogRedactionUtil.userData(dcpRecord.getRecord().toString()));
                        }
                    } else {
                        LOGGER.warn("Failed to parse record due to unexpected exception; see analytics_debug.log for "
                                + "more details", ex);
                        LOGGER.debug("Failed to parse record due to unexpected exception; record content: {}",
                                LogRedactionUtil.userData(dcpRecord.getRecord().toString()), ex);
                    }
                    // Rethrown so that the outer catch decides between failing the task and
                    // writing MISSING.
                    throw ex;
                }
            }
        } catch (Exception ex) {
            failedToParseCount++;
            // Metadata failures are logged and then rethrown wrapped, so this record fails the
            // call instead of becoming MISSING.
            if (IFormattedException.matches(ex, ErrorCode.FAILED_TO_PARSE_METADATA)) {
                LOGGER.trace("Failed to parse record metadata");
                try {
                    buildAndLogIngestionFailureInfo(dcpRecord, ex);
                } catch (IOException ioex) {
                    ex.addSuppressed(ioex);
                }
                throw HyracksDataException.create(ex);
            }

            // A failed record whose raw bytes start with the flush prefix is rethrown as a
            // bucket-flushed error.
            if (isFlush(dcpRecord.getRecord().get())) {
                LOGGER.info("Failed to parse record, bucket has been flushed");
                throw new AnalyticsHyracksException(
                        com.couchbase.analytics.common.exceptions.ErrorCode.DCP_FAILED_TO_PARSE_BUCKET_FLUSHED, ex);
            }
            LOGGER.trace("Failed to parse record, switching operation to delete");
            // Problems while logging are only warned about, so MISSING is still written below.
            try {
                buildAndLogIngestionFailureInfo(dcpRecord, ex);
            } catch (IOException ioex) {
                LOGGER.warn("Failed logging ingestion failure record", ioex);
            }
            try {
                // Writing MISSING and returning true still gives the caller an output value for a
                // record that could not be parsed.
                out.writeByte(ATypeTag.SERIALIZED_MISSING_TYPE_TAG);
                return true;
            } catch (IOException ioex) {
                LOGGER.error("Failed writing to the data output", ioex);
                // Only a failed write of the MISSING tag makes this path throw.
                throw HyracksDataException.create(ioex);
            }
        } finally {
            // release the raw record's buffer (after the write above)
            DcpMessageHandler.release(record.get());
        }
    }

    /**
     * The check needs strictly more bytes than the prefix, so a buffer holding only the prefix is
     * not treated as a flush. It compares a slice starting at index 0, regardless of the buffer's
     * reader index.
     */
    private boolean isFlush(ByteBuf raw) {
        return raw.readableBytes() > FLUSH_MARKER_PREFIX_LEN
                && raw.slice(0, FLUSH_MARKER_PREFIX_LEN).compareTo(FLUSH_MARKER_PREFIX) == 0;
    }

    /**
     * Writes one field per name of the CB meta record type, taking dcpRecord metadata at the same
     * index. Call it after parse, because it reads the record that parse last converted.
     */
    public void parseMeta(final DataOutput out) throws HyracksDataException {
        try {
            // Resetting before init clears the fields left by the previous record.
            metaBuilder.reset(CBMetadataRecordTypes.CB_META_RECORD_TYPE);
            metaBuilder.init();
            for (int i = 0; i < CBMetadataRecordTypes.CB_META_RECORD_TYPE.getFieldNames().length; i++) {
                metaBuilder.addField(i, dcpRecord.getMetadata(i));
            }
            metaBuilder.write(out, true);

        } catch (IOException e) {
            LOGGER.error("Failed to parse meta", e);
            throw HyracksDataException.create(e);
        }
    }

    @Override
    public void appendLastParsedPrimaryKeyToTuple(ArrayTupleBuilder tb) throws HyracksDataException {
        // Takes the key from the shared DcpRecord, so it matches the latest parse call.
        dcpRecord.appendPrimaryKeyToTuple(tb);
    }

    public long getFailedToParseCount() {
        return failedToParseCount;
    }

    /**
     * Only used in failure entries; if it is never set, the bucket field is written as null.
     */
    public void setBucketName(String name) {
        bucketName = name;
    }

    /**
     * Returns early when the failure logger is off. Otherwise it writes one JSON object with the
     * bucket, an optional scope and collection, the id, the reason, the details, the content when
     * it is non-empty, and a timestamp.
     */
    private void buildAndLogIngestionFailureInfo(DcpRecord record, Exception ex) throws IOException {
        if (!FAILED_INGESTION_LOGGER.isEnabled(LoggingUtil.DCP_INGESTION_FAILURE_LOGGING_LEVEL)) {
            return;
        }

        StringWriter failureWriter = new StringWriter();
        try (JsonGenerator failureGenerator = OBJECT_MAPPER.getFactory().createGenerator(failureWriter)) {
            failureGenerator.writeStartObject();
            failureGenerator.writeStringField(BUCKET_NAME_FIELD_NAME, bucketName);
            if (converter.isCollectionCapable()) {
                try {
                    byte[] cbasFlagsField = dcpRecord.getMetadata(1).toByteArray();
                    // Bytes 1 and 2 are combined big-endian into a short, and the & 0xff stops the
                    // low byte from sign-extending. For example, bytes 0x01 and 0x02 give (1 << 8)
                    // + 2 = 258; the mask then keeps only the stream-id bits.
                    short cbasFlags = (short) ((cbasFlagsField[1] << 8) + (cbasFlagsField[2] & 0xff));
                    short streamId = (short) (cbasFlags & IngestionJobUtil.CBAS_OPAQUE_MASK_STREAM_ID);
                    Pair<String, String> scopeCollection = streamResolver.toScopeCollection(streamId);
                    failureGenerator.writeStringField(SCOPE_NAME_FIELD_NAME, scopeCollection.getLeft());
                    failureGenerator.writeStringField(COLLECTION_NAME_FIELD_NAME, scopeCollection.getRight());
                } catch (Exception ex2) {
                    LOGGER.debug("unable to resolve scope/collection names from stream on failed ingestion", ex2);
                }
            }

            try {
                // Decodes the key from metadata field 0, reading from offset 1 onward.
                String key = UTF8StringUtil.toString(record.getMetadata(0).getByteArray(), 1);
                failureGenerator.writeStringField("id", key);
            } catch (Exception ex2) {
                LOGGER.debug("unable to process key on failed ingestion", ex2);
            }

            failureGenerator.writeStringField(REASON_FIELD_NAME,
                    com.couchbase.analytics.common.exceptions.ErrorCode.RECORD_INGESTION_FAILED.errorMessage());
            failureGenerator.writeStringField(DETAILS_FIELD_NAME, AnalyticsError.extractMessage(ex));

            // Empty records have no content, so the content field is omitted for them.
            if (record.getRecord().size() > 0) {
                failureGenerator.writeStringField(CONTENT_FIELD_NAME, record.getRecord().toString());
            }

            // Uses the node's local time with no zone offset.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME);
            failureGenerator.writeStringField(TIMESTAMP_FIELD_NAME, timestamp);
            failureGenerator.writeEndObject();
        }
        // Sends the whole entry as one log message at the dedicated failure level.
        FAILED_INGESTION_LOGGER.log(LoggingUtil.DCP_INGESTION_FAILURE_LOGGING_LEVEL, failureWriter.toString());
    }

    public void setCollectionCapable(boolean isCollectionCapable) {
        // Changes the converter's decoding. It also decides whether failure entries try to include
        // scope and collection names.
        converter.setCollectionCapable(isCollectionCapable);
    }
}
