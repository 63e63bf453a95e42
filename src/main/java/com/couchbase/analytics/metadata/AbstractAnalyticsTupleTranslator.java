/*
 * Turns a metadata tuple's record into an entity of type T by rebuilding the record against the
 * subclass's payloadRecordType and handing a pointable over the new bytes to the subclass's
 * deserialize. Subclasses read that pointable with the helpers here: closed string and boolean
 * fields by index, and open fields as an AdmObjectNode. When writing an entity back,
 * writeOpenFields adds open fields to the inherited recordBuilder, using the inherited aString,
 * stringSerde and fieldValue scratch objects.
 */
package com.couchbase.analytics.metadata;

import java.io.IOException;
import java.util.Map;

import org.apache.asterix.builders.RecordBuilder;
import org.apache.asterix.formats.nontagged.SerializerDeserializerProvider;
import org.apache.asterix.metadata.api.IMetadataIndex;
import org.apache.asterix.metadata.entitytupletranslators.AbstractTupleTranslator;
import org.apache.asterix.om.base.ARecord;
import org.apache.asterix.om.base.AString;
import org.apache.asterix.om.base.IAObject;
import org.apache.asterix.object.base.AdmObjectNode;
import org.apache.asterix.object.base.IAdmNode;
import org.apache.asterix.om.pointables.nonvisitor.ARecordPointable;
import org.apache.asterix.om.types.ARecordType;
import org.apache.asterix.om.utils.AdmNodeUtils;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.primitive.BooleanPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;

public abstract class AbstractAnalyticsTupleTranslator<T> extends AbstractTupleTranslator<T> {
    private static final long serialVersionUID = 1L;

    public AbstractAnalyticsTupleTranslator(boolean getTuple, IMetadataIndex metadataIndex, int fieldCount) {
        // The record is the last of the fieldCount fields; earlier fields are not read here.
        super(getTuple, metadataIndex, fieldCount - 1);
    }

    @Override
    protected final T createMetadataEntityFromARecord(ARecord record) throws HyracksDataException {
        // The base class reads the record of the tuple; it is written again, its closed fields by
        // position and the others as open fields, to be read by field.
        ARecordType type = record.getType();
        // Fields of the stored record at positions below this count are taken to be
        // payloadRecordType's closed fields, in the same order. The rest become named open fields.
        // For example, 3 closed fields and a 5-field record give closed positions 0 to 2, with
        // fields 3 and 4 added by name.
        int closedFieldCount = payloadRecordType.getFieldNames().length;
        RecordBuilder builder = new RecordBuilder();
        builder.reset(payloadRecordType);
        ArrayBackedValueStorage name = new ArrayBackedValueStorage();
        ArrayBackedValueStorage value = new ArrayBackedValueStorage();
        for (int i = 0; i < type.getFieldNames().length; i++) {
            IAObject fieldObject = record.getValueByPos(i);
            // The value buffer is shared by every iteration, so it is cleared before each field is
            // serialized. Otherwise bytes from earlier fields would stay ahead of the new one.
            value.reset();
            SerializerDeserializerProvider.INSTANCE.getSerializerDeserializer(fieldObject.getType())
                    .serialize(fieldObject, value.getDataOutput());
            if (i < closedFieldCount) {
                builder.addField(i, value);
            } else {
                name.reset();
                stringSerde.serialize(new AString(type.getFieldNames()[i]), name.getDataOutput());
                builder.addField(name, value);
            }
        }
        ArrayBackedValueStorage storage = new ArrayBackedValueStorage();
        // The true flag writes the leading record type tag, which ARecordPointable expects at the
        // start of the bytes it is set on.
        builder.write(storage.getDataOutput(), true);
        ARecordPointable recPointable = ARecordPointable.FACTORY.createPointable();
        recPointable.set(storage.getByteArray(), storage.getStartOffset(), storage.getLength());
        return deserialize(recPointable);
    }

    protected abstract T deserialize(ARecordPointable recPointable) throws HyracksDataException;

    /**
     * Points the caller's reusable pointable at the closed field's bytes, without copying, and
     * decodes them to a Java String.
     */
    protected String getClosedFieldStringValue(ARecordType recType, int fieldIndex, ARecordPointable recPointable,
            UTF8StringPointable strPointable) throws IOException {
        recPointable.getClosedFieldValue(recType, fieldIndex, strPointable);
        return strPointable.toString();
    }

    protected boolean getClosedFieldBooleanValue(ARecordType recType, int fieldIndex, ARecordPointable recPointable,
            BooleanPointable booleanPointable) throws IOException {
        recPointable.getClosedFieldValue(recType, fieldIndex, booleanPointable);
        return booleanPointable.getBoolean();
    }

    /**
     * Fields are added to whatever record recordBuilder is currently building, so this belongs
     * after that builder has been reset for the record. An empty node adds nothing, and any
     * IOException is rethrown as a HyracksDataException.
     */
    protected void writeOpenFields(AdmObjectNode openFields) throws HyracksDataException {
        // write open fields
        ArrayBackedValueStorage fieldName = new ArrayBackedValueStorage();
        try {
            if (!openFields.isEmpty()) {
                for (Map.Entry<String, IAdmNode> field : openFields.getFields()) {
                    // Both scratch buffers are reused for each entry and must be cleared first, or
                    // the previous field's bytes would be sent along with this one.
                    fieldName.reset();
                    aString.setValue(field.getKey());
                    stringSerde.serialize(aString, fieldName.getDataOutput());
                    fieldValue.reset();
                    IAdmNode value = field.getValue();
                    value.serialize(fieldValue.getDataOutput());
                    recordBuilder.addField(fieldName, fieldValue);
                }
            }
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    /**
     * Collects the fields of the record that are not among recType's closed fields, keyed by field
     * name.
     */
    protected AdmObjectNode readOpenFields(ARecordType recType, ARecordPointable recPointable) throws IOException {
        // read open fields
        return AdmObjectNode.from(AdmNodeUtils.getOpenFields(recPointable, recType));
    }
}
