/*
 * Runs once after a replica failure to restore the topology. It skips work when the cluster is
 * inactive, waits the configured interval, and stops if the given topology revision has synced
 * meanwhile. Otherwise it takes the shared recovery mutex and then the connection write lock.
 * Inside a metadata transaction it suspends active event handling and calls ensureTopology, and it
 * releases everything in finally blocks. Every outcome clears replicaRecoveryOngoing, so the
 * caller can schedule another attempt.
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
    private final long topologyRev;
    /**
     * Shared with the scheduler; cleared at the end of every run, including early returns and
     * failures.
     */
    private final AtomicBoolean replicaRecoveryOngoing;
    private final AnalyticsCcApplicationContext appCtx;
    private final long replicaRecoveryWaitIntervalSecs;

    public ReplicasRecoveryAttempt(AnalyticsCcApplicationContext appCtx, TopologyCoordinator topologyCoordinator,
            long topologyRev, AtomicBoolean replicaRecoveryRunning) {
        this.appCtx = appCtx;
        this.topologyCoordinator = topologyCoordinator;
        this.topologyRev = topologyRev;
        this.replicaRecoveryOngoing = replicaRecoveryRunning;
        this.csm = appCtx.getClusterStateManager();
        AnalyticsCommonProperties commonProperties = appCtx.getCommonProperties();
        this.replicaRecoveryWaitIntervalSecs = commonProperties.getReplicaRecoveryWaitIntervalSeconds();
    }

    @Override
    public void run() {
        try {
            Thread.currentThread().setName("ReplicasSynchronizer");
            if (!csm.isClusterActive()) {
                LOGGER.info("cluster is not active; will not attempt to recover replicas");
                return;
            }

            LOGGER.info("waiting {} seconds for replicas to recover", replicaRecoveryWaitIntervalSecs);
            // An interruption during this wait is caught below and ends the attempt.
            TimeUnit.SECONDS.sleep(replicaRecoveryWaitIntervalSecs);
            // Checked once after the wait; if the revision is still unsynced, recovery proceeds.
            if (topologyCoordinator.allSynced(topologyRev)) {
                LOGGER.info("aborting replicas recovery attempt since topology rev {} is back in-sync", topologyRev);
                return;
            }

            LOGGER.debug("acquiring replicas recovery mutex");
            Semaphore replicasRecoveryMutex = appCtx.getReplicasRecoveryMutex();
            // The mutex serializes recovery across attempts sharing this context and is taken
            // before the connection lock; both are released in reverse order below.
            replicasRecoveryMutex.acquire();
            LOGGER.debug("acquired replicas recovery mutex");

            LOGGER.debug("attempting to acquire connection lock to recover replicas");
            ReentrantReadWriteLock connectionLock = appCtx.getConnectionLock();
            connectionLock.writeLock().lock();
            LOGGER.debug("acquired connection lock to recover replicas");
            ActiveNotificationHandler activeHandler = (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
            MetadataProvider mdProvider = null;
            MetadataTransactionContext metadataTxn = null;
            try {
                mdProvider = MetadataProvider.create(appCtx, null);
                metadataTxn = MetadataManager.INSTANCE.beginTransaction();
                mdProvider.setMetadataTxnContext(metadataTxn);
                suspendActive(activeHandler, mdProvider, "replica failure");
                // sync will be performed as part of ensuring the topology
                appCtx.getTopologyManager().ensureTopology();
            } finally {
                // Resume and commit run only if a transaction began; if resuming throws, the
                // commit is skipped but the inner finally still frees locks and the mutex.
                try {
                    if (metadataTxn != null) {
                        resumeActive(activeHandler, mdProvider);
                        MetadataManager.INSTANCE.commitTransaction(metadataTxn);
                    }
                } finally {
                    if (mdProvider != null) {
                        // Releases the metadata locks accumulated by the provider during suspend.
                        mdProvider.getLocks().unlock();
                    }
                    connectionLock.writeLock().unlock();
                    replicasRecoveryMutex.release();
                }
            }
        } catch (Throwable e) {
            // Any failure, including ensureTopology errors, is only logged; recovery is retried on
            // a later failure.
            LOGGER.info("failed to recover replicas; will re-try on next failure if needed", e);
        } finally {
            replicaRecoveryOngoing.set(false);
        }
    }

    private void suspendActive(ActiveNotificationHandler activeHandler, MetadataProvider mdProvider, String reason)
            throws HyracksDataException {
        LOGGER.info("suspending active events handler due to {}", reason);
        try {
            activeHandler.suspend(mdProvider);
        } catch (HyracksDataException hde) {
            // An already-suspended handler is tolerated so recovery continues; any other error
            // propagates and aborts the attempt.
            if (!hde.matches(ErrorCode.ACTIVE_EVENT_HANDLER_ALREADY_SUSPENDED)) {
                throw hde;
            } else {
                LOGGER.warn("Ignoring {}", hde.toString());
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
