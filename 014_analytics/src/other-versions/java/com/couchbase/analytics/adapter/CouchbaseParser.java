/*
 * Turns DCP records into ADM values for a feed: each raw ByteBuf is converted into a record with
 * metadata and a primary key, its JSON body is parsed into a fully open record, and an empty body
 * is written as MISSING to mark a delete. The converted record stays in rwm, so parseMeta and
 * appendLastParsedPrimaryKeyToTuple describe the record from the latest parse call and must follow
 * it. Records that fail are also written as MISSING and counted, except flush markers, which abort
 * with an error. With tracing on, parse times are averaged over batches of 100.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.analytics.metadata.CBMetadataRecordTypes;
import com.couchbase.client.deps.io.netty.buffer.ByteBuf;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import java.io.DataOutput;
import java.io.IOException;

import org.apache.asterix.builders.RecordBuilder;
import org.apache.asterix.external.api.IRawRecord;
import org.apache.asterix.external.api.IRecordWithMetadataParser;
import org.apache.asterix.external.input.record.RecordWithMetadataAndPK;
import org.apache.asterix.external.parser.JSONDataParser;
import org.apache.asterix.om.types.ARecordType;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.utils.RecordUtil;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.dataflow.common.comm.io.ArrayTupleBuilder;
import org.apache.hyracks.util.trace.ITracer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CouchbaseParser implements IRecordWithMetadataParser<ByteBuf> {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final JsonFactory jsonFactory = new JsonFactory();

    protected static final String DOCUMENT_TYPE_NAME = "value";
    protected static final String META_TYPE_NAME = "meta";

    /**
     * Counts records turned into deletes after a failure; reported through getFailedToParseCount.
     */
    private long failedToParseCount = 0;

    static {
        // Duplicate keys in a document make parsing throw, which doParse turns into a delete;
        // interning canonical field names lets repeated names share one string.
        jsonFactory.configure(JsonParser.Feature.STRICT_DUPLICATE_DETECTION, true);
        jsonFactory.configure(JsonFactory.Feature.CANONICALIZE_FIELD_NAMES, true);
        jsonFactory.configure(JsonFactory.Feature.INTERN_FIELD_NAMES, true);
    }

    /**
     * Built from the fully open record type's fields with openness true, so any JSON field is
     * accepted.
     */
    private static final ARecordType DOCUMENT_TYPE = new ARecordType(DOCUMENT_TYPE_NAME,
            RecordUtil.FULLY_OPEN_RECORD_TYPE.getFieldNames(), RecordUtil.FULLY_OPEN_RECORD_TYPE.getFieldTypes(), true);

    private final ByteBufConverter converter;
    private final JSONDataParser recordParser;
    private final RecordBuilder metaBuilder;
    private final ITracer tracer;
    // Performance Tracing
    private long traceCategory;
    private RecordWithMetadataAndPK<char[]> rwm;
    /**
     * Batch counters for tracing; they advance only while the Ingestion category is enabled.
     */
    private int numParsed = 0;
    private long parseDuration = 0;

    public CouchbaseParser(IHyracksTaskContext ctx) {
        recordParser = new JSONDataParser(DOCUMENT_TYPE, jsonFactory);
        this.converter = new ByteBufConverter(ctx);
        metaBuilder = new RecordBuilder();
        tracer = ctx.getJobletContext().getServiceContext().getTracer();
        traceCategory = tracer.getRegistry().get("Ingestion");
    }

    @Override
    public void parse(IRawRecord<? extends ByteBuf> record, DataOutput out) throws HyracksDataException {
        if (tracer.isEnabled(traceCategory)) {
            long before = System.nanoTime();
            doParse(record, out);
            numParsed++;
            parseDuration += System.nanoTime() - before;
            // After 100 records the summed nanoseconds become an average, e.g. a total of 250000
            // ns reports 2500, and both counters reset for the next batch.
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
            // Kept in a field so parseMeta and appendLastParsedPrimaryKeyToTuple can read the same
            // record later.
            rwm = converter.convert(record);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Parsing: <ud>{}</ud>", rwm.getRecord());
            }
            // A zero-length body is a deletion, written as a bare MISSING tag instead of a parsed
            // record.
            if (rwm.getRecord().size() == 0) { // delete
                out.writeByte(ATypeTag.SERIALIZED_MISSING_TYPE_TAG);
            } else {
                recordParser.parse(rwm.getRecord(), out);
            }
        } catch (Exception hde) {
            // rwm is null only when no record has been converted yet; with nothing to inspect, the
            // error is rethrown.
            if (rwm == null) {
                throw HyracksDataException.create(hde);
            }
            IRawRecord<char[]> theRecord = rwm.getRecord();
            if (isFlush(theRecord.get())) {
                // flushed. exit
                throw new HyracksDataException("Bucket has been flushed");
            }
            // not flushed! Log and continue
            failedToParseCount++;
            LOGGER.info("Failed to parse record, switching operation to delete.");
            try {
                // The failed record is still emitted as MISSING, so it is handled downstream like
                // a delete of its key.
                out.writeByte(ATypeTag.SERIALIZED_MISSING_TYPE_TAG);
            } catch (IOException e) {
                LOGGER.error("Failed writing to the data output", e);
                throw HyracksDataException.create(e);
            }
        }
    }

    /**
     * Checks whether the raw record starts with the flush marker signature.
     */
    private boolean isFlush(char[] theRecord) {
        String signature = "__flush_marker_";
        if (theRecord.length < signature.length()) {
            // too short to hold the flush signature
            return false;
        }
        // check the record starts with the flush signature
        for (int i = 0; i < signature.length(); i++) {
            if (theRecord[i] != signature.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the metadata of the last converted record as a meta record.
     */
    @Override
    public void parseMeta(DataOutput out) throws HyracksDataException {
        try {
            // Reset and init clear the previous record's fields before each metadata field is
            // added in index order.
            metaBuilder.reset(CBMetadataRecordTypes.CB_META_RECORD_TYPE);
            metaBuilder.init();
            int numFields = CBMetadataRecordTypes.CB_META_RECORD_TYPE.getFieldNames().length;
            for (int i = 0; i < numFields; i++) {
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
        // Uses the record from the latest parse call, which must already have run.
        rwm.appendPrimaryKeyToTuple(tb);
    }

    @Override
    public long getFailedToParseCount() {
        return failedToParseCount;
    }
}
