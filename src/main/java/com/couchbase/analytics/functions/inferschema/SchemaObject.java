/*
 * Models one object shape seen during schema inference: a set of fields, a display name and the
 * number of records merged into it. Fields sit in a map from each field to itself, so an equal
 * incoming field finds the stored instance and merges into it. Objects are combined with
 * mergeSchema or insertField. They are ordered by record count and a name-ordered field signature,
 * and scored against each other with a Jaccard-style similarity. reset hands the object and its
 * fields back to the pool.
 */
package com.couchbase.analytics.functions.inferschema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.hyracks.api.exceptions.HyracksDataException;

/**
 * SchemaObject - Tracks All Object specific information for a particular SchemaObject data shape
 * A SchemaObject represents a single "Object" data shape in JSON Grammar - {}
 */
class SchemaObject implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Keys and values are the same instance, so a lookup by an equal field returns the stored one
     * that merges update.
     */
    private Map<SchemaField, SchemaField> fields = new HashMap<>();
    private String name = "";
    /**
     * Starts at 1 because a fresh object stands for one record; mergeSchema adds the other
     * object's count to it.
     */
    private int recordCount = 1;

    protected SchemaObject() {
    }

    protected int getRecordCount() {
        return recordCount;
    }

    protected String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected Map<SchemaField, SchemaField> getFields() {
        return fields;
    }

    protected Map<String, SchemaField> getFieldsByName() {
        ArrayList<SchemaField> dupes = new ArrayList<>();
        return getFieldsByName(dupes);
    }

    /**
     * The first field seen for each name is kept in the result, and every later field with that
     * name goes to duplicateFields. Which field counts as first follows HashMap iteration order.
     */
    protected Map<String, SchemaField> getFieldsByName(ArrayList<SchemaField> duplicateFields) {
        Map<String, SchemaField> fieldsByName = new HashMap<>();
        for (Map.Entry<SchemaField, SchemaField> o : fields.entrySet()) { //look for duplicate field names
            final SchemaField schemaField = o.getKey();
            final String fieldName = schemaField.getName();
            if (fieldsByName.get(fieldName) == null) {
                fieldsByName.put(fieldName, schemaField);
            } else {
                duplicateFields.add(schemaField);
            }
        }
        return fieldsByName;
    }

    /**
     * Collapses each duplicate into the kept field of the same name, then rebuilds the map from
     * the kept fields so each name appears once.
     */
    protected void mergeFieldsByName(SchemaHelper helper) {
        ArrayList<SchemaField> duplicateFields = new ArrayList<>();
        Map<String, SchemaField> fieldsByName = getFieldsByName(duplicateFields);
        for (SchemaField schemaField : duplicateFields) {
            final String fieldName = schemaField.getName();
            fieldsByName.get(fieldName).collapseField(schemaField, helper);
        }
        fields.clear(); // We can now clear the schemaFields from parent.  We will add flattened One by Name.
        for (Map.Entry<String, SchemaField> o : fieldsByName.entrySet()) {
            fields.put(o.getValue(), o.getValue());
        }
    }

    /*
     Jaccard similarity score
     */
    protected double getSimilarityScore(SchemaObject cmpSchema, SchemaHelper helper) throws HyracksDataException {
        Map<String, SchemaField> fieldsByName = getFieldsByName();
        Set<String> fieldNames = fieldsByName.keySet();

        Map<String, SchemaField> cmpFieldsByName = cmpSchema.getFieldsByName();
        Set<String> cmpFieldNames = cmpFieldsByName.keySet();

        // Compute intersection and union of the field names from both objects
        Set<String> intersection = new HashSet<>(fieldNames);
        intersection.retainAll(cmpFieldNames);

        Set<String> union = new HashSet<>(fieldNames);
        union.addAll(cmpFieldNames);

        int numFields = union.size();
        // Each field in the union weighs 1 over the union size, and only shared fields add their
        // similarity. For {a,b,c} against {b,c,d} the union has 4 names, so two fully similar
        // shared fields give 0.5. With no fields on either side the factor is infinite, but the
        // loop never runs, so the score is 0.
        double factor = 1 / (double) numFields;

        // Compute similarity score of each matching field
        double simScore = 0;
        for (String cname : intersection) {
            SchemaField sf = fieldsByName.get(cname);
            SchemaField csf = cmpFieldsByName.get(cname);
            double fieldSimScore = sf.getSimilarityScore(csf);
            simScore += factor * fieldSimScore;
        }

        return simScore;
    }

    /**
     * Larger record counts sort first: counts 5 and 3 give 3 - 5 = -2, which places this object
     * ahead. Equal counts compare signature strings lexicographically.
     */
    protected int compareBySignature(SchemaObject compareObject, SchemaHelper helper) {
        if (compareObject.recordCount != this.recordCount) {
            return compareObject.recordCount - this.recordCount;
        } else {
            return this.getSignature(new StringBuilder(), helper).toString()
                    .compareTo(compareObject.getSignature(new StringBuilder(), helper).toString());
        }
    }

    /**
     * An equal field already stored absorbs the incoming one, which is then reset back to the
     * pool, so the caller must not use it again.
     */
    protected void insertField(SchemaField insertField, SchemaHelper helper) {
        SchemaField readField = fields.get(insertField);
        if (readField == null) {
            fields.put(insertField, insertField);
        } else {
            readField.mergeField(insertField, helper);
            insertField.reset(helper.getPool()); // This object is no longer needed recycle it
        }
    }

    /*
    This method serves as a common entry point for merging
    either into a SchemaArray mapType Collection or into a SchemaType objectType.
     */
    protected void mergeSchema(SchemaObject inputSchema, SchemaHelper helper) {
        this.recordCount += inputSchema.recordCount;
        for (Map.Entry<SchemaField, SchemaField> o : inputSchema.fields.entrySet()) {
            SchemaField readField = fields.get(o.getKey());
            if (readField != null) {
                readField.mergeField(o.getValue(), helper);
            } else {
                fields.put(o.getKey(), o.getValue());
            }
        }
        // The moved fields now belong to this object. Clearing the input keeps a later reset of it
        // from recycling fields that this object still holds.
        inputSchema.fields.clear();
    }

    /**
     * Resets every field, empties the map and hands this object back to the pool, so no reference
     * to it should be used afterwards.
     */
    protected void reset(SchemaPool pool) {
        name = "";
        recordCount = 1;
        for (SchemaField sf : this.getFields().keySet()) {
            sf.reset(pool);
        }
        fields.clear();
        pool.recycle(this);
    }

    protected void populateSamplesFromBAOS() {
        for (SchemaField sf : this.getFields().keySet()) {
            sf.populateSampleFromBAOS();
        }
    }

    /// Equals only True if objects are Actually Identical i.e. All Nodes in Tree Equal
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SchemaObject that = (SchemaObject) o;
        // Name and recordCount are ignored; two objects with equal field maps are equal and hash
        // alike.
        return Objects.equals(fields, that.fields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fields);
    }

    /**
     * Appends field signatures in name order, so the result does not depend on HashMap order and
     * compareBySignature gets a stable tie-break.
     */
    public StringBuilder getSignature(StringBuilder stringBuilder, SchemaHelper helper) {
        final ArrayList<SchemaField> schemaFields = new ArrayList<>(this.fields.keySet());
        Collections.sort(schemaFields, Comparator.comparing(SchemaField::getName));
        for (SchemaField schemaField : schemaFields) {
            schemaField.getSignature(stringBuilder, helper);
        }
        return stringBuilder;
    }
}
