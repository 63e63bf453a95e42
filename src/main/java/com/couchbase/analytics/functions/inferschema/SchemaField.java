/*
 * Keeps one named field of an inferred schema: its name, how many records it was seen in, and a
 * list of type variants, each a SchemaFieldType. mergeField matches variants by SchemaFieldType
 * equality, which compares the type map and the nested array and object schemas. Matched variants
 * are combined and unmatched ones are appended, while collapseField folds every variant into a
 * single one. Signatures sort the variant signatures, so the order of the variants never changes
 * the result. reset clears the field and its variants and hands them all back to the SchemaPool
 * for reuse.
 */
package com.couchbase.analytics.functions.inferschema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

class SchemaField implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private int recordCount;
    private ArrayList<SchemaFieldType> schemaFieldTypes;

    protected SchemaField() {
        // A new field stands for the single record it was read from, so the count starts at 1 and
        // merges add to it.
        this.recordCount = 1;
        this.schemaFieldTypes = new ArrayList<>();
    }

    protected ArrayList<SchemaFieldType> getFieldTypes() {
        return schemaFieldTypes;
    }

    protected String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected int getRecordCount() {
        return recordCount;
    }

    protected void addSchemaFieldType(SchemaFieldType sft) {
        this.schemaFieldTypes.add(sft);
    }

    /**
     * Each input variant is folded into the first equal variant here through mergeFieldType, or
     * else the input instance itself is appended. For example, [string] merged with [string, int]
     * gives [string, int], and the string entry absorbs the input's string data.
     */
    protected void mergeField(SchemaField inputField, SchemaHelper helper) {
        for (SchemaFieldType itf : inputField.getFieldTypes()) {
            boolean merged = false;
            for (SchemaFieldType tf : schemaFieldTypes) {
                if (itf.equals(tf)) {
                    tf.mergeFieldType(itf, helper);
                    merged = true;
                    break;
                }
            }
            if (!merged) {
                schemaFieldTypes.add(itf);
            }
        }
        // Counts add up, so a field seen in 3 records merged with one seen in 2 reports 5.
        recordCount = recordCount + inputField.recordCount;
    }

    /**
     * Reduces this field's own variants to one, then folds every input variant into it. If there
     * was only one variant, res is that same instance, so clearing the list first and adding res
     * back keeps it. An empty list yields a fresh type whose count is 0.
     */
    protected void collapseField(SchemaField inputField, SchemaHelper helper) {
        SchemaFieldType res = mergeFieldTypes(helper);
        for (SchemaFieldType itf : inputField.getFieldTypes()) {
            res.mergeFieldType(itf, helper);
        }
        recordCount = recordCount + inputField.recordCount;
        schemaFieldTypes.clear();
        schemaFieldTypes.add(res);
    }

    /**
     * A single variant is returned as is, not copied. Otherwise a new type starts at count 0 so
     * that the sum equals the parts: variants with counts 2 and 3 give 5.
     */
    protected SchemaFieldType mergeFieldTypes(SchemaHelper helper) {
        if (this.schemaFieldTypes.size() == 1) {
            return this.schemaFieldTypes.get(0);
        }
        SchemaFieldType msft = new SchemaFieldType();
        msft.setRecordCount(0);
        for (SchemaFieldType sft : this.schemaFieldTypes) {
            msft.mergeFieldType(sft, helper);
        }
        return msft;
    }

    /**
     * Only ever returns 0.0 or 1.0. When both sides have one variant, the result is 1.0 if they
     * are equal. Otherwise it is 1.0 if any variant here equals any variant there: [string, int]
     * against [int] gives 1.0, and an empty list gives 0.0.
     */
    protected double getSimilarityScore(SchemaField cmpField) {
        if (this.schemaFieldTypes.size() == 1 && cmpField.getFieldTypes().size() == 1) {
            if (this.schemaFieldTypes.get(0).equals(cmpField.getFieldTypes().get(0))) {
                return 1.0;
            } else {
                return 0.0;
            }
        } else {
            int numMatched = 0;
            for (SchemaFieldType sft : this.schemaFieldTypes) {
                for (SchemaFieldType csft : cmpField.getFieldTypes()) {
                    if (sft.equals(csft)) {
                        numMatched++;
                        break;
                    }
                }
            }
            return numMatched > 0 ? 1.0 :0.0;
        }
    }

    protected void populateSampleFromBAOS() {
        for (SchemaFieldType sft : this.getFieldTypes()) {
            sft.populateSamplesFromBAOS();
        }
    }

    /**
     * Variants are reset and recycled before the list is cleared, and then the field itself goes
     * back to the pool, so callers must not keep using it.
     */
    protected void reset(SchemaPool pool) {
        this.name = "";
        this.recordCount = 1;
        for (SchemaFieldType sft : this.getFieldTypes()) {
            sft.reset(pool);
        }
        this.schemaFieldTypes.clear();
        pool.recycle(this);
    }

    /**
     * Record counts are ignored, and the variant lists are compared in order, so the same variants
     * in a different order are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SchemaField that = (SchemaField) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(schemaFieldTypes, ((SchemaField) o).schemaFieldTypes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, schemaFieldTypes);
    }

    /**
     * Writes the name followed by the variant signatures in sorted order, with no separators, so
     * [int, string] and [string, int] give the same text.
     */
    public void getSignature(StringBuilder stringBuilder, SchemaHelper helper) {
        ArrayList<String> orderedSchemaFieldTypes = new ArrayList<>();
        for (SchemaFieldType sft : this.schemaFieldTypes) {
            orderedSchemaFieldTypes.add(sft.getSignature(new StringBuilder(), helper).toString());
        }
        Collections.sort(orderedSchemaFieldTypes);
        stringBuilder.append(name);
        for (String signature : orderedSchemaFieldTypes) {
            stringBuilder.append(signature);
        }
    }
}
