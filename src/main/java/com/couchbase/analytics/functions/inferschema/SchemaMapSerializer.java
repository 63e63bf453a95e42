/*
 * Turns inferred schema objects into one serialized list of records, one per object shape, each
 * holding document counts, a percentage of the total, the flavor name and a nested properties
 * record. serializeSchemaMap is the entry point. It recurses through object, properties and field
 * serialization, goes into serializeSchemaArrayCore for arrays, and comes back into object
 * serialization for the objects found inside arrays. Builders and field lists come from the shared
 * pool, and each field list is recycled once its properties are written. The orderedTypes buffer
 * is shared by the array and type-list paths, so it is emptied before and after each use.
 */
package com.couchbase.analytics.functions.inferschema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import org.apache.asterix.builders.OrderedListBuilder;
import org.apache.asterix.builders.RecordBuilder;
import org.apache.asterix.om.pointables.base.DefaultOpenFieldType;
import org.apache.asterix.om.types.AOrderedListType;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.utils.RecordUtil;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;

public class SchemaMapSerializer {

    /**
     * Scratch buffer for sorting scalar types. It is cleared before nested arrays are serialized,
     * because those calls refill it.
     */
    private final ArrayList<SchemaType> orderedTypes = new ArrayList<>();
    private SchemaPool pool;
    private SchemaHelper helper;
    /**
     * Handed to helper.aggregateSchema when an array holds more than one object shape; it has no
     * other use in this class.
     */
    private double similarityThreshold = 0.6;

    SchemaMapSerializer(SchemaPool pool, SchemaHelper helper) {
        this.pool = pool;
        this.helper = helper;
    }

    protected void setSimilarityThreshold(double similarityThreshold) {
        this.similarityThreshold = similarityThreshold;
    }

    protected double getSimilarityThreshold() {
        return similarityThreshold;
    }

    /**
     * helper.setNameObject runs on every schema before sorting and writing, because the Flavor
     * entry is read from each schema's name. Percentages are taken against the sum of all record
     * counts: for counts 3 and 1 the total is 4, so %docs comes out as 75 and 25.
     */
    protected ArrayBackedValueStorage serializeSchemaMap(Collection<SchemaObject> schemaObjectSet) throws IOException {
        OrderedListBuilder listBuilder = pool.getListBuilder();
        listBuilder.reset(AOrderedListType.FULL_OPEN_ORDEREDLIST_TYPE);
        for (SchemaObject currentSchema : schemaObjectSet) {
            helper.setNameObject(currentSchema);
        }
        // compareBySignature puts higher record counts first and breaks ties by signature string,
        // so the output order does not depend on the iteration order of the collection.
        ArrayList<SchemaObject> orderedSchemas = new ArrayList<>();
        orderedSchemas.addAll(schemaObjectSet);

        // First sort all schemas by recordCount then by signature
        Collections.sort(orderedSchemas, (a, b) -> a.compareBySignature(b, helper));

        // Now total them
        int totalRecords = 0;
        // Every top-level object's %docs divides by this int total.
        for (SchemaObject currentSchema : orderedSchemas) {
            totalRecords += currentSchema.getRecordCount();
        }
        // Serialize schemaObjects to list
        for (SchemaObject currentSchema : orderedSchemas) {
            helper.recordInsert(serializeSchemaObjectCore(currentSchema, totalRecords), listBuilder);
        }
        orderedSchemas.clear();
        return helper.writeList(listBuilder);
    }

