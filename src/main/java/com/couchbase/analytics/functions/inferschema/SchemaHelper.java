/*
 * Supports schema inference by turning Java values into tagged serialized values, merging schema
 * objects and labelling them. Scalars go through reusable mutable wrappers and serializers, either
 * into record builders via two scratch storages or into storages borrowed from the shared
 * SchemaPool; methods that consume a borrowed storage or builder hand it back to the pool. Schemas
 * are keyed by a signature string: insertSchema merges on collision, aggregateSchema folds similar
 * schemas together above a threshold, and setNameObject walks the tree naming each object by its
 * constant fields. Wrappers, pointables, scratch storages and the StringBuilder are per-instance
 * and unsynchronized, so one helper serves one thread.
 */
package com.couchbase.analytics.functions.inferschema;

import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.util.CBConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.asterix.builders.OrderedListBuilder;
import org.apache.asterix.builders.RecordBuilder;
import org.apache.asterix.common.exceptions.RuntimeDataException;
import org.apache.asterix.dataflow.data.nontagged.serde.ABooleanSerializerDeserializer;
import org.apache.asterix.dataflow.data.nontagged.serde.ADateSerializerDeserializer;
import org.apache.asterix.dataflow.data.nontagged.serde.ADateTimeSerializerDeserializer;
import org.apache.asterix.dataflow.data.nontagged.serde.ADayTimeDurationSerializerDeserializer;
import org.apache.asterix.dataflow.data.nontagged.serde.ADurationSerializerDeserializer;
import org.apache.asterix.dataflow.data.nontagged.serde.AStringSerializerDeserializer;
import org.apache.asterix.dataflow.data.nontagged.serde.ATimeSerializerDeserializer;
import org.apache.asterix.dataflow.data.nontagged.serde.AYearMonthDurationSerializerDeserializer;
import org.apache.asterix.formats.nontagged.SerializerDeserializerProvider;
import org.apache.asterix.om.base.AMutableBinary;
import org.apache.asterix.om.base.AMutableDate;
import org.apache.asterix.om.base.AMutableDateTime;
import org.apache.asterix.om.base.AMutableDayTimeDuration;
import org.apache.asterix.om.base.AMutableDouble;
import org.apache.asterix.om.base.AMutableDuration;
import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.base.AMutableString;
import org.apache.asterix.om.base.AMutableTime;
import org.apache.asterix.om.base.AMutableYearMonthDuration;
import org.apache.asterix.om.pointables.ARecordVisitablePointable;
import org.apache.asterix.om.pointables.base.IVisitablePointable;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.types.BuiltinType;
import org.apache.asterix.om.types.IAType;
import org.apache.asterix.om.types.hierachy.ATypeHierarchy;
import org.apache.asterix.runtime.evaluators.functions.PointableHelper;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.api.dataflow.value.ISerializerDeserializer;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IWarningCollector;
import org.apache.hyracks.api.exceptions.SourceLocation;
import org.apache.hyracks.api.exceptions.Warning;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.util.string.UTF8StringReader;
import org.apache.hyracks.util.string.UTF8StringUtil;
import org.apache.hyracks.util.string.UTF8StringWriter;

class SchemaHelper {

    /**
     * Mutable wrappers reused by every write so no object is allocated per value; each holds only
     * the most recent value set on it.
     */
    private final AMutableString aString = new AMutableString("");
    private final AMutableInt64 aInt = new AMutableInt64(0);
    private final AMutableDouble aDouble = new AMutableDouble(0);
    private final AMutableBinary aBinary = new AMutableBinary(null, 0, 0);
    private final AMutableDateTime aDateTime = new AMutableDateTime(0L);
    private final AMutableDate aDate = new AMutableDate(0);
    private final AMutableTime aTime = new AMutableTime(0);
    private final AMutableDuration aMutableDuration = new AMutableDuration(0, 0L);
    private final AMutableYearMonthDuration aMutableYearMonthDuration = new AMutableYearMonthDuration(0);
    private final AMutableDayTimeDuration aMutableDayTimeDuration = new AMutableDayTimeDuration(0L);

