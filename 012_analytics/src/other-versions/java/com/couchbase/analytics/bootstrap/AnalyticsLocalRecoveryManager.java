/*
 * Extends the base local recovery so that, after the usual recovery, every non-metadata dataset
 * partition ends with its primary and secondary LSM indexes agreeing on one last component id.
 * startLocalRecovery opens an index for each local resource, groups the indexes by dataset and
 * partition, and passes each group to recover, closing everything it opened even when recovery
 * throws. recover first realigns the primary's checkpoint with the primary's disk components, then
 * compares each secondary checkpoint with it. On any mismatch, getRollbackPoint picks a component
 * id that every index can reach, and rollback destroys newer components and rewrites each
 * checkpoint.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.adapter.ShadowStatesRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.asterix.app.nc.RecoveryManager;
import org.apache.asterix.common.api.IDatasetLifecycleManager;
import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.dataflow.DatasetLocalResource;
import org.apache.asterix.common.exceptions.ACIDException;
import org.apache.asterix.common.metadata.MetadataIndexImmutableProperties;
import org.apache.asterix.common.storage.IIndexCheckpointManager;
import org.apache.asterix.common.storage.IIndexCheckpointManagerProvider;
import org.apache.asterix.common.storage.IndexCheckpoint;
import org.apache.asterix.common.storage.ResourceReference;
import org.apache.asterix.common.transactions.ITransactionSubsystem;
import org.apache.hyracks.api.application.INCServiceContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMDiskComponent;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIndex;
import org.apache.hyracks.storage.am.lsm.common.impls.LSMComponentId;
import org.apache.hyracks.storage.common.LocalResource;
import org.apache.hyracks.util.file.FileUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Disk component lists are treated as newest-first: index 0 holds the most recent component, and
 * rollback removes from the head while max ids exceed the target.
 */
public class AnalyticsLocalRecoveryManager extends RecoveryManager {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * ROLLBACK refuses to cut through a component whose id range spans the target; CLEAN_UP
     * destroys such a component anyway.
     */
    private enum RollbackType {
        ROLLBACK,
        CLEAN_UP
    }

    public AnalyticsLocalRecoveryManager(INCServiceContext serviceCtx, ITransactionSubsystem txnSubsystem) {
        super(serviceCtx, txnSubsystem);
    }

    /**
     * In addition to the normal local recovery, This also performs a rollback for indexes that don't have a common
     * most recent disk component.
     */
    @Override
    public void startLocalRecovery(Set<Integer> partitions) throws IOException, ACIDException {
        // The base recovery runs to completion first, so the alignment below only sees what that
        // recovery left on disk.
        super.startLocalRecovery(partitions);

        // locate indexes to be checked
        IDatasetLifecycleManager datasetLifecycleManager = appCtx.getDatasetLifecycleManager();
        // Every registered resource is loaded here, not only those in the given partitions set.
        Map<Long, LocalResource> resourcesMap = localResourceRepository.loadAndGetAllResources();
        List<LocalResource> openedResources = new ArrayList<>();
        Map<DatasetPartitionId, List<ILSMIndex>> datasetPartitions = new HashMap<>();
        try {
            for (LocalResource resource : resourcesMap.values()) {
                DatasetLocalResource lr = (DatasetLocalResource) resource.getResource();
                // Metadata datasets are never grouped, opened or rolled back by this pass.
                if (MetadataIndexImmutableProperties.isMetadataDataset(lr.getDatasetId())) {
                    // exclude metadata
                    continue;
                }
                DatasetPartitionId datasetPartitionId = new DatasetPartitionId(lr.getDatasetId(), lr.getPartition());
                List<ILSMIndex> indexes = datasetPartitions.computeIfAbsent(datasetPartitionId, k -> new ArrayList<>());
                // An index already registered with the lifecycle manager is reused; otherwise one
                // is created from the local resource and registered under the same path before it
                // is opened.
                ILSMIndex index = (ILSMIndex) datasetLifecycleManager.get(resource.getPath());
                if (index == null) {
                    index = (ILSMIndex) lr.createInstance(serviceCtx);
                    datasetLifecycleManager.register(resource.getPath(), index);
                }
                datasetLifecycleManager.open(resource.getPath());
                // A resource is recorded only after open succeeds, so the finally block closes
                // exactly the resources that were opened.
                openedResources.add(resource);
                indexes.add(index);
            }

            for (Map.Entry<DatasetPartitionId, List<ILSMIndex>> datasetPartition : datasetPartitions.entrySet()) {
                // Each dataset partition is aligned independently; a failure in one group stops
                // the loop, and later groups are not processed.
                recover(datasetPartition.getValue());
            }
        } finally {
            // close all opened resources
            for (LocalResource r : openedResources) {
                // Closing happens on both success and failure so no index stays open after
                // recovery.
                datasetLifecycleManager.close(r.getPath());
            }
        }
    }

