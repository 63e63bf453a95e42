/*
 * Watches one bucket of a link and keeps that bucket's events listener in step with the bucket's
 * collections manifest. run keeps calling monitorBucketStream and retries every five seconds after
 * a failure until the thread is interrupted. Each update goes through onTerseBucketUpdate, which
 * drops stale revisions and then calls refreshBucketManifest. That method fetches the current
 * manifest and then forces a reconnect, hands the manifest to the listener, or reconnects the
 * bucket when the link is active. The last uid, epoch and revision are written only after a
 * refresh finishes, so a refresh that throws is tried again on the next changed update.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.bootstrap.IAnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.ITerseBucket;
import com.couchbase.analytics.common.metadata.BucketFullyQualifiedName;
import com.couchbase.analytics.external.ICbLinkReference;
import com.couchbase.analytics.lang.IngestionJobUtil;
import com.couchbase.analytics.util.LinkUtil;
import com.couchbase.client.dcp.message.CollectionsManifest;

import java.util.concurrent.TimeUnit;

import org.apache.asterix.active.EntityId;
import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.bootstrap.MetadataBuiltinEntities;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BucketManifestMonitor implements Runnable {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ICcApplicationContext appCtx;
    private final ICbLinkReference linkRef;
    private final String bucket;
    private final EntityId activeEntityId;
    /**
     * All three start at zero, so the first update with a nonzero epoch or manifest uid always
     * triggers a refresh.
     */
    private long lastManifestUid;
    private long lastRev;
    private long lastRevEpoch;

    public BucketManifestMonitor(ICbLinkReference linkRef, String bucket, ICcApplicationContext appCtx) {
        this.linkRef = linkRef;
        this.bucket = bucket;
        this.activeEntityId = new BucketFullyQualifiedName(linkRef.getFullyQualifiedName(), bucket).getActiveEntityId();
        this.appCtx = appCtx;
    }

    @Override
    public void run() {
        Thread.currentThread()
                .setName(LinkUtil.toCanonicalForm(linkRef.getFullyQualifiedName(), bucket) + " manifest monitor");
        // The interrupt flag is the only way out of this loop; a normal return from
        // monitorBucketStream just starts another call.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                linkRef.monitorBucketStream(bucket, this::onTerseBucketUpdate);
            } catch (Exception ex) {
                // If the failure came with an interrupt, the loop exits at once rather than
                // sleeping.
                if (!Thread.currentThread().isInterrupted()) {
                    LOGGER.info("ignoring exception monitoring bucket stream; will retry: {}", String.valueOf(ex));
                    LOGGER.debug("ignoring exception monitoring bucket stream; will retry", ex);
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException e) {
                        // Restores the flag cleared by sleep so the while condition sees it and
                        // the loop ends.
                        Thread.currentThread().interrupt();
                    }
                } else {
                    break;
                }
            }
        }
        LOGGER.info("{} interrupted; exiting...", Thread.currentThread().getName());
    }

    private void onTerseBucketUpdate(ITerseBucket value) throws HyracksDataException {
        // A revision change alone is ignored. With epoch 3, rev 10 and uid 5 stored, an update of
        // (3, 12, 5) does nothing. An update of (3, 9, 6) passes this test but is skipped below
        // because rev 9 is older within the same epoch.
        if (lastRevEpoch != value.getRevEpoch() || lastManifestUid != value.getCollectionsManifestUid()) {
            if (value.getRevEpoch() < lastRevEpoch
                    || (value.getRevEpoch() == lastRevEpoch && value.getRev() < lastRev)) {
                LOGGER.info("skipping refresh with older epoch (was {} now {}) / revision (was {} now {})", lastRevEpoch,
                        value.getRevEpoch(), lastRev, value.getRev());
                return;
            }
            refreshBucketManifest(value);
        }
    }

    private void refreshBucketManifest(ITerseBucket value) throws HyracksDataException {
        CollectionsManifest manifest = ((IAnalyticsApplicationContext) appCtx).getNsServerHelper()
                .getCollectionsManifest(bucket, linkRef);
        LOGGER.info("manifest updated: {}", manifest);
        long lastSeenManifestUid = manifest.getUid();
        // Uids are compared as unsigned 64-bit values. A fetched manifest older than the uid the
        // stream announced aborts the refresh and leaves the stored state unchanged.
        if (Long.compareUnsigned(manifest.getUid(), value.getCollectionsManifestUid()) < 0) {
            throw new IllegalStateException("failed to retrieve updated manifest (want: "
                    + IngestionJobUtil.encodeManifestUid(value.getCollectionsManifestUid()) + " but got: "
                    + IngestionJobUtil.encodeManifestUid(lastSeenManifestUid) + ")");
        }
        // notify the bucket events listener of the collection manifest update
        final ActiveNotificationHandler notificationHandler =
                (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
        final BucketEventsListener listener =
                (BucketEventsListener) notificationHandler.getListener(activeEntityId);
        // The lastRevEpoch > 0 test keeps the first update after start, which moves from the
        // initial 0, on the normal refresh path. So 0→2 refreshes, while a later 2→3 forces a
        // reconnect.
        if (value.getRevEpoch() > lastRevEpoch && lastRevEpoch > 0) {
            LOGGER.info("forcing reconnect on local cluster quorum failover (revEpoch {} -> {})", lastRevEpoch,
                    value.getRevEpoch());
            // The listener is null when none is registered for this bucket's entity id. A null
            // listener or a false result falls back to the link-activity check.
            if (listener != null && listener.forceReconnect()) {
                LOGGER.info("{} reconnected on quorum failover", listener);
            } else if (isLinkActive()) {
                // also may have reconnected dangling shadows; attempt to re/connect
                LOGGER.info("need to restart bucket listener {} if we have reconnected dangling shadows " + "due to quorum"
                        + " failover", listener);
                reconnectBucket();
            }
        } else if (listener != null && listener.refreshManifest(manifest)) {
            LOGGER.info("manifest refreshed on {}", listener);
        } else if (isLinkActive()) {
            // may have re-created dangling shadows; attempt to re/connect
            LOGGER.info("need to restart bucket {}.{} listener {} if we have reconnected dangling shadows " + "due to {}",
                    linkRef.getFullyQualifiedDisplayName(), bucket, listener, manifest);
            reconnectBucket();
        } else {
            LOGGER.info("disregarding manifest update on listener {} and no active links on bucket {}.{}", listener,
                    linkRef.getFullyQualifiedDisplayName(), bucket);
        }
        // Stores the fetched manifest's uid, which the check above guarantees is at least the
        // announced uid.
        lastManifestUid = manifest.getUid();
        lastRevEpoch = value.getRevEpoch();
        lastRev = value.getRev();
    }

    /**
     * For a local link, any active local link on the same bucket counts; other link types check
     * only this link. The transaction is committed in finally on every path, and any exception is
     * wrapped.
     */
    private boolean isLinkActive() throws HyracksDataException {
        try {
            MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
            try {
                if (linkRef.getLink().getType() == Link.LinkType.CB_LOCAL) {
                    return CBMetadataUtil.getLocalLinksOnBucket(mdTxnCtx, bucket).stream()
                            .anyMatch(link -> Link.isActive(link));
                } else {
                    return Link
                            .isActive(CBMetadataUtil.getLink(mdTxnCtx, linkRef.getDataverseName(), linkRef.getLinkName()));

                }
            } finally {
                MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            }
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
    }

    private void reconnectBucket() throws HyracksDataException {
        final MetadataProvider metadataProvider =
                MetadataProvider.create(appCtx, MetadataBuiltinEntities.DEFAULT_DATAVERSE);
        try {
            LinkMonitor.reconnectBucket(bucket, linkRef, (IAnalyticsCcApplicationContext) appCtx, metadataProvider);
        } catch (Exception e) {
            // The failure is logged and rethrown, so it propagates out of the update callback.
            LOGGER.info("exception trying to reconnect bucket {} for recreated shadows", bucket);
            throw HyracksDataException.create(e);
        }
    }
}