    /**
     * Scratch buffers for the addBuilder overloads; each call resets them after addField so the
     * next call starts from an empty buffer.
     */
    private final ArrayBackedValueStorage nameStorage = new ArrayBackedValueStorage();
    private final ArrayBackedValueStorage valueStorage = new ArrayBackedValueStorage();

    /**
     * Reused views: stringPointable is used by getString, voidPointable by recordInsert and
     * isNull.
     */
    private final UTF8StringPointable stringPointable = new UTF8StringPointable();
    private final IPointable voidPointable = new VoidPointable();

    /**
     * Static serializers are shared by all instances; the string serializer is per-instance
     * because it carries its own UTF8StringWriter and UTF8StringReader.
     */
    private static final ISerializerDeserializer intSerde =
            SerializerDeserializerProvider.INSTANCE.getSerializerDeserializer(BuiltinType.AINT64);
    private static final ISerializerDeserializer doubleSerde =
            SerializerDeserializerProvider.INSTANCE.getSerializerDeserializer(BuiltinType.ADOUBLE);
    private final ISerializerDeserializer stringSerde =
            SerializerDeserializerProvider.addTag(new AStringSerializerDeserializer(
                    new UTF8StringWriter(), new UTF8StringReader()));

    private static final ISerializerDeserializer byteSerde = SerializerDeserializerProvider.INSTANCE
            .getSerializerDeserializer(BuiltinType.ABINARY);

    /**
     * Shared by insertSchema signatures and setNameHelper; each user clears it with setLength(0)
     * before writing.
     */
    private final StringBuilder stringBuilder = new StringBuilder();

    private final SchemaPool pool;
    private boolean isGlobal = false;
    protected boolean isScalarEvaluated;
    /**
     * Defaults to 5 and is replaced only when parseParams sees num_sample_values.
     */
    private int maxSamples = 5;

    protected SchemaHelper(SchemaPool pool) {
        this.pool = pool;
    }

    SchemaPool getPool() {
        return pool;
    }

    int getMaxSamples() {
        return maxSamples;
    }

    protected void setIsGlobal(boolean isGlobal) {
        this.isGlobal = isGlobal;
    }

    protected boolean isGlobal() {
        return isGlobal;
    }

    protected void setIsScalarEvaluated(boolean isScalarEvaluated) {
        this.isScalarEvaluated = isScalarEvaluated;
    }

    protected boolean isScalarEvaluated() {
        return isScalarEvaluated;
    }

