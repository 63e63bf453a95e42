/*
 * Turns one record, read through Asterix visitable pointables, into a SchemaObject. Each field
 * becomes a SchemaField with one SchemaFieldType that holds the value's SchemaType and a raw byte
 * sample. For an array or object value, a nested schema is built recursively. All schema objects
 * come from the SchemaPool created in the constructor and shared with the SchemaHelper. The
 * context and source location passed to the setters are handed to every type lookup.
 */
package com.couchbase.analytics.functions.inferschema;

import java.util.List;

import org.apache.asterix.om.pointables.AListVisitablePointable;
import org.apache.asterix.om.pointables.ARecordVisitablePointable;
import org.apache.asterix.om.pointables.base.IVisitablePointable;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.types.IAType;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.SourceLocation;
import org.apache.hyracks.data.std.util.ByteArrayAccessibleOutputStream;

public class SchemaMapDeserializer {
    private final SchemaHelper helper;
    private SchemaPool pool;
    private IEvaluatorContext context;
    private SourceLocation sourceLocation;

    public SchemaMapDeserializer() {
        this.pool = new SchemaPool();
        this.helper = new SchemaHelper(pool);
    }

    void setEvaluatorContext(IEvaluatorContext context) {
        this.context = context;
    }

    void setSourceLocation(SourceLocation srcLocation) {
        this.sourceLocation = srcLocation;
    }

    /**
     * The name and value lists are paired by index. Fields whose type lookup gives null are
     * skipped, and the result's name is set to the empty string.
     */
    protected SchemaObject getSchemaFromRecord(ARecordVisitablePointable thisPointable) throws HyracksDataException {
        SchemaObject returnSchema = pool.getSchemaObject();
        List<IVisitablePointable> names = thisPointable.getFieldNames();
        List<IVisitablePointable> values = thisPointable.getFieldValues();

        for (int i = 0; i < values.size(); i++) {
            IVisitablePointable name = names.get(i);
            IVisitablePointable value = values.get(i);

            SchemaField schemaField = getFieldFromRecord(name, value);
            if (schemaField != null) {
                returnSchema.insertField(schemaField, helper);
            }
        }
        returnSchema.setName("");
        return returnSchema;
    }

    private SchemaArray getArrayFromRecord(AListVisitablePointable pointer) throws HyracksDataException {
        SchemaArray arraySchema = pool.getArray();
        List<IVisitablePointable> items = pointer.getItems();
        for (IVisitablePointable item : items) {
            // The first byte at the item's start offset is its type tag, mapped to a type through
            // VALUE_TYPE_MAPPING.
            byte tag = item.getByteArray()[item.getStartOffset()];
            switch (ATypeTag.VALUE_TYPE_MAPPING[tag]) {
                case ARRAY:
                    // Nested arrays recurse, objects are merged into the array's schema map, and
                    // scalar items add their type to the array's type map. Items with no known
                    // type are left out.
                    arraySchema.insertArray(getArrayFromRecord((AListVisitablePointable) item), helper);
                    break;
                case OBJECT:
                    SchemaObject temp = getSchemaFromRecord((ARecordVisitablePointable) item);
                    helper.insertSchema(arraySchema.getSchemaMap(), temp);
                    break;
                default:
                    SchemaType schemaType = helper.getSchemaType(tag, context, sourceLocation);
                    if (schemaType != null) {
                        helper.insertType(arraySchema.getTypeMap(), schemaType, helper);
                    }
                    break;
            }
        }
        return arraySchema;
    }

    private SchemaField getFieldFromRecord(IVisitablePointable name, IVisitablePointable value) throws HyracksDataException {
        SchemaField tempField = pool.getField();
        tempField.setName(helper.getString(name));
        SchemaFieldType sft = pool.getSchemaFieldType();
        // The value's leading tag byte gives its SchemaType. A null type makes this method return
        // null, and the caller then drops the field.
        SchemaType type = helper.getSchemaType(value.getByteArray()[value.getStartOffset()], context, sourceLocation);

        if (type == null) {
            return null;
        }

        // The value's full byte range, from its start offset for its length, is copied as a
        // sample.
        sft.getValuesBAOS().add(getSampleFromRecord(value));

        IAType typeField = type.getType();
        helper.insertType(sft.getTypeMap(), type, helper);

        switch (typeField.getTypeTag()) {
            case ARRAY:
                // One array gives equal bounds, for example 3 items gives min = max = 3, and later
                // merges widen this range.
                int size = ((AListVisitablePointable) value).getItems().size();
                sft.setMaxItems(size);
                sft.setMinItems(size);
                sft.setArray(getArrayFromRecord((AListVisitablePointable) value));
                break;
            case OBJECT:
                sft.setObject(getSchemaFromRecord((ARecordVisitablePointable) value));
                break;
            default:
                break;
        }
        tempField.addSchemaFieldType(sft);
        return tempField;
    }

    /**
     * Copies the value's bytes into a pooled stream, which the SchemaFieldType that stores it then
     * owns.
     */
    private ByteArrayAccessibleOutputStream getSampleFromRecord(IVisitablePointable value) {
        ByteArrayAccessibleOutputStream baos = pool.getByteArrayAccessibleOutputStream();
        baos.write(value.getByteArray(), value.getStartOffset(), value.getLength());
        return baos;
    }
}
