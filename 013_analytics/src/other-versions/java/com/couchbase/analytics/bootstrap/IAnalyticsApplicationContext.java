package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.dcp.IConsistencyManager;
import com.couchbase.analytics.dcp.IDcpStateTracker;
import com.couchbase.analytics.metadata.ILinkReferenceStore;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.asterix.common.api.IApplicationContext;

/**
 * Base application context (cc and nc) for analytics
 */
public interface IAnalyticsApplicationContext extends IApplicationContext {

    /**
     * Gets an {@link INsServerHelper} for this service instance
     *
     * @return the ns server helper
     */
    INsServerHelper getNsServerHelper();

    /**
     * Gets common properties that are/can be shared between NC and CC
     *
     * @return NC and CC common properties
     */
    AnalyticsCommonProperties getCommonProperties();

    /**
     * Gets the lock for preventing rebalances from happening during metadata transactions
     *
     * @return the rebalance lock
     */
    default ReentrantReadWriteLock getRebalanceLock() {
        // Each default below throws UnsupportedOperationException. Only contexts that hold the
        // object override it, so callers must know which context they have.
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the lock for preventing metadata transactions from occurring concurrently with link (dis)connects
     *
     * @return the link (dis)connect lock
     */
    default ReentrantReadWriteLock getConnectionLock() {
        // Metadata transactions and link connect or disconnect are kept apart through this lock.
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the consistency manager
     *
     * @return the consistency manager
     */
    default IConsistencyManager getConsistencyManager() {
        // Throws unless the context overrides it.
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the DCP state tracker
     *
     * @return the DCP state tracker
     */
    default IDcpStateTracker getDcpStateTracker() {
        // Throws unless the context overrides it.
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the Link Reference store
     *
     * @return the link reference store
     */
    ILinkReferenceStore getLinkRepository();
}
