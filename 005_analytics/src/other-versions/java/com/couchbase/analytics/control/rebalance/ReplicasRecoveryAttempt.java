/*
 * Runs one delayed attempt to restore replication after a replica failure for a given topology
 * revision. It returns early if the cluster is inactive, or if that revision is fully synced after
 * the configured wait. Otherwise it takes the recovery mutex and then the connection write lock.
 * It then opens a metadata transaction, suspends the active events handler and calls
 * ensureTopology(). The handler is resumed, the transaction committed and the locks released in
 * reverse order. Any failure is logged and swallowed. The shared flag is cleared on every exit, so
 * the caller can schedule another attempt.
 */
package com.couchbase.analytics.control.rebalance;

import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.config.AnalyticsCommonProperties;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.cluster.IClusterStateManager;
import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReplicasRecoveryAttempt implements Runnable {

    private static final Logger LOGGER = LogManager.getLogger();
    private final IClusterStateManager csm;
    private final TopologyCoordinator topologyCoordinator;
    /**
     * Revision captured when the attempt was created. After the wait, it is compared with the
     * current sync state.
     */
    private final long topologyRev;
    /**
     * Flag owned by the caller, which presumably uses it to avoid overlapping attempts. This class
     * only ever sets it to false, in run()'s outer finally.
     */
    private final AtomicBoolean replicaRecoveryOngoing;
    private final AnalyticsCcApplicationContext appCtx;
    /**
     * Read once at construction, so a later change to the property does not affect an attempt
     * already created.
     */
    private final long replicaRecoveryWaitIntervalSecs;

    public ReplicasRecoveryAttempt(AnalyticsCcApplicationContext appCtx, TopologyCoordinator topologyCoordinator,
            long topologyRev, AtomicBoolean replicaRecoveryRunning) {
        this.appCtx = appCtx;
        this.topologyCoordinator = topologyCoordinator;
        this.topologyRev = topologyRev;
        this.replicaRecoveryOngoing = replicaRecoveryRunning;
        csm = appCtx.getClusterStateManager();
        AnalyticsCommonProperties commonProperties = appCtx.getCommonProperties();
        replicaRecoveryWaitIntervalSecs = commonProperties.getReplicaRecoveryWaitIntervalSeconds();
    }

    @Override
    public void run() {
        try {
            // Renames whatever thread executes this. A pooled thread keeps the name afterwards.
            Thread.currentThread().setName("ReplicasSynchronizer");
            if (!csm.isClusterActive()) {
                LOGGER.info("cluster is not active; will not attempt to recover replicas");
                return;
            }
            LOGGER.info("waiting {} seconds for replicas to recover", replicaRecoveryWaitIntervalSecs);
            // An interrupt during the sleep lands in the outer catch, and the flag is still
            // cleared.
            TimeUnit.SECONDS.sleep(replicaRecoveryWaitIntervalSecs);
            if (topologyCoordinator.allSynced(topologyRev)) {
                LOGGER.info("aborting replicas recovery attempt since topology rev {} is back in-sync",
                        topologyRev);
                return;
            }
            LOGGER.debug("acquiring replicas recovery mutex");
            Semaphore replicasRecoveryMutex = appCtx.getReplicasRecoveryMutex();
            // The mutex is taken before the connection lock. Both are released in reverse order in
            // the inner finally, or at once if the metadata setup fails.
            replicasRecoveryMutex.acquire();
            LOGGER.debug("acquired replicas recovery mutex");
            LOGGER.debug("attempting to acquire connection lock to recover replicas");
            ReentrantReadWriteLock connectionLock = appCtx.getConnectionLock();
            connectionLock.writeLock().lock();
            LOGGER.debug("acquired connection lock to recover replicas");
            ActiveNotificationHandler activeHandler = (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
            MetadataProvider mdProvider;
            MetadataTransactionContext metadataTxn;
            try {
                // If creating the provider or beginning the transaction fails, the two locks
                // already held are released here in reverse order before rethrowing, because the
                // finally below only covers the later steps.
                mdProvider = MetadataProvider.create(appCtx, null);
                metadataTxn = MetadataManager.INSTANCE.beginTransaction();
            } catch (Throwable t) {
                connectionLock.writeLock().unlock();
                replicasRecoveryMutex.release();
                throw t;
            }
            try {
                mdProvider.setMetadataTxnContext(metadataTxn);
                // If suspension throws, the finally still resumes the handler and commits the
                // transaction.
                suspendActive(activeHandler, mdProvider, "replica failure");
                appCtx.getTopologyManager().ensureTopology();
            } finally {
                // Release order: resume the handler, commit, release the metadata provider's
                // locks, then the connection lock, then the mutex.
                resumeActive(activeHandler, mdProvider);
                MetadataManager.INSTANCE.commitTransaction(metadataTxn);
                mdProvider.getLocks().unlock();
                connectionLock.writeLock().unlock();
                replicasRecoveryMutex.release();
            }
        } catch (Throwable e) { // NOSONAR
            LOGGER.info("failed to recover replicas; will re-try on next failure if needed", e);
        } finally {
            replicaRecoveryOngoing.set(false);
        }
    }

    /**
     * An already-suspended handler counts as success. Any other HyracksDataException propagates to
     * run().
     */
    private void suspendActive(ActiveNotificationHandler activeHandler, MetadataProvider mdProvider, String reason)
            throws HyracksDataException {
        LOGGER.info("suspending active events handler due to {}", reason);
        try {
            activeHandler.suspend(mdProvider, reason);
        } catch (HyracksDataException hde) {
            if (hde.matches(ErrorCode.ACTIVE_EVENT_HANDLER_ALREADY_SUSPENDED)) {
                LOGGER.warn("Ignoring {}", hde.toString());
            } else {
                throw hde;
            }
        }
        LOGGER.info("active events handler suspended");
    }

    private void resumeActive(ActiveNotificationHandler activeHandler, MetadataProvider mdProvider) {
        LOGGER.info("resuming active events handler");
        activeHandler.resume(mdProvider);
        LOGGER.info("active events handler resumed");
    }
}