    /**
     * Walks the parameter object, whose name and value lists are parallel by index. A
     * similarity_metric of any numeric type goes to the serializer as a double, num_sample_values
     * becomes maxSamples, and any other name only raises a warning. A conversion failure is
     * rethrown as FIELD_PARAMETER_TYPE_MISMATCH naming the actual type and the accepted ones.
     */
    protected void parseParams(ARecordVisitablePointable thisPointable, SchemaMapSerializer serializer,
            IEvaluatorContext context, SourceLocation sourceLocation) throws HyracksDataException {
        List<IVisitablePointable> parameterFieldNames = thisPointable.getFieldNames();
        List<IVisitablePointable> parameterFields = thisPointable.getFieldValues();
        for (int i = 0; i < parameterFields.size(); i++) {
            IVisitablePointable fieldName = parameterFieldNames.get(i);
            IVisitablePointable field = parameterFields.get(i);

            // The first byte at offset is the value's type tag, used below to report the actual
            // type in the mismatch error.
            byte[] data = field.getByteArray();
            int offset = field.getStartOffset();
            switch (getString(fieldName)) {
                case "similarity_metric":
                    try {
                        // getDoubleValue widens any numeric tag, so an integer 1 is stored as
                        // threshold 1.0.
                        serializer.setSimilarityThreshold(ATypeHierarchy.getDoubleValue(CBConstants.INFER.getName(), 1,
                                data, offset));
                    } catch (HyracksDataException e) {
                        // The listed tags are the accepted types shown to the user; the actual
                        // type comes from the leading tag byte.
                        throw SchemaUtil.createTypeMismatchException(ErrorCode.FIELD_PARAMETER_TYPE_MISMATCH, sourceLocation, CBConstants.INFER.getName(),
                                getString(fieldName), ATypeTag.VALUE_TYPE_MAPPING[data[offset]], ATypeTag.TINYINT,
                                ATypeTag.SMALLINT, ATypeTag.INTEGER, ATypeTag.BIGINT, ATypeTag.FLOAT, ATypeTag.DOUBLE);
                    }
                    break;
                case "num_sample_values":
                    try {
                        maxSamples = ATypeHierarchy.getIntegerValue(CBConstants.INFER.getName(), 1, data, offset);
                    } catch (HyracksDataException e) {
                        // Only the integer tags are listed as accepted for the sample count.
                        throw SchemaUtil.createTypeMismatchException(ErrorCode.FIELD_PARAMETER_TYPE_MISMATCH, sourceLocation, CBConstants.INFER.getName(),
                                getString(fieldName), ATypeTag.VALUE_TYPE_MAPPING[data[offset]], ATypeTag.TINYINT,
                                ATypeTag.SMALLINT, ATypeTag.INTEGER, ATypeTag.BIGINT);
                    }
                    break;
                default:
                    // Unknown parameters do not stop evaluation; they are reported only when the
                    // collector still accepts warnings.
                    IWarningCollector warningCollector = context.getWarningCollector();
                    if (warningCollector.shouldWarn()) {
                        warningCollector.warn(Warning.of(sourceLocation, ErrorCode.FUNCTION_PARAMETER_UNRECOGNIZED,
                                new Serializable[] { CBConstants.INFER.getName(), getString(fieldName),
                                        "['similarity_metric', 'num_sample_values']" }));
                    }
                    break;
            }
        }
    }

    /**
     * Skips the leading type-tag byte so the pointable sees the untagged UTF-8 string; the input
     * must hold a tagged string, such as a field name from an ARecordVisitablePointable.
     */
    protected String getString(IPointable pointable) {
        stringPointable.set(pointable.getByteArray(), pointable.getStartOffset() + 1, pointable.getLength() - 1);
        return stringPointable.toString();
    }

    /**
     * Appends a tagged string without resetting the target, so the storage must be empty or reset
     * by the caller afterwards; returns the same storage so it can be passed straight into
     * addField.
     */
    protected ArrayBackedValueStorage serializeString(String strVal, ArrayBackedValueStorage nameStorage)
            throws HyracksDataException {
        aString.setValue(strVal);
        stringSerde.serialize(aString, nameStorage.getDataOutput());
        return nameStorage;
    }

    /**
     * The int is widened into an AINT64, so the field is written as a BIGINT; both scratch
     * storages are reset once the builder has the field.
     */
    protected void addBuilder(String name, int value, RecordBuilder builder) throws HyracksDataException {
        aInt.setValue(value);
        intSerde.serialize(aInt, valueStorage.getDataOutput());
        builder.addField(serializeString(name, nameStorage), valueStorage);

        nameStorage.reset();
        valueStorage.reset();
    }

    protected void addBuilder(String name, double value, RecordBuilder builder) throws HyracksDataException {
        aDouble.setValue(value);
        doubleSerde.serialize(aDouble, valueStorage.getDataOutput());
        builder.addField(serializeString(name, nameStorage), valueStorage);

        nameStorage.reset();
        valueStorage.reset();
    }

    /**
     * Name and value use separate scratch storages because both must stay intact during the single
     * addField call.
     */
    protected void addBuilder(String name, String value, RecordBuilder builder) throws HyracksDataException {
        builder.addField(serializeString(name, nameStorage),
                serializeString(value, valueStorage));

        nameStorage.reset();
        valueStorage.reset();
    }

    /**
     * The value is a pool-borrowed storage, typically from writeList or writeRecord; it is
     * recycled after addField, so the caller must not touch it afterwards. valueStorage is not
     * used here, so only nameStorage is reset.
     */
    protected void addBuilder(String name, ArrayBackedValueStorage value, RecordBuilder builder) throws HyracksDataException {
        builder.addField(serializeString(name, nameStorage), value);

        pool.recycle(value);
        nameStorage.reset();
    }

