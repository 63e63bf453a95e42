/*
 * Plugs a language extension into the query engine that hands out a compilation provider per query
 * language and a function manager built from a function collection.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.util.CBConstants;

import java.util.List;

import org.apache.asterix.algebra.base.ILangExtension;
import org.apache.asterix.common.api.ExtensionId;
import org.apache.asterix.compiler.provider.AqlCompilationProvider;
import org.apache.asterix.compiler.provider.ILangCompilationProvider;
import org.apache.asterix.om.functions.IFunctionManager;
import org.apache.asterix.runtime.functions.FunctionManager;
import org.apache.hyracks.algebricks.common.utils.Pair;

public class CBLangExtension implements ILangExtension {
    /**
     * Identifier built from this class's simple name with version 0; getId returns this one shared
     * instance.
     */
    public static final ExtensionId EXTENSION_ID = new ExtensionId(CBLangExtension.class.getSimpleName(), 0);

    @Override
    public ExtensionId getId() {
        return EXTENSION_ID;
    }

    @Override
    public void configure(List<Pair<String, String>> args) {
    }

    @Override
    public ILangCompilationProvider getLangCompilationProvider(Language lang) {
        // AQL gets the stock provider and SQLPP gets the custom one; any other language yields
        // null, so a caller must handle a missing provider.
        switch (lang) {
            case AQL:
                return new AqlCompilationProvider();
            case SQLPP:
                return new CBCompilationProvider();
            default:
                return null;
        }
    }

    @Override
    public IFunctionManager getFunctionManager() {
        // Each call builds a new FunctionManager over the collection that
        // CBConstants.createFunctionCollection returns.
        return new FunctionManager(CBConstants.createFunctionCollection());
    }

}
