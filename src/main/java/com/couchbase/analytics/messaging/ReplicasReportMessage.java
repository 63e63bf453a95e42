package com.couchbase.analytics.messaging;

import com.couchbase.analytics.bootstrap.IAnalyticsCcApplicationContext;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.messaging.api.ICcAddressedMessage;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.control.cc.ClusterControllerService;

/**
 * Sent from a node to the CC, carrying a ReplicasReport as JSON (a topology report or recovery
 * progress); the CC hands it to the topology manager.
 */
public class ReplicasReportMessage implements ICcAddressedMessage {
    private static final long serialVersionUID = 1L;
    private final String replicaReportJson;

    public ReplicasReportMessage(String replicaReportJson) {
        this.replicaReportJson = replicaReportJson;
    }

    @Override
    public void handle(ICcApplicationContext appCtx) throws HyracksDataException, InterruptedException {
        IAnalyticsCcApplicationContext app = (IAnalyticsCcApplicationContext) ((ClusterControllerService) appCtx
                .getServiceContext().getControllerService()).getApplication().getApplicationContext();
        app.getTopologyManager().msgReceived(this);
    }

    public String getReplicaReportJson() {
        return replicaReportJson;
    }
}
