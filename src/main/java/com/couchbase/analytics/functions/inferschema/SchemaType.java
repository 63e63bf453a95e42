package com.couchbase.analytics.functions.inferschema;

import java.io.Serializable;
import java.util.Objects;

import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.types.IAType;

/**
 * The object that contains a field type in the hierarchy and how many times that type occurred
 */
public class SchemaType implements Serializable {
    private static final long serialVersionUID = 1L;
    private IAType type;
    /**
     * Starts at 1 because a new type stands for the one occurrence that produced it. reset
     * restores 1 before pooling.
     */
    private int recordCount = 1;

    protected SchemaType() {
    }

    protected IAType getType() {
        return type;
    }

    protected void setType(IAType type) {
        this.type = type;
    }

    protected int getRecordCount() {
        return recordCount;
    }

    /**
     * Get the type as a string, as produced by {@link SchemaUtil#getTypeName(ATypeTag)}.
     * @return type as a string
     */
    protected String getString() {
        return SchemaUtil.getTypeName(ATypeTag.VALUE_TYPE_MAPPING[getType().getTypeTag().serialize()]);
    }

    /**
     * Add the record count of the given {@link SchemaType} to this one and recycle the given one.
     * @param inputType {@link SchemaType} to merge
     * @param helper {@link SchemaHelper} whose pool receives the recycled input
     */
    protected void mergeType(SchemaType inputType, SchemaHelper helper) {
        this.recordCount += inputType.getRecordCount();
        inputType.reset(helper.getPool());
    }

    /**
     * Compare the {@link SchemaType#getString()}.
     * @param compareType {@link SchemaType} to compare to
     * @return the compare value
     */
    protected int compareTo(SchemaType compareType) {
        // Orders by the clean-up name, so BIGINT and DOUBLE compare equal here (both "number")
        // while equals still tells them apart.
        return this.getString().compareTo(compareType.getString());
    }

    /**
     * Clears and returns this object to the pool. Any reference kept afterwards may be handed out
     * again.
     */
    protected void reset(SchemaPool pool) {
        this.type = null;
        this.recordCount = 1;
        pool.recycle(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SchemaType that = (SchemaType) o;
        return Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type);
    }
}
