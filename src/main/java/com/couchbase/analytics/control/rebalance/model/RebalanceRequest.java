/*
 * Carries a rebalance request: the topology change, the nodes now in the cluster and the target
 * replica count. getNodesServerGroups maps node ids to server group URIs, taking the nodes from
 * the existing list on failover or from the change's kept nodes on rebalance.
 */
package com.couchbase.analytics.control.rebalance.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class RebalanceRequest {
    private TopologyChange topologyChange;
    private List<NodeInfo> existingNodes;
    private int targetNumReplicas;

    public TopologyChange getTopologyChange() {
        return topologyChange;
    }

    public List<NodeInfo> getExistingNodes() {
        return existingNodes;
    }

    public Set<String> getExisitingNodeNames() {
        // Builds a new HashSet on each call, so duplicate node ids collapse into one entry and
        // changing the result does not affect the request.
        return existingNodes.stream().map(NodeInfo::getNodeId).collect(Collectors.toCollection(HashSet::new));
    }

    public int getTargetNumReplicas() {
        return targetNumReplicas;
    }

    public Map<String, String> getNodesServerGroups() {
        final Map<String, String> nodesServerGroups = new HashMap<>();
        // Example: a REBALANCE that keeps node n1, whose info has no server group entry, yields
        // {n1=unknown}; any type other than FAILOVER or REBALANCE throws.
        switch (topologyChange.type) {
            case FAILOVER:
                for (NodeInfo existingNode : existingNodes) {
                    nodesServerGroups.put(existingNode.getNodeId(), existingNode.getServerGroupsUri());
                }
                break;
            case REBALANCE:
                for (TopologyChange.KeepNodes keepNode : topologyChange.getKeepNodes()) {
                    nodesServerGroups.put(keepNode.getNodeInfo().getNodeId(),
                            keepNode.getNodeInfo().getServerGroupsUri());
                }
                break;
            default:
                throw new IllegalStateException("unknown topology change type: " + topologyChange.type);
        }
        return nodesServerGroups;
    }
}
