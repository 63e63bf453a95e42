/*
 * Aggregates record schemas into a map keyed by schema signature, in one of three modes set at
 * construction: local, global, or scalar-evaluated (which also counts as global).
 * processDataValues takes raw records, casts each to a nested open record and turns it into a
 * SchemaObject that SchemaHelper inserts into schemaMapBySignature. processPartialResults instead
 * reads Java-serialized maps and merges their entries. finish then writes either the helper's
 * unserialized map (local mode) or an aggregated, serialized schema (global mode). The helper and
 * serializer share one SchemaPool, and calls run as init, then step for each tuple, then finish or
 * finishPartial.
 */
package com.couchbase.analytics.functions.inferschema;

import com.couchbase.analytics.util.CBConstants;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.asterix.om.pointables.ARecordVisitablePointable;
import org.apache.asterix.om.pointables.base.DefaultOpenFieldType;
import org.apache.asterix.om.pointables.base.IVisitablePointable;
import org.apache.asterix.om.pointables.cast.ACastVisitor;
import org.apache.asterix.om.types.ARecordType;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.types.IAType;
import org.apache.asterix.om.utils.RecordUtil;
import org.apache.asterix.runtime.aggregates.std.AbstractAggregateFunction;
import org.apache.asterix.runtime.evaluators.functions.PointableHelper;
import org.apache.asterix.runtime.exceptions.TypeMismatchException;
import org.apache.asterix.runtime.exceptions.UnsupportedItemTypeException;
import org.apache.hyracks.algebricks.common.utils.Triple;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.SourceLocation;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.ByteArrayPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.data.std.util.ByteArrayAccessibleInputStream;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

/**
 * Abstract class for INFER functions.
 */
public abstract class AbstractInferAggregateFunction extends AbstractAggregateFunction {
    /**
     * Kept for parameter parsing, which happens on the first processed tuple rather than in the
     * constructor.
     */
    private final IEvaluatorContext context;

    /**
     * Reused output buffer, reset at the start of each finish, so a result from an earlier finish
     * is overwritten by the next one.
     */
    private final ArrayBackedValueStorage inferResultStorage = new ArrayBackedValueStorage();

    private final VoidPointable itemPointable = new VoidPointable();

    private final IScalarEvaluator itemEvaluator;

    private final IPointable inferParamPointable = new VoidPointable();

    private IScalarEvaluator inferParamEvaluator;

    /**
     * Views the parameter argument as a record of the type given at construction; null when there
     * is no parameter argument.
     */
    private final ARecordVisitablePointable inferParamRecordVisitablePointable;

    /**
     * Used only by processPartialResults to decode serialized maps. binaryPointable, buffer and
     * inputStream are created only for global, non-scalar evaluators and stay null otherwise.
     */
    ByteArrayPointable binaryPointable;

    ByteArrayAccessibleInputStream buffer;

    DataInputStream inputStream;

    /**
     * Set when a second argument exists and cleared once the parameters are parsed. init does not
     * reset it, so parameters are read once per evaluator, from the first tuple processed.
     */
    private boolean inferParamFlag;

    /**
     * Type tag of the aggregated INFER result.
     */
    protected ATypeTag aggType;

    /**
     * Shared by the helper and the serializer; processDataValues checks its memory after each
     * record.
     */
    private SchemaPool pool = new SchemaPool();

    private final SchemaHelper helper;
    private final SchemaMapDeserializer deserializer;
    protected final SchemaMapSerializer serializer;

    /**
     * Schema map for the current group, keyed by signature; cleared by init and filled by both
     * process methods.
     */
    private final Map<String, SchemaObject> schemaMapBySignature = new HashMap<>();

    private final ACastVisitor castVisitor = new ACastVisitor();

    private final ARecordVisitablePointable openRecordPointable =
            new ARecordVisitablePointable(DefaultOpenFieldType.NESTED_OPEN_RECORD_TYPE);
    /**
     * Cast target: every input record is cast into openRecordPointable, typed as a nested open
     * record, so the deserializer reads one layout whatever the declared type.
     */
    private final Triple<IVisitablePointable, IAType, Boolean> castVisitorRec = new Triple(openRecordPointable,
            openRecordPointable.getInputRecordType(), Boolean.FALSE);

    /**
     * Views the item argument with the declared record type, or a fully open record type when none
     * is given.
     */
    private final ARecordVisitablePointable argVisitablePointable;