    /**
     * Returns a pooled SchemaType set to the IAType SchemaUtil maps the tag to, or null when
     * SchemaUtil gives no IAType for that tag.
     */
    protected SchemaType getSchemaType(byte tag, IEvaluatorContext context, SourceLocation sourceLocation) {
        SchemaType type = pool.getType();
        IAType iaType = SchemaUtil.getIAType(tag, context, sourceLocation);
        if (iaType != null) {
            type.setType(iaType);
            return type;
        } else {
            return null;
        }
    }

    /**
     * The first schema under a signature is stored as is; a later one is merged into the stored
     * instance, and the return value tells the caller whether the new schema was absorbed (true)
     * or became the map entry (false).
     */
    protected boolean insertSchema(Map<String, SchemaObject> schemaMap, String insertSignature,
                                   SchemaObject insertSchema) {
        SchemaObject readSchema = schemaMap.get(insertSignature);
        if (readSchema == null) {
            schemaMap.put(insertSignature, insertSchema);
            return false;
        } else {
            readSchema.mergeSchema(insertSchema, this);
            return true;
        }
    }

    protected boolean insertSchema(Map<String, SchemaObject> schemaMapBySignature, SchemaObject insertSchema) {
        // Cleared first because the shared builder may still hold text from another method; the
        // schema writes its own signature into it.
        stringBuilder.setLength(0);
        insertSchema.getSignature(stringBuilder, this);
        return insertSchema(schemaMapBySignature, stringBuilder.toString(), insertSchema);
    }

    /**
     * Keys rely on SchemaType equality: the first instance stays as both key and value, and later
     * equal types are merged into it through the given helper.
     */
    protected void insertType(Map<SchemaType, SchemaType> typeMap, SchemaType insertType, SchemaHelper helper) {
        SchemaType readType = typeMap.get(insertType);
        if (readType == null) {
            typeMap.put(insertType, insertType);
        } else {
            readType.mergeType(insertType, helper);
        }
    }

    /**
     * Depth-first: names this object from its own fields, then recurses into the nested object and
     * array of every field type, so each object in the tree gets a name.
     */
    protected void setNameObject(SchemaObject currentSchema) throws HyracksDataException {
        setNameHelper(currentSchema);
        for (Map.Entry<SchemaField, SchemaField> entry : currentSchema.getFields().entrySet()) {
            SchemaField currentField = entry.getValue();
            for (SchemaFieldType sft : currentField.getFieldTypes()) {
                if (sft.getObject() != null) {
                    setNameObject(sft.getObject());
                }
                if (sft.getArray() != null) {
                    setNameArray(sft.getArray());
                }
            }
        }
    }

    /**
     * Arrays hold nested objects in a signature map and nested arrays in an array map; both are
     * walked so objects at any depth are named.
     */
    private void setNameArray(SchemaArray currentArray) throws HyracksDataException {
        for (Map.Entry<String, SchemaObject> entry : currentArray.getSchemaMap().entrySet()) {
            setNameObject(entry.getValue());
        }
        for (Map.Entry<SchemaArray, SchemaArray> entry : currentArray.getArrayMap().entrySet()) {
            setNameArray(entry.getValue());
        }
    }

