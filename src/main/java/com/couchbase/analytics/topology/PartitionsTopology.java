/*
 * Holds the cluster's partition layout at a revision: per-partition states, the metadata partition
 * id, the replica count, the CC node id and a balanced flag. A topology starts from
 * createInitialTopology with revision -1 and no partitions, which needsUpdate always reports as
 * needing an update; after that it needs one when the metadata partition or the CC node changes.
 * asJson and fromJson convert to and from a JSON form with the same field names.
 * getNodeActivePartitions adjusts a node's partition set according to which node is master now.
 * Only asJson, toString through asJson and the balanced accessors lock the instance.
 */
package com.couchbase.analytics.topology;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.asterix.common.cluster.ClusterPartition;
import org.apache.asterix.common.cluster.IClusterStateManager;
import org.apache.asterix.common.storage.ReplicaIdentifier;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PartitionsTopology {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Written to JSON by asJson but not read back by fromJson.
     */
    private static final int VERSION = 1;
    /**
     * Sentinel revision of the initial topology, which also uses -1 as its metadata partition id.
     */
    private static final long INITIAL_TOPOLOGY_REV = -1;
    private final List<PartitionState> partitions;
    private final int metadataPartition;
    private final int numReplicas;
    private final String ccNodeId;
    /**
     * Advanced only through nextRev.
     */
    private long revision;
    private boolean balanced;

    public PartitionsTopology(long revision, List<PartitionState> partitions, String ccNodeId, int metadataPartition,
            int numReplicas, boolean balanced) {
        this.revision = revision;
        this.ccNodeId = ccNodeId;
        this.partitions = partitions;
        this.metadataPartition = metadataPartition;
        this.numReplicas = numReplicas;
        this.balanced = balanced;
    }

    public static PartitionsTopology createInitialTopology(String ccNodeId, int numReplicas) {
        return new PartitionsTopology(INITIAL_TOPOLOGY_REV, new ArrayList<>(), ccNodeId, -1, numReplicas, true);
    }

    public boolean needsUpdate(IClusterStateManager csm, String currentCcNodeId) {
        if (revision == INITIAL_TOPOLOGY_REV) {
            LOGGER.warn("updating initial topology");
            return true;
        }
        // The cluster state manager's current metadata partition is compared by id.
        if (metadataPartition != csm.getMetadataPartition().getPartitionId()) {
            LOGGER.warn("updating topology due to metadata partition update from {} to {}", metadataPartition,
                    csm.getMetadataPartition().getPartitionId());
            return true;
        }
        if (!ccNodeId.equals(currentCcNodeId)) {
            LOGGER.warn("updating topology due to cc node id update from {} to {}", ccNodeId, currentCcNodeId);
            return true;
        }
        return false;
    }

    /**
     * Reads the layout written by asJson; version and the per-replica status and syncProgress are
     * ignored, and a missing required field makes get return null, so the call throws
     * NullPointerException.
     */
    public static PartitionsTopology fromJson(byte[] bytes) throws IOException {
        JsonNode jsonState = OBJECT_MAPPER.readTree(bytes);
        long rev = jsonState.get("revision").asLong();
        boolean balanced = jsonState.get("balanced").asBoolean();
        // A ccNodeId written as JSON null reads back as the text "null", since asText is not
        // null-aware.
        String ccNodeId = jsonState.get("ccNodeId").asText();
        int metadataPartition = jsonState.get("metadataPartition").asInt();
        int numReplicas = jsonState.get("numReplicas").asInt();
        ArrayList<PartitionState> states = new ArrayList<>();
        ArrayNode partitions = (ArrayNode) jsonState.get("partitions");
        for (JsonNode state : partitions) {
            String id = state.get("id").asText();
            String origin = state.get("origin").asText();
            String master = null;
            JsonNode masterJson = state.get("master");
            // A partition without a master is written as JSON null, and this check keeps it a Java
            // null instead of the text "null".
            if (!masterJson.isNull()) {
                master = masterJson.asText();
            }
            ClusterPartition clusterPartition = new ClusterPartition(Integer.parseInt(id), origin, 0);
            clusterPartition.setActiveNodeId(master);
            PartitionState partitionState = new PartitionState(clusterPartition);
            for (JsonNode jsonNode : state.get("replicas")) {
                // Each replica is rebuilt with this partition's id, its node id and the host:port
                // string parsed back into a socket address.
                ReplicaIdentifier replicaId =
                        ReplicaIdentifier.of(clusterPartition.getPartitionId(), jsonNode.get("nodeId").asText(),
                                NetworkUtil.parseInetSocketAddress(jsonNode.get("location").asText()));
                partitionState.addReplica(replicaId);
            }
            states.add(partitionState);
        }
        return new PartitionsTopology(rev, states, ccNodeId, metadataPartition, numReplicas, balanced);
    }

    public void nextRev() {
        revision++;
    }

    public void addPartition(PartitionState partition) {
        // The duplicate check runs first, so a duplicate id throws and leaves the list unchanged.
        ensureNoDuplicatePartitions(partition);
        partitions.add(partition);
    }

    /**
     * replicas2Status is keyed by replica id; a replica without an entry gets no status or
     * syncProgress fields, and progress is formatted with at most two decimals, e.g. 45.678
     * becomes "45.68".
     */
    public synchronized JsonNode asJson(Map<String, ? extends ReplicaStatus> replicas2Status) {
        DecimalFormat decimalFormat = new DecimalFormat("##.##");
        ObjectNode state = OBJECT_MAPPER.createObjectNode();
        state.put("version", VERSION);
        state.put("revision", revision);
        state.put("balanced", balanced);
        state.put("ccNodeId", ccNodeId);
        state.put("metadataPartition", metadataPartition);
        state.put("numReplicas", numReplicas);
        ArrayNode partitionsArray = OBJECT_MAPPER.createArrayNode();
        for (PartitionState partitionState : partitions) {
            ObjectNode partitionNode = OBJECT_MAPPER.createObjectNode();
            // The id is written as a string and turned back into an int by fromJson.
            partitionNode.put("id", String.valueOf(partitionState.getId()));
            partitionNode.put("origin", partitionState.getOrigin());
            partitionNode.put("master", partitionState.getMaster());
            ArrayNode replicas = OBJECT_MAPPER.createArrayNode();
            partitionState.getReplicas().forEach(replicaIdentifier -> {
                ObjectNode replicaNode = OBJECT_MAPPER.createObjectNode();
                replicaNode.put("nodeId", replicaIdentifier.getNodeId());
                replicaNode.put("location", NetworkUtil.toHostPort(replicaIdentifier.getLocation()));
                ReplicaStatus replicaStatus = replicas2Status.get(replicaIdentifier.getId());
                if (replicaStatus != null) {
                    replicaNode.put("status", replicaStatus.getStatus().name());
                    replicaNode.put("syncProgress", decimalFormat.format(replicaStatus.getSyncProgress()));
                }
                replicas.add(replicaNode);
            });
            partitionNode.set("replicas", replicas);
            partitionsArray.add(partitionNode);
        }
        state.set("partitions", partitionsArray);
        return state;
    }

    public synchronized JsonNode asJson() {
        // With an empty status map no replica carries status fields, which is the form fromJson
        // reads.
        return asJson(Collections.emptyMap());
    }

    public long getRevision() {
        return revision;
    }

    /**
     * The live list is returned rather than a copy.
     */
    public List<PartitionState> getPartitions() {
        return partitions;
    }

    public int getMetadataPartition() {
        return metadataPartition;
    }

    public boolean isMetadataPartition(int partitionId) {
        return partitionId == metadataPartition;
    }

    public int getNumReplicas() {
        return numReplicas;
    }

    private void ensureNoDuplicatePartitions(PartitionState newPartition) {
        int partitionId = newPartition.getPartition().getPartitionId();
        // Partitions are compared by id only; a match throws IllegalStateException.
        partitions.stream().filter(p -> p.getPartition().getPartitionId() == partitionId).findAny().ifPresent(s -> {
            throw new IllegalStateException("duplicate partition being add to topology: " + partitionId);
        });
    }

    @Override
    public String toString() {
        try {
            return OBJECT_MAPPER.writeValueAsString(asJson());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e); // should never happen
        }
    }

    public Set<String> getMasters() {
        // May hold null when some partition has no master, unlike getOrigins, which filters nulls
        // out.
        return partitions.stream().map(PartitionState::getMaster).collect(Collectors.toSet());
    }

    public Set<String> getOrigins() {
        return partitions.stream().map(PartitionState::getOrigin).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    public boolean nodeHasReplicas(String nodeId) {
        // True when the node is the active master of at least one partition that has replicas.
        return partitions.stream().anyMatch(p -> !p.getReplicas().isEmpty()
                && p.getPartition().getActiveNodeId() != null && p.getPartition().getActiveNodeId().equals(nodeId));
    }

    /**
     * Starts from a copy of nodePartitions, removes partitions the node originally owns but
     * another node now masters, and adds those it currently masters; e.g. for nc1 with {0,1},
     * partition 1 mastered by nc2 and partition 2 (origin nc2) mastered by nc1 gives {0,2}. Every
     * partition's origin must be non-null here, and partitions with no active node are left as
     * given.
     */
    public Set<Integer> getNodeActivePartitions(String nodeId, Set<Integer> nodePartitions) {
        Set<Integer> nodeActivePartitions = new HashSet<>(nodePartitions);
        for (PartitionState partition : partitions) {
            final int partitionId = partition.getPartition().getPartitionId();
            String owner = partition.getPartition().getNodeId();
            String activeNodeId = partition.getPartition().getActiveNodeId();
            if (owner.equals(nodeId) && activeNodeId != null && !activeNodeId.equals(nodeId)) {
                LOGGER.info("removing active partition {} from node {}", partition.getId(), nodeId);
                nodeActivePartitions.remove(partitionId);
            }
            if (activeNodeId != null && activeNodeId.equals(nodeId)) {
                LOGGER.info("adding active partition {} to node {}", partition.getId(), nodeId);
                nodeActivePartitions.add(partitionId);
            }
        }
        return nodeActivePartitions;
    }

    public synchronized void setBalanced(boolean balanced) {
        this.balanced = balanced;
    }

    public synchronized boolean isBalanced() {
        return balanced;
    }

}
