/*
 * Creates a CBStatementExecutor for each batch of statements. The executor service given once at
 * construction goes into every statement executor it creates.
 */
package com.couchbase.analytics.lang;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.asterix.app.translator.QueryTranslator;
import org.apache.asterix.common.api.IResponsePrinter;
import org.apache.asterix.common.context.IStorageComponentProvider;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.compiler.provider.ILangCompilationProvider;
import org.apache.asterix.lang.common.base.Statement;
import org.apache.asterix.translator.IStatementExecutorFactory;
import org.apache.asterix.translator.SessionOutput;

public class CBStatementExecutorFactory implements IStatementExecutorFactory {

    /**
     * It is set only by the constructor and can be null when the factory was obtained through
     * getQueryTranslatorFactory.
     */
    private ExecutorService executorService;

    public CBStatementExecutorFactory(ExecutorService executorService) {
        this.executorService = executorService;
    }

    @Override
    public QueryTranslator create(ICcApplicationContext appCtx, List<Statement> statements, SessionOutput output,
            ILangCompilationProvider compilationProvider, IStorageComponentProvider storageManager,
            IResponsePrinter responsePrinter) {
        // Each call builds a new CBStatementExecutor, so executor instances are not shared between
        // statement batches.
        return new CBStatementExecutor(appCtx, statements, output, compilationProvider, executorService, responsePrinter);
    }
}