    /**
     * Builds a name of the form `a` = 1, `b` = "x" from every field that has exactly one field
     * type, one sample value, and that type seen in every record of the object. Fields are sorted
     * by name first, so the name does not depend on map order. Example: over 10 records where
     * `type` is always "hotel" and `id` has several samples, the name is `type` = "hotel".
     */
    private void setNameHelper(SchemaObject currentSchema) throws HyracksDataException {
        // The list is borrowed from the pool and handed back after the loop.
        ArrayList<SchemaField> schemaFields = pool.getListField();
        schemaFields.addAll(currentSchema.getFields().keySet());
        schemaFields.sort(Comparator.comparing(SchemaField::getName));
        String prefix = "";
        stringBuilder.setLength(0);
        for (SchemaField currentField : schemaFields) {
            if (currentField.getFieldTypes().size() != 1) {
                continue;
            }
            SchemaFieldType sft = currentField.getFieldTypes().get(0);
            // Equal record counts mean the field with this type appeared in every record of the
            // object, so the single sample is a constant.
            if (sft.getValues().size() == 1 && sft.getRecordCount() == currentSchema.getRecordCount()) {
                // A constant null says nothing useful about the object, so it is left out of the
                // name.
                if (isNull(sft.getValues().iterator().next())) {
                    continue;
                }
                ATypeTag tag = sft.getTypeMap().keySet().iterator().next().getType().getTypeTag();
                // Nested values are skipped because only scalars are printed into the name.
                if (tag == ATypeTag.ARRAY || tag == ATypeTag.OBJECT || tag == ATypeTag.MULTISET) {
                    continue;
                }

                stringBuilder.append(prefix);
                stringBuilder.append('`').append(currentField.getName()).append("` = ");
                byte[] currentValue = sft.getValues().iterator().next();
                // A missing tag or sample aborts naming with a HyracksDataException.
                if (tag == null || currentValue == null) {
                    throw new HyracksDataException("Invalid data format");
                }
                switch (tag) {
                    case BIGINT:
                        // Samples are tagged bytes: the numeric readers take offset 0 and read the
                        // tag themselves, while the other cases read at offset 1, just past the
                        // tag.
                        stringBuilder.append(ATypeHierarchy.getLongValue("null", 0, currentValue, 0));
                        break;
                    case DOUBLE:
                        stringBuilder.append(ATypeHierarchy.getDoubleValue("null", 0, currentValue, 0));
                        break;
                    case DATETIME:
                        // Temporal values are printed in quotes through SchemaUtil.getSimpleString
                        // using the reusable mutable wrappers.
                        stringBuilder.append('"');
                        aDateTime.setValue(ADateTimeSerializerDeserializer.getChronon(currentValue, 1));
                        SchemaUtil.getSimpleString(aDateTime, stringBuilder);
                        stringBuilder.append('"');
                        break;
                    case DATE:
                        stringBuilder.append('"');
                        aDate.setValue(ADateSerializerDeserializer.getChronon(currentValue, 1));
                        SchemaUtil.getSimpleString(aDate, stringBuilder);
                        stringBuilder.append('"');
                        break;
                    case TIME:
                        stringBuilder.append('"');
                        aTime.setValue(ATimeSerializerDeserializer.getChronon(currentValue, 1));
                        SchemaUtil.getSimpleString(aTime, stringBuilder);
                        stringBuilder.append('"');
                        break;
                    case DURATION:
                        stringBuilder.append('"');
                        aMutableDuration.setValue(ADurationSerializerDeserializer.getYearMonth(currentValue, 1),
                                ADurationSerializerDeserializer.getDayTime(currentValue, 1));
                        SchemaUtil.getSimpleString(aMutableDuration, stringBuilder);
                        stringBuilder.append('"');
                        break;
                    case YEARMONTHDURATION:
                        stringBuilder.append('"');
                        aMutableYearMonthDuration
                                .setMonths(AYearMonthDurationSerializerDeserializer.getYearMonth(currentValue, 1));
                        SchemaUtil.getSimpleString(aMutableYearMonthDuration, stringBuilder);
                        stringBuilder.append('"');
                        break;
                    case DAYTIMEDURATION:
                        stringBuilder.append('"');
                        aMutableDayTimeDuration
                                .setMilliseconds(ADayTimeDurationSerializerDeserializer.getDayTime(currentValue, 1));
                        SchemaUtil.getSimpleString(aMutableDayTimeDuration, stringBuilder);
                        stringBuilder.append('"');
                        break;
                    case STRING:
                        stringBuilder.append('"');
                        // Decodes the UTF-8 string that follows the tag byte straight into the
                        // name.
                        UTF8StringUtil.toString(stringBuilder, currentValue, 1);
                        stringBuilder.append('"');
                        break;
                    case BOOLEAN:
                        stringBuilder.append(ABooleanSerializerDeserializer.getBoolean(currentValue, 1));
                        break;
                    case NULL:
                        stringBuilder.append("null");
                        break;
                    // Other scalar tags leave the value part empty after "= ", and the separator
                    // is still set for the next field.
                    default:
                        break;
                }
                prefix = ", ";
            }
        }
        pool.recycleFieldList(schemaFields);
        // The builder is cleared after taking the name so later signature building starts empty.
        currentSchema.setName(stringBuilder.toString());
        stringBuilder.setLength(0);
    }

