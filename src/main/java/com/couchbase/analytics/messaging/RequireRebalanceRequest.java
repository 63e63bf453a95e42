/*
 * Message handled on the cluster controller that hands a set of dataset ids to the analytics
 * application to be registered as needing a rebalance.
 */
package com.couchbase.analytics.messaging;

import com.couchbase.analytics.bootstrap.AnalyticsCCApplication;

import java.util.Set;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.messaging.api.ICcAddressedMessage;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.control.cc.ClusterControllerService;

public class RequireRebalanceRequest implements ICcAddressedMessage {
    private static final long serialVersionUID = 1L;
    private final String nodeId;
    private final Set<Integer> datasetIds;

    public RequireRebalanceRequest(String nodeId, Set<Integer> datasetIds) {
        this.nodeId = nodeId;
        this.datasetIds = datasetIds;
    }

    @Override
    public void handle(ICcApplicationContext appCtx) throws HyracksDataException {
        // Both casts assume the controller service is a ClusterControllerService running an
        // AnalyticsCCApplication; any other setup throws ClassCastException.
        AnalyticsCCApplication app =
                (AnalyticsCCApplication) ((ClusterControllerService) appCtx.getServiceContext().getControllerService())
                        .getApplication();
        // Only the dataset ids are passed on; nodeId is used just by toString.
        app.registerDatasetsRequiringRebalance(datasetIds);
    }

    @Override
    public String toString() {
        // For nodeId nc1 and ids 3 and 7 this gives RequireRebalanceRequest{nodeId='nc1',
        // datasetIds=[3, 7]}, with set order as iterated.
        return "RequireRebalanceRequest{" + "nodeId='" + nodeId + '\'' + ", datasetIds=" + datasetIds + '}';
    }
}
