/*
 * Holds one revision of the cluster layout: a list of partition states, each with an origin node,
 * an optional master (active node) and replica identifiers, plus the metadata partition id, the
 * cluster controller node id, the replica count and a balanced flag. asJson writes it out and
 * fromJson reads the same field names back, with a caller-supplied function resolving each
 * replica's network location. needsUpdate compares it with live cluster state to decide whether a
 * rebuild is needed, and a topology from createInitialTopology always needs one. The query methods
 * derive masters, origins and per-node active partitions from the shared partition list, which
 * getPartitions returns directly. Only asJson, setBalanced and isBalanced are synchronized.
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
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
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
    private static final int VERSION = 1;
    /**
     * Marks a topology that was never built, so needsUpdate reports it stale.
     */
    private static final long INITIAL_TOPOLOGY_REV = -1;
    private final List<PartitionState> partitions;
    private final int metadataPartition;
    private final int numReplicas;
    private final String ccNodeId;
    /**
     * Only nextRev changes this after construction, and asJson writes it out with the rest of the
     * state.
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

    /**
     * Starts with no partitions, metadata partition -1, balanced set to true and the initial
     * revision, so the first needsUpdate call returns true.
     */
    public static PartitionsTopology createInitialTopology(String cc, int numReplicas) {
        return new PartitionsTopology(INITIAL_TOPOLOGY_REV, new ArrayList<>(), cc, -1, numReplicas, true);
    }

    /**
     * Checks three triggers in order and logs the first that fires: the initial revision, a
     * metadata partition id that differs from the cluster state manager's, and a changed
     * controller node id; ccNodeId must be non-null here.
     */
    public boolean needsUpdate(IClusterStateManager csm, String currentCcNodeId) {
        if (revision == INITIAL_TOPOLOGY_REV) {
            LOGGER.warn("updating initial topology");
            return true;
        } else if (metadataPartition != csm.getMetadataPartition().getPartitionId()) {
            LOGGER.warn("updating topology due to metadata partition update from {} to {}", metadataPartition,
                    csm.getMetadataPartition().getPartitionId());
            return true;
        } else if (!ccNodeId.equals(currentCcNodeId)) {
            LOGGER.warn("updating topology due to cc node id update from {} to {}", ccNodeId, currentCcNodeId);
            return true;
        }
        return false;
    }

    /**
     * Expects every top-level field and, per partition, id, origin, master and replicas; a missing
     * field makes get return null and the following call fail. The id is parsed from text because
     * asJson writes it as a string, and the stored "version" field is not read.
     */
    public static PartitionsTopology fromJson(byte[] bytes, BiFunction<String, JsonNode, String> extractNodeLocation)
            throws IOException {
        JsonNode jsonState = OBJECT_MAPPER.readTree(bytes);
        long rev = jsonState.get("revision").asLong();
        boolean balanced = jsonState.get("balanced").asBoolean();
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
            // A JSON null master, as asJson writes for a partition with no active node, stays a
            // Java null instead of the text "null".
            if (!masterJson.isNull()) {
                master = masterJson.asText();
            }
            ClusterPartition clusterPartition = new ClusterPartition(Integer.parseInt(id), origin, 0);
            clusterPartition.setActiveNodeId(master);
            PartitionState partitionState = new PartitionState(clusterPartition);
            // The location string comes from extractNodeLocation, which receives the whole replica
            // node, so it can use a "location" field only when the JSON was written with
            // includeLocation set.
            for (JsonNode jsonNode : state.get("replicas")) {
                String nodeId = jsonNode.get("nodeId").asText();
                String location = extractNodeLocation.apply(nodeId, jsonNode);
                ReplicaIdentifier replicaId = ReplicaIdentifier.of(clusterPartition.getPartitionId(), nodeId,
                        NetworkUtil.parseInetSocketAddress(location));
                partitionState.addReplica(replicaId);
            }
            states.add(partitionState);
        }
        return new PartitionsTopology(rev, states, ccNodeId, metadataPartition, numReplicas, balanced);
    }

    /**
     * Bumps the revision by one; unlike the JSON methods it is not synchronized.
     */
    public void nextRev() {
        revision += 1;
    }

    /**
     * Throws IllegalStateException before appending if a partition with the same id is already
     * present, so ids stay unique within the list.
     */
    public void addPartition(PartitionState partition) {
        ensureNoDuplicatePartitions(partition);
        partitions.add(partition);
    }

    /**
     * Replicas are sorted by id so the output order is stable whatever order the replica
     * collection holds. Status and syncProgress appear only for replicas that have an entry in
     * replicas2Status, and progress is formatted to at most two decimals, for example 87.456
     * becomes "87.46".
     */
    public synchronized JsonNode asJson(boolean includeLocation, Map<String, ? extends ReplicaStatus> replicas2Status) {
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
            partitionNode.put("id", String.valueOf(partitionState.getId()));
            partitionNode.put("origin", partitionState.getOrigin());
            partitionNode.put("master", partitionState.getMaster());
            ArrayNode replicas = OBJECT_MAPPER.createArrayNode();
            partitionState.getReplicas().stream().sorted(Comparator.comparing(ReplicaIdentifier::getId))
                    .forEach(replicaIdentifier -> {
                        ObjectNode replicaNode = OBJECT_MAPPER.createObjectNode();
                        replicaNode.put("nodeId", replicaIdentifier.getNodeId());
                        if (includeLocation) {
                            replicaNode.put("location", NetworkUtil.toHostPort(replicaIdentifier.getLocation()));
                        }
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

    /**
     * Passes an empty status map, so no replica gets status or syncProgress fields.
     */
    public synchronized JsonNode asJson(boolean includeLocation) {
        return asJson(includeLocation, Collections.emptyMap());
    }

    public long getRevision() {
        return revision;
    }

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

    /**
     * Scans the whole list each time, so adding n partitions costs on the order of n squared
     * comparisons.
     */
    private void ensureNoDuplicatePartitions(PartitionState partition) {
        int partitionId = partition.getPartition().getPartitionId();
        partitions.stream().filter(p -> p.getPartition().getPartitionId() == partitionId).findAny().ifPresent(s -> {
            throw new IllegalStateException("duplicate partition being add to topology: " + partitionId);
        });
    }

    /**
     * Includes replica locations; a serialization error is rethrown unchecked so toString never
     * declares an exception.
     */
    @Override
    public String toString() {
        try {
            return OBJECT_MAPPER.writeValueAsString(asJson(true));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Does not filter nulls, so a partition without a master adds null to the set, whereas
     * getOrigins drops null origins.
     */
    public Set<String> getMasters() {
        return partitions.stream().map(PartitionState::getMaster).collect(Collectors.toSet());
    }

    public Set<String> getOrigins() {
        return partitions.stream().map(PartitionState::getOrigin).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    public Optional<PartitionState> getPartitionById(int id) {
        return partitions.stream().filter(p -> p.getId() == id).findFirst();
    }

    /**
     * True when the node is the active node of at least one partition that has a non-empty replica
     * set.
     */
    public boolean nodeHasReplicas(String nodeId) {
        return partitions.stream().anyMatch(p -> !p.getReplicas().isEmpty() && p.getPartition().getActiveNodeId() != null
                && p.getPartition().getActiveNodeId().equals(nodeId));
    }

    /**
     * Works on a copy so the caller's set is untouched: it removes partitions the node owns but
     * that are active elsewhere, and adds partitions active on the node. For example, with
     * nodePartitions {0,1}, partition 1 active on another node and partition 2 owned elsewhere but
     * active here, the result is {0,2}. Partitions absent from the topology keep their membership
     * as given.
     */
    public Set<Integer> getNodeActivePartitions(String nodeId, Set<Integer> nodePartitions) {
        Set<Integer> nodeActivePartitions = new HashSet<>(nodePartitions);
        for (PartitionState partition : partitions) {
            int partitionId = partition.getPartition().getPartitionId();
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
