/*
 * Computes which nodes replicate each partition when a new partitions topology is built. Nodes are
 * ranked by the lowest partition id they own, and each partition's replicas are the next nodes
 * after its owner in that ring, minus the active node. buildPartitionsState first applies any new
 * active node from the failover plan, then keeps only replicas in keepNodes. Finally it adds the
 * metadata partition, replicated to every other ranked node.
 */
package com.couchbase.analytics.control.rebalance;

import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.topology.PartitionState;
import com.couchbase.analytics.topology.PartitionsTopology;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.asterix.common.cluster.ClusterPartition;
import org.apache.asterix.common.cluster.IClusterStateManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.storage.ReplicaIdentifier;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReplicaPlacementUtil {

    private static final Logger LOGGER = LogManager.getLogger();

    private ReplicaPlacementUtil() {
        throw new AssertionError();
    }

    /**
     * TreeMap sorts by partition id and distinct keeps first occurrences, so nodes are ordered by
     * their smallest partition id; partitions 0→B, 1→A, 2→B give [B, A].
     */
    public static List<String> getNodesStableOrder(ICcApplicationContext appCtx) {
        IClusterStateManager clusterStateManager = appCtx.getClusterStateManager();
        ClusterPartition[] clusterPartitions = clusterStateManager.getClusterPartitons();
        Map<Integer, String> sortedPartitions = new TreeMap<>();
        for (ClusterPartition partition : clusterPartitions) {
            sortedPartitions.put(partition.getPartitionId(), partition.getNodeId());
        }
        return sortedPartitions.values().stream().distinct().collect(Collectors.toList());
    }

    /**
     * Walks forward from the owner, wrapping around, skipping the owner, for at most size steps,
     * then drops the active node. Example: nodes [A,B,C,D], owner B, backups 2 picks C and D; with
     * active node C the result is {D}. Because the active node is removed after the loop, the
     * result can hold fewer than backups entries. backups 0 gives an empty set, and a large
     * backups caps at size-1 nodes.
     */
    public static Set<String> getReplicaNodes(List<String> existingNodes, String owner, String activeNode, int backups) {
        if (activeNode == null) {
            // current topology has no active node for this partition.
            return Collections.emptySet();
        }

        Set<String> replicas = new HashSet<>();
        // start from owner and move forward to find a candidate replica
        int nodeIndex = existingNodes.indexOf(owner);
        if (nodeIndex == -1) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("Could not find node {} in keep nodes", owner);
            }
            return Collections.emptySet();
        }
        for (int i = existingNodes.size(); replicas.size() != backups && i > 0; i--) {
            nodeIndex++;
            String replica = existingNodes.get(nodeIndex % existingNodes.size());
            if (!replica.equals(owner)) {
                replicas.add(replica);
            }
        }
        // don't add the active node as replica
        replicas.remove(activeNode);
        return replicas;
    }

    /**
     * Nodes come only from cluster partitions, so a node owning no partition is never a metadata
     * replica.
     */
    public static Set<String> getMetadataReplicas(ICcApplicationContext appCtx, String metadataNode) {
        // replicate to all nodes
        HashSet<String> metadataReplicas = new HashSet<>(getNodesStableOrder(appCtx));
        metadataReplicas.remove(metadataNode);
        return metadataReplicas;
    }

    /**
     * changingMasters maps partition id to its new active node; partitions absent from it keep
     * their current active node.
     */
    public static void buildPartitionsState(AnalyticsCcApplicationContext appCtx, PartitionsTopology newTopology,
            Map<Integer, String> changingMasters, int backups, Set<String> keepNodes) {
        List<String> orderedExistingNodes = getNodesStableOrder(appCtx);
        LOGGER.info("ordered surviving nodes: {}", orderedExistingNodes);
        IClusterStateManager csm = appCtx.getClusterStateManager();
        ClusterPartition[] clusterPartitions = csm.getClusterPartitons();
        for (ClusterPartition p : clusterPartitions) {
            PartitionState partitionState =
                    buildPartitionState(changingMasters, keepNodes, orderedExistingNodes, backups, csm, p);
            newTopology.addPartition(partitionState);
        }
        addMetadataReplicas(appCtx, keepNodes, newTopology);
    }

    private static PartitionState buildPartitionState(Map<Integer, String> failoverPlan, Set<String> keepNodes,
            List<String> orderedExistingNodes, int backups, IClusterStateManager clusterStateManager,
            ClusterPartition partition) {
        // Works on a clone so the cluster state manager's partition is not mutated.
        ClusterPartition updatedPartition = buildClusterPartition(partition, failoverPlan);
        PartitionState partitionState = new PartitionState(updatedPartition);
        // Placement starts from the original owner, while the new active node is excluded from the
        // replicas.
        Set<String> replicas = getReplicaNodes(orderedExistingNodes, partition.getNodeId(),
                updatedPartition.getActiveNodeId(), backups);
        for (String candidateReplica : replicas) {
            if (keepNodes.contains(candidateReplica)) {
                String replicationLocation =
                        ReplicationUtil.getReplicationLocation(clusterStateManager, candidateReplica);
                ReplicaIdentifier replicaIdentifier = ReplicaIdentifier.of(updatedPartition.getPartitionId(),
                        candidateReplica, NetworkUtil.parseInetSocketAddress(replicationLocation));
                partitionState.addReplica(replicaIdentifier);
            }
        }
        return partitionState;
    }

    private static ClusterPartition buildClusterPartition(ClusterPartition partition,
            Map<Integer, String> failoverPlan) {
        ClusterPartition clonedPartition = partition.clone();
        String activeNodeId;
        // A key mapped to null yields a null active node, which makes getReplicaNodes return no
        // replicas.
        if (failoverPlan.containsKey(partition.getPartitionId())) {
            activeNodeId = failoverPlan.get(partition.getPartitionId());
        } else {
            activeNodeId = partition.getActiveNodeId();
        }
        clonedPartition.setActiveNodeId(activeNodeId);
        return clonedPartition;
    }

    /**
     * If the topology already has a state with the metadata partition id, replicas are added to
     * that state instead of a new one.
     */
    private static void addMetadataReplicas(ICcApplicationContext appCtx, Set<String> keepNodes,
            PartitionsTopology newTopology) {
        IClusterStateManager clusterStateManager = appCtx.getClusterStateManager();
        ClusterPartition metadataPartition = appCtx.getClusterStateManager().getMetadataPartition();
        int metadataPartitionID = metadataPartition.getPartitionId();
        String activeNodeId = metadataPartition.getActiveNodeId();
        Set<String> metadataReplicas = getMetadataReplicas(appCtx, activeNodeId);
        ClusterPartition logicalMetadataPartition = new ClusterPartition(metadataPartitionID, activeNodeId,
                metadataPartition.getIODeviceNum());
        logicalMetadataPartition.setActiveNodeId(metadataPartition.getActiveNodeId());
        Optional<PartitionState> existingMetadataPartitionStateOpt =
                newTopology.getPartitions().stream().filter(s -> s.getPartition().getPartitionId() == metadataPartitionID)
                        .findAny();
        PartitionState metadataPartitionState =
                existingMetadataPartitionStateOpt.orElse(new PartitionState(logicalMetadataPartition));
        for (String candidateReplica : metadataReplicas) {
            // Checks the existing state's active node, which may come from the failover plan and
            // differ from the one excluded by getMetadataReplicas.
            if (keepNodes.contains(candidateReplica)
                    && !candidateReplica.equals(metadataPartitionState.getPartition().getActiveNodeId())) {
                String replicationLocation =
                        ReplicationUtil.getReplicationLocation(clusterStateManager, candidateReplica);
                ReplicaIdentifier replicaIdentifier = ReplicaIdentifier.of(metadataPartitionID, candidateReplica,
                        NetworkUtil.parseInetSocketAddress(replicationLocation));
                metadataPartitionState.addReplica(replicaIdentifier);
            }
        }
        if (existingMetadataPartitionStateOpt.isEmpty()) {
            newTopology.addPartition(metadataPartitionState);
        }
    }
}
