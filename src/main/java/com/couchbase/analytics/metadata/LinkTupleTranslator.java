/*
 * Converts Link metadata entities to and from tuples of the link metadata dataset. Writing builds
 * three tuple fields: the dataverse name and the link name as keys, then a record. That record
 * holds the same two values as closed fields, with Type and IsActive as optional open fields.
 * Reading starts from the record alone and rebuilds the Link from its closed and open fields,
 * filling in defaults for whichever open fields are absent. Both directions use builders, serdes
 * and field helpers inherited from the superclass.
 */
package com.couchbase.analytics.metadata;

import java.io.IOException;

import org.apache.asterix.common.exceptions.AsterixException;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.object.base.AdmBooleanNode;
import org.apache.asterix.object.base.AdmObjectNode;
import org.apache.asterix.object.base.AdmStringNode;
import org.apache.asterix.object.base.IAdmNode;
import org.apache.asterix.om.pointables.nonvisitor.ARecordPointable;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.dataflow.common.data.accessors.ITupleReference;

public class LinkTupleTranslator extends AbstractAnalyticsTupleTranslator<Link> {

    private static final long serialVersionUID = 1L;

    private static final String FIELD_NAME_TYPE = "Type";
    private static final String FIELD_NAME_IS_ACTIVE = "IsActive";

    public LinkTupleTranslator(boolean getTuple) {
        super(getTuple, CBMetadataIndexes.LINK_DATASET, 3);
    }

    @Override
    public ITupleReference getTupleFromMetadataEntity(Link link) throws AlgebricksException, HyracksDataException {
        // The tuple is the dataverse name and link name as key fields, followed by the whole
        // record. The key order matches the prefix order used by LinkSearchKey.
        tupleBuilder.reset();
        // The dataverse name is stored in canonical form, which deserialize turns back into a
        // DataverseName with createFromCanonicalForm.
        aString.setValue(link.getDataverseName().getCanonicalForm());
        stringSerde.serialize(aString, tupleBuilder.getDataOutput());
        // Each addFieldEndOffset closes one tuple field, so the dataverse bytes and the link name
        // bytes become separate key fields in that order.
        tupleBuilder.addFieldEndOffset();
        aString.setValue(link.getLinkName());
        stringSerde.serialize(aString, tupleBuilder.getDataOutput());
        tupleBuilder.addFieldEndOffset();

        // Closed fields 0 and 1 repeat the key values inside the record. deserialize reads them
        // back by the same indexes.
        recordBuilder.reset(CBMetadataRecordTypes.LINK_RECORDTYPE);

        fieldValue.reset();
        aString.setValue(link.getDataverseName().getCanonicalForm());
        stringSerde.serialize(aString, fieldValue.getDataOutput());
        recordBuilder.addField(CBMetadataRecordTypes.LINK_ARECORD_DATAVERSE_FIELD_INDEX, fieldValue);

        fieldValue.reset();
        aString.setValue(link.getLinkName());
        stringSerde.serialize(aString, fieldValue.getDataOutput());
        recordBuilder.addField(CBMetadataRecordTypes.LINK_ARECORD_NAME_FIELD_INDEX, fieldValue);

        // The type (none for the local link) and the active state, when known, are written as open
        // fields after the closed ones.
        AdmObjectNode openFields = new AdmObjectNode();
        // The local link type has no metadata value, so its records carry no Type field, and
        // deserialize maps a missing Type back to CB_LOCAL.
        if (link.getType().getMetadataValue() != null) {
            openFields.set(FIELD_NAME_TYPE, new AdmStringNode(link.getType().getMetadataValue()));
        }
        // IsActive is written only when the optional is present, so an unknown state reads back as
        // null, not as false.
        if (link.isActive().isPresent()) {
            openFields.set(FIELD_NAME_IS_ACTIVE, AdmBooleanNode.get(link.isActive().get()));
        }
        writeOpenFields(openFields);

        // The finished record is appended as the third field, after the two keys.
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
            DataverseName dataverseName = DataverseName.createFromCanonicalForm(
                    getClosedFieldStringValue(CBMetadataRecordTypes.LINK_RECORDTYPE,
                            CBMetadataRecordTypes.LINK_ARECORD_DATAVERSE_FIELD_INDEX, recPointable, strPointable));
            String linkName = getClosedFieldStringValue(CBMetadataRecordTypes.LINK_RECORDTYPE,
                    CBMetadataRecordTypes.LINK_ARECORD_NAME_FIELD_INDEX, recPointable, strPointable);

            AdmObjectNode openFields = readOpenFields(CBMetadataRecordTypes.LINK_RECORDTYPE, recPointable);

            // Both open values are cast to the node types the writer used: a string node for Type
            // and a boolean node for IsActive.
            IAdmNode type = openFields.get(FIELD_NAME_TYPE);
            IAdmNode active = openFields.get(FIELD_NAME_IS_ACTIVE);
            // For example, a record with no open fields becomes a CB_LOCAL link with no activity
            // state. A record with a Type string is resolved through findByMetadataValue.
            return new Link(dataverseName, linkName,
                    type == null ? Link.LinkType.CB_LOCAL
                            : Link.LinkType.findByMetadataValue(((AdmStringNode) type).get()),
                    active == null ? null : ((AdmBooleanNode) active).get());
        } catch (IOException | AsterixException e) {
            // IO and Asterix errors raised while reading the fields are wrapped as a
            // HyracksDataException.
            throw HyracksDataException.create(e);
        }
    }
}
