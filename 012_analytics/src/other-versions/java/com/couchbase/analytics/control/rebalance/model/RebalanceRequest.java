/*
 * Pairs a topology change with the list of existing nodes, and can give the ids of those nodes as
 * a set.
 */
package com.couchbase.analytics.control.rebalance.model;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class RebalanceRequest {

    private TopologyChange topologyChange;
    private List<NodeInfo> existingNodes;

    public TopologyChange getTopologyChange() {
        return topologyChange;
    }

    public List<NodeInfo> getExistingNodes() {
        return existingNodes;
    }

    /**
     * Builds a new HashSet on each call, so repeated node ids collapse into one; a null
     * existingNodes list throws NullPointerException.
     */
    public Set<String> getExisitingNodeNames() {
        return existingNodes.stream().map(NodeInfo::getNodeId).collect(Collectors.toCollection(HashSet::new));
    }
}
