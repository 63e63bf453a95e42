/*
 * Contract for a component that applies and checks the partition topology, tells which partitions
 * a node currently serves, takes in cluster messages, and reports the current topology status as
 * JSON.
 */
package com.couchbase.analytics.topology;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.hyracks.api.messages.IMessage;

public interface ITopologyManager {

    void updateTopology(Set<String> nodes, Map<Integer, String> faultTolerantPartitionsMasterMap, int numReplicas,
            boolean initialTopology) throws IOException, InterruptedException;

    void ensureTopology() throws IOException, InterruptedException;

    Set<Integer> getNodeActivePartitions(String nodeId, Set<Integer> before);

    void msgReceived(IMessage msg);

    JsonNode getCurrentTopologyStatus();
}