    /**
     * Builds one object record. #docs is the object's own count and %docs is that count as a
     * percentage of parentSchemaCount, computed in double arithmetic, so a zero parent count
     * yields a non-finite value instead of an exception. Properties are written in field-name
     * order from a pooled list that goes back to the pool afterwards.
     */
    private ArrayBackedValueStorage serializeSchemaObjectCore(SchemaObject currentSchema, int parentSchemaCount)
            throws HyracksDataException {
        RecordBuilder recordBuilder = pool.getRecordBuilder();
        helper.addBuilder("#docs", currentSchema.getRecordCount(), recordBuilder);
        helper.addBuilder("%docs", ((double) currentSchema.getRecordCount() / parentSchemaCount) * 100,
                recordBuilder);
        helper.addBuilder("type", "object", recordBuilder);
        // A null name is written as an empty string, so Flavor is always a string.
        helper.addBuilder("Flavor",
                (currentSchema.getName() == null ? "" : currentSchema.getName()), recordBuilder);
        ArrayList<SchemaField> schemaFields = pool.getListField();
        schemaFields.addAll(currentSchema.getFields().keySet());
        schemaFields.sort(Comparator.comparing(SchemaField::getName));
        helper.addBuilder("properties",
                serializeSchemaObjectProperties(schemaFields, currentSchema.getRecordCount()), recordBuilder);
        pool.recycleFieldList(schemaFields);
        return helper.writeRecord(recordBuilder);
    }

    /**
     * Writes one entry per field, keyed by field name, into a nested open record. Each field's
     * percentages are measured against parentSchemaRecordCount, the count of the object that owns
     * these fields.
     */
    private ArrayBackedValueStorage serializeSchemaObjectProperties(ArrayList<SchemaField> schemaFields,
            int parentSchemaRecordCount) throws HyracksDataException {
        RecordBuilder propertiesBuilder = pool.getRecordBuilder();
        propertiesBuilder.reset(DefaultOpenFieldType.NESTED_OPEN_RECORD_TYPE);
        for (SchemaField schemaField : schemaFields) {
            ArrayBackedValueStorage storage = serializeSchemaFieldGlobal(schemaField, parentSchemaRecordCount);
            helper.addBuilder(schemaField.getName(), storage, propertiesBuilder);
        }
        return helper.writeRecord(propertiesBuilder);
    }

    /**
     * Adds the count entries, then hands the same record builder to serializeSchemaFieldType, so
     * that method skips its own #docs step. The field must carry exactly one field type, or
     * IllegalStateException is thrown.
     */
    private ArrayBackedValueStorage serializeSchemaFieldGlobal(SchemaField schemaField, int parentSchemaCount)
            throws HyracksDataException {
        RecordBuilder recordBuilder = pool.getRecordBuilder();
        recordBuilder.reset(DefaultOpenFieldType.NESTED_OPEN_RECORD_TYPE);
        if (schemaField.getFieldTypes().size() != 1) {
            throw new IllegalStateException("SchemaField cannot have multiple fieldTypes for global serialization");
        }
        // With one type, the counts are scalars taken from the field. With several types, #docs
        // and %docs become parallel lists that walk the same key set, so entry i of each refers to
        // the same type. For example, counts 2 and 6 under a parent count of 8 give [2, 6] and
        // [25.0, 75.0].
        if (schemaField.getFieldTypes().get(0).getTypeMap().size() == 1) {
            helper.addBuilder("#docs", schemaField.getRecordCount(), recordBuilder);
            helper.addBuilder("%docs",
                    (((double) schemaField.getRecordCount() / parentSchemaCount) * 100), recordBuilder);
        } else {
            helper.addBuilder("#docs",
                    serializeSchemaTypeCounts(schemaField.getFieldTypes().get(0).getTypeMap().keySet()), recordBuilder);
            helper.addBuilder("%docs", serializeSchemaTypePercent(
                    schemaField.getFieldTypes().get(0).getTypeMap().keySet(), parentSchemaCount), recordBuilder);
        }
        // The merged field type returned by mergeFieldTypes, not the single original one, supplies
        // the type, samples, array and object details written after the counts.
        return serializeSchemaFieldType(schemaField.mergeFieldTypes(helper), parentSchemaCount, recordBuilder);
    }

    private ArrayBackedValueStorage serializeSchemaTypeCounts(Set<SchemaType> schemaTypes) throws HyracksDataException {
        OrderedListBuilder listBuilder = pool.getListBuilder();
        for (SchemaType type : schemaTypes) {
            helper.recordInsert(helper.writeInt(type.getRecordCount()), listBuilder);
        }
        return helper.writeList(listBuilder);
    }

