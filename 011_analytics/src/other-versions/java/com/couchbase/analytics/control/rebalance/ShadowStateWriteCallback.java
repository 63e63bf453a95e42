/*
 * Decides, before a shadow dataset moves to another node group, whether its recorded DCP state can
 * be carried over. It locks the dataset's bucket, reads the DCP state kept for the source and
 * checks whether it is exact. If not, onlyInconsequentialDifferences compares the min and max
 * states with the live sequence numbers fetched from KV. If the difference still matters, it
 * throws PARTITION_DCP_STATE_CONFLICT, or returns false without throwing when the target nodes
 * include every source node. The chosen max state is stored as a MetadataProvider property, and
 * afterRebalance does nothing.
 */
package com.couchbase.analytics.control.rebalance;

import com.couchbase.analytics.adapter.ConnectionNameGeneratorFactory;
import com.couchbase.analytics.adapter.CouchbaseConnectorFactory;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.lang.IngestionJobUtil;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.CBMetadataLockUtil;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.CbLinkReference;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.metadata.ShadowDataset;
import com.couchbase.analytics.runtime.AggregatedShadowState;
import com.couchbase.analytics.runtime.DcpBucketState;
import com.couchbase.analytics.util.DcpUtil;
import com.couchbase.analytics.util.LoggingUtil;
import com.couchbase.client.dcp.Client;
import com.couchbase.client.dcp.state.SessionState;

import it.unimi.dsi.fastutil.shorts.Short2ObjectRBTreeMap;

import java.util.Collections;
import java.util.function.Function;

