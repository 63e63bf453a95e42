/*
 * Describes one topology change: its id, a currentTopologyRev byte array, whether it is a
 * rebalance or a failover, the nodes to keep with their recovery type, and the nodes to eject. It
 * is read through getters and printed as JSON by toString.
 */
package com.couchbase.analytics.control.rebalance.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

public class TopologyChange {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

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

    /**
     * Pairs a kept node with its recovery type, written as recovery-full or recovery-delta.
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

    String id;
    byte[] currentTopologyRev;
    TopologyChangeType type;
    List<KeepNodes> keepNodes;
    List<NodeInfo> ejectNodes;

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

    /**
     * Renders the change as JSON through its getters; Jackson writes currentTopologyRev as a
     * Base64 string, and a serialization failure is rethrown as IllegalStateException.
     */
    @Override
    public String toString() {
        try {
            return OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Failure to serialize " + getClass() + " instance", e);
        }
    }
}
