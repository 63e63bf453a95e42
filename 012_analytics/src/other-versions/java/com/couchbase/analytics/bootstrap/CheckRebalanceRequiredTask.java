/*
 * Runs on a node controller during registration to find datasets whose secondary indexes were last
 * checkpointed without the null/missing values fix. perform scans every locally stored resource,
 * skips metadata datasets and primary indexes, and asks isNullMissingValuesFixAbsent about each
 * remaining index, gathering the dataset ids. When any are found, it sends one
 * RequireRebalanceRequest, carrying this node's id and those ids, to the cluster controller that
 * issued the task.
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

    @Override
    public void perform(CcId ccId, IControllerService cs) throws HyracksDataException {
        INcApplicationContext appCtx = (INcApplicationContext) cs.getApplicationContext();
        PersistentLocalResourceRepository lrr =
                (PersistentLocalResourceRepository) appCtx.getLocalResourceRepository();
        // Each resource is cast to DatasetLocalResource below, so the repository is assumed to
        // hold only dataset resources.
        Map<Long, LocalResource> resourcesMap = lrr.loadAndGetAllResources();
        IIndexCheckpointManagerProvider checkpointMgrProvider = appCtx.getIndexCheckpointManagerProvider();
        // A set, so a dataset with several outdated secondary indexes is reported once.
        Set<Integer> missingDatasets = new HashSet<>();
        for (LocalResource resource : resourcesMap.values()) {
            DatasetLocalResource lr = (DatasetLocalResource) resource.getResource();
            if (!MetadataIndexImmutableProperties.isMetadataDataset(lr.getDatasetId())) {
                DatasetResourceReference drr = DatasetResourceReference.of(resource);
                if (isSecondaryIndex(drr) && isNullMissingValuesFixAbsent(drr, checkpointMgrProvider)) {
                    missingDatasets.add(drr.getDatasetId());
                }
            }
        }
        // When no index needs upgrading, no message is sent and the task finishes without further
        // effect.
        if (!missingDatasets.isEmpty()) {
            INCServiceContext serviceCtx = (INCServiceContext) cs.getContext();
            INCMessageBroker messageBroker = (INCMessageBroker) serviceCtx.getMessageBroker();
            RequireRebalanceRequest message = new RequireRebalanceRequest(serviceCtx.getNodeId(), missingDatasets);
            try {
                messageBroker.sendMessageToCC(ccId, message);
            } catch (Exception e) {
                // Send failures of any kind are rethrown as HyracksDataException, the only checked
                // exception perform declares.
                throw HyracksDataException.create(e);
            }
        }
    }

    /**
     * Reads the latest checkpoint of one index and returns true, logging that index, only when the
     * checkpoint lacks the fix.
     */
    private boolean isNullMissingValuesFixAbsent(DatasetResourceReference drr,
            IIndexCheckpointManagerProvider checkpointMgrProvider) throws HyracksDataException {
        IIndexCheckpointManager secondaryCheckpointManager = checkpointMgrProvider.get(drr);
        try {
            IndexCheckpoint latestCheckpoint = secondaryCheckpointManager.getLatest();
            if (latestCheckpoint.hasNullMissingValuesFix()) {
                return false;
            }
            LOGGER.info("requiring rebalance to upgrade index {}", drr);
            return true;
        } finally {
            // Runs even if reading the checkpoint throws, so the manager obtained from the
            // provider is released on every path.
            checkpointMgrProvider.close(drr);
        }
    }

    /**
     * A primary index shares its dataset's name: dataset "orders" with index "orders" is primary,
     * while index "byDate" on "orders" is secondary.
     */
    private static boolean isSecondaryIndex(DatasetResourceReference drr) {
        return !drr.getDataset().equals(drr.getIndex());
    }

    @Override
    public String toString() {
        // Produces a small JSON object such as { "class" : "CheckRebalanceRequiredTask" }, built
        // from the runtime class name.
        return "{ \"class\" : \"" + getClass().getSimpleName() + "\" }";
    }
}
