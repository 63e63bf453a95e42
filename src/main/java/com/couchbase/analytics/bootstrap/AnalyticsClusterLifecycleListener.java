/*
 * On each node join, creates partitions for a node the cluster state manager does not yet know. It
 * makes one partition per configured IO device, numbered consecutively from the node's configured
 * starting partition id. Node failures are only logged.
 */
package com.couchbase.analytics.bootstrap;

import java.util.Collection;
import java.util.Map;

import org.apache.asterix.common.cluster.ClusterPartition;
import org.apache.asterix.common.cluster.IClusterStateManager;
import org.apache.asterix.common.config.NodeProperties;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.application.IClusterLifecycleListener;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.api.exceptions.HyracksException;
import org.apache.hyracks.control.common.controllers.NCConfig;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsClusterLifecycleListener implements IClusterLifecycleListener {
    private static final Logger LOGGER = LogManager.getLogger();
    private final IClusterStateManager csm;

    public AnalyticsClusterLifecycleListener(IClusterStateManager csm) {
        this.csm = csm;
    }

    @Override
    public void notifyNodeJoin(String nodeId, Map<IOption, Object> configuration) throws HyracksException {
        LOGGER.log(Level.DEBUG, "Getting notified that node: " + nodeId + " has joined");
        // A node joining with an id whose partitions are already registered is taken as a replacement of the
        // previous node, and its partitions are left as they are.
        ClusterPartition[] nodePartitions = (csm.getNodePartitions(nodeId));
        // Null means no partitions are registered for this id, so it is treated as a new node.
        if (nodePartitions == null) {
            LOGGER.log(Level.DEBUG, "Cluster state manager doesn't have partitions for this node.");
            String[] iodevices = (String[]) configuration.get(NCConfig.Option.IODEVICES);
            // If the option is absent, unboxing the null value throws NullPointerException before
            // the range check.
            int partitionId = (Integer) configuration.get(NodeProperties.Option.STARTING_PARTITION_ID);
            if (partitionId < 0) {
                throw new IllegalStateException("partitionId not set for node id " + nodeId);
            }
            // Example: starting id 8 with three IO devices gives partitions 8, 9 and 10 on device
            // indexes 0, 1 and 2. An empty device list registers an empty array.
            nodePartitions = new ClusterPartition[iodevices.length];
            for (int i = 0; i < nodePartitions.length; i++) {
                nodePartitions[i] = new ClusterPartition(partitionId++, nodeId, i);
            }
            try {
                csm.registerNodePartitions(nodeId, nodePartitions);
            } catch (AlgebricksException e) {
                // Wraps the AlgebricksException so it fits the HyracksException this method
                // declares.
                throw HyracksException.create(e);
            }
        }
    }

    @Override
    public void notifyNodeFailure(Collection<String> deadNodeIds) throws HyracksException {
        // No partitions are removed here, so a failed node's registration stays and a rejoin under
        // the same id keeps it.
        LOGGER.log(Level.DEBUG, "Getting notified that nodes: " + deadNodeIds + " has failed");
    }
}
