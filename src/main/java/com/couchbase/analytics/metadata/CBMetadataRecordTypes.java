/*
 * Holds the field names and record types the extension stores in metadata: a Bucket record, a Link
 * record and the DCPMeta record. The Link and Bucket types back the datasets in CBMetadataIndexes
 * and the datatypes that CBMetadataExtension registers. The numeric field index constants give
 * positions within the names arrays below, so reordering a names array also means updating the
 * matching constants.
 */
package com.couchbase.analytics.metadata;

import org.apache.asterix.metadata.bootstrap.MetadataRecordTypes;
import org.apache.asterix.om.types.ARecordType;
import org.apache.asterix.om.types.BuiltinType;
import org.apache.asterix.om.types.IAType;

/**
 * Provides access to the generic ARecordTypes used in the metadata. The types
 * describe how metadata records are structured in ADMTree form, not the physical
 * organization on disk.
 */
public class CBMetadataRecordTypes {

    // FieldNames
    public static final String FIELD_NAME_BUCKET_DATAVERSE_NAME = "BucketDataverseName";
    public static final String FIELD_NAME_LINK_NAME = "LinkName";
    public static final String FIELD_NAME_BUCKET_NAME = "BucketName";
    public static final String FIELD_NAME_NAME = "Name";
    public static final String FIELD_NAME_IS_RUNNING = "IsRunning";
    public static final String FIELD_NAME_UUID = "UUID";
    public static final String FIELD_NAME_CONF = "Configuration";
    public static final String FIELD_NAME_FILTER = "Filter";

    /**
     * Names for the DCPMeta record fields, which hold a document id, vbid, seq, cas and flags.
     */
    public static final String FIELD_NAME_ID = "id";
    public static final String FIELD_NAME_VBID = "vbid";
    public static final String FIELD_NAME_SEQ = "seq";
    public static final String FIELD_NAME_CAS = "cas";
    public static final String FIELD_NAME_FLAGS = "flags";

    // CBBucket
    public static final String RECORD_NAME_BUCKET = "Bucket";
    /**
     * Positions 0 to 4 follow the names array below: DataverseName, LinkName, Name, UUID,
     * IsRunning.
     */
    public static final int BUCKET_ARECORD_DATAVERSE_FIELD_INDEX = 0;
    public static final int BUCKET_ARECORD_LINK_FIELD_INDEX = 1;
    public static final int BUCKET_ARECORD_NAME_FIELD_INDEX = 2;
    public static final int BUCKET_ARECORD_UUID_FIELD_INDEX = 3;
    /**
     * The only boolean field; the other four Bucket fields are strings.
     */
    public static final int BUCKET_ARECORD_IS_RUNNING_FIELD_INDEX = 4;
    /**
     * The literal "DataverseName" is used here instead of FIELD_NAME_BUCKET_DATAVERSE_NAME, so the
     * stored field is named "DataverseName".
     */
    public static final ARecordType BUCKET_RECORDTYPE = MetadataRecordTypes.createRecordType(RECORD_NAME_BUCKET,
            new String[] { "DataverseName", FIELD_NAME_LINK_NAME, FIELD_NAME_NAME, FIELD_NAME_UUID,
                    FIELD_NAME_IS_RUNNING },
            new IAType[] { BuiltinType.ASTRING, BuiltinType.ASTRING, BuiltinType.ASTRING, BuiltinType.ASTRING,
                    BuiltinType.ABOOLEAN },
            true);

    // CBMeta
    public static final String RECORD_NAME_META = "DCPMeta";
    /**
     * Typed as string id, 32-bit vbid, 64-bit seq and cas, and 32-bit flags; registered as
     * datatype DCPMeta in the Metadata dataverse.
     */
    public static final ARecordType CB_META_RECORD_TYPE = MetadataRecordTypes.createRecordType(RECORD_NAME_META,
            new String[] { FIELD_NAME_ID, FIELD_NAME_VBID, FIELD_NAME_SEQ, FIELD_NAME_CAS, FIELD_NAME_FLAGS },
            new IAType[] { BuiltinType.ASTRING, BuiltinType.AINT32, BuiltinType.AINT64, BuiltinType.AINT64,
                    BuiltinType.AINT32 },
            true);

    // CBLink
    public static final String RECORD_NAME_LINK = "Link";
    /**
     * Positions 0 and 1 match the Link key fields in CBMetadataIndexes.
     */
    public static final int LINK_ARECORD_DATAVERSE_FIELD_INDEX = 0;
    public static final int LINK_ARECORD_NAME_FIELD_INDEX = 1;
    public static final ARecordType LINK_RECORDTYPE = MetadataRecordTypes.createRecordType(RECORD_NAME_LINK,
            new String[] { "DataverseName", FIELD_NAME_NAME },
            new IAType[] { BuiltinType.ASTRING, BuiltinType.ASTRING },
            true);

    /**
     * Private so the class serves only as a holder of constants.
     */
    private CBMetadataRecordTypes() {
    }
}
