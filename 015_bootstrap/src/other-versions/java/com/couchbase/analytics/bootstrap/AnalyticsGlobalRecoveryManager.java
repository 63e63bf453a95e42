/*
 * Restores Couchbase analytics bucket connections after a cluster restart and reports cluster
 * state changes. doRecovery first ensures topology under a global recovery mutex, then reads every
 * bucket from metadata and groups those that were running, or whose link is active, by aggregated
 * link and remote bucket name. Each group is then reconnected through one bucket events listener.
 * A bucket that cannot be grouped is reported to the event log and skipped, so the others still
 * recover. notifyStateChange forwards each state to the consistency manager, starts active-entity
 * recovery on an executor for ACTIVE or REBALANCE_REQUIRED, and logs an event whenever the state
 * differs from the last one seen.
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
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.asterix.active.EntityId;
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
     * Starts as UNUSABLE, so a first notification of any other state emits a
     * ClusterStateUpdatedEvent, while a first UNUSABLE notification emits none.
     */
    private IClusterManagementWork.ClusterState prevState = IClusterManagementWork.ClusterState.UNUSABLE;

    AnalyticsGlobalRecoveryManager(ICCServiceContext ccServiceCtx, IHyracksClientConnection hcc,
            IStorageComponentProvider componentProvider) {
        super(ccServiceCtx, hcc, componentProvider);
    }

    @Override
    protected MetadataTransactionContext doRecovery(ICcApplicationContext appCtx, MetadataTransactionContext mdTxnCtx)
            throws Exception {
        // Topology is ensured before any bucket metadata is read.
        recoverReplicas();
        // This provider's lock list collects the write locks taken in reconnectBucket, and the
        // finally below unlocks it even when a reconnect throws.
        MetadataProvider mdProvider =
                MetadataProvider.create(appCtx, null);
        IAnalyticsApplicationContext cbasAppCtx = (IAnalyticsApplicationContext) appCtx;
        try {
            LOGGER.debug("start global recovery...");
            List<Bucket> buckets = CBMetadataUtil.getBuckets(mdTxnCtx);
            LOGGER.debug("buckets found: {}", buckets);
            Map<BucketFullyQualifiedName, Pair<List<ICbLinkReference>, List<Bucket>>> aggregatedBuckets =
                    new HashMap<>();
            // Failures are caught per bucket, so one bad bucket only yields a
            // BucketConnectFailedEvent and an error log line instead of aborting recovery.
            for (Bucket b : buckets) {
                try {
                    aggregateBuckets(mdTxnCtx, cbasAppCtx, b, aggregatedBuckets);
                } catch (Exception e) {
                    INsServerHelper nsServerHelper = cbasAppCtx.getNsServerHelper();
                    nsServerHelper.getEventLogger().offer(BucketConnectFailedEvent.of(b, e));
                    nsServerHelper.log(Level.ERROR, LOGGER,
                            "Recovery of bucket {} failed due to unexpected error; see analytics_info.log for details",
                            b.getFullyQualifiedDisplayName());
                }
            }
            // Exceptions from reconnectBucket are not caught here, so a failing group ends the
            // loop and propagates out of doRecovery.
            for (Pair<List<ICbLinkReference>, List<Bucket>> entry :
                    aggregatedBuckets.values()) {
                reconnectBucket(appCtx, mdTxnCtx, mdProvider, entry.getRight(), entry.getLeft());
            }
        } finally {
            mdProvider.getLocks().unlock();
        }
        return mdTxnCtx;
    }

    /**
     * Adds the bucket and its link reference to the group for its key, or throws
     * INCONSISTENT_LINK_STATE when the link or its reference cannot be found; buckets that were
     * neither running nor on an active link are left out silently.
     */
    private void aggregateBuckets(MetadataTransactionContext mdTxnCtx, IAnalyticsApplicationContext cbasAppCtx,
            Bucket bucket,
            Map<BucketFullyQualifiedName, Pair<List<ICbLinkReference>, List<Bucket>>> bucketsToRecover)
            throws AlgebricksException, HyracksDataException {
        Link link = CBMetadataUtil.getLink(mdTxnCtx, bucket.getDataverseName(), bucket.getLinkName());
        if (link == null) {
            LOGGER.warn("Skipping bucket with missing link {}", bucket.getFullyQualifiedName());
            throw new AnalyticsHyracksException(ErrorCode.INCONSISTENT_LINK_STATE,
                    new Serializable[] { bucket.getFullyQualifiedName().getLink() });
        }
        // An inactive link still qualifies if the bucket was running; reconnectBucket later marks
        // such a link active.
        if (bucket.isRunning() || Link.isActive(link)) {
            CbLinkReference linkRef =
                    CBMetadataUtil.asCbLinkReference(CBMetadataUtil.getLinkReference(link, cbasAppCtx));
            if (linkRef == null) {
                LOGGER.warn("Skipping bucket with missing link details {}", bucket.getFullyQualifiedName());
                throw new AnalyticsHyracksException(ErrorCode.INCONSISTENT_LINK_STATE,
                        new Serializable[] { link.getName() });
            }
            // The key is the aggregated link name plus the bucket name, so buckets b1 on link L1
            // and b2 on link L2 that both aggregate to A and name remote bucket x land in one
            // entry ([ref1, ref2], [b1, b2]).
            Pair<List<ICbLinkReference>, List<Bucket>> entry = bucketsToRecover.computeIfAbsent(
                    new BucketFullyQualifiedName(linkRef.aggregate().getFullyQualifiedName(), bucket.getBucketName()),
                    b -> Pair.of(new ArrayList<>(), new ArrayList<>()));
            entry.getLeft().add(linkRef);
            entry.getRight().add(bucket);
        } else {
            LOGGER.debug("Bucket " + bucket + " was not running when we crashed... ignoring");
        }
    }

    /**
     * Every group holds at least one bucket because an entry is created only alongside an add, so
     * get(0) below cannot fail on an empty list.
     */
    private void reconnectBucket(ICcApplicationContext appCtx, MetadataTransactionContext mdTxnCtx,
            MetadataProvider mdProvider, List<Bucket> buckets, List<ICbLinkReference> linkRefs)
            throws AlgebricksException, HyracksDataException {
        LOGGER.debug("Attempting to recover bucket(s) " + buckets.stream().map(Bucket::getFullyQualifiedName)
                .collect(Collectors.toList()) + " running when we crashed");
        List<Dataset> shadows = CBMetadataUtil.getDatasetsOnBuckets(buckets, mdTxnCtx);
        // Dangling shadows are removed from the shadows list in place, so a newly created listener
        // receives only non-dangling datasets and the dangling set is handed over separately.
        Set<ShadowDataset> dangling = extractDanglingShadows(shadows);
        // all buckets should have the same entity id
        EntityId entityId = buckets.get(0).getActiveEntityId();
        ActiveNotificationHandler notificationHandler =
                (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
        // A listener already registered for the entity id is reused; otherwise one is built from
        // this group's link references, buckets and shadows.
        BucketEventsListener listener = (BucketEventsListener) notificationHandler.getListener(entityId);
        if (listener == null) {
            listener = ConnectLinkStatement.createListener(null, appCtx, hcc,
                    buckets.get(0).getActiveEntityId(), linkRefs, buckets, shadows);
        }
        listener.setDanglingDatasets(dangling);
        IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
        try {
            for (ICbLinkReference linkRef : linkRefs) {
                Link link = linkRef.getLink();
                // Each inactive link is rewritten as an active copy inside the caller's metadata
                // transaction, under a write lock on the CB extension entity for that dataverse
                // and link.
                if (!Link.isActive(link)) {
                    LOGGER.debug("Recovering bucket(s) on inactive (upgraded) link {}; setting IsActive to true",
                            linkRef.getFullyQualifiedDisplayName());
                    lockManager.acquireExtensionEntityWriteLock(mdProvider.getLocks(), "CB",
                            link.getDataverseName(), link.getLinkName());
                    MetadataManager.INSTANCE.upsertEntity(mdTxnCtx, new Link(link, true));
                }
            }
        } finally {
            // Resetting in a finally clears the locks gathered for this group before the next
            // group runs, even if an upsert throws.
            mdProvider.getLocks().reset();
        }
        // Recovery starts only after the links have been marked active.
        listener.recover();
    }

    /**
     * Expects every dataset to be a ShadowDataset and mutates the given list, returning the
     * dangling ones as a set.
     */
    private Set<ShadowDataset> extractDanglingShadows(List<Dataset> shadows) {
        Set<ShadowDataset> dangling = new HashSet<>();
        Iterator<Dataset> iter = shadows.iterator();
        while (iter.hasNext()) {
            ShadowDataset ds = (ShadowDataset) iter.next();
            if (ds.isDangling()) {
                dangling.add(ds);
                iter.remove();
            }
        }
        return dangling;
    }

    /**
     * The mutex is held only for ensureTopology and is always released, even when that call
     * throws.
     */
    private void recoverReplicas() throws IOException, InterruptedException {
        IAnalyticsCcApplicationContext appCtx =
                (IAnalyticsCcApplicationContext) serviceCtx.getApplicationContext();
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

    @Override
    public void notifyStateChange(IClusterManagementWork.ClusterState newState) {
        super.notifyStateChange(newState);
        IAnalyticsApplicationContext analyticsAppCtx =
                (IAnalyticsApplicationContext) serviceCtx.getApplicationContext();
        // The consistency manager sees every state, including repeats.
        analyticsAppCtx.getConsistencyManager().notifyStateChange(newState);
        IAnalyticsCcApplicationContext appCtx =
                (IAnalyticsCcApplicationContext) serviceCtx.getApplicationContext();
        if (newState == IClusterManagementWork.ClusterState.ACTIVE
                || newState == IClusterManagementWork.ClusterState.REBALANCE_REQUIRED) {
            // Recovery runs on the controller's executor, so this method returns without waiting
            // for handler.recover and resubmits it on each ACTIVE or REBALANCE_REQUIRED
            // notification.
            serviceCtx.getControllerService().getExecutor().submit(() -> {
                ActiveNotificationHandler handler = (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
                handler.recover();
            });
        }
        // Only transitions are logged: UNUSABLE then ACTIVE emits one event, and a second ACTIVE
        // emits none.
        if (prevState != newState) {
            appCtx.getNsServerHelper().getEventLogger().offer(ClusterStateUpdatedEvent.of(prevState, newState));
            prevState = newState;
        }
    }
}
