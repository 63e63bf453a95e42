/*
 * Builds a replica plan that keeps each node's backups outside its own server group. of groups the
 * given nodes by server-group URI, skipping nodes with no group, and the constructor sorts the
 * groups by URI and computes the node-to-replicas map once; getReplicas only looks it up. The
 * groups form a ring in which each group's nodes are backed up by the next N groups, with source
 * and target nodes paired round-robin.
 */
package com.couchbase.analytics.topology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerGroupsPlacement {

    private static final Logger LOGGER = LogManager.getLogger();

    private final List<ServerGroup> groups;
    private final Map<String, List<String>> placement;

    private ServerGroupsPlacement(List<ServerGroup> groups, Set<String> keepNodes, int numBackup) {
        this.groups = groups;
        // Sorting by URI fixes the ring order, which otherwise would follow the HashMap iteration
        // order from of, so the same input always yields the same plan.
        this.groups.sort(Comparator.comparing(ServerGroup::getUri));
        placement = findReplicasPerNode(groups, numBackup, keepNodes);
    }

    /**
     * Node order inside each group follows sortedNodes, which decides the round-robin pairing;
     * every group created here holds at least one node.
     */
    public static ServerGroupsPlacement of(List<String> sortedNodes, Map<String, String> nodesServerGroups,
            Set<String> keepNodes, int numBackup) {
        Map<String, ServerGroup> uri2SeverGroup = new HashMap<>();
        for (String nodeId : sortedNodes) {
            if (nodesServerGroups.containsKey(nodeId)) {
                String serverGroupUri = nodesServerGroups.get(nodeId);
                ServerGroup serverGroup = uri2SeverGroup.computeIfAbsent(serverGroupUri, ServerGroup::new);
                serverGroup.getNodes().add(nodeId);
            }
        }
        return new ServerGroupsPlacement(new ArrayList<>(uri2SeverGroup.values()), keepNodes, numBackup);
    }

    public List<ServerGroup> getGroups() {
        return groups;
    }

    /**
     * A node gets a map entry only if at least one of its targets is in keepNodes, so such nodes
     * and ungrouped nodes both get an empty list and a warning.
     */
    public List<String> getReplicas(String nodeId) {
        if (!placement.containsKey(nodeId)) {
            LOGGER.warn("Could not find node {} in server groups placement", nodeId);
            return Collections.emptyList();
        }
        return placement.get(nodeId);
    }

    @Override
    public String toString() {
        return "ServerGroups{" + "groups=" + groups + '}';
    }

    /**
     * Returns no replicas when numBackup is below one or there are fewer than two groups. Backups
     * are capped at groups minus one so a ring step never lands back on the source group: with
     * groups A, B, C and five backups requested, two are used, A's nodes go to B and C, and C's
     * nodes to A and B.
     */
    private static Map<String, List<String>> findReplicasPerNode(List<ServerGroup> groups, int numBackup,
            Set<String> keepNodes) {
        if (numBackup < 1) {
            return Collections.emptyMap();
        }
        if (groups.size() < 2) {
            return Collections.emptyMap();
        }
        int actualNumBackup = Math.min(numBackup, groups.size() - 1);
        if (actualNumBackup < numBackup) {
            LOGGER.warn(
                    "setting number of replicas based on cbas server groups {} rather than configured analytics replicas {}",
                    actualNumBackup, numBackup);
        }
        Map<String, List<String>> node2Replicas = new HashMap<>();
        int groupsSize = groups.size();
        for (int sourceGroup = 0; sourceGroup < groupsSize; sourceGroup++) {
            List<String> sourceNodes = groups.get(sourceGroup).getNodes();
            // assign replicas of the source group's nodes to the next N groups
            for (int next = 1; next <= actualNumBackup; next++) {
                // The modulo wraps past the last group to the start of the ring.
                List<String> targetNodes = groups.get((sourceGroup + next) % groupsSize).getNodes();
                int sourceNode = 0, targetNode = 0;

                // assign each node of the source group to a node in the target group
                while (sourceNode < sourceNodes.size()) {
                    // The modulo reuses a smaller target group cyclically: sources [a1,a2,a3]
                    // against targets [b1,b2] pair a1-b1, a2-b2, a3-b1. Only targets are checked
                    // against keepNodes; a skipped target leaves that source without a replica
                    // from this group, while both counters still advance so later pairs do not
                    // shift.
                    String targetNodeId = targetNodes.get(targetNode % targetNodes.size());
                    if (keepNodes.contains(targetNodeId)) {
                        List<String> replicas =
                                node2Replicas.computeIfAbsent(sourceNodes.get(sourceNode), k -> new ArrayList<>());
                        replicas.add(targetNodeId);
                    }
                    sourceNode++;
                    targetNode++;
                }
            }
        }
        LOGGER.info("server groups placement plan: {}", node2Replicas);
        return node2Replicas;
    }
}
