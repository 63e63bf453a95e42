/*
 * Extends the application context with access to the NsServer helper, common properties and the
 * link reference store. The rebalance and connection locks, the two recovery semaphores, the
 * consistency manager and the DCP state tracker have defaults that throw
 * UnsupportedOperationException, so calling any of them works only on a context that overrides it.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.dcp.IConsistencyManager;
import com.couchbase.analytics.dcp.IDcpStateTracker;
import com.couchbase.analytics.metadata.ILinkReferenceStore;

import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.asterix.common.api.IApplicationContext;

public interface IAnalyticsApplicationContext extends IApplicationContext {

    INsServerHelper getNsServerHelper();

    AnalyticsCommonProperties getCommonProperties();

    ILinkReferenceStore getLinkRepository();

    /**
     * The default fails at once instead of returning null, so an unsupported call shows up at the
     * call site.
     */
    default ReentrantReadWriteLock getRebalanceLock() {
        throw new UnsupportedOperationException();
    }

    default ReentrantReadWriteLock getConnectionLock() {
        throw new UnsupportedOperationException();
    }

    default Semaphore getReplicasRecoveryMutex() {
        throw new UnsupportedOperationException();
    }

    default Semaphore getGlobalRecoveryMutex() {
        throw new UnsupportedOperationException();
    }

    default IConsistencyManager getConsistencyManager() {
        throw new UnsupportedOperationException();
    }

    default IDcpStateTracker getDcpStateTracker() {
        throw new UnsupportedOperationException();
    }
}
