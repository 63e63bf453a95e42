/*
 * Before a dataset is rebalanced, reads the DCP state of a shadow dataset's bucket and hands its
 * maximum to the rebalance as the metadata provider property "_internal.ShadowState". Sources that
 * are not shadow datasets return at once. If the state read is not exact, the rebalance is refused
 * while the bucket's active listener is running, or while the bucket is external or still exists
 * in KV. Otherwise the state is invalidated and passed on. Every failure in the callback leaves
 * through HyracksDataException.create, and afterRebalance does no work.
 */
package com.couchbase.analytics.control.rebalance;

import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.lang.ConnectLinkStatement;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.metadata.ShadowDataset;
import com.couchbase.analytics.runtime.AggregatedShadowState;
import com.couchbase.analytics.util.DcpUtil;
import com.couchbase.analytics.util.LoggingUtil;
import com.couchbase.client.dcp.state.SessionState;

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
     * Holds the state read by the most recent beforeRebalance on a shadow source and is
     * overwritten by each such call.
     */
    private AggregatedShadowState stateBefore;

    @Override
    public void beforeRebalance(MetadataProvider metadataProvider, Dataset source, Dataset target,
            IHyracksClientConnection hcc) throws HyracksDataException {
        if (!(source instanceof ShadowDataset)) {
            // only shadow datasets carry a DCP state
            LOGGER.debug("beforeRebalance: source is not a shadow dataset. nothing to do...");
            return;
        }

        LOGGER.info("beforeRebalance: taking a copy of the dcp state from source ({})", source.getNodeGroupName());
        try {
            ShadowDataset shadowDataset = (ShadowDataset) source;
            IMetadataLockManager lockManager = metadataProvider.getApplicationContext().getMetadataLockManager();
            // Takes the lock that ConnectLinkStatement uses for this bucket's dataverse, link and
            // name before the bucket is looked up and its state read.
            ConnectLinkStatement.lock(lockManager, metadataProvider, shadowDataset.getBucketDataverseName(),
                    shadowDataset.getBucketLinkName(), shadowDataset.getBucketName());
            Bucket bucket = CBMetadataUtil.getBucketOrThrow(metadataProvider.getMetadataTxnContext(),
                    shadowDataset.getBucketDataverseName(), shadowDataset.getBucketLinkName(),
                    shadowDataset.getBucketName());
            // The state is read for this one shadow dataset only, so exactness and the diff
            // reflect just this dataset.
            stateBefore = DcpUtil.retrieveDcpState(bucket, metadataProvider,
                    Collections.singletonList(shadowDataset), new SessionState(0, ""));

            // An exact state skips these checks and is handed on unchanged; an inexact one must be
            // resolved or the rebalance fails.
            if (!stateBefore.isExact()) {
                ActiveNotificationHandler activeEntityEventsListener =
                        (ActiveNotificationHandler) metadataProvider.getApplicationContext()
                                .getActiveNotificationHandler();
                IActiveEntityEventsListener listener =
                        activeEntityEventsListener.getListener(bucket.getActiveEntityId());
                // A registered listener in any state but STOPPED means the bucket is still
                // connected and catching up, so the rebalance fails with the state diff and asks
                // for a retry.
                if (listener != null && listener.getState() != ActivityState.STOPPED) {
                    // We need to fail the rebalance while informing the user
                    LOGGER.info("Bucket {} is connected and is catching up.. try again later", bucket);
                    throw new AnalyticsHyracksException(1, stateBefore.diff(), "Try again later");
                }

                // While the bucket is external or still exists in KV, its inexact state cannot be
                // discarded, so the user must connect the link or drop the dataset.
                if (bucket.isExternal() || bucket.existsInKv(metadataProvider)) {
                    LOGGER.warn("Bucket {} is not connected... Manual intervention needed", bucket);
                    throw new AnalyticsHyracksException(1, stateBefore.diff(),
                            "Connect the link: " + Link.getFullyQualifiedName(bucket.getDataverseName(),
                                    bucket.getLinkName()) + " or drop the dataset: "
                                    + DatasetUtil.getFullyQualifiedName(shadowDataset));
                } else {
                    LOGGER.info("Bucket {} doesn't exist in KV anymore... nullifying its DCP state", bucket);
                    // The bucket is gone from KV, so its max state is invalidated and the
                    // rebalance goes on with that invalidated state.
                    stateBefore.max().invalidate();
                }
            }

            // pass the state on to the rebalance
            metadataProvider.setProperty("_internal.ShadowState", stateBefore.max());
            LOGGER.log(LoggingUtil.CustomLevel.DCPDEBUG,
                    "beforeRebalance: dcp state found in source is exact: {} and has max {}", stateBefore.isExact(),
                    stateBefore.max());
        } catch (Exception e) {
            // Wraps the AnalyticsHyracksException thrown above, along with any lookup or lock
            // failure, so callers see the rebalance fail with a HyracksDataException.
            throw HyracksDataException.create(e);
        }
    }

    @Override
    public void afterRebalance(MetadataProvider metadataProvider, Dataset source, Dataset target,
            IHyracksClientConnection hcc) throws HyracksDataException {

    }
}
