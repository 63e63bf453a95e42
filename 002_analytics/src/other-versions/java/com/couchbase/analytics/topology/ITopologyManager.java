/*
 * Declares the contract for applying a new partition-to-node assignment with a replica count,
 * balance flag and node server groups, checking the topology, computing a node's active
 * partitions, handling incoming messages and reporting topology status as JSON.
 */
package com.couchbase.analytics.topology;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.hyracks.api.messages.IMessage;

public interface ITopologyManager {

    void updateTopology(Set<String> keepNodes, Map<Integer, String> partitionToNode, int numReplicas, boolean balanced,
            Map<String, String> nodesServerGroups) throws IOException, InterruptedException;

    void ensureTopology() throws IOException, InterruptedException;

    Set<Integer> getNodeActivePartitions(String nodeId, Set<Integer> nodePartitions);

    void msgReceived(IMessage msg);

    JsonNode getCurrentTopologyStatus();
}
