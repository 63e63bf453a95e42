/*
 * Supplies this dialect's SQL++ compilation provider and a function manager as a language
 * extension. getId returns one fixed identifier, configure ignores its arguments, and
 * getFunctionManager creates the function collection, runs MetadataBuiltinFunctions.init, then
 * wraps that collection in a new FunctionManager.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.util.CBConstants;
import com.couchbase.analytics.util.MetadataBuiltinFunctions;

import java.util.List;

import org.apache.asterix.algebra.base.ILangExtension;
import org.apache.asterix.common.api.ExtensionId;
import org.apache.asterix.compiler.provider.ILangCompilationProvider;
import org.apache.asterix.om.functions.IFunctionManager;
import org.apache.asterix.runtime.functions.FunctionCollection;
import org.apache.asterix.runtime.functions.FunctionManager;
import org.apache.hyracks.algebricks.common.utils.Pair;

public class CBLangExtension implements ILangExtension {

    /**
     * Built once from the class's simple name and 0, so every instance reports the same id.
     */
    public static final ExtensionId EXTENSION_ID =
            new ExtensionId(CBLangExtension.class.getSimpleName(), 0);

    @Override
    public ExtensionId getId() {
        return EXTENSION_ID;
    }

    /**
     * Arguments are accepted and ignored, so no configuration changes what this extension returns.
     */
    @Override
    public void configure(List<Pair<String, String>> args) {
    }

    @Override
    public ILangCompilationProvider getLangCompilationProvider(Language lang) {
        // SQL++ uses the Couchbase provider. Any other language yields null.
        switch (lang) {
            case SQLPP:
                return new CBCompilationProvider();
            default:
                return null;
        }
    }

    @Override
    public IFunctionManager getFunctionManager() {
        // Every call builds a new collection and manager and calls MetadataBuiltinFunctions.init
        // again, so that init must tolerate repeats.
        FunctionCollection functionCollection = CBConstants.createFunctionCollection();
        MetadataBuiltinFunctions.init();
        return new FunctionManager(functionCollection);
    }
}
