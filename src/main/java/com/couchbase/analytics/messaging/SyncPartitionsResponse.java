/*
 * Carries the outcome of a partition sync from a node back to the cluster controller. On arrival,
 * handle finds the analytics application context through the controller service and passes the
 * whole message to the topology manager's msgReceived. reqId matches it to the request, and a null
 * failure means the sync succeeded.
 */
package com.couchbase.analytics.messaging;

import com.couchbase.analytics.bootstrap.IAnalyticsCcApplicationContext;

import java.util.Set;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.messaging.api.ICcAddressedMessage;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.control.cc.ClusterControllerService;

/**
 * Built by SyncPartitionsRequest with the same reqId and partition set it received.
 */
public class SyncPartitionsResponse implements ICcAddressedMessage {
    private static final long serialVersionUID = 1L;
    private final long reqId;
    private final Throwable failure;
    private final Set<Integer> partitions;

    public SyncPartitionsResponse(long reqId, Set<Integer> partitions, Throwable failure) {
        this.reqId = reqId;
        this.partitions = partitions;
        this.failure = failure;
    }

    @Override
    public void handle(ICcApplicationContext appCtx) throws HyracksDataException, InterruptedException {
        // Assumes the controller's application context is an analytics CC context; any other type
        // causes a ClassCastException.
        IAnalyticsCcApplicationContext app = (IAnalyticsCcApplicationContext) ((ClusterControllerService) appCtx
                .getServiceContext().getControllerService()).getApplication().getApplicationContext();
        app.getTopologyManager().msgReceived(this);
    }

    public Throwable getFailure() {
        return failure;
    }

    public Set<Integer> getPartitions() {
        return partitions;
    }

    public long getReqId() {
        return reqId;
    }

    @Override
    public String toString() {
        return "SyncPartitionsResponse{" + "reqId=" + reqId + ", failure=" + failure + ", partitions=" + partitions
                + '}';
    }
}
