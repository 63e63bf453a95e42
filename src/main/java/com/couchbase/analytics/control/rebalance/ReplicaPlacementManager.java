/*
 * Chooses replica nodes for a partition from its origin node. Server-groups placement is used when
 * more than one group exists, otherwise chained declustering. Both placements are built once from
 * the stable node order and the backups count. The active node and any node outside keepNodes are
 * then removed from the candidates.
 */
package com.couchbase.analytics.control.rebalance;

import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.topology.ChainedDeclusteringPlacement;
import com.couchbase.analytics.topology.ServerGroupsPlacement;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReplicaPlacementManager {

    private final ServerGroupsPlacement serverGroupsPlacement;
    private final ChainedDeclusteringPlacement chainedDeclusteringPlacement;
    private final Set<String> keepNodes;

    private ReplicaPlacementManager(AnalyticsCcApplicationContext appCtx, Set<String> keepNodes,
            Map<String, String> nodesServerGroups, int backups) {
        this.keepNodes = keepNodes;
        List<String> orderedExistingNodes = ReplicaPlacementUtil.getNodesStableOrder(appCtx);
        this.serverGroupsPlacement =
                ServerGroupsPlacement.of(orderedExistingNodes, nodesServerGroups, keepNodes, backups);
        this.chainedDeclusteringPlacement = ChainedDeclusteringPlacement.of(orderedExistingNodes, backups);
    }

    public static ReplicaPlacementManager of(AnalyticsCcApplicationContext appCtx, Set<String> keepNodes,
            Map<String, String> nodesServerGroups, int backups) {
        return new ReplicaPlacementManager(appCtx, keepNodes, nodesServerGroups, backups);
    }

    /**
     * Example: origin A, active node B, candidates [B, C, D] and keepNodes {A, B, C} give {C}. A
     * null active node returns an immutable empty set.
     */
    public Set<String> getReplicaNodes(String origin, String activeNode) {
        if (activeNode == null) {
            return Collections.emptySet();
        }
        List<String> candidateReplicas;
        // With zero or one server group, chained declustering over the stable node order is used
        // instead.
        if (serverGroupsPlacement.getGroups().size() > 1) {
            candidateReplicas = serverGroupsPlacement.getReplicas(origin);
        } else {
            candidateReplicas = chainedDeclusteringPlacement.getReplicas(origin);
        }
        Set<String> replicas = new HashSet<>(candidateReplicas);
        // can't have a replica on the active itself
        replicas.remove(activeNode);
        // only replicate to nodes being kept
        replicas.removeIf(r -> !keepNodes.contains(r));
        return replicas;
    }

}