    /**
     * Drops every signature that was absorbed into another schema.
     */
    private void clearAlreadyMerged(Map<String, SchemaObject> schemaMap, Set<String> alreadyMerged) {
        for (String schemaKey : alreadyMerged) {
            schemaMap.remove(schemaKey);
        }
    }

    /**
     * Sorts schemas by record count descending, with ties broken by signature, then lets each
     * schema that has not been absorbed absorb every later one whose similarity reaches the
     * threshold. Example: counts A=50, B=30, C=30 give the order A, B, C; if A and C score at
     * least the threshold, C merges into A and is skipped when B is compared. Survivors then merge
     * fields that share a name.
     */
    protected void aggregateSchema(Map<String, SchemaObject> schemaMap, double similarityMetric) throws HyracksDataException {
        Set<String> alreadyMerged = new HashSet<>();
        // A copy of the entries is sorted, so merging changes no map structure during the loops;
        // removal happens afterwards.
        ArrayList<Map.Entry<String, SchemaObject>> orderedSchemas = new ArrayList<>();
        orderedSchemas.addAll(schemaMap.entrySet());
        Collections.sort(orderedSchemas, (a, b) ->
                a.getValue().getRecordCount() == b.getValue().getRecordCount()
                        ? a.getKey().compareTo(b.getKey())
                        : b.getValue().getRecordCount() - a.getValue().getRecordCount());
        int i = 0;
        for (Map.Entry<String, SchemaObject> oneSchema : orderedSchemas) {
            int j = 0;
            for (Map.Entry<String, SchemaObject> twoSchema : orderedSchemas) {
                // j > i visits each unordered pair once, always from the larger or earlier schema
                // toward the smaller, and skips any pair that involves an already absorbed schema.
                if (j > i
                        && !alreadyMerged.contains(oneSchema.getKey())
                        && !alreadyMerged.contains(twoSchema.getKey())
                        && !oneSchema.getKey().equals(twoSchema.getKey())) {
                    double simScore = oneSchema.getValue().getSimilarityScore(twoSchema.getValue(), this);
                    if (simScore >= similarityMetric) {
                        // The larger schema absorbs the smaller one, which is recorded so it is
                        // removed from the map below.
                        oneSchema.getValue().mergeSchema(twoSchema.getValue(), this);
                        alreadyMerged.add(twoSchema.getKey());
                    }
                }
                j++;
            }
            i++;
        }
        clearAlreadyMerged(schemaMap, alreadyMerged);

        // Same-named fields can remain after merging (for example one name seen under differing
        // field entries), so each survivor collapses them by name.
        for (Map.Entry<String, SchemaObject> entry: schemaMap.entrySet()) {
            SchemaObject x = entry.getValue();
            x.mergeFieldsByName(this);
        }
        for (Map.Entry<String, SchemaObject> entry: schemaMap.entrySet()) {
            SchemaObject x = entry.getValue();
            ArrayList<SchemaField> duplicateFields = new ArrayList<>();
            x.getFieldsByName(duplicateFields);
            if (duplicateFields.size() > 0) {
                // Duplicate field names left after merging
                throw new RuntimeDataException(org.apache.asterix.common.exceptions.ErrorCode.DUPLICATE_FIELD_NAME, new Serializable[] { duplicateFields.get(0).getName() });
            }
        }
    }