    private ArrayBackedValueStorage serializeSchemaTypePercent(Set<SchemaType> schemaTypes, int parentRecordCount)
            throws HyracksDataException {
        OrderedListBuilder listBuilder = pool.getListBuilder();
        for (SchemaType type : schemaTypes) {
            double percent = (((double) type.getRecordCount() / parentRecordCount) * 100);
            helper.recordInsert(helper.writeDouble(percent), listBuilder);
        }
        return helper.writeList(listBuilder);
    }

    /**
     * A null recordBuilder makes this method start a fresh record with #docs from the field type's
     * count; the one call here passes a builder that already holds the counts.
     */
    private ArrayBackedValueStorage serializeSchemaFieldType(SchemaFieldType schemaFieldType, int parentSchemaCount,
            RecordBuilder recordBuilder) throws HyracksDataException {
        if (recordBuilder == null) {
            recordBuilder = pool.getRecordBuilder();
            helper.addBuilder("#docs", schemaFieldType.getRecordCount(), recordBuilder);
        }
        // A single type is written as one name string; several types become a list of names sorted
        // by SchemaType.compareTo.
        if (schemaFieldType.getTypeMap().keySet().size() == 1) {
            helper.addBuilder("type", SchemaUtil.getTypeName(
                    schemaFieldType.getTypeMap().keySet().iterator().next().getType().getTypeTag()), recordBuilder);
        } else {
            helper.addBuilder("type",
                    serializeSchemaTypeList(schemaFieldType.getTypeMap().keySet(), parentSchemaCount), recordBuilder);
        }
        helper.addBuilder("samples", serializeSamples(schemaFieldType.getValues()), recordBuilder);
        // Array details appear only when the field type holds an array: the bounds from
        // getMaxItems and getMinItems, and an items description from serializeSchemaArrayCore.
        if (schemaFieldType.getArray() != null) {
            helper.addBuilder("maxItems", schemaFieldType.getMaxItems(), recordBuilder);
            helper.addBuilder("minItems", schemaFieldType.getMinItems(), recordBuilder);
            helper.addBuilder("items",
                    serializeSchemaArrayCore(schemaFieldType.getArray(), parentSchemaCount), recordBuilder);
        }
        if (schemaFieldType.getObject() != null) {
            // Fields with the same name are collapsed first, so each name yields one property.
            // Nested percentages are then relative to this field type's record count.
            schemaFieldType.getObject().mergeFieldsByName(helper);
            ArrayList<SchemaField> schemaFields = pool.getListField();
            schemaFields.addAll(schemaFieldType.getObject().getFields().keySet());
            schemaFields.sort(Comparator.comparing(SchemaField::getName));
            helper.addBuilder("properties",
                    serializeSchemaObjectProperties(schemaFields, schemaFieldType.getRecordCount()), recordBuilder);
            pool.recycleFieldList(schemaFields);
        }
        return helper.writeRecord(recordBuilder);
    }

    /**
     * Each sample is inserted as its raw bytes, so every entry must already be a serialized value.
     */
    private ArrayBackedValueStorage serializeSamples(Set<byte[]> values) throws HyracksDataException {
        OrderedListBuilder listBuilder = pool.getListBuilder();
        for (byte[] value : values) {
            helper.recordInsert(value, listBuilder);
        }
        return helper.writeList(listBuilder);
    }

