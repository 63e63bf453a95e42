/*
 * Tracks one replica's id, replication status and sync progress, and converts them to and from
 * JSON. Status and progress reads and progress writes lock the instance, while the id is fixed at
 * construction.
 */
package com.couchbase.analytics.topology;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.asterix.common.replication.IPartitionReplica;
import org.apache.hyracks.util.JSONUtil;

public class ReplicaStatus {

    /**
     * Name-to-constant lookup built once from the enum values for fromJson; an unknown name gives
     * a null status instead of the exception valueOf would throw.
     */
    private static final Map<String, IPartitionReplica.PartitionReplicaStatus> STATUSES = new HashMap<>();

    static {
        Stream.of(IPartitionReplica.PartitionReplicaStatus.values())
                .forEach(status -> STATUSES.put(status.name(), status));
    }

    protected final String id;
    protected IPartitionReplica.PartitionReplicaStatus status;
    protected double syncProgress;

    public ReplicaStatus(String id, IPartitionReplica.PartitionReplicaStatus status, double syncProgress) {
        this.id = id;
        this.status = status;
        this.syncProgress = syncProgress;
    }

    public String getId() {
        return id;
    }

    public synchronized IPartitionReplica.PartitionReplicaStatus getStatus() {
        return status;
    }

    public synchronized double getSyncProgress() {
        return syncProgress;
    }

    public synchronized void setSyncProgress(double syncProgress) {
        this.syncProgress = syncProgress;
    }

    /**
     * status must be non-null here; one built by fromJson from an unknown status name makes
     * status.name() throw NullPointerException.
     */
    public JsonNode asJson() {
        ObjectNode object = JSONUtil.createObject();
        object.put("id", id);
        object.put("status", status.name());
        object.put("syncProgress", syncProgress);
        return object;
    }

    /**
     * A missing field makes get return null and the call throw NullPointerException.
     */
    public static ReplicaStatus fromJson(JsonNode json) {
        String id = json.get("id").asText();
        String status = json.get("status").asText();
        double syncProgress = json.get("syncProgress").asDouble();
        return new ReplicaStatus(id, STATUSES.get(status), syncProgress);
    }
}