    /**
     * Wraps the whole array, which must already be a tagged value, in the shared pointable and
     * appends it to the list.
     */
    protected void recordInsert(byte[] value, OrderedListBuilder orderedListBuilder) throws HyracksDataException {
        voidPointable.set(value, 0, value.length);
        orderedListBuilder.addItem(voidPointable);
    }

    /**
     * The list builder receives the storage's bytes, and the storage goes straight back to the
     * pool, so the caller gives it up.
     */
    protected void recordInsert(ArrayBackedValueStorage storage, OrderedListBuilder orderedListBuilder)
            throws HyracksDataException {
        orderedListBuilder.addItem(storage);
        pool.recycle(storage);
    }

    /**
     * Writes the list with its type tag into a fresh pooled storage and returns the builder to the
     * pool; the caller owns the storage until it passes it to addBuilder or recordInsert, which
     * recycle it.
     */
    protected ArrayBackedValueStorage writeList(OrderedListBuilder listBuilder) throws HyracksDataException {
        ArrayBackedValueStorage storage = pool.getStorage();
        listBuilder.write(storage.getDataOutput(), true);
        pool.recycle(listBuilder);
        return storage;
    }

    /**
     * Same ownership as writeList: the record builder goes back to the pool and the caller owns
     * the returned storage.
     */
    protected ArrayBackedValueStorage writeRecord(RecordBuilder recordBuilder) throws HyracksDataException {
        ArrayBackedValueStorage storage = pool.getStorage();
        recordBuilder.write(storage.getDataOutput(), true);
        pool.recycle(recordBuilder);
        return storage;
    }

    /**
     * Unlike serializeString, writes into a new pooled storage that the caller owns.
     */
    protected ArrayBackedValueStorage writeString(String value) throws HyracksDataException {
        ArrayBackedValueStorage outputArray = pool.getStorage();
        aString.setValue(value);
        stringSerde.serialize(aString, outputArray.getDataOutput());
        return outputArray;
    }

    /**
     * Only the leading type-tag byte decides the result.
     */
    public boolean isNull(byte[] value) {
        voidPointable.set(value, 0, value.length);
        return PointableHelper.getTypeTag(voidPointable) == ATypeTag.NULL;
    }

    /**
     * The array is wrapped, not copied, into the mutable binary before being written as a tagged
     * binary value.
     */
    protected ArrayBackedValueStorage writeBinary(byte[] value) throws HyracksDataException {
        ArrayBackedValueStorage outputArray = pool.getStorage();
        aBinary.setValue(value, 0, value.length);
        byteSerde.serialize(aBinary, outputArray.getDataOutput());
        return outputArray;
    }

    /**
     * The int is stored as a BIGINT, matching the int overload of addBuilder.
     */
    protected ArrayBackedValueStorage writeInt(int value) throws HyracksDataException {
        ArrayBackedValueStorage outputArray = pool.getStorage();
        aInt.setValue(value);
        intSerde.serialize(aInt, outputArray.getDataOutput());
        return outputArray;
    }

    protected ArrayBackedValueStorage writeDouble(double value) throws HyracksDataException {
        ArrayBackedValueStorage outputArray = pool.getStorage();
        aDouble.setValue(value);
        doubleSerde.serialize(aDouble, outputArray.getDataOutput());
        return outputArray;
    }

    /** Lets every schema in the map populate its samples from the shared ByteArrayOutputStream. */
    protected void populateSamplesFromBAOS(Map<String, SchemaObject> schemaMapBySignature) {
        for (SchemaObject so: schemaMapBySignature.values()) {
            so.populateSamplesFromBAOS();
        }
    }

