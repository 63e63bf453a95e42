/*
 * Collects what is known about one type variant of a field: its SchemaTypes, sample values, array
 * size bounds, a record count and nested array or object schemas. Samples are held either as
 * pooled output streams in valuesBAOS or as byte arrays in values. populateSamplesFromBAOS copies
 * stream contents into values, recursing into nested schemas. mergeFieldType drains an input
 * variant into this one. Afterwards the input has lost its types, its samples and its nested
 * schemas, and its sub-array has been reset into the pool. The helper's global and
 * scalar-evaluated flags decide which sample set is merged. reset returns the variant and its
 * owned streams to the pool.
 */
package com.couchbase.analytics.functions.inferschema;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.hyracks.data.std.util.ByteArrayAccessibleOutputStream;

/**
 * Stores the types and associated values for a Field during the schema inference process.
 */
class SchemaFieldType implements Serializable {
    private static final long serialVersionUID = 1L;
    // Collection of the types for a given field
    private final Map<SchemaType, SchemaType> typeMap = new TreeMap<SchemaType, SchemaType>((Comparator<SchemaType> & Serializable) SchemaType::compareTo);
    // List of values for a field
    private final Set<byte[]> values = new TreeSet<>((Comparator<byte[]> & Serializable) SchemaUtil::byteArrayComparator);
    /**
     * Being transient, this set is null after Java deserialization, because field initializers do
     * not run then; reset checks for that.
     */
    private final transient Set<ByteArrayAccessibleOutputStream> valuesBAOS = new TreeSet<>((Comparator<ByteArrayAccessibleOutputStream> & Serializable) SchemaUtil::baosComparator);
    /**
     * Neutral starting bounds, so the first comparison in a merge replaces them. For example,
     * max(0, 4) gives 4 and min(MAX_VALUE, 4) gives 4.
     */
    private int maxItems;
    private int minItems;
    // Number of the records this fieldType was observed in (across merges)
    private int recordCount;

    // If type is array, incrementally build the schema of that field
    private SchemaArray subArray;

    // If type is object, incrementally build the schema of that field
    private SchemaObject subSchema;

    SchemaFieldType() {
        this.maxItems = 0;
        this.minItems = Integer.MAX_VALUE;
        this.recordCount = 1;
    }

    protected Map<SchemaType, SchemaType> getTypeMap() {
        return typeMap;
    }

    protected Set<byte[]> getValues() {
        return this.values;
    }

    protected Set<ByteArrayAccessibleOutputStream> getValuesBAOS() {
        return valuesBAOS;
    }

    protected int getMaxItems() {
        return maxItems;
    }

    protected void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    protected int getMinItems() {
        return minItems;
    }

    protected void setMinItems(int minItems) {
        this.minItems = minItems;
    }

    protected int getRecordCount() {
        return recordCount;
    }

    protected void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    protected SchemaArray getArray() {
        return subArray;
    }

    protected void setArray(SchemaArray schemaArray) {
        this.subArray = schemaArray;
    }

    protected SchemaObject getObject() {
        return subSchema;
    }

    protected void setObject(SchemaObject schemaObject) {
        this.subSchema = schemaObject;
    }

