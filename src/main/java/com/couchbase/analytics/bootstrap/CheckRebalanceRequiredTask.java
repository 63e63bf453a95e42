/*
 * Node lifecycle task that scans the local resources on this node's partitions and asks the
 * cluster controller for a rebalance when any non-metadata secondary index lacks the null/missing
 * values fix in its latest checkpoint. Dataset ids are collected in a set, so several indexes of
 * one dataset produce a single entry. At most one message is sent per run, and none when nothing
 * is found. A failure to send is rethrown as HyracksDataException, which fails the task.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.messaging.RequireRebalanceRequest;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.asterix.common.api.INCLifecycleTask;
import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.dataflow.DatasetLocalResource;
import org.apache.asterix.common.messaging.api.INCMessageBroker;
import org.apache.asterix.common.metadata.MetadataIndexImmutableProperties;
import org.apache.asterix.common.storage.DatasetResourceReference;
import org.apache.asterix.common.storage.IIndexCheckpointManager;
import org.apache.asterix.common.storage.IIndexCheckpointManagerProvider;
import org.apache.asterix.common.storage.IndexCheckpoint;
import org.apache.asterix.transaction.management.resource.PersistentLocalResourceRepository;
import org.apache.hyracks.api.application.INCServiceContext;
import org.apache.hyracks.api.control.CcId;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.service.IControllerService;
import org.apache.hyracks.storage.common.LocalResource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CheckRebalanceRequiredTask implements INCLifecycleTask {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger();

    public void perform(CcId ccId, IControllerService cs) throws HyracksDataException {
        INcApplicationContext appCtx = (INcApplicationContext) cs.getApplicationContext();
        PersistentLocalResourceRepository lrr =
                (PersistentLocalResourceRepository) appCtx.getLocalResourceRepository();
        Set<Integer> nodePartitions = appCtx.getReplicaManager().getPartitions();
        // The predicate accepts every resource, so the only filter is the partition set the
        // replica manager reports for this node.
        Map<Long, LocalResource> resourcesMap = lrr.getResources(localResource -> true, nodePartitions);
        IIndexCheckpointManagerProvider checkpointMgrProvider = appCtx.getIndexCheckpointManagerProvider();
        Set<Integer> missingDatasets = new HashSet<>();
        for (LocalResource resource : resourcesMap.values()) {
            // Assumes every local resource wraps a DatasetLocalResource; any other kind would
            // raise a ClassCastException and stop the scan.
            DatasetLocalResource lr = (DatasetLocalResource) resource.getResource();
            if (!MetadataIndexImmutableProperties.isMetadataDataset(lr.getDatasetId())) {
                DatasetResourceReference drr = DatasetResourceReference.of(resource);
                // The && short-circuits, so a checkpoint manager is opened only for secondary
                // indexes and primaries never touch checkpoints.
                if (isSecondaryIndex(drr) && isNullMissingValuesFixAbsent(drr, checkpointMgrProvider)) {
                    missingDatasets.add(drr.getDatasetId());
                }
            }
        }
        if (!missingDatasets.isEmpty()) {
            INCServiceContext serviceCtx = (INCServiceContext) cs.getContext();
            INCMessageBroker messageBroker = (INCMessageBroker) serviceCtx.getMessageBroker();
            // The message carries this node's id and the distinct dataset ids, for example {7, 12}
            // when three indexes across datasets 7 and 12 lack the fix.
            RequireRebalanceRequest message = new RequireRebalanceRequest(serviceCtx.getNodeId(), missingDatasets);
            try {
                messageBroker.sendMessageToCC(ccId, message);
            } catch (Exception e) {
                throw HyracksDataException.create(e);
            }
        }
    }

    private boolean isNullMissingValuesFixAbsent(DatasetResourceReference drr,
            IIndexCheckpointManagerProvider checkpointMgrProvider) throws HyracksDataException {
        // Each get for this reference is paired with the close in the finally block, so the
        // manager is released even when reading the checkpoint throws.
        IIndexCheckpointManager secondaryCheckpointManager = checkpointMgrProvider.get(drr);
        try {
            IndexCheckpoint latestCheckpoint = secondaryCheckpointManager.getLatest();
            if (latestCheckpoint.hasNullMissingValuesFix()) {
                return false;
            }
            LOGGER.info("requiring rebalance to upgrade index {}", drr);
            return true;
        } finally {
            checkpointMgrProvider.close(drr);
        }
    }

    private static boolean isSecondaryIndex(DatasetResourceReference drr) {
        // An index counts as secondary when its name differs from its dataset's name: index
        // "orders" on dataset "orders" is the primary, while "byDate" on "orders" is secondary.
        return !drr.getDataset().equals(drr.getIndex());
    }

    @Override
    public String toString() {
        // Produces a JSON-like string such as { "class" : "CheckRebalanceRequiredTask" }.
        return "{ \"class\" : \"" + getClass().getSimpleName() + "\" }";
    }
}
