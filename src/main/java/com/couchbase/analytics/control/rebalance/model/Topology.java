/*
 * Describes a topology with its nodes, id, change type, ccNodeId, metadataNodeId and metadata
 * partition, a BigInteger revision, a config version, a balance state and a keepNodesUpdated flag.
 * Fields are package-private and read through public getters, and toString renders the object as
 * JSON through Jackson.
 */
package com.couchbase.analytics.control.rebalance.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigInteger;
import java.util.List;

public class Topology {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Written in JSON as balanced, unbalanced or unknown instead of the constant names.
     */
    private enum BalanceState {
        @JsonProperty("balanced")
        BALANCED,
        @JsonProperty("unbalanced")
        UNBALANCED,
        @JsonProperty("unknown")
        UNKNOWN
    }

    List<NodeInfo> nodes;
    String id;
    TopologyChange.TopologyChangeType type;
    String ccNodeId;
    String metadataNodeId;
    int metadataPartition;
    BigInteger rev;
    long configVersion;
    BalanceState balanceState;
    boolean keepNodesUpdated;

    public List<NodeInfo> getNodes() {
        return nodes;
    }

    public String getId() {
        return id;
    }

    public TopologyChange.TopologyChangeType getType() {
        return type;
    }

    public String getCcNodeId() {
        return ccNodeId;
    }

    public String getMetadataNodeId() {
        return metadataNodeId;
    }

    public int getMetadataPartition() {
        return metadataPartition;
    }

    public BigInteger getRev() {
        return rev;
    }

    public long getConfigVersion() {
        return configVersion;
    }

    public BalanceState getBalanceState() {
        return balanceState;
    }

    public boolean isKeepNodesUpdated() {
        return keepNodesUpdated;
    }

    /**
     * Serializes through the getters, so the keys include ccNodeId and keepNodesUpdated, and the
     * type appears as topology-change-rebalance or topology-change-failover; a Jackson failure
     * becomes an IllegalStateException.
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