    /**
     * Folds inputField into this variant and empties the input. Each sample is checked against the
     * getMaxSamples limit before it is added. For example, with a limit of 3, two held and two
     * incoming, one is added and the other is recycled.
     */
    protected void mergeFieldType(SchemaFieldType inputField, SchemaHelper helper) {
        SchemaPool pool = helper.getPool();
        recordCount = recordCount + inputField.recordCount;
        // Streams are merged outside global mode or when scalar evaluation is on. Byte arrays are
        // merged in global mode. Both happen when global mode and scalar evaluation are on
        // together.
        if (!helper.isGlobal() || helper.isScalarEvaluated()) {
            for (ByteArrayAccessibleOutputStream storage : inputField.getValuesBAOS()) {
                if (valuesBAOS.size() < helper.getMaxSamples()) {
                    valuesBAOS.add(storage);
                } else {
                    helper.getPool().recycle(storage);
                }
            }
            // Clearing the input's set hands ownership of the moved streams to this variant, so
            // the input's later reset will not recycle them.
            inputField.valuesBAOS.clear();
        }

        if (helper.isGlobal()) {
            // Byte-array samples over the limit are simply dropped, because they are not pooled.
            for (byte[] storage : inputField.values) {
                if (values.size() < helper.getMaxSamples()) {
                    values.add(storage);
                }
            }
            inputField.values.clear();
        }

        // Types with the same key merge through mergeType, and new keys take the input's instance.
        for (Map.Entry<SchemaType, SchemaType> entry : inputField.typeMap.entrySet()) {
            if (typeMap.containsKey(entry.getKey())) {
                typeMap.get(entry.getKey()).mergeType(entry.getValue(), helper);
            } else {
                typeMap.put(entry.getKey(), entry.getValue());
            }
        }
        inputField.typeMap.clear();
        // Item bounds only change when the input has a sub-array, widening this variant's min and
        // max. After merging, the input's sub-array is reset into the pool and detached.
        if (inputField.subArray != null) {
            if (maxItems < inputField.maxItems) {
                maxItems = inputField.maxItems;
            }
            if (minItems > inputField.minItems) {
                minItems = inputField.minItems;
            }
            if (subArray == null) {
                subArray = pool.getArray();
            }
            subArray.mergeArray(inputField.subArray, helper);
            inputField.subArray.reset(helper.getPool());
            inputField.subArray = null;
        }
        // The input's sub-object is merged and detached but not reset here.
        if (inputField.subSchema != null) {
            if (subSchema == null) {
                subSchema = pool.getSchemaObject();
            }
            subSchema.mergeSchema(inputField.subSchema, helper);
            inputField.subSchema = null;
        }
    }

    /**
     * Appends the type map signature, then the sub-array's, then the sub-object's, to the given
     * builder and returns that same builder.
     */
    protected StringBuilder getSignature(StringBuilder stringBuilder, SchemaHelper helper) {
        helper.getTypeMapSignature(typeMap, stringBuilder);
        if (subArray != null) {
            subArray.getSignature(stringBuilder, helper);
        }
        if (subSchema != null) {
            subSchema.getSignature(stringBuilder, helper);
        }
        return stringBuilder;
    }

    protected void populateSamplesFromBAOS() {
        for (ByteArrayOutputStream baos : valuesBAOS) {
            values.add(baos.toByteArray());
        }
        if (subSchema != null) {
            subSchema.populateSamplesFromBAOS();
        }
        if (subArray != null) {
            subArray.populateSamplesFromBAOS();
        }
    }

    /**
     * Puts back the constructor's starting values. Streams and the sub-object are returned to the
     * pool, while the sub-array is only detached. Finally the variant itself is recycled.
     */
    protected void reset(SchemaPool pool) {
        this.typeMap.clear();
        this.values.clear();
        if (this.valuesBAOS != null) {
            for (ByteArrayAccessibleOutputStream storage : this.valuesBAOS) {
                pool.recycle(storage);
            }
            this.valuesBAOS.clear();
        }
        this.maxItems = 0;
        this.minItems = Integer.MAX_VALUE;
        this.recordCount = 1;
        this.subArray = null;
        if (this.subSchema != null) {
            this.subSchema.reset(pool);
        }
        this.subSchema = null;
        pool.recycle(this);
    }

    /**
     * Only the types and nested schemas count, so samples, record counts and item bounds never
     * affect equality or the hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SchemaFieldType that = (SchemaFieldType) o;
        return Objects.equals(typeMap, that.typeMap) &&
                Objects.equals(subSchema, that.subSchema) &&
                Objects.equals(subArray, that.subArray);
    }

    @Override
    public int hashCode() {
        return Objects.hash(typeMap, subArray, subSchema);
    }
}
