package com.couchbase.analytics.functions.inferschema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A SchemaArray manages aggregated schema information about a set of
 * arrays.  Within the array, a set of schema types are tracked for the
 * "scalar" array values (e.g. primitives or tags), a set of sub-arrays, and
 * a set of objects.
 */

public class SchemaArray implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Maps each entry to itself, so an equal incoming instance can look up the stored one to merge
     * into.
     */
    private final Map<SchemaType, SchemaType> typeMap = new HashMap<>();
    private final Map<SchemaArray, SchemaArray> arrayMap = new HashMap<>();
    /**
     * Keyed by signature string, so objects with the same signature share one entry.
     */
    private final Map<String, SchemaObject> schemaMapBySignature = new HashMap<>();
    /**
     * Set by buildSignature. While non-null, the getters return these as they are and do not
     * rebuild them from the maps.
     */
    private String typeMapSignature;
    private String objectMapSignature;
    private String arrayMapSignature;
    /**
     * Scratch buffer reused by the signature getters. Each getter clears it and returns a String,
     * so results survive the next call.
     */
    private StringBuilder stringBuilder = new StringBuilder();

    protected SchemaArray() {
    }

    protected Map<SchemaType, SchemaType> getTypeMap() {
        return typeMap;
    }

    protected Map<SchemaArray, SchemaArray> getArrayMap() {
        return arrayMap;
    }

    protected Map<String, SchemaObject> getSchemaMap() {
        return schemaMapBySignature;
    }

    protected int getSchemaCount() {
        return schemaMapBySignature.size();
    }

    protected int getArrayCount() {
        return arrayMap.size();
    }

    protected int getTypeCount() {
        return typeMap.size();
    }

    protected void insertArray(SchemaArray insertArray, SchemaHelper helper) {
        // Lookup uses content equality. An equal stored array absorbs the incoming one. Otherwise
        // the incoming object itself becomes the stored entry.
        SchemaArray readArray = arrayMap.get(insertArray);
        if (readArray == null) {
            arrayMap.put(insertArray, insertArray);
        } else {
            // After this, insertArray has been reset and recycled to the pool, so callers must not
            // use it again.
            readArray.mergeArray(insertArray, helper);
        }
    }

    /**
     * merge our global and incoming schema records
     * @param insertArray
     */
    protected void mergeArray(SchemaArray insertArray, SchemaHelper helper) {
        for (Map.Entry<SchemaType, SchemaType> entry : insertArray.typeMap.entrySet()) {
            helper.insertType(typeMap, entry.getValue(), helper);
        }
        // Each incoming map is cleared after its entries move here. This way the final reset does
        // not reset or recycle children now held by this array.
        insertArray.typeMap.clear();

        for (Map.Entry<SchemaArray, SchemaArray> entry : insertArray.arrayMap.entrySet()) {
            insertArray(entry.getValue(), helper);
        }
        insertArray.arrayMap.clear();

        for (Map.Entry<String, SchemaObject> entry : insertArray.schemaMapBySignature.entrySet()) {
            helper.insertSchema(schemaMapBySignature, entry.getKey(), entry.getValue());
        }
        insertArray.schemaMapBySignature.clear();

        // Returns the emptied incoming array to the pool.
        insertArray.reset(helper.getPool());
    }

    /**
     * Recursively populates samples in the nested objects and arrays.
     */
    protected void populateSamplesFromBAOS() {
        for (SchemaObject so : schemaMapBySignature.values()) {
            so.populateSamplesFromBAOS();
        }
        for (SchemaArray sa : arrayMap.keySet()) {
            sa.populateSamplesFromBAOS();
        }
    }

    protected void reset(SchemaPool pool) {
        // Children are reset before the maps are cleared, so the whole subtree is returned to the
        // pool. This array must not be used after.
        typeMap.clear();
        typeMapSignature = null;
        objectMapSignature = null;
        arrayMapSignature = null;
        for (SchemaObject so : schemaMapBySignature.values()) {
            so.reset(pool);
        }
        schemaMapBySignature.clear();
        for (SchemaArray sa : arrayMap.keySet()) {
            sa.reset(pool);
        }
        arrayMap.clear();
        pool.recycle(this);
    }

    /**
     * Is the array empty?
     * @return whether the schema records are empty
     */
    protected boolean isEmpty() {
        return typeMap.size() == 0 && arrayMap.size() == 0 && schemaMapBySignature.size() == 0;
    }

    private String getTypeMapSignature(SchemaHelper helper) {
        if (typeMapSignature != null) {
            return typeMapSignature;
        }
        // The shared builder may hold text from an earlier call.
        stringBuilder.setLength(0);
        return helper.getTypeMapSignature(typeMap, stringBuilder).toString();
    }

    private String getSchemaMapSignature(SchemaHelper helper) {
        if (objectMapSignature != null) {
            return objectMapSignature;
        }
        ArrayList<Map.Entry<String, SchemaObject>> orderedSchemas = new ArrayList<>();
        stringBuilder.setLength(0);

        orderedSchemas.addAll(schemaMapBySignature.entrySet());
        // Sorting removes HashMap iteration order from the signature. For example, keys "b" and
        // "a" always give "ab".
        Collections.sort(orderedSchemas, Comparator.comparing(Map.Entry::getKey));
        for (Map.Entry<String, SchemaObject> entry : orderedSchemas) {
            stringBuilder.append(entry.getKey());
        }
        return stringBuilder.toString();
    }

    private String getArrayMapSignature(SchemaHelper helper) {
        if (arrayMapSignature != null) {
            return arrayMapSignature;
        }
        ArrayList<SchemaArray> orderedArrays = new ArrayList<>();
        stringBuilder.setLength(0);

        orderedArrays.addAll(arrayMap.keySet());
        // Sorted for the same reason, so equal sets of sub-arrays give the same signature text.
        Collections.sort(orderedArrays, (a, b) -> a.orderBySignature(b, helper));
        for (SchemaArray schemaArray : orderedArrays) {
            // Passes the caller's builder. The child fills its own parts using its own scratch
            // builder, so this one is not cleared.
            schemaArray.getSignature(stringBuilder, helper);
        }
        return stringBuilder.toString();
    }

    /**
     * Concatenated in the order types, arrays, objects, appended to the caller's builder.
     */
    protected StringBuilder getSignature(StringBuilder stringBuilder, SchemaHelper helper) {
        stringBuilder.append(getTypeMapSignature(helper));
        stringBuilder.append(getArrayMapSignature(helper));
        stringBuilder.append(getSchemaMapSignature(helper));
        return stringBuilder;
    }


    /**
     * Order SchemaArray by signature to determine if the arrays have the same schema structure.
     * @param compareArray Array to compare with our array.
     * @return int indicating the ordering of the arrays, if they are inequal, the result will be non-zero.
     */
    protected int orderBySignature(SchemaArray compareArray, SchemaHelper helper) {
        // Compares type, then object, then array signatures. It returns 0 only when all three
        // match.
        String objectMapSig;
        String arrayMapSig;
        if (!getTypeMapSignature(helper).equals(compareArray.getTypeMapSignature(helper))) {
            return getTypeMapSignature(helper).compareTo(compareArray.getTypeMapSignature(helper));
        } else if (!(objectMapSig = getSchemaMapSignature(helper))
                .equals((compareArray.getSchemaMapSignature(helper)))) {
            return objectMapSig.compareTo(compareArray.getSchemaMapSignature(helper));
        } else if (!(arrayMapSig = getArrayMapSignature(helper)).equals(compareArray.getArrayMapSignature(helper))) {
            return arrayMapSig.compareTo(compareArray.getArrayMapSignature(helper));
        }
        return 0;
    }

    /**
     * Compare SchemaArray by signature
     * @param compareArray Array to compare with our array.
     * @return zero if identical, non zero if inequal. Ordering of non-zero value is not defined.
     */
    protected int compareBySignature(SchemaArray compareArray, SchemaHelper helper) {
        // sort based on the number of components in the array
        int sz = getSchemaCount() + getArrayCount() + getTypeCount();
        int csz = compareArray.getSchemaCount() + compareArray.getArrayCount() + compareArray.getTypeCount();
        if (sz != csz) {
            // More components sort first. For example, sz = 2 and csz = 5 gives 3, so this array
            // sorts after.
            return csz - sz;
        }

        // orderBySignature by the signature strings
        return orderBySignature(compareArray, helper);
    }

    protected void buildSignature(SchemaHelper helper) {
        // Once cached, each getter returns its old value. This should run only after the contents
        // stop changing.
        typeMapSignature = getTypeMapSignature(helper);
        objectMapSignature = getSchemaMapSignature(helper);
        arrayMapSignature = getArrayMapSignature(helper);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use the map contents, not the cached signatures.
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SchemaArray that = (SchemaArray) o;

        return Objects.equals(typeMap, that.typeMap) && Objects.equals(arrayMap, that.arrayMap)
                && Objects.equals(schemaMapBySignature, that.schemaMapBySignature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(typeMap, arrayMap, schemaMapBySignature);
    }
}
