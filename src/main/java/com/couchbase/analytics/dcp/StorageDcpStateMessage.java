/*
 * Carries one node's per-dataset sequence-number state to the cluster controller. When the message
 * is handled, the controller passes each entry to its consistency manager.
 */
package com.couchbase.analytics.dcp;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;

import java.util.Map;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.metadata.DatasetFullyQualifiedName;
import org.apache.asterix.common.messaging.api.ICcAddressedMessage;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class StorageDcpStateMessage implements ICcAddressedMessage {
    private static final long serialVersionUID = -6097578508601045271L;
    private final String nodeId;
    private final Map<DatasetFullyQualifiedName, IBucketSeqNos> datasetsDcpState;

    public StorageDcpStateMessage(String nodeId, Map<DatasetFullyQualifiedName, IBucketSeqNos> datasetsDcpState) {
        this.nodeId = nodeId;
        this.datasetsDcpState = datasetsDcpState;
    }

    @Override
    public void handle(ICcApplicationContext appCtx) throws HyracksDataException, InterruptedException {
        IConsistencyManager consistencyManager = ((IAnalyticsApplicationContext) appCtx).getConsistencyManager();
        datasetsDcpState.forEach((dataset, s) -> consistencyManager.datasetSeqNosUpdated(nodeId, dataset, s));
    }

    @Override
    public String toString() {
        // Prints only the node id as a small JSON-style object, for example {"node":"nc1"}, and
        // leaves the map out.
        return '{' + "\"node\":\"" + nodeId + '\"' + '}';
    }

    @Override
    public boolean isWhispered() {
        return true;
    }
}
