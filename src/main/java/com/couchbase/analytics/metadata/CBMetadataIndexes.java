/*
 * Declares the two metadata datasets this extension adds, Link and Bucket, each with a name,
 * numeric id, key types, key field names, record type and tuple translator factory.
 * CBMetadataExtension lists both as its extension indexes, enlists them at bootstrap and creates
 * them in a new universe. Each field count is one more than its number of key fields: 3 for Link's
 * two keys, 4 for Bucket's three.
 */
package com.couchbase.analytics.metadata;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.asterix.common.metadata.MetadataIndexImmutableProperties;
import org.apache.asterix.metadata.api.ExtensionMetadataDataset;
import org.apache.asterix.metadata.api.ExtensionMetadataDatasetId;
import org.apache.asterix.metadata.api.IMetadataEntityTupleTranslatorFactory;
import org.apache.asterix.om.types.BuiltinType;
import org.apache.asterix.om.types.IAType;

public class CBMetadataIndexes {

    // Link dataset
    public static final String INDEX_NAME_LINK = "Link";
    /**
     * The same number is passed as both id arguments of the properties below.
     */
    public static final int DATASET_ID_LINK = 52;
    /**
     * Unlike the Bucket id below, this one is taken from a shared constant rather than built here.
     */
    public static final ExtensionMetadataDatasetId CB_LINK_DATASET_ID = CbMetadataConstants.CB_LINK_DATASET_ID;
    public static final MetadataIndexImmutableProperties PROPERTIES_LINK =
            new MetadataIndexImmutableProperties(INDEX_NAME_LINK, DATASET_ID_LINK, DATASET_ID_LINK);
    // Number of fields of the Link index.
    public static final int NUM_FIELDS_LINK_IDX = 3;
    /**
     * Keyed on the two strings DataverseName and Name, in positions 0 and 1, matching the first
     * two fields of the Link record type.
     */
    public static final ExtensionMetadataDataset LINK_DATASET = new ExtensionMetadataDataset(PROPERTIES_LINK,
            NUM_FIELDS_LINK_IDX, new IAType[] { BuiltinType.ASTRING, BuiltinType.ASTRING },
            Arrays.asList(Arrays.asList("DataverseName"), Arrays.asList("Name")), 0,
            CBMetadataRecordTypes.LINK_RECORDTYPE, true, new int[] { 0, 1 }, CB_LINK_DATASET_ID,
            (IMetadataEntityTupleTranslatorFactory & Serializable) LinkTupleTranslator::new);

    // Bucket dataset
    public static final String INDEX_NAME_BUCKET = "Bucket";
    /**
     * Must differ from DATASET_ID_LINK, since each metadata dataset gets its own id.
     */
    public static final int DATASET_ID_BUCKET = 53;
    /**
     * Ties the Bucket dataset to this extension's id under the name "Bucket".
     */
    public static final ExtensionMetadataDatasetId CB_BUCKET_INDEX_ID = new ExtensionMetadataDatasetId(
            CBMetadataExtension.CB_METADATA_EXTENSION_ID, INDEX_NAME_BUCKET);
    public static final MetadataIndexImmutableProperties PROPERTIES_BUCKET =
            new MetadataIndexImmutableProperties(INDEX_NAME_BUCKET, DATASET_ID_BUCKET, DATASET_ID_BUCKET);
    // Number of fields of the Bucket index.
    public static final int NUM_FIELDS_BUCKET_IDX = 4;
    /**
     * Keyed on DataverseName, LinkName and Name, so a bucket is unique only within a dataverse and
     * link pair. The intersection cast makes the method reference Serializable.
     */
    public static final ExtensionMetadataDataset BUCKET_DATASET = new ExtensionMetadataDataset(PROPERTIES_BUCKET,
            NUM_FIELDS_BUCKET_IDX,
            new IAType[] { BuiltinType.ASTRING, BuiltinType.ASTRING, BuiltinType.ASTRING },
            Arrays.asList(Arrays.asList("DataverseName"), Arrays.asList("LinkName"), Arrays.asList("Name")), 0,
            CBMetadataRecordTypes.BUCKET_RECORDTYPE, true, new int[] { 0, 1, 2 }, CB_BUCKET_INDEX_ID,
            (IMetadataEntityTupleTranslatorFactory & Serializable) BucketTupleTranslator::new);
}
