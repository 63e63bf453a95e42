/*
 * Translates SQL++ into a logical plan like the standard translator. When a metadata property asks
 * for it, it also rejects function calls that are not functional. The flag is read once, when the
 * translator is built. Every function resolved by lookupFunction is then checked against it.
 */
package com.couchbase.analytics.lang;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.common.functions.FunctionSignature;
import org.apache.asterix.lang.common.struct.VarIdentifier;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.om.base.IAObject;
import org.apache.asterix.translator.SqlppExpressionToPlanTranslator;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.core.algebra.base.ILogicalExpression;
import org.apache.hyracks.algebricks.core.algebra.expressions.AbstractFunctionCallExpression;
import org.apache.hyracks.api.exceptions.SourceLocation;

class CBExpressionToPlanTranslator extends SqlppExpressionToPlanTranslator {

    /**
     * This is the key of a boolean metadata property, and a missing property counts as false.
     */
    static final String PURE_FUNCTIONS_ONLY = "_internal.PureFunctionsOnly";

    private final boolean pureFunctionsOnly;

    CBExpressionToPlanTranslator(MetadataProvider metadataProvider, int currentVarCounter,
            Map<VarIdentifier, IAObject> externalVars) throws AlgebricksException {
        super(metadataProvider, currentVarCounter, externalVars);
        // The flag is read once here, so a property change affects only translators created
        // afterwards.
        this.pureFunctionsOnly = metadataProvider.getBooleanProperty(PURE_FUNCTIONS_ONLY, false);
    }

    @Override
    protected AbstractFunctionCallExpression lookupFunction(FunctionSignature signature,
            List<Mutable<ILogicalExpression>> args, SourceLocation loc) throws CompilationException {
        AbstractFunctionCallExpression f = super.lookupFunction(signature, args, loc);
        // A null lookup result is passed through unchecked, and the base translator handles it.
        // The error names the function and reports the call's source location.
        if (pureFunctionsOnly && f != null && !f.isFunctional()) {
            throw new CompilationException(ErrorCode.COMPILATION_ERROR, loc,
                    new Serializable[] { "Illegal use of non-functional function: "
                            + f.getFunctionIdentifier().getName() });
        }
        return f;
    }

}