    protected AbstractInferAggregateFunction(IScalarEvaluatorFactory[] args, IEvaluatorContext context,
            SourceLocation sourceLoc, ARecordType recType, IAType inferParamRecordType, boolean isGlobalAggregation,
            boolean isScalarEvaluated) throws HyracksDataException {
        super(sourceLoc);
        helper = new SchemaHelper(pool);
        deserializer = new SchemaMapDeserializer();
        serializer = new SchemaMapSerializer(pool, helper);
        this.context = context;
        // Scalar evaluation forces global mode, so finish still parses samples but also aggregates
        // and serializes.
        if (isScalarEvaluated) {
            helper.setIsGlobal(true);
            helper.setIsScalarEvaluated(true);
        } else {
            helper.setIsGlobal(isGlobalAggregation);
        }
        argVisitablePointable = new ARecordVisitablePointable(
                recType == null ? RecordUtil.FULLY_OPEN_RECORD_TYPE : recType);
        itemEvaluator = args[0].createScalarEvaluator(context);
        inferParamFlag = args.length > 1;
        if (inferParamFlag) {
            inferParamEvaluator = args[1].createScalarEvaluator(context);
            // A parameter whose inferred type is not a record fails here, reporting argument index
            // 1 with the record type tag as expected.
            if (!(inferParamRecordType instanceof ARecordType)) {
                throw new TypeMismatchException(sourceLoc, CBConstants.INFER, 1, inferParamRecordType.getTypeTag().serialize(),
                        (new byte[] { ATypeTag.SERIALIZED_RECORD_TYPE_TAG }));
            }

            inferParamRecordVisitablePointable = new ARecordVisitablePointable((ARecordType) inferParamRecordType);
        } else {
            inferParamRecordVisitablePointable = null;
        }
        // Only global, non-scalar evaluators need the partial-result decoding objects; the empty
        // initial buffer is replaced by setContent for each partial.
        if (helper.isGlobal() && !isScalarEvaluated) {
            binaryPointable = new ByteArrayPointable();
            buffer = new ByteArrayAccessibleInputStream(new byte[0], 0, 0);
            inputStream = new DataInputStream(buffer);
        }
        deserializer.setEvaluatorContext(context);
        deserializer.setSourceLocation(sourceLoc);
    }

    /**
     * Initializes state. Resets result type tag, and schema map.
     */
    @Override
    public void init() {
        // SYSTEM_NULL marks an empty group: if every item is MISSING or NULL, finish writes just
        // the system-null tag.
        this.aggType = ATypeTag.SYSTEM_NULL;
        schemaMapBySignature.clear();
    }

    /**
     * Performs infer on a single tuple.
     * @param tuple tuple to process
     */
    @Override
    public abstract void step(IFrameTupleReference tuple) throws HyracksDataException;

    /**
     * Infers on a single value, updating infer results to build final results.
     * @param tuple tuple to process
     */
    protected void processDataValues(IFrameTupleReference tuple) throws HyracksDataException {
        // The skipStep hook lets a subclass drop tuples before any evaluation.
        if (skipStep()) {
            return;
        }
        // Parameters are evaluated from the first tuple only, then passed to the helper together
        // with the serializer.
        if (inferParamFlag) {
            inferParamFlag = false;
            inferParamEvaluator.evaluate(tuple, inferParamPointable);
            inferParamRecordVisitablePointable.set(inferParamPointable);
            helper.parseParams(inferParamRecordVisitablePointable, this.serializer, context, sourceLoc);
        }
        itemEvaluator.evaluate(tuple, itemPointable);
        ATypeTag typeTag = PointableHelper.getTypeTag(itemPointable);
        // MISSING and NULL items are ignored and leave aggType unchanged.
        if (typeTag == ATypeTag.MISSING || typeTag == ATypeTag.NULL) {
            return;
        }
        switch (typeTag) {
            case OBJECT:
                aggType = ATypeTag.OBJECT;

                // The cast writes into openRecordPointable through castVisitorRec, and the
                // deserializer then reads that pointable.
                argVisitablePointable.set(itemPointable);
                argVisitablePointable.accept(castVisitor, castVisitorRec);
                try {
                    SchemaObject obj = deserializer.getSchemaFromRecord(openRecordPointable);
                    boolean isMerged = helper.insertSchema(schemaMapBySignature, obj);
                    if (isMerged) {
                        obj.reset(pool);
                    }
                } catch (IOException e) {
                    throw HyracksDataException.create(e);
                }
                // Memory is checked after each record, so growth is caught per record rather than
                // only at finish.
                pool.checkMemory();
                return;

            default:
                // Any other item type, such as a string or a number, fails the whole aggregate.
                throw new UnsupportedItemTypeException(sourceLoc, CBConstants.INFER, typeTag.serialize());
        }
    }

