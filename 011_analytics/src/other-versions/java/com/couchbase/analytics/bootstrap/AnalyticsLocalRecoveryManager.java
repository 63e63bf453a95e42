package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.adapter.ShadowStatesRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
import org.apache.hyracks.storage.am.lsm.btree.dataflow.LSMBTreeLocalResource;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMDiskComponent;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIndex;
import org.apache.hyracks.storage.am.lsm.common.impls.LSMComponentId;
import org.apache.hyracks.storage.common.IResource;
import org.apache.hyracks.storage.common.LocalResource;
import org.apache.hyracks.util.file.FileUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the base local recovery, then reconciles each dataset-partition's checkpointed last
 * component ids with the disk components actually present. The primary and its secondaries are
 * rolled back until they agree on one component id.
 */
public class AnalyticsLocalRecoveryManager extends RecoveryManager {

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
        // Base recovery runs to completion before the component id reconciliation below.
        super.startLocalRecovery(partitions);
        // Cleanup and perform rollback if necessary
        cleanUp(partitions);
    }

    @Override
    protected void cleanUp(Set<Integer> partitions) throws HyracksDataException {
        // Base cleanup runs first; the component id cleanup only adds to it.
        super.cleanUp(partitions);
        LOGGER.debug("performing component id cleanup for partitions {}", partitions);
        final IDatasetLifecycleManager datasetLifecycleManager = appCtx.getDatasetLifecycleManager();
        // get resources on the requested partitions
        Map<Long, LocalResource> resourcesMap = localResourceRepository.getResources(resource -> true, partitions);
        // We may have many indexes that needs to be initialized in order to access them in subsequent steps
        // However, opening all indexes at the same time may cause an exhaustion of available buffer page, therefore,
        // we will try to maintain references for only a single dataset-partition: To do so, we need to group first.
        // This assumes that valid index operations are only conducted on a single dataset-partition at a time:
        // so a dataset-partition may have multiple indexes, but only indexes within that same dataset-parition
        // will share ILSMComponent ids
        List<LocalResource> openedResources = new ArrayList<>();
        // Keyed by dataset and partition, so each group holds one dataset's indexes on one
        // partition, which are recovered together.
        Map<DatasetPartitionId, List<ILSMIndex>> datasetPartitions = new HashMap<>();
        try {
            // group indexes by dataset-partition
            for (LocalResource resource : resourcesMap.values()) {
                DatasetLocalResource lr = (DatasetLocalResource) resource.getResource();
                // do not maintain any resources for metadata datasets
                if (MetadataIndexImmutableProperties.isMetadataDataset(lr.getDatasetId())) {
                    continue;
                }
                IResource r = lr.getResource();
                // secondary indexes without incremental maintenance are ignored during initial crash recovery
                if (r instanceof LSMBTreeLocalResource
                        && ((LSMBTreeLocalResource) r).isSecondaryNoIncrementalMaintenance()) {
                    continue;
                }
                DatasetPartitionId datasetPartitionId = new DatasetPartitionId(lr.getDatasetId(), lr.getPartition());
                // Resources outside the requested partitions are skipped before anything is opened
                // for them.
                if (!partitions.contains(lr.getPartition())) {
                    continue;
                }
                List<ILSMIndex> indexes = datasetPartitions.computeIfAbsent(datasetPartitionId, key -> new ArrayList<>());
                // An already registered instance is reused; a new one is created and registered
                // only when none exists for this path.
                ILSMIndex index = (ILSMIndex) datasetLifecycleManager.get(resource.getPath());
                if (index == null) {
                    index = (ILSMIndex) lr.createInstance(serviceCtx);
                    datasetLifecycleManager.register(resource.getPath(), index);
                }
                datasetLifecycleManager.open(resource.getPath());
                // Recorded only after open returns, so the finally block closes exactly the paths
                // that were opened.
                openedResources.add(resource);
                indexes.add(index);
            }
            for (Map.Entry<DatasetPartitionId, List<ILSMIndex>> datasetPartition : datasetPartitions.entrySet()) {
                // Each group is reconciled independently; a group without a primary is skipped
                // inside recover.
                recover(datasetPartition.getValue());
            }
        } finally {
            // close all opened indexes
            for (LocalResource r : openedResources) {
                // Runs even when grouping or recovery throws, so no opened index stays open.
                datasetLifecycleManager.close(r.getPath());
            }
        }
    }

    /**
     * First makes the primary's checkpoint agree with its disk components. Then, if any
     * secondary's last component id differs from the primary's, rolls all kept indexes back to one
     * shared point.
     */
    private void recover(List<ILSMIndex> datasetPartitionIndexes) throws HyracksDataException {
        final IIndexCheckpointManagerProvider indexCheckpointManagerProvider =
                ((INcApplicationContext) serviceCtx.getApplicationContext()).getIndexCheckpointManagerProvider();
        // get primary index
        ILSMIndex primaryIndex = getPrimary(datasetPartitionIndexes);
        // if no primary index found, we cannot perform recovery!
        if (primaryIndex == null) {
            // skip as the warning messages were already logged inside getPrimary
            return;
        }
        // get primary checkpoint file
        ResourceReference ref = resourceReference(primaryIndex);
        // Checkpoint managers are always looked up by the reference built in resourceReference.
        IIndexCheckpointManager indexCheckpointManager = indexCheckpointManagerProvider.get(ref);
        IndexCheckpoint latestPrimaryCheckpoint = getLatestCheckpoint(indexCheckpointManagerProvider, primaryIndex);
        List<ILSMDiskComponent> primaryDiskComponents = primaryIndex.getDiskComponents();
        if (primaryDiskComponents.isEmpty()) {
            clearLastComponentId(indexCheckpointManager, latestPrimaryCheckpoint, primaryIndex);
        } else {
            //we always set the checkpoint file of the primary index as the last crash/full rollback might have updated
            //the checkpoint before updating the disk components
            long lastDiskId = primaryDiskComponents.get(0).getId().getMaxId(); // most recent
            // The checkpoint is ahead of the newest disk component, so it is lowered to match the
            // disk.
            if (latestPrimaryCheckpoint.getLastComponentId() > lastDiskId) {
                LOGGER.warn(
                        "Completing an incomplete full rollback... Updating last component"
                                + " id in checkpoint file of {} from {} to {}",
                        primaryIndex, latestPrimaryCheckpoint.getLastComponentId(), lastDiskId);
                indexCheckpointManager.setLastComponentId(lastDiskId);
            } else if (latestPrimaryCheckpoint.getLastComponentId() < lastDiskId) {
                // Full rollback may have updated the checkpoint file of the primary index but crashed
                // before cleaning up (deleting) the components on disk
                LOGGER.warn("Completing an incomplete rollback... Rollback updated the checkpoint file but some"
                        + " components are still on disk");
                // CLEAN_UP destroys every component newer than the checkpoint, even one that spans
                // it, instead of throwing.
                rollback(indexCheckpointManagerProvider, primaryIndex, latestPrimaryCheckpoint.getLastComponentId(),
                        RollbackType.CLEAN_UP);
            }
        }
        // Re-read, because either branch above may have rewritten the checkpoint.
        latestPrimaryCheckpoint = indexCheckpointManager.getLatest();
        // get the lastId of the primary index
        long lastPrimaryId = latestPrimaryCheckpoint.getLastComponentId();
        // we start by the assumption than we will need to rollback down to last primary component
        long minimumLastSecondaryId = lastPrimaryId;
        // check if any of the secondary indexes rolledback to a later state than the primary index -- this can happen
        // if we crash after updating secondary index and before the primary. Or if we crashed during updating
        // secondary index. Let's track that, in case we needed to rollback.
        boolean needRollback = false;
        // A copy, so removals through the iterator leave the caller's list intact. The primary
        // stays in it and is rolled back with the secondaries.
        List<ILSMIndex> toRollback = new ArrayList<>(datasetPartitionIndexes);
        Iterator<ILSMIndex> toRollbackIter = toRollback.iterator();
        ILSMIndex index;
        while (toRollbackIter.hasNext()) {
            index = toRollbackIter.next();
            // skip primary as we have already obtained primary state
            if (index.isPrimaryIndex()) {
                continue;
            }
            IndexCheckpoint latestSecondaryCheckpoint = getLatestCheckpoint(indexCheckpointManagerProvider, index);
            long lastSecondaryId = latestSecondaryCheckpoint.getLastComponentId();
            // shouldRollbackSecondary() is called for every secondary, as it may also remove the index from the
            // rollback list
            if (shouldRollbackSecondary(toRollbackIter, primaryIndex, index, lastPrimaryId,
                    lastSecondaryId)) {
                needRollback = true;
                minimumLastSecondaryId = Long.min(minimumLastSecondaryId, lastSecondaryId);
            }
        }

        // If we a rollback is required, we need to get the most recent possible rollback point for all indexes.
        if (needRollback) {
            LOGGER.warn("Detected a need to rollback all indexes at least upto component Id {}",
                    minimumLastSecondaryId);
            // The point is never above minimumLastSecondaryId and may drop to the empty-index id.
            long rollbackId = getRollbackPoint(toRollback, minimumLastSecondaryId);
            for (int i = 0; i < toRollback.size(); i++) {
                // Secondaries removed as pending creation are not in toRollback and keep their
                // state.
                rollback(indexCheckpointManagerProvider, toRollback.get(i), rollbackId, RollbackType.ROLLBACK);
            }
        }
    }

    /**
     * True when the secondary's id differs from the primary's. A pending-creation secondary
     * returns false and is removed from the rollback list through the iterator as a side effect.
     */
    private boolean shouldRollbackSecondary(Iterator<ILSMIndex> toRollBackIter, ILSMIndex primaryIndex,
            ILSMIndex secondaryIndex, long lastPrimaryComponentId, long lastSecondaryComponentId) {
        if (lastSecondaryComponentId == lastPrimaryComponentId) {
            return false;
        }

        // This means the index was created, but nothing got persisted to disk (pending creation).
        // There is no point in rolling back such index.
        boolean ignoreRollingBackIndex = lastSecondaryComponentId == -1 && lastPrimaryComponentId > 1;
        if (ignoreRollingBackIndex) {
            // remove from rollback because we want to keep it as is
            toRollBackIter.remove();
            LOGGER.warn(
                    "Ignore rolling back pending-creation secondary based on (lastPrimaryComponentId = {},"
                            + " lastSecondaryComponentId = {})."
                            + " primaryIndex: {}, secondaryIndex: {}",
                    lastPrimaryComponentId, lastSecondaryComponentId, primaryIndex, secondaryIndex);
        }

        return !ignoreRollingBackIndex;
    }

    /**
     * Used for the primary as well as the secondaries.
     */
    private IndexCheckpoint getLatestCheckpoint(IIndexCheckpointManagerProvider indexCheckpointManagerProvider,
            ILSMIndex index) throws HyracksDataException {
        ResourceReference secondaryRef = resourceReference(index);
        IIndexCheckpointManager secondaryCheckpointManager = indexCheckpointManagerProvider.get(secondaryRef);
        IndexCheckpoint latestSecondaryCheckpoint = secondaryCheckpointManager.getLatest();
        return latestSecondaryCheckpoint;
    }

    private void clearLastComponentId(IIndexCheckpointManager indexCheckpointManager,
            IndexCheckpoint latestPrimaryCheckpoint, ILSMIndex primaryIndex) throws HyracksDataException {
        // This means that we either just created the index, or we started a full rollback but we crashed after
        // cleaning up the disk components. We want to also clear out
        // lastComponentId to initialize it to our ground state
        if (latestPrimaryCheckpoint.getLastComponentId() != LSMComponentId.EMPTY_INDEX_LAST_COMPONENT_ID.getMaxId()) {
            LOGGER.warn(
                    "Completing an incomplete full"
                            + " rollback... Updating last component id in checkpoint file of {} from {} to {}",
                    primaryIndex, latestPrimaryCheckpoint.getLastComponentId(),
                    LSMComponentId.EMPTY_INDEX_LAST_COMPONENT_ID.getMaxId());
            indexCheckpointManager.setLastComponentId(LSMComponentId.EMPTY_INDEX_LAST_COMPONENT_ID.getMaxId());
        }

    }

    /**
     * Returns the first primary found, or null after logging a warning.
     */
    private static ILSMIndex getPrimary(List<ILSMIndex> indexes) {
        for (ILSMIndex index : indexes) {
            if (index.isPrimaryIndex()) {
                return index;
            }
        }
        // should not happen
        LOGGER.warn("could not find a primary index in {}; possible leaked metadata files; "
                + "will skip those indexes in local recovery", indexes);
        return null;
    }

    /**
     * Walks the primary's disk components from newest to oldest and considers each one whose max
     * id is at most maximumAllowedId. The first candidate without DCP state ends the search at the
     * empty-index id. Otherwise a candidate is chosen if every secondary can roll back to its max
     * id. If no candidate qualifies, the empty-index id is returned.
     */
    private long getRollbackPoint(List<ILSMIndex> indexes, long maximumAllowedId) throws HyracksDataException {
        ILSMIndex primary = getPrimary(indexes);
        // all indexes should have a primary index within its partition
        Objects.requireNonNull(primary, "no primary index found in " + indexes);
        List<ILSMDiskComponent> diskComponents = primary.getDiskComponents();
        // we use dummy state storage as we just care about existence and not recover the dcp state
        ArrayBackedValueStorage dcpState = new ArrayBackedValueStorage();
        ILSMDiskComponent next;
        for (int i = 0; i < diskComponents.size(); i++) {
            next = diskComponents.get(i);
            // a possible rollback point is of one of the disk components.
            if (next.getId().getMaxId() <= maximumAllowedId) {
                // the most recent possible rollback point must have a dcp state
                if (!hasDcpState(next, dcpState)) {
                    // otherwise we have to roll back all indexes to the empty index state
                    LOGGER.warn(
                            "The most recent possible primary index component doesn't have a DCP state.."
                                    + " rolling back all indexes to {}",
                            LSMComponentId.EMPTY_INDEX_LAST_COMPONENT_ID.getMaxId());
                    return LSMComponentId.EMPTY_INDEX_LAST_COMPONENT_ID.getMaxId();
                }
                long max = next.getId().getMaxId();
                /*
                 * Found the most recent disk component with a dcp state. We should find a common non-merged component
                 * between the other indexes and stop. If we couldn't find a common one, then we should keep looking
                 */
                boolean foundRollbackPoint = true;
                for (ILSMIndex index : indexes) {
                    /*
                     * this should be a secondary index as only one primary index can belong to a partition
                     * for a specific dataset.
                     */
                    if (!index.isPrimaryIndex()) {
                        // One secondary with a merged component spanning max rejects this
                        // candidate; older candidates are then tried.
                        if (!canRollbackTo(index, max)) {
                            foundRollbackPoint = false;
                            break;
                        }
                    }
                }

                if (foundRollbackPoint) {
                    LOGGER.warn("Found a shared rollback point to component id {}", max);
                    return max;
                }
            }
        }

        // we could not find a point to rollback!
        LOGGER.warn("Couldn't find a sutiable rollback point.. rolling back all indexes to {}",
                LSMComponentId.EMPTY_INDEX_LAST_COMPONENT_ID.getMaxId());
        return LSMComponentId.EMPTY_INDEX_LAST_COMPONENT_ID.getMaxId();
    }

    private boolean hasDcpState(ILSMDiskComponent component, ArrayBackedValueStorage dcpState)
            throws HyracksDataException {
        // does the component have a dcp state
        component.getMetadata().get(ShadowStatesRequest.KEY_SHADOW_STATE, dcpState);
        // Any non-empty value stored under the shadow-state key counts as DCP state.
        return dcpState.getLength() > 0;
    }

    /**
     * True if the index can drop whole components until its newest one ends at or below
     * rollbackId. Example: components [12-15], [8-11], [3-7]. rollbackId 11 gives true; rollbackId
     * 9 gives false because [8-11] spans it.
     */
    private boolean canRollbackTo(ILSMIndex index, long rollbackId) throws HyracksDataException {
        List<ILSMDiskComponent> diskComponents = index.getDiskComponents();
        ILSMDiskComponent next;

        // iterate from newest to oldest
        for (int i = 0; i < diskComponents.size(); i++) {
            next = diskComponents.get(i);
            LSMComponentId id = (LSMComponentId) next.getId();
            /*
             * If the component is completely older than the rollback point, the index can be rolled back to it.
             * If the component is fresher than the rollback point, keep looking.
             * If the component spans the rollback point, we cannot roll back into a merged disk component.
             */
            if (id.getMaxId() <= rollbackId) {
                return true;
            }
            if (id.getMinId() <= rollbackId) {
                return false;
            }
        }
        // Every component is newer than the point, or there are none, so all of them can be
        // destroyed.
        return true;
    }

    /**
     * Destroys components newest first until the head ends at or below rollbackId, then records
     * rollbackId in the checkpoint. ROLLBACK throws IllegalStateException on a component spanning
     * the point; CLEAN_UP destroys it.
     */
    private void rollback(IIndexCheckpointManagerProvider indexCheckpointManagerProvider, ILSMIndex index,
            long rollbackId, RollbackType type) throws HyracksDataException {
        LOGGER.warn("Rolling back {} to component id {}", index, rollbackId);
        // rollback to this component
        ResourceReference secondaryRef = resourceReference(index);
        IIndexCheckpointManager indexCheckpointManager = indexCheckpointManagerProvider.get(secondaryRef);
        List<ILSMDiskComponent> diskComponents = index.getDiskComponents();
        ILSMDiskComponent next;
        while (!diskComponents.isEmpty()) {
            // Index 0 is always the newest remaining component.
            next = diskComponents.get(0);
            LSMComponentId id = (LSMComponentId) next.getId();
            // if the most recent component of this index is older than the rollback point, then
            // we are done destroying components
            if (id.getMaxId() <= rollbackId) {
                break;
            }
            // if there is a rollback and the component includes any rollback point, then we're in trouble
            if (type == RollbackType.ROLLBACK) {
                if (id.getMinId() <= rollbackId) {
                    throw new IllegalStateException("Rollback point(" + rollbackId + ") is in a merged component: "
                            + id);
                }
            }
            LOGGER.warn("Removing component {}", next);
            // component fresher than us.. destroy and look back
            next.deactivateAndDestroy();
            diskComponents.remove(0);
        }
        // update the checkpoint file to the rollback point
        LOGGER.warn("Updating checkpoint file for {}", index);
        // Written after the components are destroyed. A crash before this line leaves the
        // checkpoint ahead of the disk, which recover corrects on the next start.
        indexCheckpointManager.setLastComponentId(rollbackId);
    }

    /**
     * Appends a "DUMMY" leaf to the index identifier so the result can serve as a resource path;
     * every checkpoint lookup in this class uses it.
     */
    public static ResourceReference resourceReference(ILSMIndex index) {
        return ResourceReference
                .of(FileUtil.joinPath(new String[] { index.getIndexIdentifier(), "DUMMY" }));
    }
}
