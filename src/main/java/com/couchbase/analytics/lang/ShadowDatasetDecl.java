/*
 * Builds an internal dataset declaration for a bucket shadow. The item type is fixed to the
 * extension's any-object type, and the meta type is the extension's meta datatype in the Metadata
 * dataverse. The index-hint map is left empty.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.metadata.CBMetadataExtension;

import java.util.HashMap;

import org.apache.asterix.common.config.DatasetConfig;
import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.lang.common.expression.RecordConstructor;
import org.apache.asterix.lang.common.expression.TypeReferenceExpression;
import org.apache.asterix.lang.common.statement.DatasetDecl;
import org.apache.asterix.lang.common.struct.Identifier;
import org.apache.asterix.metadata.utils.MetadataConstants;
import org.apache.hyracks.algebricks.common.utils.Pair;

public class ShadowDatasetDecl extends DatasetDecl {
    public ShadowDatasetDecl(DataverseName dataverseName, String datasetName, ShadowDetailsDecl sdd,
            RecordConstructor withRecord, boolean ifNotExist) throws CompilationException {
        // The dataset name falls back to the bucket name, so a null datasetName for bucket
        // "travel" yields a dataset named "travel". In that case sdd must be non-null; it is also
        // passed as the dataset details.
        super(dataverseName, new Identifier(datasetName == null ? sdd.getBucketName() : datasetName),
                CBMetadataExtension.ANY_OBJECT_TYPE_REF,
                new TypeReferenceExpression(new Pair<>(MetadataConstants.METADATA_DATAVERSE_NAME,
                        new Identifier(CBMetadataExtension.CB_META_DATATYPE.getDatatypeName()))),
                new HashMap<>(),
                DatasetConfig.DatasetType.INTERNAL, sdd, withRecord, ifNotExist);
    }
}