    /**
     * Runs two phases for one dataset partition: it repairs a primary checkpoint left inconsistent
     * by an interrupted rollback, then rolls all indexes back to a shared point if any secondary
     * checkpoint differs from the primary's.
     */
    private void recover(List<ILSMIndex> datasetPartitionIndexes) throws HyracksDataException {
        IIndexCheckpointManagerProvider indexCheckpointManagerProvider = ((INcApplicationContext) serviceCtx
                .getApplicationContext()).getIndexCheckpointManagerProvider();

        // Fix any incomplete inner rollback functions
        // it's possible that an innter rollback to fail thus the primary index checkpoint does not match any components
        // if so, correct the value in the checkpoint file using the current disk components
        ILSMIndex primaryIndex = getPrimary(datasetPartitionIndexes);
        ResourceReference ref = resourceReference(primaryIndex);
        IIndexCheckpointManager indexCheckpointManager = indexCheckpointManagerProvider.get(ref);
        IndexCheckpoint latestPrimaryCheckpoint = getLatestCheckpoint(indexCheckpointManagerProvider, primaryIndex);
        List<ILSMDiskComponent> primaryDiskComponents = primaryIndex.getDiskComponents();
        // With no primary components on disk, the checkpoint can only be valid if it holds the
        // empty-index id.
        if (primaryDiskComponents.isEmpty()) {
            clearLastComponentId(indexCheckpointManager, latestPrimaryCheckpoint, primaryIndex);
        } else {
            // The newest component's max id is what the checkpoint should match, for example
            // components with max ids 12, 9 and 5 give 12.
            long lastDiskId = primaryDiskComponents.get(0).getId().getMaxId();
            // A checkpoint ahead of the disk, say 15 against 12, means components were already
            // destroyed but the checkpoint was never lowered, which is the state rollback leaves
            // if it stops between destroying components and calling setLastComponentId.
            if (latestPrimaryCheckpoint.getLastComponentId() > lastDiskId) {
                LOGGER.warn(
                        "Completing an incomplete full rollback... Updating last component id in checkpoint file of"
                                + " {} from {} to {}",
                        primaryIndex, latestPrimaryCheckpoint.getLastComponentId(), lastDiskId);
                indexCheckpointManager.setLastComponentId(lastDiskId);
            } else if (latestPrimaryCheckpoint.getLastComponentId() < lastDiskId) {
                // the previous attempt updated the checkpoint file but was unable to delete the components
                LOGGER.warn("Completing an incomplete rollback... Rollback updated the checkpoint file but some"
                        + " components are still on disk");
                // A checkpoint behind the disk, say 9 against 12, means newer components survived;
                // CLEAN_UP removes every component whose max id exceeds 9, even one spanning 9.
                rollback(indexCheckpointManagerProvider, primaryIndex, latestPrimaryCheckpoint.getLastComponentId(),
                        RollbackType.CLEAN_UP);
            }
        }

        // refresh primary checkpoint
        latestPrimaryCheckpoint = indexCheckpointManager.getLatest();

        // The refreshed checkpoint is the reference every secondary must match, and it also seeds
        // the minimum.
        long lastPrimaryId = latestPrimaryCheckpoint.getLastComponentId();
        long minumumLastSecondaryId = lastPrimaryId;

        // Check if indexes need to be rolled back to ensure the same rollback point is shared among all indexes
        boolean needRollback = false;
        for (int i = 0; i < datasetPartitionIndexes.size(); i++) {

            if (datasetPartitionIndexes.get(i).isPrimaryIndex()) {
                continue;
            }

            IndexCheckpoint latsetSecondaryCheckpoint =
                    getLatestCheckpoint(indexCheckpointManagerProvider, datasetPartitionIndexes.get(i));
            // Once a mismatch is seen, every later secondary also feeds the minimum; earlier ones
            // equal the primary id, which already seeds it. For primary 10 and secondaries 10, 8,
            // 12, the minimum becomes 8.
            if (needRollback || latsetSecondaryCheckpoint.getLastComponentId() != lastPrimaryId) {
                needRollback = true;
                minumumLastSecondaryId =
                        Long.min(minumumLastSecondaryId, latsetSecondaryCheckpoint.getLastComponentId());
            }
        }

        if (needRollback) {
            LOGGER.warn("Detected a need to rollback all indexes at least upto component Id {}",
                    minumumLastSecondaryId);
            // The minimum is only an upper bound; the actual point may be older, down to the
            // empty-index id.
            long rollbackId = getRollbackPoint(datasetPartitionIndexes, minumumLastSecondaryId);
            // we need to rollback all indexes
            for (int i = 0; i < datasetPartitionIndexes.size(); i++) {
                // The primary is rolled back together with the secondaries, using the same id.
                rollback(indexCheckpointManagerProvider, datasetPartitionIndexes.get(i), rollbackId,
                        RollbackType.ROLLBACK);
            }
        }
    }

