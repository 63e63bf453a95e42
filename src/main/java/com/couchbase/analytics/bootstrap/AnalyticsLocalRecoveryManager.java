package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.adapter.ShadowStatesRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
 * After standard local recovery, reconciles each dataset partition's checkpoint files with its
 * on-disk components. The primary and every secondary index end up with one shared last component
 * id.
 */
public class AnalyticsLocalRecoveryManager extends RecoveryManager {
    /**
     * ROLLBACK refuses to cut through a merged component. CLEAN_UP deletes every component whose
     * max id exceeds the target, merged or not.
     */
    private enum RollbackType {
        ROLLBACK,
        CLEAN_UP
    }

    private static final Logger LOGGER = LogManager.getLogger();

    public AnalyticsLocalRecoveryManager(INCServiceContext serviceCtx, ITransactionSubsystem txnSubsystem) {
        super(serviceCtx, txnSubsystem);
    }

    @Override
    public void startLocalRecovery(Set<Integer> partitions) throws IOException, ACIDException {
        super.startLocalRecovery(partitions);

        // Validate checkpoints. Components might be on disk but out of sync with the checkpoint files.
        cleanUp(partitions);
    }

    @Override
    protected void cleanUp(Set<Integer> partitions) throws HyracksDataException {
        super.cleanUp(partitions);
        LOGGER.debug("performing component id cleanup for partitions {}", partitions);
        IDatasetLifecycleManager datasetLifecycleManager = appCtx.getDatasetLifecycleManager();
        // The filter accepts every resource; metadata datasets and non-local partitions are
        // filtered out in the loop.
        Map<Long, LocalResource> resourcesMap = localResourceRepository.getResources(r -> true, partitions);
        List<LocalResource> openedResources = new ArrayList<>();
        Map<DatasetPartitionId, List<ILSMIndex>> datasetPartitions = new HashMap<>();
        try {
            for (LocalResource resource : resourcesMap.values()) {
                DatasetLocalResource lr = (DatasetLocalResource) resource.getResource();
                if (MetadataIndexImmutableProperties.isMetadataDataset(lr.getDatasetId())) {
                    // ignore metadata
                    continue;
                }
                DatasetPartitionId datasetPartitionId = new DatasetPartitionId(lr.getDatasetId(), lr.getPartition());
                if (!partitions.contains(lr.getPartition())) {
                    // the partition of this dataset in not local
                    continue;
                }
                // Indexes are grouped per dataset and partition so that a primary and its
                // secondaries are reconciled together.
                List<ILSMIndex> indexes = datasetPartitions.computeIfAbsent(datasetPartitionId, key -> new ArrayList<>());
                // use the already registered instance of the index if it exists
                ILSMIndex index = (ILSMIndex) datasetLifecycleManager.get(resource.getPath());
                if (index == null) {
                    // create an instance from the local resource metadata and register it
                    index = (ILSMIndex) lr.createInstance(serviceCtx);
                    datasetLifecycleManager.register(resource.getPath(), index);
                }
                // open the index to inspect its state from its checkpoint file
                datasetLifecycleManager.open(resource.getPath());
                openedResources.add(resource);
                indexes.add(index);
            }
            for (Map.Entry<DatasetPartitionId, List<ILSMIndex>> datasetPartition : datasetPartitions.entrySet()) {
                recover(datasetPartition.getValue());
            }
        } finally {
            for (LocalResource r : openedResources) {
                datasetLifecycleManager.close(r.getPath());
            }
        }
    }

