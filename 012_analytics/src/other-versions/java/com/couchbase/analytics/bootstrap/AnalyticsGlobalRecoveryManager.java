/*
 * Extends the standard global recovery. It first rebalances metadata replicas across the current
 * participant nodes, then, only while the active notification handler is still uninitialized,
 * revives each bucket marked as running. For such a bucket it rebuilds the bucket's event listener
 * and calls recover on it. This happens while holding a dataverse read lock, an active-entity
 * write lock and dataset-modify locks, all gathered in one MetadataProvider's lock list.
 * Separately, each change of cluster state to ACTIVE schedules the handler's own recover on the
 * controller's executor.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.control.rebalance.ReplicationUtil;
import com.couchbase.analytics.lang.ConnectLinkStatement;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.BucketEventsListener;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.Link;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.api.IClusterManagementWork;
import org.apache.asterix.common.context.IStorageComponentProvider;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.hyracks.bootstrap.GlobalRecoveryManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.metadata.utils.DatasetUtil;
import org.apache.asterix.metadata.utils.MetadataLockUtil;
import org.apache.hyracks.api.application.ICCServiceContext;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsGlobalRecoveryManager extends GlobalRecoveryManager {

    private static final Logger LOGGER = LogManager.getLogger();

    AnalyticsGlobalRecoveryManager(ICCServiceContext ccServiceCtx, IHyracksClientConnection hcc,
            IStorageComponentProvider componentProvider) {
        super(ccServiceCtx, hcc, componentProvider);
    }

    @SuppressWarnings("squid:S1181")
    @Override
    protected MetadataTransactionContext doRecovery(ICcApplicationContext applicationCtx,
            MetadataTransactionContext mdTxnCtx) throws Exception {
        // Runs before the initialized check, so replicas are rebalanced on every recovery pass,
        // even when buckets are skipped.
        recoverReplicas();
        ActiveNotificationHandler handler =
                (ActiveNotificationHandler) applicationCtx.getActiveNotificationHandler();
        MetadataProvider mdProvider = new MetadataProvider(applicationCtx, null);
        try {
            // setInitialized below is reached only if every bucket recovers without throwing, so
            // one failure leaves the flag false and a later pass retries all buckets.
            if (!handler.isInitialized()) {
                LOGGER.debug("Bootstrap Global Recovery...");
                List<Bucket> buckets = CBMetadataUtil.getBuckets(mdTxnCtx);
                LOGGER.debug("Buckets found " + buckets);
                Link link;
                for (Bucket bucket : buckets) {
                    if (bucket.isRunning()) {
                        LOGGER.debug("Buckets " + bucket + " was running when we crashed, we will attempt to recover it");
                        link = CBMetadataUtil.getLink(mdTxnCtx, bucket.getDataverseName(), bucket.getLinkName());
                        List<Dataset> shadows = ConnectLinkStatement.getShadows(bucket, mdTxnCtx);
                        BucketEventsListener listener = ConnectLinkStatement.createListener(null, applicationCtx, hcc, link,
                                bucket, shadows);
                        try {
                            applicationCtx.getMetadataLockManager().acquireDataverseReadLock(mdProvider.getLocks(),
                                    bucket.getDataverseName());
                            applicationCtx.getMetadataLockManager().acquireActiveEntityWriteLock(mdProvider.getLocks(),
                                    bucket.getFullyQualifiedName());

                            // Locks are taken for the listener's own dataset list, one
                            // modifyDatasetBegin per dataset, before recover runs.
                            List<Dataset> copyOfShadows = listener.getDatasets();
                            for (Dataset dataset : copyOfShadows) {
                                MetadataLockUtil.modifyDatasetBegin(applicationCtx.getMetadataLockManager(),
                                        mdProvider.getLocks(), dataset.getDataverseName(),
                                        DatasetUtil.getFullyQualifiedName(dataset));
                            }
                            listener.recover();
                        } finally {
                            // Runs whether or not recover throws, so the next bucket starts from a
                            // reset lock list.
                            mdProvider.getLocks().reset();
                        }
                    } else {
                        LOGGER.debug("Buckets " + bucket + " was not running when we crashed... ignoring");
                    }
                }
                handler.setInitialized(true);
            }
        } finally {
            // The outer finally unlocks even when the handler was already initialized or the
            // bucket loop threw.
            mdProvider.getLocks().unlock();
        }
        return mdTxnCtx;
    }

    private void recoverReplicas() throws IOException, InterruptedException {
        // serviceCtx and hcc are fields inherited from GlobalRecoveryManager.
        ICcApplicationContext applicationCtx = (ICcApplicationContext) serviceCtx.getApplicationContext();
        Set<String> keepNodes =
                applicationCtx.getClusterStateManager().getParticipantNodes(true);
        // The participant set is passed as the nodes to keep when metadata replicas are
        // rebalanced.
        ReplicationUtil.rebalanceMetadataReplicas(applicationCtx, keepNodes, true);
    }

    @Override
    public void notifyStateChange(IClusterManagementWork.ClusterState newState) {
        // Base-class state handling runs first, before any recovery task is queued.
        super.notifyStateChange(newState);
        // wait until the CC is ACTIVE to start recovering the active entities
        if (newState == IClusterManagementWork.ClusterState.ACTIVE) {
            // Submitting to the executor lets notifyStateChange return without waiting for
            // recovery. Each transition into ACTIVE queues another task.
            serviceCtx.getControllerService().getExecutor().submit(() -> {
                ICcApplicationContext applicationCtx = (ICcApplicationContext) serviceCtx.getApplicationContext();
                ActiveNotificationHandler handler = (ActiveNotificationHandler) applicationCtx
                        .getActiveNotificationHandler();
                handler.recover();
            });
        }
    }
}
