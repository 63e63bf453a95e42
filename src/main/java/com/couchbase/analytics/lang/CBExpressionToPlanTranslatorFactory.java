/*
 * Creates the translator for each compilation from the metadata provider, variable counter and
 * external variables given. Each call returns a new instance, and nothing is shared between them.
 */
package com.couchbase.analytics.lang;

import java.util.Map;

import org.apache.asterix.algebra.base.ILangExpressionToPlanTranslator;
import org.apache.asterix.lang.common.struct.VarIdentifier;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.om.base.IAObject;
import org.apache.asterix.translator.SqlppExpressionToPlanTranslatorFactory;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;

public class CBExpressionToPlanTranslatorFactory extends SqlppExpressionToPlanTranslatorFactory {

    @Override
    public ILangExpressionToPlanTranslator createExpressionToPlanTranslator(MetadataProvider metadataProvider,
            int currentVarCounter, Map<VarIdentifier, IAObject> externalVars) throws AlgebricksException {
        // Returns the package-private Couchbase translator through the public interface.
        return new CBExpressionToPlanTranslator(metadataProvider, currentVarCounter, externalVars);
    }
}
