/*
 * On the cluster controller, this recovery restores replicas and then reconnects the buckets that
 * were running or whose link is active. doRecovery first calls recoverReplicas, which holds a
 * shared mutex. It then sorts the buckets into groups with aggregateBuckets and hands each group
 * to reconnectBucket. reconnectBucket sets dangling shadow datasets apart, marks inactive links
 * active again in metadata, and starts the listener's recovery. On each cluster state change,
 * notifyStateChange informs the consistency manager, starts active-entity recovery for ACTIVE or
 * REBALANCE_REQUIRED, and logs an event whenever the state differs from the last one seen.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.common.metadata.BucketFullyQualifiedName;
import com.couchbase.analytics.eventlog.BucketConnectFailedEvent;
import com.couchbase.analytics.eventlog.ClusterStateUpdatedEvent;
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
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsGlobalRecoveryManager extends GlobalRecoveryManager {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Starts at UNUSABLE, so the first notification of any other state emits a
     * ClusterStateUpdatedEvent; only notifyStateChange reads or writes it.
     */
    private IClusterManagementWork.ClusterState prevState = IClusterManagementWork.ClusterState.UNUSABLE;
    /**
     * Set only after every group has reconnected without throwing, so a failure in reconnectBucket
     * leaves it false and the next doRecovery repeats the whole bucket pass; replica recovery runs
     * on every call regardless.
     */
    private boolean initialized;

    AnalyticsGlobalRecoveryManager(ICCServiceContext ccServiceCtx, IHyracksClientConnection hcc,
            IStorageComponentProvider componentProvider) {
        super(ccServiceCtx, hcc, componentProvider);
    }

    protected MetadataTransactionContext doRecovery(ICcApplicationContext appCtx,
            MetadataTransactionContext mdTxnCtx) throws Exception {
        recoverReplicas();

        // Collects the metadata locks taken while links are reactivated; the finally block unlocks
        // them whether or not recovery succeeds.
        MetadataProvider mdProvider = MetadataProvider.create(appCtx, null);
        IAnalyticsApplicationContext cbasAppCtx = (IAnalyticsApplicationContext) appCtx;
        try {
            if (!initialized) {
                LOGGER.debug("Bootstrap Global Recovery...");
                List<Bucket> buckets = CBMetadataUtil.getBuckets(mdTxnCtx);
                LOGGER.debug("Buckets found " + buckets);
                Map<BucketFullyQualifiedName, Pair<List<ICbLinkReference>, List<Bucket>>> aggregatedBuckets =
                        new HashMap<>();
                for (Bucket bucket : buckets) {
                    // A failure for one bucket is reported as a BucketConnectFailedEvent and an
                    // error log, and that bucket is left out of its group, so the remaining
                    // buckets still get grouped and reconnected.
                    try {
                        aggregateBuckets(mdTxnCtx, cbasAppCtx, bucket, aggregatedBuckets);
                    } catch (Exception e) {
                        INsServerHelper nsServerHelper = cbasAppCtx.getNsServerHelper();
                        nsServerHelper.getEventLogger().offer(BucketConnectFailedEvent.of(bucket, e));
                        nsServerHelper.log(Level.ERROR, LOGGER, "Recovery of bucket "
                                + bucket.getFullyQualifiedDisplayName() + " failed due to unexpected error;"
                                + " see analytics_info.log for details");
                    }
                }
                // Grouping finishes before any reconnection starts, so every bucket that shares an
                // aggregated link name and bucket name is recovered together by one listener.
                for (Pair<List<ICbLinkReference>, List<Bucket>> entry : aggregatedBuckets.values()) {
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
     * Throws INCONSISTENT_LINK_STATE when the link metadata is missing or its link reference
     * cannot be resolved. A bucket that is not running and whose link is inactive is skipped
     * without error.
     */
    private void aggregateBuckets(MetadataTransactionContext mdTxnCtx, IAnalyticsApplicationContext cbasAppCtx,
            Bucket bucket, Map<BucketFullyQualifiedName, Pair<List<ICbLinkReference>, List<Bucket>>> bucketsToRecover)
            throws AlgebricksException, HyracksDataException {
        Link link = CBMetadataUtil.getLink(mdTxnCtx, bucket.getDataverseName(), bucket.getLinkName());
        if (link == null) {
            LOGGER.warn("Skipping bucket with missing link {}", bucket.getFullyQualifiedName());
            throw new AnalyticsHyracksException(ErrorCode.INCONSISTENT_LINK_STATE, bucket.getFullyQualifiedName()
                    .getLink());
        }
        if (bucket.isRunning() || Link.isActive(link)) {
            CbLinkReference linkRef = CBMetadataUtil.asCbLinkReference(CBMetadataUtil.getLinkReference(link,
                    cbasAppCtx));
            if (linkRef == null) {
                LOGGER.warn("Skipping bucket with missing link details {}", bucket.getFullyQualifiedName());
                throw new AnalyticsHyracksException(ErrorCode.INCONSISTENT_LINK_STATE, link.getName());
            }
            // Key example: buckets A and B in different dataverses, whose link references
            // aggregate to the same name, both with bucket name "b1", share one entry; the left
            // list becomes [refA, refB] and the right list [A, B], in the same order.
            Pair<List<ICbLinkReference>, List<Bucket>> entry =
                    bucketsToRecover.computeIfAbsent(new BucketFullyQualifiedName(
                            linkRef.aggregate().getFullyQualifiedName(), bucket.getBucketName()), key ->
                            Pair.of(new ArrayList<>(), new ArrayList<>()));
            entry.getLeft().add(linkRef);
            entry.getRight().add(bucket);
        } else {
            LOGGER.debug("Bucket " + bucket + " was not running when we crashed... ignoring");
        }
    }

    /**
     * buckets is never empty here, because each group is created together with its first bucket;
     * buckets.get(0) supplies the active entity id for the whole group.
     */
    private void reconnectBucket(ICcApplicationContext appCtx, MetadataTransactionContext mdTxnCtx,
            MetadataProvider mdProvider, List<Bucket> buckets, List<ICbLinkReference> linkRefs)
            throws AlgebricksException, HyracksDataException {
        LOGGER.debug("Attempting to recover bucket(s) " + buckets.stream()
                .map(Bucket::getFullyQualifiedName)
                .collect(Collectors.toList()) + " running when we crashed");
        List<Dataset> shadows = CBMetadataUtil.getDatasetsOnBuckets(buckets, mdTxnCtx);
        // Must run before createListener, because it removes the dangling datasets from shadows;
        // the listener then gets the remaining shadows as its list and the dangling ones through
        // setDanglingDatasets.
        Set<ShadowDataset> dangling = extractDanglingShadows(shadows);
        BucketEventsListener listener = ConnectLinkStatement.createListener(null, appCtx, hcc,
                buckets.get(0).getActiveEntityId(), linkRefs, buckets, shadows);
        listener.setDanglingDatasets(dangling);
        IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
        try {
            for (ICbLinkReference linkRef : linkRefs) {
                Link link = linkRef.getLink();
                if (!Link.isActive(link)) {
                    // mark the inactive link as active again before recovering its buckets
                    LOGGER.debug("Recovering bucket(s) on inactive (upgraded) link {}; setting IsActive" + " to true",
                            linkRef.getFullyQualifiedDisplayName());
                    // The link is upserted with the active flag set under a write lock on the CB
                    // extension entity, so the metadata change is not concurrent with other work
                    // on that link.
                    lockManager.acquireExtensionEntityWriteLock(mdProvider.getLocks(), "CB", link.getDataverseName(),
                            link.getLinkName());
                    MetadataManager.INSTANCE.upsertEntity(mdTxnCtx, new Link(link, true));
                }
            }
        } finally {
            // Resets the provider's lock list whether or not the upsert fails, so listener.recover
            // is only reached after a successful loop and runs without these locks held.
            mdProvider.getLocks().reset();
        }
        listener.recover();
    }

    /**
     * Every dataset in the list is cast to ShadowDataset, and the caller's list is mutated through
     * the iterator, so it keeps only the non-dangling entries.
     */
    private Set<ShadowDataset> extractDanglingShadows(List<Dataset> shadows) {
        Set<ShadowDataset> dangling = new HashSet<>();
        for (Iterator<Dataset> iter = shadows.iterator(); iter.hasNext();) {
            ShadowDataset ds = (ShadowDataset) iter.next();
            if (ds.isDangling()) {
                dangling.add(ds);
                iter.remove();
            }
        }
        return dangling;
    }

    /**
     * The global recovery mutex is held only around ensureTopology. Releasing it in finally means
     * a failing topology check does not block later recoveries.
     */
    private void recoverReplicas() throws IOException, InterruptedException {
        // perform remote recovery if needed
        IAnalyticsCcApplicationContext appCtx = (IAnalyticsCcApplicationContext) serviceCtx.getApplicationContext();
        LOGGER.debug("acquiring global recovery mutex");
        appCtx.getGlobalRecoveryMutex().acquire();
        LOGGER.debug("acquired global recovery mutex");
        try {
            appCtx.getTopologyManager().ensureTopology();
        } finally {
            appCtx.getGlobalRecoveryMutex().release();
            LOGGER.debug("released global recovery mutex");
        }
    }

    /**
     * Notifies the life cycle component that the cluster state has transitioned into {@code newState}.
     *
     * @param newState the new cluster state
     */
    @Override
    public void notifyStateChange(IClusterManagementWork.ClusterState newState) {
        // The base class handles the transition first; only then does the consistency manager see
        // the new state.
        super.notifyStateChange(newState);
        IAnalyticsApplicationContext analyticsAppCtx = (IAnalyticsApplicationContext) serviceCtx.getApplicationContext();
        analyticsAppCtx.getConsistencyManager().notifyStateChange(newState);
        IAnalyticsCcApplicationContext appCtx = (IAnalyticsCcApplicationContext) serviceCtx.getApplicationContext();
        if (newState == IClusterManagementWork.ClusterState.ACTIVE
                || newState == IClusterManagementWork.ClusterState.REBALANCE_REQUIRED) {
            // Submitted to the controller's executor, so the active notification handler recovers
            // without blocking the thread that reported the state change.
            serviceCtx.getControllerService().getExecutor().submit(() -> {
                ActiveNotificationHandler handler =
                        (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
                handler.recover();
            });
        }
        // Example: UNUSABLE→ACTIVE emits one event; a second ACTIVE notification emits none,
        // because prevState already equals ACTIVE.
        if (prevState != newState) {
            appCtx.getNsServerHelper().getEventLogger().offer(ClusterStateUpdatedEvent.of(prevState, newState));
            prevState = newState;
        }
    }
}