    /**
     * Partitions without a primary index are skipped. The primary checkpoint is validated against
     * its disk components first, and the secondaries are compared against the result.
     */
    private void recover(List<ILSMIndex> datasetPartitionIndexes) throws HyracksDataException {
        IIndexCheckpointManagerProvider indexCheckpointManagerProvider =
                ((INcApplicationContext) serviceCtx.getApplicationContext()).getIndexCheckpointManagerProvider();
        ILSMIndex primaryIndex = getPrimary(datasetPartitionIndexes);
        if (primaryIndex == null) {
            return;
        }
        ResourceReference ref = resourceReference(primaryIndex);
        IIndexCheckpointManager indexCheckpointManager = indexCheckpointManagerProvider.get(ref);
        IndexCheckpoint latestPrimaryCheckpoint = getLatestCheckpoint(indexCheckpointManagerProvider, primaryIndex);

        // validate the primary index checkpoint file and get the maximum allowed rollback component id
        // note: Secondary index checkpoints might not match the primary index. Thus, we might need to roll them back
        // to match the state of the primary index.
        List<ILSMDiskComponent> primaryDiskComponents = primaryIndex.getDiskComponents();
        if (primaryDiskComponents.isEmpty()) {
            clearLastComponentId(indexCheckpointManager, latestPrimaryCheckpoint, primaryIndex);
        } else {
            // Primary has disk component. Validate the last disk component id matches the checkpoint last component id
            long lastDiskId = primaryDiskComponents.get(0).getId().getMaxId();
            if (latestPrimaryCheckpoint.getLastComponentId() > lastDiskId) {
                LOGGER.warn(
                        "Completing an incomplete full rollback... Updating last component id in checkpoint file of {}"
                                + " from {} to {}",
                        primaryIndex, latestPrimaryCheckpoint.getLastComponentId(), lastDiskId);
                // last component id should match the last disk component
                indexCheckpointManager.setLastComponentId(lastDiskId);
            } else if (latestPrimaryCheckpoint.getLastComponentId() < lastDiskId) {
                // There might be some components still on disk that their ids
                // are greater than the current checkpoint id.
                LOGGER.warn(
                        "Completing an incomplete rollback... Rollback updated the checkpoint file but some"
                                + " components are still on disk");
                // Further clean up is needed. Use the checkpoint id for clean up then recompute the checkpoint values
                rollback(indexCheckpointManagerProvider, primaryIndex, latestPrimaryCheckpoint.getLastComponentId(),
                        RollbackType.CLEAN_UP);
            }
        }
        // recompute the primary checkpoint after validation
        latestPrimaryCheckpoint = indexCheckpointManager.getLatest();
        long lastPrimaryId = latestPrimaryCheckpoint.getLastComponentId();

        // The minimum never exceeds the primary id. A secondary ahead of the primary forces a
        // rollback to at most the primary id. For example, with a primary at 10 and secondaries at
        // 10, 7 and 9, the target limit is 7.
        long minumumLastSecondaryId = lastPrimaryId;
        boolean needRollback = false;
        for (int i = 0; i < datasetPartitionIndexes.size(); i++) {
            if (datasetPartitionIndexes.get(i).isPrimaryIndex()) {
                continue;
            }
            IndexCheckpoint latsetSecondaryCheckpoint =
                    getLatestCheckpoint(indexCheckpointManagerProvider, datasetPartitionIndexes.get(i));
            if (needRollback || latsetSecondaryCheckpoint.getLastComponentId() != lastPrimaryId) {
                needRollback = true;
                minumumLastSecondaryId =
                        Long.min(minumumLastSecondaryId, latsetSecondaryCheckpoint.getLastComponentId());
            }
        }
        if (needRollback) {
            LOGGER.warn("Detected a need to rollback all indexes at least upto component Id {}",
                    minumumLastSecondaryId);
            // this is the greatest component id that is acceptable in all indexes
            long rollbackId = getRollbackPoint(datasetPartitionIndexes, minumumLastSecondaryId);

            // roll back every index of the dataset partition to the shared rollback point
            for (int i = 0; i < datasetPartitionIndexes.size(); i++) {
                // Includes the primary. ROLLBACK throws if the shared point falls inside a merged
                // component of any index.
                rollback(indexCheckpointManagerProvider, datasetPartitionIndexes.get(i), rollbackId,
                        RollbackType.ROLLBACK);
            }
        }
    }

    private IndexCheckpoint getLatestCheckpoint(IIndexCheckpointManagerProvider indexCheckpointManagerProvider,
            ILSMIndex index) throws HyracksDataException {
        ResourceReference secondaryRef = resourceReference(index);
        IIndexCheckpointManager secondaryCheckpointManager = indexCheckpointManagerProvider.get(secondaryRef);
        return secondaryCheckpointManager.getLatest();
    }

    private void clearLastComponentId(IIndexCheckpointManager indexCheckpointManager,
            IndexCheckpoint latestPrimaryCheckpoint, ILSMIndex primaryIndex) throws HyracksDataException {
        // Primary has no disk components. last component id should be the empty index id
        if (latestPrimaryCheckpoint.getLastComponentId() != LSMComponentId.EMPTY_INDEX_LAST_COMPONENT_ID.getMaxId()) {
            LOGGER.warn("Completing an incomplete full rollback... Updating last component id in checkpoint file of {}"
                            + " from {} to {}", primaryIndex, latestPrimaryCheckpoint.getLastComponentId(),
                    LSMComponentId.EMPTY_INDEX_LAST_COMPONENT_ID.getMaxId());
            indexCheckpointManager.setLastComponentId(LSMComponentId.EMPTY_INDEX_LAST_COMPONENT_ID.getMaxId());
        }
    }

    /**
     * Returns the first primary found, or null after a warning.
     */
    private static ILSMIndex getPrimary(List<ILSMIndex> indexes) {
        for (ILSMIndex index : indexes) {
            if (index.isPrimaryIndex()) {
                return index;
            }
        }
        LOGGER.warn("could not find a primary index in {}; possible leaked metadata files;"
                + " will skip those indexes in local recovery", indexes);
        return null;
    }

