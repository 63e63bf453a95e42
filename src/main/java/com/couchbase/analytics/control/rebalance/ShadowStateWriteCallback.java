/*
 * Captures the DCP state of a shadow dataset before it is rebalanced and passes its maximum to
 * later steps through the metadata provider property "_internal.ShadowState". It locks the
 * dataset's bucket, reads the state for that one dataset, and when the state is not exact either
 * refuses with a conflict error or, if the bucket is gone from KV and not external, invalidates
 * the state. Datasets that are not shadow datasets are skipped, and afterRebalance does nothing.
 */
package com.couchbase.analytics.control.rebalance;

import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.CBMetadataLockUtil;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.metadata.ShadowDataset;
import com.couchbase.analytics.runtime.AggregatedShadowState;
import com.couchbase.analytics.util.DcpUtil;
import com.couchbase.analytics.util.LoggingUtil;
import com.couchbase.client.dcp.state.SessionState;

import java.io.Serializable;
import java.util.Collections;

import org.apache.asterix.active.ActivityState;
import org.apache.asterix.active.IActiveEntityEventsListener;
import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.metadata.utils.DatasetUtil;
import org.apache.asterix.rebalance.IDatasetRebalanceCallback;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShadowStateWriteCallback implements IDatasetRebalanceCallback {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Overwritten on each beforeRebalance call for a shadow dataset; afterRebalance does not read
     * it.
     */
    private AggregatedShadowState stateBefore;

    @Override
    public void beforeRebalance(MetadataProvider metadataProvider, Dataset source, Dataset target,
            IHyracksClientConnection hcc) throws HyracksDataException {
        if (!(source instanceof ShadowDataset)) {
            LOGGER.debug("beforeRebalance: source is not a shadow dataset. nothing to do...");
            return;
        }
        LOGGER.info("beforeRebalance: taking a copy of the dcp state from source ({})", source.getNodeGroupName());
        try {
            ShadowDataset sourceShadowDataset = (ShadowDataset) source;
            final IMetadataLockManager lockManager =
                    metadataProvider.getApplicationContext().getMetadataLockManager();
            CBMetadataLockUtil lockUtil = (CBMetadataLockUtil)
                    metadataProvider.getApplicationContext().getMetadataLockUtil();
            // The bucket lock is taken before reading bucket metadata and DCP state and is added
            // to the provider's lock list, which this method does not release.
            lockUtil.lockBucket(lockManager, metadataProvider.getLocks(),
                    sourceShadowDataset.getBucketDataverseName(),
                    sourceShadowDataset.getBucketLinkName(),
                    sourceShadowDataset.getBucketName());
            Bucket bucket = CBMetadataUtil.getBucketOrThrow(metadataProvider.getMetadataTxnContext(),
                    sourceShadowDataset.getBucketDataverseName(),
                    sourceShadowDataset.getBucketLinkName(), sourceShadowDataset.getBucketName());
            // Reads with an empty session state and the dataset's collection id, using 0 when it
            // has none.
            stateBefore = DcpUtil.retrieveDcpState(bucket, metadataProvider,
                    Collections.singletonList(sourceShadowDataset), SessionState.empty(),
                    sourceShadowDataset.getCollectionId().orElse(0));
            if (!stateBefore.isExact()) {
                ActiveNotificationHandler activeHandler = (ActiveNotificationHandler)
                        metadataProvider.getApplicationContext().getActiveNotificationHandler();
                IActiveEntityEventsListener listener =
                        activeHandler.getListener(bucket.getActiveEntityId());
                // A listener that is not stopped means the bucket is still ingesting, so the state
                // may become exact and the caller is told to retry later.
                if (listener != null && listener.getState() != ActivityState.STOPPED) {
                    LOGGER.info("Bucket {} is connected and is catching up.. try again later", bucket);
                    throw new AnalyticsHyracksException(ErrorCode.PARTITION_DCP_STATE_CONFLICT,
                            new Serializable[] { stateBefore.diff(), "Try again later" });
                }
                // An external bucket or one still in KV cannot be settled here; the error names
                // both ways out, connecting the link or dropping the dataset.
                if (bucket.isExternal() || bucket.existsInKv(metadataProvider)) {
                    LOGGER.warn("Bucket {} is not connected... Manual intervention needed", bucket);
                    throw new AnalyticsHyracksException(ErrorCode.PARTITION_DCP_STATE_CONFLICT,
                            new Serializable[] { stateBefore.diff(), "Connect the link: " + Link.getFullyQualifiedDisplayName(
                            bucket.getDataverseName(), bucket.getLinkName()) + " or drop the dataset: " +
                            DatasetUtil.getFullyQualifiedDisplayName(sourceShadowDataset) });
                }
                LOGGER.info("Bucket {} doesn't exist in KV anymore... nullifying its DCP state", bucket);
                // With the bucket gone from KV there is nothing to catch up with, so the maximum
                // state is invalidated and the rebalance continues.
                stateBefore.max().invalidate();
            }
            // Stored whether the state was exact or invalidated, so later steps always find the
            // property for a shadow dataset.
            metadataProvider.setProperty("_internal.ShadowState", stateBefore.max());
            LOGGER.log(LoggingUtil.CustomLevel.DCPDEBUG,
                    "beforeRebalance: dcp state found in source is exact: {} and has max {}", stateBefore.isExact(),
                    stateBefore.max());
        } catch (Exception e) {
            // Every failure, including the conflict errors above, leaves this method as a
            // HyracksDataException.
            throw HyracksDataException.create(e);
        }
    }

    @Override
    public void afterRebalance(MetadataProvider metadataProvider, Dataset source, Dataset target,
            IHyracksClientConnection hcc) throws HyracksDataException {
        // no op
    }
}
