/*
 * Builds a per-node report of partitions and the status of each partition's replicas, and converts
 * it to and from a JSON string. A report is either a topology or a recovery report and carries a
 * revision number. Callers create one through forTopology or forRecovery, then fill it with
 * addPartition or empty it with clear, and finally call asJson. fromJson parses the same layout
 * back into a report and rebuilds each replica entry with ReplicaStatus.fromJson. The static TYPES
 * map, filled once when the class loads, turns the type name found in JSON back into a ReportType.
 */
package com.couchbase.analytics.topology;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.asterix.common.replication.IPartitionReplica;

public class ReplicasReport {

    public enum ReportType {
        TOPOLOGY,
        RECOVERY
    }

    /**
     * Lookup used by fromJson; unlike ReportType.valueOf, an unknown name yields null instead of
     * throwing.
     */
    private static final Map<String, ReportType> TYPES = new HashMap<>();


    static {
        Stream.of(ReportType.values()).forEach(status -> TYPES.put(status.name(), status));
    }

    @SuppressWarnings("PublicInnerClass")
    public static class PartitionReplicas {
        final int partitionId;
        /**
         * Mutable, and handed out as-is by the getter; it is filled by addPartition and fromJson.
         */
        final List<ReplicaStatus> replicaStatuses = new ArrayList<>();

        PartitionReplicas(int partitionId) {
            this.partitionId = partitionId;
        }

        public int getPartitionId() {
            return partitionId;
        }

        public List<ReplicaStatus> getReplicaStatuses() {
            return replicaStatuses;
        }
    }

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Written as "version" by asJson; fromJson does not read it.
     */
    private static final int VERSION = 1;
    private final ReportType type;
    /**
     * The topology revision for TOPOLOGY reports and the request id for RECOVERY reports, as
     * passed to the factories.
     */
    private final long rev;
    private final String nodeId;
    private final List<PartitionReplicas> partitions = new ArrayList<>();

    public ReportType getType() {
        return type;
    }

    public long getRev() {
        return rev;
    }

    public static ReplicasReport forRecovery(String nodeId, long requestId) {
        return new ReplicasReport(ReportType.RECOVERY, nodeId, requestId);
    }

    public static ReplicasReport forTopology(String nodeId, long topologyRev) {
        return new ReplicasReport(ReportType.TOPOLOGY, nodeId, topologyRev);
    }

    private ReplicasReport(ReportType type, String nodeId, long rev) {
        this.nodeId = nodeId;
        this.rev = rev;
        this.type = type;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void clear() {
        partitions.clear();
    }

    /**
     * Returns the live list, so changes made by callers alter this report.
     */
    public List<PartitionReplicas> getPartitions() {
        return partitions;
    }

    /**
     * Replicas become ReplicaStatus entries in list order, built from their identifier id, status
     * and sync progress. Partitions are appended without any check, so adding the same id twice
     * gives two entries. A null partition fails on unboxing.
     */
    public void addPartition(Integer partition, List<IPartitionReplica> replicas) {
        PartitionReplicas partitionReplicas = new PartitionReplicas(partition);
        for (IPartitionReplica replica : replicas) {
            partitionReplicas.replicaStatuses.add(new ReplicaStatus(replica.getIdentifier().getId(),
                    replica.getStatus(), replica.getSyncProgress()));
        }
        partitions.add(partitionReplicas);
    }

    /**
     * For example, a topology report at rev 5 with partition 0 yields
     * {"version":1,"type":"TOPOLOGY","rev":5,"nodeId":...,"partitions":[{"id":0,"replicas":[...]}]};
     * with no partitions, "partitions" is [].
     */
    public String asJson() {
        ObjectNode jsonReport = OBJECT_MAPPER.createObjectNode();
        jsonReport.put("version", VERSION);
        jsonReport.put("type", type.name());
        jsonReport.put("rev", rev);
        jsonReport.put("nodeId", nodeId);

        ArrayNode partitionsArray = OBJECT_MAPPER.createArrayNode();
        for (PartitionReplicas partition : partitions) {
            ObjectNode partitionStatus = OBJECT_MAPPER.createObjectNode();
            partitionStatus.put("id", partition.getPartitionId());
            ArrayNode partitionReplicas = OBJECT_MAPPER.createArrayNode();

            for (ReplicaStatus replicaStatus : partition.getReplicaStatuses()) {
                partitionReplicas.add(replicaStatus.asJson());
            }
            partitionStatus.set("replicas", partitionReplicas);
            partitionsArray.add(partitionStatus);
        }
        jsonReport.set("partitions", partitionsArray);
        try {
            return OBJECT_MAPPER.writeValueAsString(jsonReport);
        } catch (IOException e) {
            throw new IllegalStateException();
        }
    }

    /**
     * Fields rev, nodeId, type, partitions, id and replicas must all be present, because get
     * returns null for an absent field and the following call then throws NullPointerException. A
     * non-array partitions or replicas value throws ClassCastException. Only malformed JSON
     * becomes IllegalStateException.
     */
    public static ReplicasReport fromJson(String replicaReportJson) {
        try {
            JsonNode jsonNode = OBJECT_MAPPER.readTree(replicaReportJson);
            long rev = jsonNode.get("rev").asLong();
            String nodeId = jsonNode.get("nodeId").asText();
            String type = jsonNode.get("type").asText();
            ReportType reportType = TYPES.get(type);
            ReplicasReport report;
            // Any type other than TOPOLOGY, including an unknown name that maps to null, produces
            // a recovery report.
            if (reportType == ReportType.TOPOLOGY) {
                report = ReplicasReport.forTopology(nodeId, rev);
            } else {
                report = ReplicasReport.forRecovery(nodeId, rev);
            }

            ArrayNode partitions = (ArrayNode) jsonNode.get("partitions");
            for (JsonNode partition : partitions) {
                int id = partition.get("id").asInt();
                PartitionReplicas partitionReplicas = new PartitionReplicas(id);
                ArrayNode replicas = (ArrayNode) partition.get("replicas");
                for (JsonNode replica : replicas) {
                    partitionReplicas.getReplicaStatuses().add(ReplicaStatus.fromJson(replica));
                }
                // Adds directly to the field because the entries are already ReplicaStatus
                // objects, which addPartition cannot take.
                report.partitions.add(partitionReplicas);
            }

            return report;
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Makes logging a report print its full JSON form.
        return asJson();
    }
}
