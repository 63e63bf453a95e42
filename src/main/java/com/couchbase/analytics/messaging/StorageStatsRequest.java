/*
 * On a node, handle reads the size of each requested dataset copy from the local resource
 * repository and collects the sizes in a map keyed by copy. It counts only the partitions the
 * replica manager lists for this node. Any exception while measuring is logged and turned into a
 * failure answer instead of being thrown, so the CC still gets an answer for this reqId. The
 * answer goes to the CC named by getCcId, where AggregatedStorageStats merges it with the other
 * nodes' answers; an error while sending is rethrown as HyracksDataException.
 */
package com.couchbase.analytics.messaging;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.messaging.CcIdentifiedMessage;
import org.apache.asterix.common.messaging.api.INcAddressedMessage;
import org.apache.asterix.common.storage.DatasetCopyIdentifier;
import org.apache.asterix.messaging.NCMessageBroker;
import org.apache.asterix.transaction.management.resource.PersistentLocalResourceRepository;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sent from the CC to each node: the node measures the on-disk size of the given dataset copies in
 * the partitions it serves and answers with an AggregatedStorageStats under the same reqId.
 */
public class StorageStatsRequest extends CcIdentifiedMessage implements INcAddressedMessage {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final long serialVersionUID = 1L;
    private final long reqId;
    private final List<DatasetCopyIdentifier> identifiers;

    public StorageStatsRequest(long reqId, List<DatasetCopyIdentifier> identifiers) {
        this.reqId = reqId;
        this.identifiers = identifiers;
    }

    @Override
    public void handle(INcApplicationContext appCtx) throws HyracksDataException, InterruptedException {
        AggregatedStorageStats response;
        try {
            PersistentLocalResourceRepository repository =
                    (PersistentLocalResourceRepository) appCtx.getLocalResourceRepository();
            // Each node reports only its own partitions' share, and the CC sums the shares into
            // the total.
            Set<Integer> partitions = appCtx.getReplicaManager().getPartitions();
            Map<DatasetCopyIdentifier, Long> stats = new HashMap<>();
            for (DatasetCopyIdentifier id : identifiers) {
                // An identifier listed twice is measured twice but keeps a single entry in the
                // map.
                stats.put(id, repository.getDatasetSize(id, partitions));
            }
            response = new AggregatedStorageStats(reqId, stats, null);
        } catch (Exception e) {
            LOGGER.warn("failed to get storage stats for {}", identifiers, e);
            // The answer keeps the request's reqId and carries the exception, so the CC marks the
            // whole request as failed.
            response = new AggregatedStorageStats(reqId, null, e);
        }
        try {
            ((NCMessageBroker) appCtx.getServiceContext().getMessageBroker()).sendMessageToCC(getCcId(), response);
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
    }
}