import org.apache.asterix.active.ActivityState;
import org.apache.asterix.active.IActiveEntityEventsListener;
import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.metadata.entities.NodeGroup;
import org.apache.asterix.metadata.utils.DatasetUtil;
import org.apache.asterix.rebalance.IDatasetRebalanceCallback;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShadowStateWriteCallback implements IDatasetRebalanceCallback {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public boolean canRebalance(MetadataProvider metadataProvider, Dataset source, Dataset target,
            IHyracksClientConnection hcc) throws HyracksDataException {
        // Non-shadow datasets carry no DCP state, so the rebalance is allowed at once without
        // taking any lock.
        if (!(source instanceof ShadowDataset)) {
            LOGGER.debug("beforeRebalance: source is not a shadow dataset. nothing to do...");
            return true;
        }
        LOGGER.info("beforeRebalance: taking a copy of the dcp state from source ({})", source.getNodeGroupName());
        // Only the exact-state, inconsequential-difference and bucket-gone branches set this to
        // true, so the two safeToSkip paths return false instead of throwing.
        boolean okToProceed = false; // fail by default
        try {
            ShadowDataset sourceShadowDataset = (ShadowDataset) source;
            // lock the bucket before reading its dcp state from metadata
            IMetadataLockManager lockManager = metadataProvider.getApplicationContext().getMetadataLockManager();
            CBMetadataLockUtil lockUtil =
                    (CBMetadataLockUtil) metadataProvider.getApplicationContext().getMetadataLockUtil();
            // The lock is added to the provider's lock list and is not released in this method.
            lockUtil.lockBucket(lockManager, metadataProvider.getLocks(), sourceShadowDataset.getBucketDataverseName(),
                    sourceShadowDataset.getBucketLinkName(), sourceShadowDataset.getBucketName());
            MetadataTransactionContext mdTxnCtx = metadataProvider.getMetadataTxnContext();
            final Bucket bucket = CBMetadataUtil.getBucketOrThrow(mdTxnCtx, sourceShadowDataset.getBucketDataverseName(),
                    sourceShadowDataset.getBucketLinkName(), sourceShadowDataset.getBucketName());
            // A dataset with no collection id uses collection 0, and the same id is passed to the
            // live-state fetch in onlyInconsequentialDifferences.
            final int cid = sourceShadowDataset.getCollectionId().orElse(0);
            // The aggregate gives min and max states plus isExact; when isExact is false, the
            // states go on to the closer per-vbucket comparison.
            AggregatedShadowState stateBefore = DcpUtil.retrieveDcpState(bucket, metadataProvider,
                    Collections.singletonList(sourceShadowDataset), SessionState.empty(), cid);
            if (!stateBefore.isExact()) {
                // is the difference consequential?
                if (!onlyInconsequentialDifferences(bucket, sourceShadowDataset, metadataProvider, mdTxnCtx,
                        stateBefore, cid)) {
                    /*
                     * state is not exact; the failure is skipped (without allowing the rebalance) when the target
                     * nodes include all of the source nodes.
                     */

                    NodeGroup sourceNg =
                            MetadataManager.INSTANCE.getNodegroup(mdTxnCtx, source.getNodeGroupName());
                    NodeGroup targetNg =
                            MetadataManager.INSTANCE.getNodegroup(mdTxnCtx, target.getNodeGroupName());
                    // Example: source nodes {nc1, nc2} and target {nc1, nc2, nc3} give true, so
                    // the conflict is only logged and false is returned; a target of {nc1, nc3}
                    // gives false, so the exception is thrown.
                    boolean safeToSkip = targetNg.getNodeNames().containsAll(sourceNg.getNodeNames());

                    ActiveNotificationHandler activeHandler =
                            (ActiveNotificationHandler) metadataProvider.getApplicationContext()
                                    .getActiveNotificationHandler();
                    IActiveEntityEventsListener listener = activeHandler.getListener(bucket.getActiveEntityId());
                    // Any state other than STOPPED counts as still running; a null listener falls
                    // through to the KV-existence check.
                    if (listener != null && listener.getState() != ActivityState.STOPPED) {
                        /*
                         * the analytics feed is still running and catching up; the caller should try again later
                         */
                        final AnalyticsHyracksException ex = new AnalyticsHyracksException(
                                ErrorCode.PARTITION_DCP_STATE_CONFLICT,
                                DatasetUtil.getFullyQualifiedDisplayName(source), stateBefore.diff(),
                                "Try again later");
                        LOGGER.warn("Bucket {} is connected and is catching up.. try again later to resolve {}",
                                bucket.getFullyQualifiedDisplayName(), ex.getMessage());
                        if (!safeToSkip) {
                            throw ex;
                        }
                    } else {
                        // External buckets never take the invalidate path, so for them a stopped
                        // feed always leads to the manual-intervention branch.
                        if (!(bucket.isExternal()) && !bucket.existsInKv(metadataProvider)) {
                            /*
                             * the source bucket no longer exists in KV: invalidate its dcp state and proceed
                             */
                            LOGGER.info("Bucket {} doesn't exist in KV anymore... nullifying its DCP state",
                                    bucket.getFullyQualifiedDisplayName());
                            stateBefore.max().invalidate();
                            okToProceed = true;
                        } else {
                            /*
                             * bucket is not connected (and bucket still exists in KV): manual intervention is needed
                             */
                            final AnalyticsHyracksException ex = new AnalyticsHyracksException(
                                    ErrorCode.PARTITION_DCP_STATE_CONFLICT,
                                    DatasetUtil.getFullyQualifiedDisplayName(source), stateBefore.diff(),
                                    "Connect the link: "
                                            + Link.getFullyQualifiedDisplayName(bucket.getDataverseName(),
                                                    bucket.getLinkName())
                                            + " or drop the analytics collection: "
                                            + DatasetUtil.getFullyQualifiedDisplayName(source));
                            LOGGER.warn("Bucket {} is not connected... Manual intervention needed to resolve {}",
                                    bucket.getFullyQualifiedDisplayName(), ex.getMessage());
                            if (!safeToSkip) {
                                throw ex;
                            }
                        }
                    }
                } else {
                    okToProceed = true;
                }
            } else {
                okToProceed = true;
            }
            // This runs on every path that does not throw, including the safeToSkip paths that
            // return false.
            metadataProvider.setProperty("_internal.ShadowState", stateBefore.max());
            LOGGER.log(LoggingUtil.CustomLevel.DCPDEBUG,
                    "beforeRebalance: dcp state found for {} is exact: {} and has max {}",
                    DatasetUtil.getFullyQualifiedDisplayName(source), stateBefore.isExact(), stateBefore.max());
        } catch (Exception e) {
            // Every exception, including the conflict exceptions thrown above and lock or metadata
            // failures, leaves as a HyracksDataException.
            throw HyracksDataException.create(e);
        }
        return okToProceed;
    }

    /**
     * Returns true only when, for every vbucket, min and max share a uuid and any seqno gap is
     * covered by both states and both snapshot ends reaching the live KV seqno. It returns false
     * when the bucket is missing in KV.
     */
    private boolean onlyInconsequentialDifferences(Bucket bucket, ShadowDataset dataset,
            MetadataProvider metadataProvider, MetadataTransactionContext mdTxnCtx, AggregatedShadowState stateBefore,
            int cid)
            throws AlgebricksException, HyracksDataException {
        ICcApplicationContext appCtx = metadataProvider.getApplicationContext();
        CbLinkReference linkRef = CBMetadataUtil.asCbLinkReference(CBMetadataUtil.getLinkReference(mdTxnCtx,
                bucket.getFullyQualifiedName().getLink(), appCtx));
        // Uses a non-streaming client named for the REBALANCE component; it serves only the
        // one-off state fetch below.
        Client client = CouchbaseConnectorFactory.newNonStreamingClient(bucket.getBucketName(), appCtx,
                ConnectionNameGeneratorFactory.from(bucket, ConnectionNameGeneratorFactory.Component.REBALANCE),
                linkRef);
        final SessionState currentState;
        try {
            // Fetches the live state for just this collection id; both callbacks are
            // ackAndRelease, and the two false flags are passed as they stand.
            currentState = DcpUtil.fetchCurrentState(client, CouchbaseConnectorFactory::ackAndRelease,
                    CouchbaseConnectorFactory::ackAndRelease, false, false, new int[] { cid });
        } catch (HyracksDataException e) {
            // A missing bucket returns false rather than throwing, so the caller then reaches its
            // own KV-existence check and can invalidate the state.
            if (e.matches(ErrorCode.CB_BUCKET_DOES_NOT_EXIST)) {
                return false;
            }
            throw e;
        }
        DcpBucketState min = stateBefore.min();
        DcpBucketState max = stateBefore.max();
        Short2ObjectRBTreeMap<String> map = new Short2ObjectRBTreeMap<>();
        // The vbucket count comes from the live state, not from the stored min and max states.
        for (short vbucket = 0; vbucket < currentState.getNumOfPartitions(); vbucket++) {
            // A uuid disagreement for any vbucket is never tolerated, whatever the sequence
            // numbers are.
            if (min.getUuid(vbucket) != max.getUuid(vbucket)) {
                return false; // uuid mismatches are a problem.
            }
            final long seqnoInMaster = currentState.getCollectionState(cid).getSeqno(vbucket);
            long minSeq = min.getSeq(vbucket);
            long maxSeq = max.getSeq(vbucket);
            // Example with master seqno 100: min 90 and max 100 fail because min is behind. Min
            // 100 and max 105, with both snapshot ends at least 100, is tolerated and recorded as
            // "100-105:100".
            if (minSeq != maxSeq) {
                /*
                 * sequence number mismatches are insignificant only if both states, and their snapshot ends, have
                 * reached the current sequence number in the master
                 */
                if (minSeq < seqnoInMaster || maxSeq < seqnoInMaster
                        || min.getSnapshotEndSeq(vbucket) < seqnoInMaster
                        || max.getSnapshotEndSeq(vbucket) < seqnoInMaster) {
                    return false; // unresolved diff
                }
                // The red-black tree map keeps vbuckets in ascending order, so the log lists them
                // sorted.
                map.put(vbucket, minSeq + "-" + maxSeq + ":" + seqnoInMaster);
            }
        }
        StringBuilder buf = new StringBuilder();
        // Appends the collected vbucket entries to buf, only for the debug message below.
        IngestionJobUtil.consolidateAppendVbucketStates(map.keySet().iterator(), map, Function.identity(), buf);
        LOGGER.debug("disregarding insignificant seqno differences for {} (vbucket(s):[min-max:master): {}",
                dataset.getDatasetFullyQualifiedName(), buf);
        return true;
    }

    /**
     * Nothing to do after the move; all checks and state capture happen in canRebalance.
     */
    @Override
    public void afterRebalance(MetadataProvider metadataProvider, Dataset source, Dataset target,
            IHyracksClientConnection hcc) throws HyracksDataException {
    }
}
