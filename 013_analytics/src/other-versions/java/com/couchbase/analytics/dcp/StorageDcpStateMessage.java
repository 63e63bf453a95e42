/*
 * Carries one node's per-dataset bucket sequence numbers to the cluster controller, where handle
 * passes each map entry to the consistency manager as an update attributed to the sending node.
 * The map is stored as given and is read only when the message is handled.
 */
package com.couchbase.analytics.dcp;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;

import java.util.Map;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.messaging.api.ICcAddressedMessage;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class StorageDcpStateMessage implements ICcAddressedMessage {

    private final String nodeId;
    private final Map<String, IBucketSeqNos> datasetsDcpState;

    public StorageDcpStateMessage(String nodeId, Map<String, IBucketSeqNos> datasetsDcpState) {
        this.nodeId = nodeId;
        this.datasetsDcpState = datasetsDcpState;
    }

    @Override
    public void handle(ICcApplicationContext appCtx) throws HyracksDataException, InterruptedException {
        final IConsistencyManager consistencyManager =
                ((IAnalyticsApplicationContext) appCtx).getConsistencyManager();
        // Makes one update call per dataset entry, so an empty map produces no calls.
        datasetsDcpState.forEach((dataset, seqNos) -> consistencyManager.datasetSeqNosUpdated(nodeId, dataset, seqNos));
    }

    @Override
    public String toString() {
        return "{\"node\":" + "\"" + nodeId + "\"}";
    }

    @Override
    public boolean isWhispered() {
        return true;
    }
}