    /**
     * Gets the largest component id in the primary index that has dcp state and is less than or equal to the
     * {@code maximumAllowedId}
     *
     * @param indexes
     * @param maximumAllowedId
     * @return the rollback component id
     * @throws HyracksDataException
     */
    private long getRollbackPoint(List<ILSMIndex> indexes, long maximumAllowedId) throws HyracksDataException {
        ILSMIndex primary = getPrimary(indexes);
        Objects.requireNonNull(primary, "no primary index found in " + indexes);
        List<ILSMDiskComponent> diskComponents = primary.getDiskComponents();
        // diskComponents list is sorted from latest to oldest i.e. descending order
        ArrayBackedValueStorage dcpState = new ArrayBackedValueStorage();
        for (int i = 0; i < diskComponents.size(); i++) {
            ILSMDiskComponent next = diskComponents.get(i);
            if (next.getId().getMaxId() <= maximumAllowedId) {
                if (hasDcpState(next, dcpState)) {
                    // try our luck with this component, if it works, then good.
                    // otherwise, we can't rollback
                    long max = next.getId().getMaxId();
                    boolean foundRollbackPoint = true;
                    for (ILSMIndex index : indexes) {
                        if (!index.isPrimaryIndex() && !canRollbackTo(index, max)) {
                            // rollbacking to this id on this index is not possible, try a lower id
                            foundRollbackPoint = false;
                            break;
                        }
                    }
                    if (foundRollbackPoint) {
                        LOGGER.warn("Found a shared rollback point to component id {}", max);
                        return max;
                    }
                } else {
                    // we reached the end of our search for a rollback. nothing found within the maximum allowed id in
                    // the primary index
                    LOGGER.warn(
                            "The most recent possible primary index component doesn't have a DCP state.."
                                    + " rolling back all indexes to {}",
                            LSMComponentId.EMPTY_INDEX_LAST_COMPONENT_ID.getMaxId());
                    return LSMComponentId.EMPTY_INDEX_LAST_COMPONENT_ID.getMaxId();
                }
            }
        }
        LOGGER.warn("Couldn't find a sutiable rollback point.. rolling back all indexes to {}",
                LSMComponentId.EMPTY_INDEX_LAST_COMPONENT_ID.getMaxId());
        return LSMComponentId.EMPTY_INDEX_LAST_COMPONENT_ID.getMaxId();
    }

    private boolean hasDcpState(ILSMDiskComponent component, ArrayBackedValueStorage dcpState)
            throws HyracksDataException {
        component.getMetadata().get(ShadowStatesRequest.KEY_SHADOW_STATE, dcpState);
        // Any non-empty value under the shadow-state metadata key counts as DCP state.
        return dcpState.getLength() > 0;
    }

    /**
     * True when the first component, newest first, with max at or below rollbackId is reached
     * before one that straddles it. True also when every component is newer, since all of them can
     * be deleted. With components [8..12] and [1..7], rollbackId 9 gives false and 7 gives true.
     */
    private boolean canRollbackTo(ILSMIndex index, long rollbackId) throws HyracksDataException {
        List<ILSMDiskComponent> diskComponents = index.getDiskComponents();
        for (int i = 0; i < diskComponents.size(); i++) {
            ILSMDiskComponent next = diskComponents.get(i);
            LSMComponentId id = (LSMComponentId) next.getId();
            if (id.getMaxId() <= rollbackId) {
                return true;
            } else if (id.getMinId() <= rollbackId) {
                return false;
            }
        }
        return true;
    }

    /**
     * Destroys components newest first while their max exceeds rollbackId, removing each from the
     * list returned by getDiskComponents. The checkpoint is then set to rollbackId, even if
     * nothing was removed.
     */
    private void rollback(IIndexCheckpointManagerProvider indexCheckpointManagerProvider, ILSMIndex index,
            long rollbackId, RollbackType type) throws HyracksDataException {
        LOGGER.warn("Rolling back {} to component id {}", index, rollbackId);
        ResourceReference secondaryRef = resourceReference(index);
        IIndexCheckpointManager indexCheckpointManager = indexCheckpointManagerProvider.get(secondaryRef);
        List<ILSMDiskComponent> diskComponents = index.getDiskComponents();
        // diskComponents list is sorted from latest to oldest i.e. descending order
        while (!diskComponents.isEmpty()) {
            ILSMDiskComponent next = diskComponents.get(0);
            LSMComponentId id = (LSMComponentId) next.getId();
            if (id.getMaxId() <= rollbackId) {
                // this is the first component that is valid
                break;
            } else if (type == RollbackType.ROLLBACK && id.getMinId() <= rollbackId) {
                // the rollback point is in a merged component, we can't allow this
                throw new IllegalStateException("Rollback point(" + rollbackId + ") is in a merged component: " + id);
            }
            // delete
            LOGGER.warn("Removing component {}", next);
            next.deactivateAndDestroy();
            diskComponents.remove(0);
        }
        LOGGER.warn("Updating checkpoint file for {}", index);
        // update checkpoint with the rollback point
        indexCheckpointManager.setLastComponentId(rollbackId);
    }

    /**
     * Every checkpoint lookup here goes through this method, so the same index identifier always
     * yields the same reference.
     */
    public static ResourceReference resourceReference(ILSMIndex index) {
        return ResourceReference.of(FileUtil.joinPath(index.getIndexIdentifier(), "DUMMY"));
    }

}
