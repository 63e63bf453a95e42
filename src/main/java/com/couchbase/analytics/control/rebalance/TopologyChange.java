/*
 * Describes a requested rebalance or failover: an id, the topology revision it applies to, the
 * nodes to keep with how each recovers, and the nodes to eject. The JsonProperty names on the
 * enums give the strings Jackson uses for the two change kinds and the two recovery kinds.
 * toString renders the whole object as JSON through the shared mapper, so a logged instance shows
 * every getter value.
 */
package com.couchbase.analytics.control.rebalance;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopologyChange {

    private final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public enum TopologyChangeType {
        @JsonProperty("topology-change-rebalance")
        REBALANCE,
        @JsonProperty("topology-change-failover")
        FAILOVER
    }

    public enum RecoveryType {
        @JsonProperty("recovery-full")
        FULL,
        @JsonProperty("recovery-delta")
        DELTA
    }

    String id;
    /**
     * Kept as raw bytes; Jackson writes a byte array as a Base64 string, so that is how it appears
     * in toString.
     */
    byte[] currentTopologyRev;
    TopologyChangeType type;
    List<KeepNodes> keepNodes;
    List<NodeInfo> ejectNodes;

    /**
     * Pairs a kept node with how it recovers, full or delta.
     */
    public static class KeepNodes {
        NodeInfo nodeInfo;
        RecoveryType recoveryType;

        public NodeInfo getNodeInfo() {
            return nodeInfo;
        }

        public RecoveryType getRecoveryType() {
            return recoveryType;
        }
    }

    public static class NodeInfo {
        String nodeId;
        long priority;
        /**
         * Starts as an empty map rather than null, so a node with no opaque data yields an empty
         * map from getOpaque.
         */
        Map<String, Object> opaque = new HashMap<>();

        public String getNodeId() {
            return nodeId;
        }

        public long getPriority() {
            return priority;
        }

        public Map<String, Object> getOpaque() {
            return opaque;
        }
    }

    public String getId() {
        return id;
    }

    public byte[] getCurrentTopologyRev() {
        return currentTopologyRev;
    }

    public TopologyChangeType getType() {
        return type;
    }

    public List<KeepNodes> getKeepNodes() {
        return keepNodes;
    }

    public List<NodeInfo> getEjectNodes() {
        return ejectNodes;
    }

    @Override
    public String toString() {
        // toString cannot declare checked exceptions, so a serialization failure is rethrown
        // unchecked.
        try {
            return OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Failure to serialize " + getClass() + " instance", e);
        }
    }
}
