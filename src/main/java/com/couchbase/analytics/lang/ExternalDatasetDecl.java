package com.couchbase.analytics.lang;

import com.couchbase.analytics.metadata.CBMetadataExtension;

import java.util.HashMap;

import org.apache.asterix.common.config.DatasetConfig;
import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.lang.common.expression.TypeExpression;
import org.apache.asterix.lang.common.statement.DatasetDecl;
import org.apache.asterix.lang.common.statement.ExternalDetailsDecl;
import org.apache.asterix.lang.common.struct.Identifier;

/**
 * External dataset over a container of a link's storage, read by the LINK adapter. Without a
 * declared item type it has the builtin any-object type; its properties are checked against its
 * format when it is created.
 */
public class ExternalDatasetDecl extends DatasetDecl {
    public ExternalDatasetDecl(DataverseName dataverseName, String datasetName, TypeExpression itemType,
            ExternalDetailsDecl edd, boolean ifNotExists) throws CompilationException {
        super(dataverseName, new Identifier(datasetName),
                itemType == null ? CBMetadataExtension.ANY_OBJECT_TYPE_REF : itemType, null, new HashMap<>(),
                DatasetConfig.DatasetType.EXTERNAL, edd, null, ifNotExists);
    }
}