    /**
     * Reads the newest checkpoint of any index, primary or secondary, via the identifier-based
     * reference.
     */
    private IndexCheckpoint getLatestCheckpoint(IIndexCheckpointManagerProvider indexCheckpointManagerProvider,
                                                ILSMIndex index) throws HyracksDataException {
        ResourceReference secondaryRef = resourceReference(index);
        IIndexCheckpointManager secondaryCheckpointManager = indexCheckpointManagerProvider.get(secondaryRef);
        return secondaryCheckpointManager.getLatest();
    }

    /**
     * Resets the primary checkpoint to the empty-index id, writing only when the stored value
     * differs, so a consistent checkpoint is left untouched.
     */
    private void clearLastComponentId(IIndexCheckpointManager indexCheckpointManager,
                                      IndexCheckpoint latestPrimaryCheckpoint, ILSMIndex primaryIndex)
            throws HyracksDataException {
        // clear the last component id in case no components exist
        if (latestPrimaryCheckpoint.getLastComponentId() != LSMComponentId.EMPTY_INDEX_LAST_COMPONENT_ID.getMaxId()) {
            LOGGER.warn("Completing an incomplete full rollback... Updating last component id in checkpoint file of"
                            + " {} from {} to {}", primaryIndex, latestPrimaryCheckpoint.getLastComponentId(),
                    LSMComponentId.EMPTY_INDEX_LAST_COMPONENT_ID.getMaxId());
            indexCheckpointManager.setLastComponentId(LSMComponentId.EMPTY_INDEX_LAST_COMPONENT_ID.getMaxId());
        }
    }

    /**
     * Returns the first index in the list that reports itself primary.
     */
    private static ILSMIndex getPrimary(List<ILSMIndex> indexes) {
        for (int i = 0; i < indexes.size(); i++) {
            if (indexes.get(i).isPrimaryIndex()) {
                // found primary index
                return indexes.get(i);
            }
        }
        // A partition group without a primary aborts the whole recovery pass; the caller's finally
        // block still closes the opened indexes.
        throw new ACIDException("Primary index not found");
    }

    /**
     * Walks the primary's components from newest to oldest and returns the max id of the first one
     * at or below maximumAllowedId that has stored shadow state and that no secondary component
     * straddles; otherwise it returns the empty-index id.
     */
    private long getRollbackPoint(List<ILSMIndex> indexes, long maximumAllowedId) throws HyracksDataException {
        ILSMIndex primary = getPrimary(indexes);

        List<ILSMDiskComponent> diskComponents = primary.getDiskComponents();
        ArrayBackedValueStorage dcpState = new ArrayBackedValueStorage();
        for (int i = 0; i < diskComponents.size(); i++) {
            ILSMDiskComponent next = diskComponents.get(i);
            // Newer components are skipped, and once one qualifies, older ones are tried in turn
            // if secondaries block it.
            if (next.getId().getMaxId() <= maximumAllowedId) {
                // found most recent disk component that can be rolled back to,
                // check if we have state for it
                if (!hasDcpState(next, dcpState)) {
                    // Missing state on a candidate ends the search immediately with the
                    // empty-index id rather than trying older components.
                    LOGGER.warn("The most recent possible primary index component doesn't have a DCP state.. rolling"
                            + " back all indexes to {}", LSMComponentId.EMPTY_INDEX_LAST_COMPONENT_ID.getMaxId());
                    return LSMComponentId.EMPTY_INDEX_LAST_COMPONENT_ID.getMaxId();
                }

                long max = next.getId().getMaxId();
                boolean foundRollbackPoint = true;
                // Only secondaries are tested, since the candidate is itself a primary component
                // boundary.
                for (ILSMIndex index : indexes) {
                    if (!index.isPrimaryIndex() && !canRollbackTo(index, max)) {
                        foundRollbackPoint = false;
                        break;
                    }
                }

                if (foundRollbackPoint) {
                    LOGGER.warn("Found a shared rollback point to component id {}", max);
                    return max;
                }
            }
        }

        // Reached when no primary component is at or below the bound, or every candidate was
        // blocked by a secondary.
        LOGGER.warn("Couldn't find a sutiable rollback point.. rolling back all indexes to {}",
                LSMComponentId.EMPTY_INDEX_LAST_COMPONENT_ID.getMaxId());
        return LSMComponentId.EMPTY_INDEX_LAST_COMPONENT_ID.getMaxId();
    }