    /**
     * Uses Java serialization of the whole map and its contents, so every object reachable from it
     * must be Serializable; the resulting bytes are stored as a tagged binary value in a pooled
     * storage.
     */
    protected ArrayBackedValueStorage writeSchemaMap(Map<String, SchemaObject> schemaMap) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = new ObjectOutputStream(bos);
        out.writeObject(schemaMap);
        return writeBinary(bos.toByteArray());
    }

    /**
     * Sums record counts, leaving out schemas found in alreadyMerged by equals; a null list counts
     * every schema. Example: counts 10, 5 and 3 with the 5 listed as merged give 13.
     */
    protected int getTotalCount(Collection<SchemaObject> orderedSchemas, ArrayList<SchemaObject> alreadyMerged) {
        int totalCount = 0;
        for (SchemaObject so: orderedSchemas) {
            if (alreadyMerged != null) {
                if (alreadyMerged.indexOf(so) == -1) {
                    totalCount += so.getRecordCount();
                }
            } else {
                totalCount += so.getRecordCount();
            }
        }
        return totalCount;
    }

    /**
     * Type strings are sorted before appending, so equal type sets give the same signature
     * whatever the map order; they are concatenated with no separator, for example "b" and "a"
     * become "ab".
     */
    protected StringBuilder getTypeMapSignature(Map<SchemaType, SchemaType> typeMap, StringBuilder stringBuilder) {
        ArrayList<String> typeNames = new ArrayList<>();
        for (SchemaType schemaType: typeMap.keySet()) {
            typeNames.add(schemaType.getString());
        }
        typeNames.sort(String::compareTo);
        for (String s: typeNames) {
            stringBuilder.append(s);
        }
        return stringBuilder;
    }

    /**
     * Checks that counts never rise going down the tree: field at most object, field type at most
     * field, type at most field type, nested object at most field type. Any breach throws
     * AssertionError; otherwise every method returns true.
     */
    boolean checkRecordCountConsistency(Map<SchemaObject, SchemaObject> schemaMap) throws HyracksDataException {
        for (Map.Entry<SchemaObject, SchemaObject> entry: schemaMap.entrySet()) {
            SchemaObject so = entry.getValue();
            checkRecordCountConsistencyObject(so);
        }
        return true;
    }

    /**
     * Every type and nested object in the array must not exceed the given parent count; nested
     * arrays are checked against that same parent count.
     */
    boolean checkRecordCountConsistencyArray(SchemaArray sa, int parentCount) throws HyracksDataException {
        for (SchemaType type: sa.getTypeMap().keySet()) {
            if (type.getRecordCount() > parentCount) {
                throw new AssertionError("Record count illegal state");
            }
        }
        for (SchemaArray subArray: sa.getArrayMap().keySet()) {
            checkRecordCountConsistencyArray(subArray, parentCount);
        }
        for (SchemaObject so: sa.getSchemaMap().values()) {
            if (so.getRecordCount() > parentCount) {
                throw new AssertionError("Record count illegal state");
            }
            checkRecordCountConsistencyObject(so);
        }
        return true;
    }

    boolean checkRecordCountConsistencyObject(SchemaObject so) throws HyracksDataException {
        int objCount = so.getRecordCount();
        for (SchemaField field: so.getFields().keySet()) {
            int fieldCount = field.getRecordCount();
            if (fieldCount > objCount) {
                throw new AssertionError("Record count illegal state");
            }
            for (SchemaFieldType fieldType: field.getFieldTypes()) {
                int fieldTypeCount = fieldType.getRecordCount();
                if (fieldTypeCount > fieldCount) {
                    throw new AssertionError("Record count illegal state");
                }
                for (SchemaType type: fieldType.getTypeMap().keySet()) {
                    if (type.getRecordCount() > fieldTypeCount) {
                        throw new AssertionError("Record count illegal state");
                    }
                }
                if (fieldType.getArray() != null) {
                    // Arrays nested inside the field's array are checked against the field type's
                    // count.
                    SchemaArray schemaArray = fieldType.getArray();
                    for (SchemaArray subArray: schemaArray.getArrayMap().keySet()) {
                        checkRecordCountConsistencyArray(subArray, fieldTypeCount);
                    }
                }
                if (fieldType.getObject() != null) {
                    if (fieldType.getObject().getRecordCount() > fieldTypeCount) {
                        throw new AssertionError("Record count illegal state");
                    }
                    checkRecordCountConsistencyObject(fieldType.getObject());
                }
            }
        }
        return true;
    }
}
