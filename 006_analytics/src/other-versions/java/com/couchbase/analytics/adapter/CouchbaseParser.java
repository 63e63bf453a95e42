/*
 * Turns DCP mutation buffers into serialized ADM records, each with a metadata record and a
 * primary key, for ingesting Couchbase documents. Each parse call first hands the raw buffer to a
 * ByteBufConverter and keeps the result in rwm. It then writes the document body through a
 * JSONDataParser over a fully open type. parseMeta and appendLastParsedPrimaryKeyToTuple read that
 * same rwm, so they must follow the parse of the same record. A body that is empty or fails to
 * parse is written as MISSING, except flush-marker records, which raise an error; failures are
 * counted and, when the dedicated logger is enabled, written to it as one JSON line.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.analytics.metadata.CBMetadataRecordTypes;
import com.couchbase.analytics.util.LoggingUtil;
import com.couchbase.client.deps.io.netty.buffer.ByteBuf;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import java.io.DataOutput;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.asterix.builders.RecordBuilder;
import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.external.api.IRawRecord;
import org.apache.asterix.external.api.IRecordWithMetadataParser;
import org.apache.asterix.external.input.record.RecordWithMetadataAndPK;
import org.apache.asterix.external.parser.JSONDataParser;
import org.apache.asterix.om.types.ARecordType;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.utils.RecordUtil;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.dataflow.common.comm.io.ArrayTupleBuilder;
import org.apache.hyracks.util.LogRedactionUtil;
import org.apache.hyracks.util.string.UTF8StringUtil;
import org.apache.hyracks.util.trace.ITracer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CouchbaseParser implements IRecordWithMetadataParser<ByteBuf> {
    private final static Logger LOGGER = LogManager.getLogger();
    private final static JsonFactory jsonFactory = new JsonFactory();

    static {
        // Duplicate keys in a document make the JSON parser fail, which sends the record down the
        // failure path in doParse. Field names are canonicalized and interned, so repeated keys
        // across documents share one String instance.
        jsonFactory.configure(JsonParser.Feature.STRICT_DUPLICATE_DETECTION, true);
        jsonFactory.configure(JsonFactory.Feature.CANONICALIZE_FIELD_NAMES, true);
        jsonFactory.configure(JsonFactory.Feature.INTERN_FIELD_NAMES, true);
    }

    protected static final String DOCUMENT_TYPE_NAME = "value";
    protected static final String META_TYPE_NAME = "meta";

    /**
     * Incremented once on every failure path in doParse, including the paths that rethrow; exposed
     * through getFailedToParseCount.
     */
    private long failedToParseCount = 0L;
    /**
     * Document type named "value", built from the field names and types of the fully open record
     * type and marked open, so the JSON body may carry any fields.
     */
    private static final ARecordType DOCUMENT_TYPE = new ARecordType(DOCUMENT_TYPE_NAME,
            RecordUtil.FULLY_OPEN_RECORD_TYPE.getFieldNames(), RecordUtil.FULLY_OPEN_RECORD_TYPE.getFieldTypes(), true);

    private static final String BUCKET_NAME_FIELD_NAME = "bucket";
    private static final String EXTRA_FIELD_NAME = "extra";
    private static final String REASON_FIELD_NAME = "reason";
    private static final String TIMESTAMP_FIELD_NAME = "timestamp";

    private final ByteBufConverter converter;
    private final JSONDataParser recordParser;
    private final RecordBuilder metaBuilder;
    private final ITracer tracer;
    private long traceCategory;
    /**
     * Result of the most recent conversion. It is set to null at the start of each doParse so the
     * catch block can tell a conversion failure from a body parse failure, and it is read later by
     * parseMeta and appendLastParsedPrimaryKeyToTuple.
     */
    private RecordWithMetadataAndPK<char[]> rwm;
    private int numParsed = 0;
    private long parseDuration = 0L;

    private String bucketName;

    /**
     * Reused buffer for failure log lines; it is cleared at the start of each build.
     */
    private final StringBuilder stringBuilder = new StringBuilder();

    private final static Logger FAILED_INGESTION_LOGGER = LogManager.getLogger("DcpIngestionFailureLogger");

    public CouchbaseParser(IHyracksTaskContext ctx) {
        this.recordParser = new JSONDataParser(DOCUMENT_TYPE, jsonFactory);
        // The converter gets the failure-line builder as a callback, so records it cannot handle
        // are reported in the same JSON format.
        this.converter = new ByteBufConverter(ctx, this::buildAndLogIngestionFailureInfo);
        this.metaBuilder = new RecordBuilder();
        tracer = ctx.getJobletContext().getServiceContext().getTracer();
        traceCategory = tracer.getRegistry().get("Ingestion");
    }

    @Override
    public void parse(IRawRecord<? extends ByteBuf> record, DataOutput out) throws HyracksDataException {
        // With tracing on, per-record times are summed, and after every 100 records the sum is
        // divided by 100, emitted as one instant event, and both counters restart. For example,
        // 100 records taking 4,000,000 ns in total produce avg-duration-ns 40000.
        if (tracer.isEnabled(traceCategory)) {
            long start = System.nanoTime();
            doParse(record, out);
            ++numParsed;
            parseDuration += (System.nanoTime() - start);
            if (numParsed == 100) {
                parseDuration /= numParsed;
                tracer.instant("Parse-Duration", traceCategory, ITracer.Scope.t,
                        "{\"count\":" + numParsed + ",\"avg-duration-ns\":" + parseDuration + "}");
                parseDuration = 0L;
                numParsed = 0;
            }
        } else {
            doParse(record, out);
        }
    }

    private void doParse(IRawRecord<? extends ByteBuf> record, DataOutput out) throws HyracksDataException {
        try {
            rwm = null;
            rwm = converter.convert(record);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Parsing: " + LogRedactionUtil.userData(rwm.getRecord().toString()));
            }
            // An empty body is written as a bare MISSING tag without invoking the JSON parser.
            if (rwm.getRecord().size() == 0) {
                out.writeByte(ATypeTag.SERIALIZED_MISSING_TYPE_TAG);
            } else {
                recordParser.parse(rwm.getRecord(), out);
            }
        } catch (Exception ex) {
            // rwm is still null only if convert threw, so there is no id to report, and the error
            // is rethrown instead of being turned into a delete.
            if (rwm == null) {
                LOGGER.info("Failed to parse record metadata");
                failedToParseCount++;

                // Failed to parse everything, i.e. not even _id
                buildAndLogIngestionFailureInfo(null, ex);
                throw HyracksDataException.create(ex);
            } else {
                // -- failed to parse the document, write MISSING so the operation becomes a delete
                if (isFlush(rwm.getRecord().get())) {
                    LOGGER.info("Failed to parse record, bucket has been flushed");
                    failedToParseCount++;
                    HyracksDataException hdx = HyracksDataException.create(48, ex);
                    buildAndLogIngestionFailureInfo(rwm, hdx);
                    throw hdx;
                }
                LOGGER.info("Failed to parse record, switching operation to delete");
                failedToParseCount++;
                buildAndLogIngestionFailureInfo(rwm, ex);
                // Writing the MISSING tag in place of the body lets ingestion continue past this
                // record; only an I/O failure on the output is rethrown.
                try {
                    out.writeByte(ATypeTag.SERIALIZED_MISSING_TYPE_TAG);
                } catch (IOException ioException) {
                    LOGGER.error("Failed writing to the data output", ioException);
                    throw HyracksDataException.create(ioException);
                }
            }
        }
    }

    /**
     * True only when the raw record is at least as long as the marker and its leading characters
     * match it exactly. For example, "__flush_marker_7" matches, while "__flush" (too short) and
     * "x_flush_marker_" (first character differs) do not.
     */
    private boolean isFlush(char[] rawRecord) {
        String flushMarker = "__flush_marker_";
        if (rawRecord.length >= flushMarker.length()) {
            for (int i = 0; i < flushMarker.length(); i++) {
                if (rawRecord[i] != flushMarker.charAt(i)) {
                    // not flush
                    return false;
                }
            }
        }
        return rawRecord.length >= flushMarker.length();
    }

    @Override
    public void parseMeta(DataOutput out) throws HyracksDataException {
        try {
            // Rebuilds the metadata record from the rwm of the last converted record, adding field
            // i from rwm.getMetadata(i) for each field position of the meta record type, so a
            // prior successful convert is required.
            metaBuilder.reset(CBMetadataRecordTypes.CB_META_RECORD_TYPE);
            metaBuilder.init();
            for (int i = 0; i < CBMetadataRecordTypes.CB_META_RECORD_TYPE.getFieldNames().length; i++) {
                metaBuilder.addField(i, rwm.getMetadata(i));
            }
            metaBuilder.write(out, true);
        } catch (IOException e) {
            LOGGER.error("Failed to parse meta", e);
            throw HyracksDataException.create(e);
        }
    }

    @Override
    public void appendLastParsedPrimaryKeyToTuple(ArrayTupleBuilder tb) throws HyracksDataException {
        // Uses the key held by rwm, so it reflects whichever record was converted last.
        rwm.appendPrimaryKeyToTuple(tb);
    }

    public long getFailedToParseCount() {
        return failedToParseCount;
    }

    public void setBucketName(final String bucketName) {
        // Used only to fill the bucket field of failure log lines.
        this.bucketName = bucketName;
    }

    /**
     * Builds one JSON object with bucket, an optional id, an optional extra, reason and timestamp,
     * each value JSON-escaped, for example
     * {"bucket":"b1","id":"k1","reason":"...","timestamp":"..."}; nothing is built when the
     * failure logger is off at its level.
     */
    private void buildAndLogIngestionFailureInfo(final RecordWithMetadataAndPK<char[]> recordWithMetadata,
            final Exception exception) {
        // If there is no need to log, return
        if (!FAILED_INGESTION_LOGGER.isEnabled(LoggingUtil.DCP_INGESTION_FAILURE_LOGGING_LEVEL)) {
            return;
        }
        // Default reason, kept when the exception is not a HyracksDataException; otherwise the
        // reason comes from that exception's error code.
        String errorMessage = ErrorCode.getErrorMessage(3113);
        String extra = null;

        if (exception instanceof HyracksDataException) {
            final HyracksDataException ex = (HyracksDataException) exception;
            // error code 47 is resolved through the analytics error codes
            if (ex.getErrorCode() == 47) {
                errorMessage = com.couchbase.analytics.common.exceptions.ErrorCode.getErrorMessage(ex.getErrorCode());
            } else {
                errorMessage = ErrorCode.getErrorMessage(ex.getErrorCode());
            }
            // The first exception parameter, cast to String, becomes the extra field; when there
            // are no parameters, extra is left out.
            extra = ex.getParams() != null && ex.getParams().length > 0 ? (String) ex.getParams()[0] : null;
        }

        stringBuilder.setLength(0);
        stringBuilder.append("{\"").append(BUCKET_NAME_FIELD_NAME).append("\":\"")
                .append(StringEscapeUtils.escapeJson(bucketName)).append("\"");
        if (recordWithMetadata != null) {
            // Scans meta positions for the one named id and stops at the first match; the stored
            // value is read as a UTF-8 string starting at offset 1, past its first byte.
            for (int i = 0; i < recordWithMetadata.getMetaTypes().length; i++) {
                if (CBMetadataRecordTypes.CB_META_RECORD_TYPE.getFieldNames()[i].equals("id")) {
                    stringBuilder.append(",\"").append("id").append("\":\"");
                    stringBuilder.append(StringEscapeUtils.escapeJson(
                            UTF8StringUtil.toString(recordWithMetadata.getMetadata(i).getByteArray(), 1)));
                    stringBuilder.append("\"");
                    break;
                }
            }
        }
        if (extra != null) {
            stringBuilder.append(",\"").append(EXTRA_FIELD_NAME).append("\":\"")
                    .append(StringEscapeUtils.escapeJson(extra)).append("\"");
        }

        stringBuilder.append(",\"").append(REASON_FIELD_NAME).append("\":\"")
                .append(StringEscapeUtils.escapeJson(errorMessage)).append("\"");

        // Local time of the logging call, in ISO date-time form.
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME);
        stringBuilder.append(",\"").append(TIMESTAMP_FIELD_NAME).append("\":\"")
                .append(StringEscapeUtils.escapeJson(timestamp)).append("\"");

        stringBuilder.append("}");

        logIngestionFailureInfo(stringBuilder.toString());
    }

    private void logIngestionFailureInfo(final String stringFormattedRecord) {
        if (FAILED_INGESTION_LOGGER.isEnabled(LoggingUtil.DCP_INGESTION_FAILURE_LOGGING_LEVEL)) {
            FAILED_INGESTION_LOGGER.log(LoggingUtil.DCP_INGESTION_FAILURE_LOGGING_LEVEL, stringFormattedRecord);
        }
    }
}
