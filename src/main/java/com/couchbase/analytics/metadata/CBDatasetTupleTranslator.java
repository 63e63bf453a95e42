/*
 * Extends the dataset tuple translator so that shadow datasets keep their bucket source in the
 * dataset's metadata record. On write, the base fields go out first. Then string open fields are
 * appended for the bucket dataverse, link, bucket, scope and collection names, plus the collection
 * id and filter when they are set. On read, the base translator builds the dataset. If the record
 * has a BucketDataverseName field, the extra fields are read back and combined with that dataset
 * into a ShadowDataset; otherwise the base dataset is returned as is.
 */
package com.couchbase.analytics.metadata;

import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.metadata.entitytupletranslators.DatasetTupleTranslator;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.om.base.AInt32;
import org.apache.asterix.om.base.ARecord;
import org.apache.asterix.om.base.AString;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.HyracksDataException;

/**
 * Adds bucket information to dataset metadata for ShadowDataset. It is written as open fields and
 * read back to rebuild the ShadowDataset.
 */
public class CBDatasetTupleTranslator extends DatasetTupleTranslator {

    private static final long serialVersionUID = 1L;

    protected CBDatasetTupleTranslator(boolean getTuple) {
        super(getTuple);
    }

    @Override
    protected void writeOpenFields(Dataset dataset) throws HyracksDataException {
        // The base open fields are written first, and the fields below are appended to the same
        // recordBuilder after them.
        super.writeOpenFields(dataset);
        // Other dataset types are written without extra fields.
        if (dataset instanceof ShadowDataset) {
            ShadowDataset cbDataset = (ShadowDataset) dataset;
            // fieldName, fieldValue and aString are buffers shared by every field. Each buffer is
            // reset before it is serialized again, so one field's bytes never carry over into the
            // next.
            fieldName.reset();
            aString.setValue("BucketDataverseName");
            stringSerde.serialize(aString, fieldName.getDataOutput());
            fieldValue.reset();
            // The dataverse name is stored in canonical form, which the read side turns back into
            // a DataverseName with createFromCanonicalForm.
            aString.setValue(cbDataset.getBucketDataverseName().getCanonicalForm());
            stringSerde.serialize(aString, fieldValue.getDataOutput());
            recordBuilder.addField(fieldName, fieldValue);

            fieldName.reset();
            aString.setValue("LinkName");
            stringSerde.serialize(aString, fieldName.getDataOutput());
            fieldValue.reset();
            aString.setValue(cbDataset.getBucketLinkName());
            stringSerde.serialize(aString, fieldValue.getDataOutput());
            recordBuilder.addField(fieldName, fieldValue);

            fieldName.reset();
            aString.setValue("BucketName");
            stringSerde.serialize(aString, fieldName.getDataOutput());
            fieldValue.reset();
            aString.setValue(cbDataset.getBucketName());
            stringSerde.serialize(aString, fieldValue.getDataOutput());
            recordBuilder.addField(fieldName, fieldValue);

            // Scope and collection names use the helper, which runs the same reset, serialize and
            // add sequence as the blocks above.
            writeStringField("ScopeName", cbDataset.getScopeName());
            writeStringField("CollectionName", cbDataset.getCollectionName());
            // the collection id is written only once it is known
            if (cbDataset.getCollectionId().isPresent()) {
                fieldName.reset();
                aString.setValue("CollectionId");
                stringSerde.serialize(aString, fieldName.getDataOutput());
                fieldValue.reset();
                // The id is stored as an int32 rather than a string, so the read side casts this
                // field to AInt32.
                int32Serde.serialize(new AInt32(cbDataset.getCollectionId().getAsInt()), fieldValue.getDataOutput());
                recordBuilder.addField(fieldName, fieldValue);
            }

            // Filter is written only when a where clause is set. A missing Filter field reads back
            // as null.
            if (cbDataset.getWhereClause() != null) {
                fieldName.reset();
                aString.setValue("Filter");
                stringSerde.serialize(aString, fieldName.getDataOutput());
                fieldValue.reset();
                aString.setValue(cbDataset.getWhereClause());
                stringSerde.serialize(aString, fieldValue.getDataOutput());
                recordBuilder.addField(fieldName, fieldValue);
            }
        }
    }

    /**
     * Appends one string-valued open field to recordBuilder, reusing the shared buffers. It must
     * run between the base write and the end of record building.
     */
    private void writeStringField(String name, String value) throws HyracksDataException {
        fieldName.reset();
        aString.setValue(name);
        stringSerde.serialize(aString, fieldName.getDataOutput());
        fieldValue.reset();
        aString.setValue(value);
        stringSerde.serialize(aString, fieldValue.getDataOutput());
        recordBuilder.addField(fieldName, fieldValue);
    }

    @Override
    protected Dataset createMetadataEntityFromARecord(ARecord datasetRecord) throws AlgebricksException {
        // For a shadow dataset, this base dataset is passed into the ShadowDataset constructor
        // together with the bucket fields read below.
        Dataset dataset = super.createMetadataEntityFromARecord(datasetRecord);
        // A BucketDataverseName field marks a shadow dataset, and LinkName and BucketName are then
        // read without a presence check. These field names must stay identical to those written in
        // writeOpenFields.
        int bucketDataverseIndex = datasetRecord.getType().getFieldIndex("BucketDataverseName");
        // getFieldIndex gives a negative index when the record type has no field of that name.
        if (bucketDataverseIndex >= 0) {
            DataverseName bucketDataverseName = DataverseName.createFromCanonicalForm(
                    ((AString) datasetRecord.getValueByPos(bucketDataverseIndex)).getStringValue());
            int bucketLinkIndex = datasetRecord.getType().getFieldIndex("LinkName");
            String bucketLinkName = ((AString) datasetRecord.getValueByPos(bucketLinkIndex)).getStringValue();
            int bucketNameIndex = datasetRecord.getType().getFieldIndex("BucketName");
            String bucketName = ((AString) datasetRecord.getValueByPos(bucketNameIndex)).getStringValue();
            int whereClauseIndex = datasetRecord.getType().getFieldIndex("Filter");
            String whereClause =
                    whereClauseIndex < 0 ? null : ((AString) datasetRecord.getValueByPos(whereClauseIndex)).getStringValue();
            // Scope and collection names go through the inherited getStringValue helper instead of
            // a direct AString cast.
            String scopeName = getStringValue(datasetRecord.getValueByPos(datasetRecord.getType().getFieldIndex("ScopeName")));
            String collectionName =
                    getStringValue(datasetRecord.getValueByPos(datasetRecord.getType().getFieldIndex("CollectionName")));
            int collectionIdIndex = datasetRecord.getType().getFieldIndex("CollectionId");
            // A negative index means the id was never written, so it reads back as null.
            Integer collectionId = collectionIdIndex < 0 ? null
                    : ((AInt32) datasetRecord.getValueByPos(collectionIdIndex)).getIntegerValue();
            return new ShadowDataset(dataset, bucketDataverseName, bucketLinkName, bucketName, scopeName,
                    collectionName, collectionId, whereClause);
        }
        // Records without bucket fields come back exactly as the base translator built them.
        return dataset;
    }
}
