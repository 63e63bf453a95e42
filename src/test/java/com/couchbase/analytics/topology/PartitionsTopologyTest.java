/*
 * Checks that a partitions topology comes back unchanged from its JSON form, that the node and
 * partition queries follow each partition's current master rather than its origin, and that a
 * replicas report keeps its type, revision, node and replica statuses through JSON. Every topology
 * case uses the same four-partition fixture from topology(); the replicas report is built in the
 * test itself.
 */
package com.couchbase.analytics.topology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.asterix.common.cluster.ClusterPartition;
import org.apache.asterix.common.replication.IPartitionReplica.PartitionReplicaStatus;
import org.apache.asterix.common.storage.ReplicaIdentifier;
import org.junit.Test;

public class PartitionsTopologyTest {

    /**
     * Origin and master are set separately and the master may be null. Every replica gets the same
     * loopback address on port 9000, so replicas of one partition differ only by node id.
     */
    private static PartitionState partition(int id, String origin, String master, String... replicas) {
        ClusterPartition p = new ClusterPartition(id, origin, 0);
        p.setActiveNodeId(master);
        PartitionState state = new PartitionState(p);
        for (String r : replicas) {
            state.addReplica(ReplicaIdentifier.of(id, r, new InetSocketAddress("127.0.0.1", 9000)));
        }
        return state;
    }

    /**
     * Partition 0 belongs to nc1 with a replica on nc2. Partition 1 came from nc1 but nc2 is its
     * master now, and it has no replica. Partition 2 belongs to nc2 with a replica on nc1.
     * Partition 3 came from nc2 and has neither master nor replica. Revision 7 and metadata
     * partition 0 are the values the round-trip test reads back.
     */
    private static PartitionsTopology topology() {
        List<PartitionState> partitions = new ArrayList<>();
        partitions.add(partition(0, "nc1", "nc1", "nc2"));
        partitions.add(partition(1, "nc1", "nc2"));
        partitions.add(partition(2, "nc2", "nc2", "nc1"));
        partitions.add(partition(3, "nc2", null));
        return new PartitionsTopology(7, partitions, "nc1", 0, 1, false);
    }

    @Test
    public void topologySentToNodesReadsBackTheSame() throws Exception {
        PartitionsTopology sent = topology();
        // The topology is written with toString and read back from UTF-8 bytes, so toString must
        // produce the JSON that fromJson parses.
        PartitionsTopology received = PartitionsTopology.fromJson(sent.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(7, received.getRevision());
        assertFalse(received.isBalanced());
        assertEquals(0, received.getMetadataPartition());
        assertEquals(4, received.getPartitions().size());
        assertNull(received.getPartitions().get(3).getMaster());
        assertTrue(received.getPartitions().get(0).isReplica("nc2"));
        assertEquals("127.0.0.1", received.getPartitions().get(2).getReplicas().iterator().next().getLocation()
                .getHostString());
        // Comparing the two asJson forms covers every field the assertions above do not check one
        // by one.
        assertEquals(sent.asJson(), received.asJson());
    }

    @Test
    public void activePartitionsFollowMasters() {
        PartitionsTopology topology = topology();
        // nc1 originated 0 and 1 but nc2 masters 1 now
        assertEquals(Set.of(0), topology.getNodeActivePartitions("nc1", Set.of(0, 1)));
        // nc2 names only partitions 2 and 3 but gets 1 as well, because it masters 1. Partition 3
        // has no master and still stays in the set. Partition 1 drops out of nc1's set in the same
        // way.
        assertEquals(Set.of(1, 2, 3), topology.getNodeActivePartitions("nc2", Set.of(2, 3)));
        assertTrue(topology.nodeHasReplicas("nc1"));
        assertFalse(topology.nodeHasReplicas("nc3"));
        assertTrue(topology.getMasters().contains(null));
        assertTrue(topology.getPartitions().get(3).isLostPartition(Collections.emptySet()));
        // The set lists nodes taken out of play. Partition 0 survives without nc1 because its
        // replica nc2 remains, and nc2 becomes the master candidate. Partition 2 is lost once both
        // nc2 and nc1 are out. Partition 3 has no master and no replica, so it is lost even with
        // an empty set.
        assertFalse(topology.getPartitions().get(0).isLostPartition(Set.of("nc1")));
        assertEquals("nc2", topology.getPartitions().get(0).getMasterCandidate(Set.of("nc1")));
        assertTrue(topology.getPartitions().get(2).isLostPartition(Set.of("nc1", "nc2")));
    }

    @Test
    public void replicaReportReadsBackWithStatuses() {
        ReplicasReport report = ReplicasReport.forTopology("nc2", 7);
        report.addPartition(2, List.of());
        // An empty replica list serialises as "replicas":[]. The test swaps it for a hand-written
        // entry, so fromJson must parse a status and sync progress without a ReplicaStatus being
        // built in the test.
        String json = report.asJson().replace("\"replicas\":[]",
                "\"replicas\":[{\"id\":\"2@nc1\",\"status\":\"IN_SYNC\",\"syncProgress\":1.0}]");
        ReplicasReport received = ReplicasReport.fromJson(json);
        assertEquals(ReplicasReport.ReportType.TOPOLOGY, received.getType());
        assertEquals(7, received.getRev());
        assertEquals("nc2", received.getNodeId());
        ReplicaStatus status = received.getPartitions().get(0).getReplicaStatuses().get(0);
        assertEquals(PartitionReplicaStatus.IN_SYNC, status.getStatus());
        // The recovery report type must also survive the round trip, not only the topology type.
        assertEquals(ReplicasReport.ReportType.RECOVERY,
                ReplicasReport.fromJson(ReplicasReport.forRecovery("nc1", 3).asJson()).getType());
    }
}
