package com.couchbase.analytics.lang;

import com.couchbase.analytics.metadata.CBMetadataExtension;

import java.util.HashMap;

import org.apache.asterix.common.config.DatasetConfig;
import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.lang.common.expression.RecordConstructor;
import org.apache.asterix.lang.common.statement.DatasetDecl;
import org.apache.asterix.lang.common.struct.Identifier;
import org.apache.asterix.metadata.bootstrap.MetadataBuiltinEntities;

/**
 * Internal dataset over a bucket. Its item type is the builtin any-object type and its meta type
 * is the CB meta type, both in the Metadata dataverse.
 */
public class ShadowDatasetDecl extends DatasetDecl {
    public ShadowDatasetDecl(String dataverseName, String datasetName, ShadowDetailsDecl sdd,
            RecordConstructor withRecord, boolean ifNotExist) throws CompilationException {
        // A null dataset name falls back to the bucket name, so a null name with a null sdd throws
        // NullPointerException.
        super(new Identifier(dataverseName),
                new Identifier(datasetName == null ? sdd.getBucketName() : datasetName), new Identifier("Metadata"),
                new Identifier(MetadataBuiltinEntities.ANY_OBJECT_DATATYPE.getDatatypeName()),
                new Identifier("Metadata"),
                new Identifier(CBMetadataExtension.CB_META_DATATYPE.getDatatypeName()), null, new HashMap<>(),
                DatasetConfig.DatasetType.INTERNAL, sdd, withRecord, ifNotExist);
    }
}