    /**
     * Processes a partial infer result, updating infer results accordingly to build final results.
     * @param tuple tuple holding the partial infer result to process
     */
    @SuppressWarnings("unchecked")
    protected void processPartialResults(IFrameTupleReference tuple) throws HyracksDataException {
        if (skipStep()) {
            return;
        }

        if (inferParamFlag) {
            inferParamFlag = false;
            inferParamEvaluator.evaluate(tuple, inferParamPointable);
            inferParamRecordVisitablePointable.set(inferParamPointable);
            helper.parseParams(inferParamRecordVisitablePointable, this.serializer, context, sourceLoc);
        }

        itemEvaluator.evaluate(tuple, itemPointable);
        ATypeTag typeTag = PointableHelper.getTypeTag(itemPointable);
        if (typeTag == ATypeTag.MISSING || typeTag == ATypeTag.NULL) {
            return;
        }

        switch (typeTag) {
            // SYSTEM_NULL, which finish writes for an empty group, carries no schemas and is
            // skipped.
            case SYSTEM_NULL:
                break;
            case ARRAY:
            case BINARY:
                // ARRAY and BINARY take the same path; both set aggType to BINARY so that finish
                // writes a merged result.
                aggType = ATypeTag.BINARY;
                // Starting one byte in skips the type tag; for an item 20 bytes long at offset 0,
                // the pointable covers offsets 1 to 19.
                binaryPointable.set(itemPointable.getByteArray(), itemPointable.getStartOffset() + 1,
                        itemPointable.getLength() - 1);
                try {
                    buffer.setContent(binaryPointable.getByteArray(), binaryPointable.getContentStartOffset(),
                            binaryPointable.getContentLength());
                    // A new ObjectInputStream per tuple is needed because each partial is a
                    // separate serialized stream with its own header.
                    ObjectInput in = new ObjectInputStream(inputStream);
                    Map<String, SchemaObject> schemaMapLocal = (HashMap<String, SchemaObject>) in.readObject();
                    for (Map.Entry<String, SchemaObject> entry : schemaMapLocal.entrySet()) {
                        // Each entry is merged by signature into the running map, so schemas with
                        // the same signature from different partials combine.
                        helper.insertSchema(schemaMapBySignature, entry.getKey(), entry.getValue());
                    }
                } catch (IOException e) {
                    throw HyracksDataException.create(e);
                } catch (ClassNotFoundException e) {
                    // A missing class while reading the map is wrapped as IllegalStateException
                    // rather than HyracksDataException.
                    throw new IllegalStateException(e);
                }
                break;
            default:
                throw new UnsupportedItemTypeException(sourceLoc, CBConstants.INFER, typeTag.serialize());
        }
    }

    @Override
    public void finishPartial(IPointable result) throws HyracksDataException {
        // Partial output uses the same format as final output; the mode flags, not which method is
        // called, decide whether it is serialized.
        finish(result);
    }

    /**
     * Completes the schema infer on all values and writes the infered schema.
     * @param result result pointable to write to
     */
    @Override
    public void finish(IPointable result) throws HyracksDataException {
        inferResultStorage.reset();

        try {
            switch (aggType) {
                case SYSTEM_NULL:
                    // An empty group writes only the one-byte system-null tag.
                    inferResultStorage.getDataOutput().writeByte(ATypeTag.SERIALIZED_SYSTEM_NULL_TYPE_TAG);
                    break;
                case OBJECT:
                case BINARY:
                    if (!helper.isGlobal() || helper.isScalarEvaluated()) {
                        // samples haven't been parsed yet.
                        helper.populateSamplesFromBAOS(schemaMapBySignature);
                    }
                    // Only global evaluators aggregate similar schemas, using the serializer's
                    // similarity threshold.
                    if (helper.isGlobal()) {
                        helper.aggregateSchema(schemaMapBySignature, serializer.getSimilarityThreshold());
                    }
                    // write out map
                    final ArrayBackedValueStorage aResult;
                    if (!helper.isGlobal()) { // don't serialize
                        aResult = helper.writeSchemaMap(schemaMapBySignature);
                    } else {
                        aResult = serializer.serializeSchemaMap(schemaMapBySignature.values());
                    }
                    inferResultStorage.getDataOutput().write(aResult.getByteArray(), aResult.getStartOffset(),
                            aResult.getLength());
                    break;
                case NULL:
                    inferResultStorage.getDataOutput().writeByte(ATypeTag.SERIALIZED_NULL_TYPE_TAG);
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }

        // The result points into inferResultStorage, so it stays valid only until the next finish
        // resets that buffer.
        result.set(inferResultStorage);
    }

    /**
     * Hook checked first by both process methods; returning true drops the tuple. The default
     * processes every tuple.
     */
    protected boolean skipStep() {
        return false;
    }
}
