/*
 * Static helpers that compute where partition replicas go. A stable node order is derived from the
 * cluster partitions sorted by partition id. Metadata replica candidates are every node but the
 * metadata node. buildPartitionsState() fills a PartitionsTopology: each partition's active node
 * can be overridden by a failover plan, and its replicas come from a ReplicaPlacementManager. The
 * metadata partition's replicas are then added to an existing entry for that partition, or to a
 * new logical entry.
 */
package com.couchbase.analytics.control.rebalance;

import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.topology.PartitionState;
import com.couchbase.analytics.topology.PartitionsTopology;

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
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReplicaPlacementUtil {

    private static final Logger LOGGER = LogManager.getLogger();

    private ReplicaPlacementUtil() {
        // Blocks instantiation even through reflection.
        throw new AssertionError();
    }

    /**
     * Retrieves the stable order of nodes as chained declustering needs.
     */
    public static List<String> getNodesStableOrder(ICcApplicationContext appCtx) {
        IClusterStateManager clusterStateManager = appCtx.getClusterStateManager();
        ClusterPartition[] clusterPartitions = clusterStateManager.getClusterPartitons();
        // The TreeMap orders nodes by partition id. If two partitions share an id, the later one
        // wins.
        Map<Integer, String> sortedPartitions = new TreeMap<>();
        for (ClusterPartition p : clusterPartitions) {
            sortedPartitions.put(p.getPartitionId(), p.getNodeId());
        }
        // distinct() keeps each node at its first position. Example: partitions 0→A, 1→B, 2→A, 3→C
        // give [A, B, C].
        return sortedPartitions.values().stream().distinct().collect(Collectors.toList());
    }

    public static Set<String> getMetadataReplicas(ICcApplicationContext appCtx, String metadataNode) {
        // The HashSet drops the stable order. No liveness filter is applied here.
        HashSet<String> metadataReplicas = new HashSet<>(getNodesStableOrder(appCtx));
        // can't make sense of metadata having a replica on itself
        metadataReplicas.remove(metadataNode);
        return metadataReplicas;
    }

    public static void buildPartitionsState(AnalyticsCcApplicationContext appCtx, PartitionsTopology newTopology,
            Map<Integer, String> changingMasters, int backups, Set<String> keepNodes,
            Map<String, String> nodesServerGroups) {
        // This list is only logged. ReplicaPlacementManager computes its own copy of the same
        // order.
        List<String> orderedExistingNodes = ReplicaPlacementUtil.getNodesStableOrder(appCtx);
        LOGGER.info("ordered surviving nodes: {}", orderedExistingNodes);
        ReplicaPlacementManager replicaPlacementManager =
                ReplicaPlacementManager.of(appCtx, keepNodes, nodesServerGroups, backups);
        IClusterStateManager csm = appCtx.getClusterStateManager();
        ClusterPartition[] clusterPartitions = csm.getClusterPartitons();
        for (ClusterPartition p : clusterPartitions) {
            PartitionState partitionState =
                    buildPartitionState(changingMasters, appCtx.getServiceContext().getAppConfig(), p, replicaPlacementManager);
            newTopology.addPartition(partitionState);
        }
        addMetadataReplicas(appCtx, keepNodes, newTopology);
    }

    private static PartitionState buildPartitionState(Map<Integer, String> failoverPlan, IApplicationConfig appConfig,
            ClusterPartition partition, ReplicaPlacementManager replicaPlacementManager) {
        ClusterPartition updatedPartition = buildClusterPartition(partition, failoverPlan);
        PartitionState partitionState = new PartitionState(updatedPartition);
        // The original owner node is the placement origin, and the possibly failed-over active
        // node is excluded. A null active node yields no replicas.
        Set<String> replicas = replicaPlacementManager.getReplicaNodes(partition.getNodeId(),
                updatedPartition.getActiveNodeId());
        for (String candidateReplica : replicas) {
            String replicationLocation = ReplicationUtil.getReplicationLocation(appConfig, candidateReplica);
            ReplicaIdentifier replicaIdentifier = ReplicaIdentifier.of(updatedPartition.getPartitionId(),
                    candidateReplica, NetworkUtil.parseInetSocketAddress(replicationLocation));
            partitionState.addReplica(replicaIdentifier);
        }
        return partitionState;
    }

    private static ClusterPartition buildClusterPartition(ClusterPartition partition,
            Map<Integer, String> failoverPlan) {
        // The active node is set on the clone, not on the partition read from the cluster state.
        ClusterPartition clonedPartition = partition.clone();
        String activeNodeId;
        // A plan entry wins even when it maps to null. The partition then has no active node and
        // gets no replicas in buildPartitionState().
        if (failoverPlan.containsKey(partition.getPartitionId())) {
            activeNodeId = failoverPlan.get(partition.getPartitionId());
        } else {
            activeNodeId = partition.getActiveNodeId();
        }
        clonedPartition.setActiveNodeId(activeNodeId);
        return clonedPartition;
    }

    private static void addMetadataReplicas(ICcApplicationContext appCtx, Set<String> keepNodes,
            PartitionsTopology newTopology) {
        ClusterPartition metadataPartition = appCtx.getClusterStateManager().getMetadataPartition();
        int metadataPartitionID = metadataPartition.getPartitionId();
        String activeNodeId = metadataPartition.getActiveNodeId();
        Set<String> metadataReplicas = getMetadataReplicas(appCtx, activeNodeId);
        ClusterPartition logicalMetadataPartition =
                new ClusterPartition(metadataPartitionID, activeNodeId, metadataPartition.getIODeviceNum());
        logicalMetadataPartition.setActiveNodeId(metadataPartition.getActiveNodeId());
        // If the metadata partition id is also a regular partition already placed above, its state
        // is reused and extended; otherwise a logical state is built.
        Optional<PartitionState> existingMetadataPartitionStateOpt = newTopology.getPartitions().stream()
                .filter(s -> s.getPartition().getPartitionId() == metadataPartitionID).findAny();
        PartitionState metadataPartitionState =
                existingMetadataPartitionStateOpt.orElse(new PartitionState(logicalMetadataPartition));
        for (String candidateReplica : metadataReplicas) {
            // The check compares against the chosen state's active node, which for a reused state
            // can be a failover target rather than the metadata partition's current active node.
            if (keepNodes.contains(candidateReplica)
                    && !candidateReplica.equals(metadataPartitionState.getPartition().getActiveNodeId())) {
                String replicationLocation = ReplicationUtil
                        .getReplicationLocation(appCtx.getServiceContext().getAppConfig(), candidateReplica);
                ReplicaIdentifier replicaIdentifier = ReplicaIdentifier.of(metadataPartitionID, candidateReplica,
                        NetworkUtil.parseInetSocketAddress(replicationLocation));
                metadataPartitionState.addReplica(replicaIdentifier);
            }
        }
        // Only a newly built logical state is added. A reused one is already in the topology.
        if (existingMetadataPartitionStateOpt.isEmpty()) {
            newTopology.addPartition(metadataPartitionState);
        }
    }

}
