/*
 * Message addressed to the cluster controller carrying one node's storage sequence numbers per
 * dataset; handle forwards each entry to the consistency manager, tagged with the sending node's
 * id.
 */
package com.couchbase.analytics.dcp;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;

import java.util.Map;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.messaging.api.ICcAddressedMessage;
import org.apache.asterix.common.metadata.DatasetFullyQualifiedName;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class StorageDcpStateResponse implements ICcAddressedMessage {
    private static final long serialVersionUID = 1L;
    private final String nodeId;
    private final Map<DatasetFullyQualifiedName, IBucketSeqNos> datasetsDcpState;

    public StorageDcpStateResponse(String nodeId, Map<DatasetFullyQualifiedName, IBucketSeqNos> seqNos) {
        this.nodeId = nodeId;
        this.datasetsDcpState = seqNos;
    }

    @Override
    public void handle(ICcApplicationContext appCtx) throws HyracksDataException, InterruptedException {
        // Here the application context itself is cast, not the service context's application
        // context as on the node side.
        IConsistencyManager consistencyManager = ((IAnalyticsApplicationContext) appCtx).getConsistencyManager();
        // One call per map entry in iteration order; an empty map makes no calls.
        datasetsDcpState.forEach((dataset, seqNos) -> {
            consistencyManager.datasetSeqNosUpdated(nodeId, dataset, seqNos);
        });
    }

    @Override
    public String toString() {
        // Shows only the node, e.g. {"node":"nc1"}, leaving the sequence numbers out.
        return "{\"node\":\"" + nodeId + "\"}";
    }

    @Override
    public boolean isWhispered() {
        return true;
    }

}
