/*
 * Holds a revision number and a map from node id to location, and converts it to and from JSON
 * shaped like {"revision":3,"nodes":[{"nodeId":"n1","location":"l1"}]}.
 */
package com.couchbase.analytics.control.rebalance.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ReplicasState {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private long revision;
    /**
     * Stored as passed in and returned as is by getNodes, so changes through either reference
     * alter this state.
     */
    private final Map<String, String> nodes;

    public ReplicasState(long revision, Map<String, String> nodes) {
        this.revision = revision;
        this.nodes = nodes;
    }

    /**
     * Bumps the revision in place; asJson then writes the new value.
     */
    public void nextRev() {
        revision++;
    }

    public Map<String, String> getNodes() {
        return nodes;
    }

    public JsonNode asJson() {
        ObjectNode state = OBJECT_MAPPER.createObjectNode();
        state.put("revision", revision);
        ArrayNode nodesArray = OBJECT_MAPPER.createArrayNode();
        nodes.forEach((node, location) -> {
            ObjectNode replicaNode = OBJECT_MAPPER.createObjectNode();
            replicaNode.put("nodeId", node);
            replicaNode.put("location", location);
            nodesArray.add(replicaNode);
        });
        state.set("nodes", nodesArray);
        return state;
    }

    /**
     * Reverses asJson into a new HashMap; a repeated nodeId keeps its last location, and a missing
     * revision or nodes field throws NullPointerException.
     */
    public static ReplicasState fromJson(byte[] json) throws IOException {
        JsonNode jsonState = OBJECT_MAPPER.readTree(json);
        Map<String, String> nodes = new HashMap<>();
        long rev = jsonState.get("revision").asLong();
        for (JsonNode jsonNode : jsonState.get("nodes")) {
            nodes.put(jsonNode.get("nodeId").asText(), jsonNode.get("location").asText());
        }
        return new ReplicasState(rev, nodes);
    }
}
