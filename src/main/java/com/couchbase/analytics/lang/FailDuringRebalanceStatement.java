/*
 * Admits a statement only when no rebalance holds the write lock, and holds the rebalance and
 * connection read locks while the subclass's doHandle runs. The rebalance lock is only tried, so a
 * running rebalance fails the statement at once. The connection lock, by contrast, is waited for.
 * handle is final, so every subclass goes through this gate.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.asterix.algebra.extension.ExtensionStatement;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.translator.IRequestParameters;
import org.apache.asterix.translator.IStatementExecutor;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public abstract class FailDuringRebalanceStatement extends ExtensionStatement {

    @Override
    public final void handle(IHyracksClientConnection hcc, IStatementExecutor statementExecutor,
            IRequestParameters requestParameters, MetadataProvider metadataProvider, int resultSetId)
            throws HyracksDataException, AlgebricksException {
        IAnalyticsApplicationContext appCtx = (IAnalyticsApplicationContext) metadataProvider.getApplicationContext();
        final ReentrantReadWriteLock rebalanceLock = appCtx.getRebalanceLock();
        final ReentrantReadWriteLock connectionLock = appCtx.getConnectionLock();
        // fail right away instead of waiting while a rebalance holds the write lock
        if (!rebalanceLock.readLock().tryLock()) {
            // Nothing has been acquired yet at this point, so throwing needs no cleanup.
            throw new AnalyticsHyracksException(ErrorCode.OPERATION_CANNOT_BE_PERFORMED_DURING_REBALANCE);
        }
        // Taken only after the rebalance read lock succeeds, so the locks are always acquired in
        // the same order: rebalance first, then connection.
        connectionLock.readLock().lock();
        try {
            doHandle(hcc, statementExecutor, requestParameters, metadataProvider, resultSetId);
        } finally {
            // Released in the reverse of acquisition order, and in finally so that a failing
            // doHandle still frees both read locks.
            connectionLock.readLock().unlock();
            rebalanceLock.readLock().unlock();
        }
    }

    /**
     * Package-private, so only subclasses in this package can implement it.
     */
    abstract void doHandle(IHyracksClientConnection hcc, IStatementExecutor statementExecutor,
            IRequestParameters requestParameters, MetadataProvider metadataProvider, int resultSetId)
            throws HyracksDataException, AlgebricksException;
}
