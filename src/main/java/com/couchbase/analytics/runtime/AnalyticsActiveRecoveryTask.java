/*
 * Recovery task for active entities that also holds the application's connection write lock for as
 * long as the recovery and post-recovery metadata locks are held. In both phases the write lock is
 * taken before the inherited locks and released after them. Code taking the connection read lock
 * waits while recovery runs.
 */
package com.couchbase.analytics.runtime;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.asterix.active.IRetryPolicyFactory;
import org.apache.asterix.app.active.ActiveEntityEventsListener;
import org.apache.asterix.app.active.RecoveryTask;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.metadata.IMetadataLockUtil;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;

public class AnalyticsActiveRecoveryTask extends RecoveryTask {

    private final ReentrantReadWriteLock connectionLock;

    public AnalyticsActiveRecoveryTask(ICcApplicationContext appCtx, ActiveEntityEventsListener listener,
            IRetryPolicyFactory retryPolicyFactory) {
        super(appCtx, listener, retryPolicyFactory);
        // The context must be an analytics application context, or this cast throws.
        this.connectionLock = ((IAnalyticsApplicationContext) appCtx).getConnectionLock();
    }

    @Override
    protected void acquireRecoveryLocks(IMetadataLockManager lockManager, IMetadataLockUtil lockUtil)
            throws AlgebricksException {
        connectionLock.writeLock().lock();
        super.acquireRecoveryLocks(lockManager, lockUtil);
    }

    @Override
    protected void releaseRecoveryLocks(MetadataProvider mdProvider) {
        super.releaseRecoveryLocks(mdProvider);
        // Released last, the reverse of the acquisition order.
        connectionLock.writeLock().unlock();
    }

    @Override
    protected void acquirePostRecoveryLocks(IMetadataLockManager lockManager, IMetadataLockUtil lockUtil)
            throws AlgebricksException {
        connectionLock.writeLock().lock();
        super.acquirePostRecoveryLocks(lockManager, lockUtil);
    }

    @Override
    protected void releasePostRecoveryLocks() {
        super.releasePostRecoveryLocks();
        connectionLock.writeLock().unlock();
    }
}