    /**
     * Reads the component metadata entry under the shadow-state key into the supplied storage; a
     * non-empty value counts as state being present.
     */
    private boolean hasDcpState(ILSMDiskComponent component, ArrayBackedValueStorage dcpState)
            throws HyracksDataException {
        component.getMetadata().get(ShadowStatesRequest.KEY_SHADOW_STATE, dcpState);
        return dcpState.getLength() > 0;
    }

    /**
     * Scans the index's components newest first. For rollbackId 10, a component spanning 8 to 12
     * gives false, while components 11 to 14 then 5 to 9 give true at the second.
     */
    private boolean canRollbackTo(ILSMIndex index, long rollbackId) throws HyracksDataException {
        List<ILSMDiskComponent> diskComponents = index.getDiskComponents();
        for (int i = 0; i < diskComponents.size(); i++) {
            ILSMDiskComponent next = diskComponents.get(i);
            LSMComponentId id = (LSMComponentId) next.getId();
            if (id.getMaxId() <= rollbackId) {
                // found a component that ends at or before the rollback point
                return true;
            } else if (id.getMinId() <= rollbackId) {
                // rollback point is inside a merged component, can't rollback
                return false;
            }
        }

        // An index with no components, or whose components all start above rollbackId, can be
        // rolled back because every component would simply be removed.
        return true;
    }

    /**
     * Destroys components from the newest end until one ends at or below rollbackId, then writes
     * rollbackId as the index's last component id.
     */
    private void rollback(IIndexCheckpointManagerProvider indexCheckpointManagerProvider, ILSMIndex index,
                          long rollbackId, RollbackType type) throws HyracksDataException {
        LOGGER.warn("Rolling back {} to component id {}", index, rollbackId);
        ResourceReference secondaryRef = resourceReference(index);
        IIndexCheckpointManager indexCheckpointManager = indexCheckpointManagerProvider.get(secondaryRef);

        List<ILSMDiskComponent> diskComponents = index.getDiskComponents();
        while (!diskComponents.isEmpty()) {
            ILSMDiskComponent next = diskComponents.get(0);

            LSMComponentId id = (LSMComponentId) next.getId();

            // The first component ending at or below the target stops the loop; it and everything
            // older are kept.
            if (id.getMaxId() <= rollbackId) {
                break;
            } else if (type == RollbackType.ROLLBACK && id.getMinId() <= rollbackId) {
                throw new IllegalStateException("Rollback point(" + rollbackId + ") is in a merged component: " + id);
            }

            LOGGER.warn("Removing component {}", next);
            // The component is destroyed before it is dropped from the list, and removing index 0
            // lets the loop move on to the next newest.
            next.deactivateAndDestroy();
            diskComponents.remove(0);
        }

        LOGGER.warn("Updating checkpoint file for {}", index);
        // The checkpoint is written only after all newer components are gone, which is why recover
        // treats a checkpoint ahead of the disk as an unfinished rollback.
        indexCheckpointManager.setLastComponentId(rollbackId);
    }

    /**
     * The returned reference only serves as the key for finding an index's checkpoint manager, so
     * it depends solely on the index identifier.
     */
    public static ResourceReference resourceReference(ILSMIndex index) {
        // dummy partition path, only used to identify the index
        return ResourceReference.of(FileUtil.joinPath(index.getIndexIdentifier(), "DUMMY"));
    }
}
