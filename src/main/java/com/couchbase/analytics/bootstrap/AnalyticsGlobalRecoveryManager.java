/*
 * Extends AsterixDB global recovery to restore analytics state. Each recovery first rebalances
 * metadata replicas and, when replication is enabled, ensures the topology. The first successful
 * recovery also reconnects the buckets that were running before the crash, or whose link was still
 * active. Buckets on the Local link are grouped by bucket name and reconnected together; every
 * other bucket is reconnected on its own. On each reconnect, inactive links are marked active, the
 * bucket listener is recovered and link monitors are ensured. `notifyStateChange` passes cluster
 * state to the consistency manager and schedules recovery of the active notification handler.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.control.rebalance.ReplicationUtil;
import com.couchbase.analytics.external.ICbLinkReference;
import com.couchbase.analytics.lang.ConnectLinkStatement;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.BucketEventsListener;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.CbLinkReference;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.metadata.ShadowDataset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.api.IClusterManagementWork;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.context.IStorageComponentProvider;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.hyracks.bootstrap.GlobalRecoveryManager;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.application.ICCServiceContext;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsGlobalRecoveryManager extends GlobalRecoveryManager {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Set only after every bucket has been reconnected. If a reconnect throws, it stays false and
     * the next `doRecovery` tries the buckets again.
     */
    private boolean initialized;

    AnalyticsGlobalRecoveryManager(ICCServiceContext ccServiceCtx, IHyracksClientConnection hcc,
            IStorageComponentProvider componentProvider) {
        super(ccServiceCtx, hcc, componentProvider);
    }

    /**
     * Replicas are recovered on every call, but buckets only until `initialized` is set; the
     * transaction context passed in is returned unchanged.
     */
    protected MetadataTransactionContext doRecovery(ICcApplicationContext appCtx, MetadataTransactionContext mdTxnCtx)
            throws Exception {
        recoverReplicas();

        // Locks taken during `reconnectBucket` hang off this provider; the finally block unlocks
        // them even when recovery fails.
        MetadataProvider mdProvider = MetadataProvider.create(appCtx, null);
        try {
            if (!initialized) {
                LOGGER.debug("Bootstrap Global Recovery...");
                List<Bucket> buckets = CBMetadataUtil.getBuckets(mdTxnCtx);
                LOGGER.debug("Buckets found " + buckets);
                // Bucket name mapped to parallel lists of link references and buckets, filled only
                // for Local-link buckets.
                Map<String, Pair<List<ICbLinkReference>, List<Bucket>>> localBuckets = new HashMap<>();
                for (Bucket bucket : buckets) {
                    CbLinkReference linkRef = CBMetadataUtil
                            .asCbLinkReference(
                                    CBMetadataUtil.getLinkReference(mdTxnCtx, bucket.getDataverseName(),
                                            bucket.getLinkName(), appCtx));
                    // A bucket whose link reference cannot be resolved is skipped with a warning
                    // rather than failing recovery.
                    if (linkRef == null) {
                        LOGGER.warn("Skipping bucket " + bucket.getFullyQualifiedName());
                        continue;
                    }
                    // Skipped only when the bucket is not running and its link is not active.
                    // Either one is enough to reconnect it, except on a Local link: that link is
                    // always active, and its listener is shared by dataverses that connect and
                    // disconnect their own bucket, so only the bucket's running flag counts.
                    if (!bucket.isRunning()
                            && (Bucket.isLocalBucket(bucket.getLinkName()) || !Link.isActive(linkRef.getLink()))) {
                        LOGGER.debug("Bucket " + bucket + " was not running when we crashed... ignoring");
                        continue;
                    }
                    // Example: two dataverses each with a Local bucket named "b" produce one entry
                    // holding two link refs and two buckets, recovered through a single listener.
                    if (Bucket.isLocalBucket(bucket.getLinkName())) {
                        Pair<List<ICbLinkReference>, List<Bucket>> entry =
                                localBuckets.computeIfAbsent(bucket.getBucketName(),
                                        b -> Pair.of(new ArrayList<>(), new ArrayList<>()));
                        entry.getLeft().add(linkRef);
                        entry.getRight().add(bucket);
                        continue;
                    }
                    // Non-local buckets go through alone, as one-element lists.
                    reconnectBucket(appCtx, mdTxnCtx, mdProvider, Collections.singletonList(bucket),
                            Collections.singletonList(linkRef));
                }
                for (Pair<List<ICbLinkReference>, List<Bucket>> entry : localBuckets.values()) {
                    reconnectBucket(appCtx, mdTxnCtx, mdProvider, entry.getRight(), entry.getLeft());
                }
                initialized = true;
            }
        } finally {
            mdProvider.getLocks().unlock();
        }
        return mdTxnCtx;
    }

    /**
     * Requires a non-empty bucket list: the listener's active entity id and the monitored bucket
     * name both come from the first bucket. Dangling shadows are removed before the listener is
     * created and handed to it separately. Inactive links are saved as active before
     * `listener.recover` runs.
     */
    private void reconnectBucket(ICcApplicationContext appCtx, MetadataTransactionContext mdTxnCtx,
            MetadataProvider mdProvider, List<Bucket> buckets, List<ICbLinkReference> linkRefs)
            throws AlgebricksException, HyracksDataException {
        LOGGER.debug("Attempting to recover bucket(s) "
                + buckets.stream().map(Bucket::getFullyQualifiedName).collect(Collectors.toList())
                + " running when we crashed");
        List<Dataset> shadows = CBMetadataUtil.getDatasetsOnBuckets(buckets, mdTxnCtx);
        Set<ShadowDataset> dangling = extractDanglingShadows(shadows);
        BucketEventsListener listener =
                ConnectLinkStatement.createListener(null, appCtx, hcc, buckets.get(0).getActiveEntityId(),
                        linkRefs, buckets, shadows);
        listener.setDanglingDatasets(dangling);
        IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
        try {
            // ensure links are not registered as inactive
            for (ICbLinkReference linkRef : linkRefs) {
                Link link = linkRef.getLink();
                if (!Link.isActive(link)) {
                    LOGGER.debug("Recovering bucket(s) on inactive (upgraded) link {}; setting IsActive to true",
                            linkRef.getFullyQualifiedDisplayName());
                    // A write lock on the link's extension entity is taken before the upsert that
                    // flips it to active.
                    lockManager.acquireExtensionEntityWriteLock(mdProvider.getLocks(), "CB",
                            link.getDataverseName(), link.getLinkName());
                    MetadataManager.INSTANCE.upsertEntity(mdTxnCtx, new Link(link, true));
                }
            }
        } finally {
            // The provider's locks are reset in finally, whether or not an upsert failed.
            mdProvider.getLocks().reset();
        }
        listener.recover();
        // the link monitors follow the recovered bucket, as after CONNECT LINK
        for (ICbLinkReference linkRef : linkRefs) {
            ((IAnalyticsCcApplicationContext) appCtx).ensureLinkMonitor(linkRef,
                    Collections.singletonList(buckets.get(0).getBucketName()));
        }
    }

    /**
     * Mutates the given list. Example: [s1, s2 (dangling), s3] leaves the list as [s1, s3] and
     * returns {s2}. Every dataset must be a `ShadowDataset`, or the cast throws.
     */
    private Set<ShadowDataset> extractDanglingShadows(List<Dataset> shadows) {
        Set<ShadowDataset> dangling = new HashSet<>();
        for (Iterator<Dataset> iter = shadows.iterator(); iter.hasNext();) {
            ShadowDataset ds = (ShadowDataset) iter.next();
            if (ds.isDangling()) {
                // remove dangling datasets from the list passed to the listener
                dangling.add(ds);
                iter.remove();
            }
        }
        return dangling;
    }

    private void recoverReplicas() throws IOException, InterruptedException {
        ICcApplicationContext appCtx = (ICcApplicationContext) serviceCtx.getApplicationContext();
        Set<String> keepNodes = appCtx.getClusterStateManager().getParticipantNodes(true);
        // Metadata replicas are rebalanced onto the participant nodes on every recovery; the
        // topology is ensured only when replication is enabled.
        ReplicationUtil.rebalanceMetadataReplicas(appCtx, keepNodes, true);
        if (appCtx.getReplicationProperties().isReplicationEnabled()) {
            ((IAnalyticsCcApplicationContext) appCtx).getTopologyManager().ensureTopology();
        }
    }

    @Override
    public void notifyStateChange(IClusterManagementWork.ClusterState newState) {
        // The base class handles the state first, then the consistency manager is told.
        super.notifyStateChange(newState);
        IAnalyticsApplicationContext analyticsAppCtx = (IAnalyticsApplicationContext) serviceCtx.getApplicationContext();
        analyticsAppCtx.getConsistencyManager().notifyStateChange(newState);
        if (newState == IClusterManagementWork.ClusterState.ACTIVE
                || newState == IClusterManagementWork.ClusterState.REBALANCE_REQUIRED) {
            // Recovery of the active notification handler is submitted to the controller's
            // executor, so this method returns without waiting for it.
            serviceCtx.getControllerService().getExecutor().submit(() -> {
                ICcApplicationContext appCtx = (ICcApplicationContext) serviceCtx.getApplicationContext();
                ActiveNotificationHandler handler =
                        (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
                handler.recover();
            });
        }
    }
}
