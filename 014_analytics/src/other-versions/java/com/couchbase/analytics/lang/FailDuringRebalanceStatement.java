/*
 * Base for statements that must not run during a rebalance but may run alongside each other.
 * handle fails at once if it cannot take the rebalance read lock, then holds the connection read
 * lock while the subclass's doHandle runs. Connection statements take the connection write lock,
 * so these statements wait only while one of those holds it.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.asterix.algebra.extension.ExtensionStatement;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.translator.IRequestParameters;
import org.apache.asterix.translator.IStatementExecutor;
import org.apache.asterix.translator.IStatementExecutorContext;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public abstract class FailDuringRebalanceStatement extends ExtensionStatement {

    @Override
    public final void handle(IHyracksClientConnection hcc, IStatementExecutor statementExecutor,
            IRequestParameters requestParameters, MetadataProvider metadataProvider, int resultSetId,
            IStatementExecutorContext executorCtx)
            throws HyracksDataException, AlgebricksException {
        IAnalyticsApplicationContext appCtx =
                (IAnalyticsApplicationContext) metadataProvider.getApplicationContext();
        ReentrantReadWriteLock rebalanceLock = appCtx.getRebalanceLock();
        ReentrantReadWriteLock connectionLock = appCtx.getConnectionLock();
        // Non-blocking: if a rebalance holds the write lock, error 20 is thrown and no lock is
        // left held.
        if (!rebalanceLock.readLock().tryLock()) {
            throw new AnalyticsHyracksException(20);
        }
        // Blocking read hold, released before the rebalance lock in finally, the reverse of
        // acquisition order, so both locks are freed even when doHandle throws.
        connectionLock.readLock().lock();
        try {
            doHandle(hcc, statementExecutor, requestParameters, metadataProvider, resultSetId);
        } finally {
            connectionLock.readLock().unlock();
            rebalanceLock.readLock().unlock();
        }
    }

    /**
     * Subclass work, run with both read holds in place.
     */
    abstract void doHandle(IHyracksClientConnection hcc, IStatementExecutor statementExecutor,
            IRequestParameters requestParameters, MetadataProvider metadataProvider, int resultSetId)
            throws HyracksDataException, AlgebricksException;
}