    /**
     * Describes an array's elements. When only one scalar type was seen, with no objects or nested
     * arrays, the result is a single type-name string. Otherwise it is a list of scalar type names
     * sorted by compareTo, then nested array records sorted by signature, then object records.
     */
    private ArrayBackedValueStorage serializeSchemaArrayCore(SchemaArray schemaArray, int parentSchemaCount)
            throws HyracksDataException {

        // Several object shapes are passed to helper.aggregateSchema with the similarity threshold
        // before anything is written, so the output reflects whatever map that call leaves.
        if (schemaArray.getSchemaMap().size() > 1) {
            helper.aggregateSchema(schemaArray.getSchemaMap(), similarityThreshold);
        }

        if ((schemaArray.getSchemaMap().size() == 0) && (schemaArray.getArrayMap().size() == 0)
                && (schemaArray.getTypeMap().size() == 1)) {
            return serializeSchemaType(schemaArray.getTypeMap().keySet().iterator().next());
        }
        // Serialize SchemaType+SchemaArray+SchemaObject to list
        OrderedListBuilder currentListBuilder = pool.getListBuilder();
        orderedTypes.clear();
        orderedTypes.addAll(schemaArray.getTypeMap().keySet());
        orderedTypes.sort(SchemaType::compareTo);
        for (SchemaType type : orderedTypes) {
            helper.recordInsert(serializeSchemaType(type), currentListBuilder);
        }
        orderedTypes.clear();
        // Signatures are built here, before the nested arrays are sorted by them.
        schemaArray.buildSignature(helper);
        ArrayList<SchemaArray> orderedArrays = new ArrayList<>();
        orderedArrays.addAll(schemaArray.getArrayMap().keySet());
        Collections.sort(orderedArrays, (a, b) -> a.compareBySignature(b, helper));
        for (SchemaArray array : orderedArrays) {
            helper.recordInsert(serializeSchemaArray(array, parentSchemaCount), currentListBuilder);
        }
        orderedArrays.clear();
        ArrayList<Map.Entry<String, SchemaObject>> orderedSchemas = new ArrayList<>();
        orderedSchemas.addAll(schemaArray.getSchemaMap().entrySet());
        // Objects with higher record counts come first; equal counts fall back to signature order.
        Collections.sort(orderedSchemas, (a, b) -> {
            if (a.getValue().getRecordCount() == b.getValue().getRecordCount()) {
                return a.getValue().compareBySignature(b.getValue(), helper);
            } else {
                return b.getValue().getRecordCount() - a.getValue().getRecordCount();
            }
        });
        for (Map.Entry<String, SchemaObject> entry : orderedSchemas) {
            // Each object's %docs is relative to the total count of all objects in this array, not
            // to parentSchemaCount, which only flows on to nested arrays.
            helper.recordInsert(serializeSchemaObjectCore(entry.getValue(),
                    helper.getTotalCount(schemaArray.getSchemaMap().values(), null)), currentListBuilder);
        }
        orderedSchemas.clear();
        return helper.writeList(currentListBuilder);
    }

    /**
     * Wraps a nested array as a record with #schema set to FieldType, an items description and
     * type set to array.
     */
    private ArrayBackedValueStorage serializeSchemaArray(SchemaArray schemaArray, int parentSchemaCount)
            throws HyracksDataException {
        RecordBuilder recordBuilder = pool.getRecordBuilder();
        recordBuilder.reset(RecordUtil.FULLY_OPEN_RECORD_TYPE);
        helper.addBuilder("#schema", "FieldType", recordBuilder);
        helper.addBuilder("items", serializeSchemaArrayCore(schemaArray, parentSchemaCount), recordBuilder);
        helper.addBuilder("type", "array", recordBuilder);
        return helper.writeRecord(recordBuilder);
    }

    /**
     * The type tag's serialized byte indexes ATypeTag.VALUE_TYPE_MAPPING, and the name of the
     * mapped tag is written as a string.
     */
    private ArrayBackedValueStorage serializeSchemaType(SchemaType schemaType) throws HyracksDataException {
        String typeLabel = SchemaUtil
                .getTypeName(ATypeTag.VALUE_TYPE_MAPPING[schemaType.getType().getTypeTag().serialize()]);
        return helper.writeString(typeLabel);
    }

    private ArrayBackedValueStorage serializeSchemaTypeList(Set<SchemaType> schemaTypes, int parentRecordCount)
            throws HyracksDataException {
        OrderedListBuilder currentListBuilder = pool.getListBuilder();
        orderedTypes.clear();
        orderedTypes.addAll(schemaTypes);
        orderedTypes.sort(SchemaType::compareTo);
        for (SchemaType type : orderedTypes) {
            helper.recordInsert(serializeSchemaType(type), currentListBuilder);
        }
        orderedTypes.clear();
        return helper.writeList(currentListBuilder);

    }

}
