/*
 * Registers the Couchbase statement executor factory as an extension under a fixed id built from
 * the class's simple name. Both factory getters return a single cached instance. That instance is
 * created on the first call to either getter.
 */
package com.couchbase.analytics.lang;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.asterix.app.cc.IStatementExecutorExtension;
import org.apache.asterix.common.api.ExtensionId;
import org.apache.asterix.translator.IStatementExecutorFactory;
import org.apache.hyracks.algebricks.common.utils.Pair;

public class CBQueryTranslatorExtension implements IStatementExecutorExtension {

    public static final ExtensionId CB_QUERY_TRANSLATOR_EXTENSION_ID =
            new ExtensionId(CBQueryTranslatorExtension.class.getSimpleName(), 0);

    /**
     * Null until the first factory request, then reused for every later request.
     */
    private IStatementExecutorFactory instance;

    @Override
    public ExtensionId getId() {
        return CB_QUERY_TRANSLATOR_EXTENSION_ID;
    }

    /**
     * Extension arguments are ignored.
     */
    @Override
    public void configure(List<Pair<String,String>> args) {
    }

    @Override
    public IStatementExecutorFactory getQueryTranslatorFactory() {
        // Passes a null executor. If this is the first call, the cached factory keeps that null
        // for good.
        return getStatementExecutorFactory(null);
    }

    @Override
    public IStatementExecutorFactory getStatementExecutorFactory(ExecutorService executorService) {
        // The executor from the first call is kept. Later calls get the same factory, whatever
        // executor they pass.
        if (instance == null) {
            instance = new CBStatementExecutorFactory(executorService);
        }
        return instance;
    }
}
