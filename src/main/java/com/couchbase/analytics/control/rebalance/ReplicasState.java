/*
 * Holds a revision number and a map from node id to location, and converts them to and from JSON
 * shaped as a revision plus a nodes array of nodeId and location pairs. fromJson reads the same
 * field names that asJson writes. getNodes hands out the live map, so edits to it appear in the
 * next asJson.
 */
package com.couchbase.analytics.control.rebalance;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ReplicasState {

    private final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final Map<String, String> nodes;
    private long revision;

    ReplicasState(long revision, Map<String, String> nodes) {
        this.revision = revision;
        this.nodes = nodes;
    }

    /**
     * Raises the revision by one, say 4 to 5, and leaves the node map alone.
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
        nodes.forEach((nodeId, location) -> {
            ObjectNode replicaNode = OBJECT_MAPPER.createObjectNode();
            replicaNode.put("nodeId", nodeId);
            replicaNode.put("location", location);
            nodesArray.add(replicaNode);
        });
        state.set("nodes", nodesArray);
        return state;
    }

    /**
     * A missing revision or nodes field makes get return null, which ends in a
     * NullPointerException; a repeated nodeId keeps the last location read.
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
