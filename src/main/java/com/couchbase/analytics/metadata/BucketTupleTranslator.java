/*
 * Converts Bucket metadata entities to and from four-field tuples of the bucket index. The first
 * three key fields hold the dataverse canonical form, the link name and the bucket name. They are
 * followed by a payload record with those names plus the UUID and the running flag.
 * getTupleFromMetadataEntity fills the inherited builders in that order, and deserialize reads the
 * five closed fields back from the payload record.
 */
package com.couchbase.analytics.metadata;

import java.io.IOException;

import org.apache.asterix.common.exceptions.AsterixException;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.om.base.ABoolean;
import org.apache.asterix.om.pointables.nonvisitor.ARecordPointable;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.primitive.BooleanPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.dataflow.common.data.accessors.ITupleReference;

public class BucketTupleTranslator extends AbstractAnalyticsTupleTranslator<Bucket> {

    private static final long serialVersionUID = 1L;
    /**
     * Position of the payload record, after the three key fields.
     */
    public static final int BUCKET_PAYLOAD_TUPLE_FIELD_INDEX = 3;

    public BucketTupleTranslator(boolean getTuple) {
        // Four is the tuple's field count: three key fields plus the payload.
        super(getTuple, CBMetadataIndexes.BUCKET_DATASET, 4);
    }

    @Override
    protected Bucket deserialize(ARecordPointable recPointable) throws HyracksDataException {
        // One string pointable is reused for all four string fields, and each field is read fully
        // before the next.
        UTF8StringPointable strPointable = UTF8StringPointable.FACTORY.createPointable();
        BooleanPointable booleanPointable = BooleanPointable.FACTORY.createPointable();
        DataverseName dataverseName;
        String linkName;
        String bucketName;
        String uuid;
        boolean isRunning;
        try {
            // The dataverse is stored in canonical form, so it is parsed back here to match what
            // getTupleFromMetadataEntity writes.
            dataverseName = DataverseName.createFromCanonicalForm(
                    getClosedFieldStringValue(CBMetadataRecordTypes.BUCKET_RECORDTYPE,
                            CBMetadataRecordTypes.BUCKET_ARECORD_DATAVERSE_FIELD_INDEX, recPointable, strPointable));
            linkName = getClosedFieldStringValue(CBMetadataRecordTypes.BUCKET_RECORDTYPE,
                    CBMetadataRecordTypes.BUCKET_ARECORD_LINK_FIELD_INDEX, recPointable, strPointable);
            bucketName = getClosedFieldStringValue(CBMetadataRecordTypes.BUCKET_RECORDTYPE,
                    CBMetadataRecordTypes.BUCKET_ARECORD_NAME_FIELD_INDEX, recPointable, strPointable);
            uuid = getClosedFieldStringValue(CBMetadataRecordTypes.BUCKET_RECORDTYPE,
                    CBMetadataRecordTypes.BUCKET_ARECORD_UUID_FIELD_INDEX, recPointable, strPointable);
            isRunning = getClosedFieldBooleanValue(CBMetadataRecordTypes.BUCKET_RECORDTYPE,
                    CBMetadataRecordTypes.BUCKET_ARECORD_IS_RUNNING_FIELD_INDEX, recPointable, booleanPointable);
        } catch (IOException | AsterixException e) {
            // Read failures are rethrown as HyracksDataException, so no partial Bucket is built.
            throw HyracksDataException.create(e);
        }
        return new Bucket(dataverseName, linkName, bucketName, uuid, isRunning);
    }

    @Override
    public ITupleReference getTupleFromMetadataEntity(Bucket bucket)
            throws AlgebricksException, HyracksDataException {
        // write the key in the first three fields of the tuple
        tupleBuilder.reset();
        // Key fields are written in index order; each serialize is followed by addFieldEndOffset,
        // which closes that field before the next one begins.
        aString.setValue(bucket.getDataverseName().getCanonicalForm());
        stringSerde.serialize(aString, tupleBuilder.getDataOutput());
        tupleBuilder.addFieldEndOffset();

        aString.setValue(bucket.getLinkName());
        stringSerde.serialize(aString, tupleBuilder.getDataOutput());
        tupleBuilder.addFieldEndOffset();

        aString.setValue(bucket.getBucketName());
        stringSerde.serialize(aString, tupleBuilder.getDataOutput());
        tupleBuilder.addFieldEndOffset();

        // write the pay-load in the fourth field of the tuple

        recordBuilder.reset(CBMetadataRecordTypes.BUCKET_RECORDTYPE);

        // The payload repeats the key names so the record alone holds the whole bucket; fieldValue
        // is reset before each field so field bytes do not run together.
        fieldValue.reset();
        aString.setValue(bucket.getDataverseName().getCanonicalForm());
        stringSerde.serialize(aString, fieldValue.getDataOutput());
        recordBuilder.addField(CBMetadataRecordTypes.BUCKET_ARECORD_DATAVERSE_FIELD_INDEX, fieldValue);

        fieldValue.reset();
        aString.setValue(bucket.getLinkName());
        stringSerde.serialize(aString, fieldValue.getDataOutput());
        recordBuilder.addField(CBMetadataRecordTypes.BUCKET_ARECORD_LINK_FIELD_INDEX, fieldValue);

        fieldValue.reset();
        aString.setValue(bucket.getBucketName());
        stringSerde.serialize(aString, fieldValue.getDataOutput());
        recordBuilder.addField(CBMetadataRecordTypes.BUCKET_ARECORD_NAME_FIELD_INDEX, fieldValue);

        fieldValue.reset();
        aString.setValue(bucket.getUuid());
        stringSerde.serialize(aString, fieldValue.getDataOutput());
        recordBuilder.addField(CBMetadataRecordTypes.BUCKET_ARECORD_UUID_FIELD_INDEX, fieldValue);

        fieldValue.reset();
        // The running flag is written as a boolean, which matches getClosedFieldBooleanValue in
        // deserialize.
        booleanSerde.serialize(ABoolean.valueOf(bucket.isRunning()), fieldValue.getDataOutput());
        recordBuilder.addField(CBMetadataRecordTypes.BUCKET_ARECORD_IS_RUNNING_FIELD_INDEX, fieldValue);

        // The finished record becomes the fourth field of the tuple.
        recordBuilder.write(tupleBuilder.getDataOutput(), true);
        tupleBuilder.addFieldEndOffset();
        // The same tuple object is reset and returned on each call, so a caller must use it before
        // converting the next bucket.
        tuple.reset(tupleBuilder.getFieldEndOffsets(), tupleBuilder.getByteArray());
        return tuple;
    }
}
