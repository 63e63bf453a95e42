/*
 * Pairs a cluster partition with the set of its replicas and answers failover questions: whether
 * the origin node is still the active master, whether a given node holds a replica, which live
 * replica could take over, and whether the partition is lost. Equality and hashing use only the
 * partition id.
 */
package com.couchbase.analytics.topology;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.asterix.common.cluster.ClusterPartition;
import org.apache.asterix.common.storage.ReplicaIdentifier;

public class PartitionState {

    private final ClusterPartition partition;
    /**
     * Mutable; getReplicas returns this set itself, and duplicates collapse according to
     * ReplicaIdentifier equality.
     */
    private final Set<ReplicaIdentifier> replicas = new HashSet<>();

    public PartitionState(ClusterPartition partition) {
        this.partition = partition;
    }

    public void addReplica(ReplicaIdentifier id) {
        replicas.add(id);
    }

    public ClusterPartition getPartition() {
        return partition;
    }

    public Set<ReplicaIdentifier> getReplicas() {
        return replicas;
    }

    /**
     * False while no active node is set; e.g. origin nc1 with active node nc2 also gives false.
     */
    public boolean isOriginCurrentMaster() {
        return partition.getActiveNodeId() != null && partition.getActiveNodeId().equals(partition.getNodeId());
    }

    public String getMaster() {
        return partition.getActiveNodeId();
    }

    public String getOrigin() {
        return partition.getNodeId();
    }

    public int getId() {
        return partition.getPartitionId();
    }

    public boolean isReplica(String nodeId) {
        return replicas.stream().map(ReplicaIdentifier::getNodeId).anyMatch(nodeId::equals);
    }

    /**
     * Lost when no master was ever set, or when both origin and master have failed over and no
     * replica sits on a live node; e.g. origin and master nc1, replica on nc2, failed {nc1} gives
     * candidate nc2, so not lost.
     */
    public boolean isLostPartition(Set<String> failedOverNodes) {
        String master = getMaster();
        if (master == null) {
            // no master was ever elected. approve failover
            return true;
        }

        return failedOverNodes.contains(getOrigin()) && failedOverNodes.contains(master)
                && getMasterCandidate(failedOverNodes) == null;
    }

    public String getMasterCandidate(Set<String> failedOverNodes) {
        String candidate;
        Optional<ReplicaIdentifier> replica =
                replicas.stream().filter(replicaId -> !failedOverNodes.contains(replicaId.getNodeId())).findAny();
        if (replica.isEmpty()) {
            return null;
        } else {
            candidate = replica.get().getNodeId();
        }
        return candidate;
    }

    @Override
    public int hashCode() {
        // Hash and equality rest on the partition id alone, so two states for the same partition
        // count as equal whatever their replicas or master.
        return getId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PartitionState that = (PartitionState) o;
        return getId() == that.getId();
    }
}
