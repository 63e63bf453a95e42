package com.couchbase.analytics.metadata;

import java.io.IOException;

import org.apache.asterix.object.base.AdmObjectNode;
import org.apache.asterix.om.pointables.nonvisitor.ARecordPointable;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.dataflow.common.data.accessors.ITupleReference;

public class LinkTupleTranslator extends AbstractAnalyticsTupleTranslator<Link> {

    private static final long serialVersionUID = 1L;

    public LinkTupleTranslator() {
        super(true, 3);
    }

    @Override
    public ITupleReference getTupleFromMetadataEntity(Link link) throws AlgebricksException, HyracksDataException {
        // The tuple is the dataverse name and link name as key fields, followed by the whole
        // record. The key order matches the prefix order used by LinkSearchKey.
        tupleBuilder.reset();
        aString.setValue(link.getDataverseName());
        stringSerde.serialize(aString, tupleBuilder.getDataOutput());
        tupleBuilder.addFieldEndOffset();
        aString.setValue(link.getName());
        stringSerde.serialize(aString, tupleBuilder.getDataOutput());
        tupleBuilder.addFieldEndOffset();

        // Closed fields 0 and 1 repeat the key values inside the record. deserialize reads them
        // back by the same indexes.
        recordBuilder.reset(CBMetadataRecordTypes.LINK_RECORDTYPE);

        fieldValue.reset();
        aString.setValue(link.getDataverseName());
        stringSerde.serialize(aString, fieldValue.getDataOutput());
        recordBuilder.addField(0, fieldValue);

        fieldValue.reset();
        aString.setValue(link.getName());
        stringSerde.serialize(aString, fieldValue.getDataOutput());
        recordBuilder.addField(1, fieldValue);

        // Credentials, nodes and any other settings are written as open fields after the closed
        // ones.
        writeOpenFields(link.getOpenFields());

        recordBuilder.write(tupleBuilder.getDataOutput(), true);
        tupleBuilder.addFieldEndOffset();

        tuple.reset(tupleBuilder.getFieldEndOffsets(), tupleBuilder.getByteArray());
        return tuple;
    }

    @Override
    protected Link deserialize(ARecordPointable recPointable) throws HyracksDataException {
        // One pointable is reused for both closed string fields.
        UTF8StringPointable strPointable = UTF8StringPointable.FACTORY.createPointable();
        try {
            String dataverseName = getClosedFieldStringValue(CBMetadataRecordTypes.LINK_RECORDTYPE, 0, recPointable,
                    strPointable);
            String linkName = getClosedFieldStringValue(CBMetadataRecordTypes.LINK_RECORDTYPE, 1, recPointable,
                    strPointable);

            AdmObjectNode openFields = readOpenFields(CBMetadataRecordTypes.LINK_RECORDTYPE, recPointable);

            return new Link(dataverseName, linkName, openFields);
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }
}
