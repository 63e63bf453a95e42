package com.couchbase.analytics.control.rebalance;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ReplicaPlacementUtilTest {

    private static final List<String> NODES = List.of("a", "b", "c", "d");

    @Test
    public void replicasFollowTheOwnerAroundTheRing() {
        assertEquals(Set.of("c", "d"), ReplicaPlacementUtil.getReplicaNodes(NODES, "b", "b", 2));
        // wraps around past the last node
        assertEquals(Set.of("a", "b"), ReplicaPlacementUtil.getReplicaNodes(NODES, "d", "d", 2));
        // a failed-over partition's active node is never its own replica
        assertEquals(Set.of("d"), ReplicaPlacementUtil.getReplicaNodes(NODES, "b", "c", 2));
        // never more replicas than other nodes
        assertEquals(Set.of("b", "c", "d"), ReplicaPlacementUtil.getReplicaNodes(NODES, "a", "a", 5));
        assertEquals(Set.of(), ReplicaPlacementUtil.getReplicaNodes(NODES, "a", "a", 0));
        // no active node, or an owner outside the ring: no replicas
        assertEquals(Set.of(), ReplicaPlacementUtil.getReplicaNodes(NODES, "a", null, 2));
        assertEquals(Set.of(), ReplicaPlacementUtil.getReplicaNodes(NODES, "x", "x", 2));
    }
}
