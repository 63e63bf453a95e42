/*
 * Holds a cluster pool description bound from JSON with Jackson, where each level ignores JSON
 * fields it does not declare. Pool carries a node list, a Buckets entry with a uri and an optional
 * list of bucket names with their uuids. Node is bound through its fields rather than bean
 * accessors, and its constructor rejects a null hostname or cluster membership. After binding,
 * getHttpsHostname combines the host part of hostname with the HTTPS_MGMT entry of the ports map.
 * A Node's extension can be swapped later through setNodeExt.
 */
package com.couchbase.analytics.bootstrap;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.hyracks.util.StringUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Pool {
    /**
     * Stored exactly as bound, so it is null when the JSON has no nodes property.
     */
    private final List<? extends Node> nodes;
    private final String name;
    private final Buckets buckets;
    /**
     * A primitive creator parameter, so a missing auditUid binds as 0 rather than null.
     */
    private final int auditUid;
    private final List<BucketName> bucketNames;

    @JsonCreator
    public Pool(@JsonProperty("nodes") List<Node> nodes, @JsonProperty("name") String name,
            @JsonProperty("buckets") Buckets buckets, @JsonProperty("auditUid") int auditUid,
            @JsonProperty("bucketNames") List<BucketName> bucketNames) {
        this.nodes = nodes;
        this.name = name;
        this.buckets = buckets;
        this.auditUid = auditUid;
        this.bucketNames = bucketNames;
    }

    public String getName() {
        return name;
    }

    public List<? extends Node> getNodes() {
        return nodes;
    }

    public Buckets getBuckets() {
        return buckets;
    }

    /**
     * Only this property is wrapped in an Optional, so an absent bucketNames field reads as empty,
     * while the other getters return null for absent fields.
     */
    public Optional<List<BucketName>> getBucketNames() {
        return Optional.ofNullable(bucketNames);
    }

    public int getAuditUid() {
        return auditUid;
    }

    @Override
    public String toString() {
        return "Pool{nodes=" + nodes + ", name='" + name + "', buckets=" + buckets + ", auditUid=" + auditUid
                + ", bucketNames=" + bucketNames + "}";
    }

    /**
     * Access to properties is done via fields defined in each POJO class, not via properties named using Java Bean naming convention.
     */

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class Node {
        private final String nodeUuid;
        private final String hostname;
        /**
         * The constructor never adds entries, so this map is filled only by field-level binding of
         * a ports property; getHttpsHostname reads HTTPS_MGMT from it.
         */
        private final EnumMap<Port, Integer> ports = new EnumMap<>(Port.class);
        private final ClusterMembership clusterMembership;
        private final int clusterCompatibility;
        /**
         * Not final so setNodeExt can replace it after construction; it takes part in equals and
         * hashCode, so replacing it changes a node's hash.
         */
        private INodeExt nodeExt;

        /**
         * The nodeUuid value is accepted under either spelling; a null hostname or
         * clusterMembership throws NullPointerException with the field name, which aborts binding
         * of the node.
         */
        @JsonCreator
        public Node(@JsonProperty("nodeUuid") @JsonAlias("nodeUUID") String nodeUuid,
                @JsonProperty("hostname") String hostname,
                @JsonProperty("clusterMembership") ClusterMembership clusterMembership,
                @JsonProperty("clusterCompatibility") int clusterCompatibility,
                @JsonProperty("nodeExt") INodeExt nodeExt) {
            this.nodeUuid = nodeUuid;
            this.hostname = Objects.requireNonNull(hostname, "hostname");
            this.clusterMembership = Objects.requireNonNull(clusterMembership, "clusterMembership");
            this.clusterCompatibility = clusterCompatibility;
            this.nodeExt = nodeExt;
        }

        public String getNodeUuid() {
            return nodeUuid;
        }

        public String getHostname() {
            return hostname;
        }

        //Get a host name that can be used to connect to this node over https.
        public String getHttpsHostname() {
            int lastColon = hostname.lastIndexOf(':');
            if (lastColon == -1) {
                throw new IllegalStateException("malformed hostname (expected host:port)" + hostname);
            }
            //Allow for IPv6 by not checking for a second colon, and just assembling the hostname to use from the
            //characters before the last colon.
            return hostname.substring(0, lastColon + 1) + ports.get(Port.HTTPS_MGMT);
        }

        public Map<Port, Integer> getPorts() {
            return ports;
        }

        public ClusterMembership getClusterMembership() {
            return clusterMembership;
        }

        public boolean isActive() {
            return getClusterMembership() == ClusterMembership.ACTIVE;
        }

        public int getClusterCompatibility() {
            return clusterCompatibility;
        }

        public void setNodeExt(INodeExt iNodeExt) {
            this.nodeExt = iNodeExt;
        }

        public INodeExt getNodeExt() {
            return nodeExt;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Node node = (Node) o;
            // nodeUuid and nodeExt go through Objects.equals because they may be null, while
            // hostname can be called directly since the constructor guarantees it is non-null.
            return clusterCompatibility == node.clusterCompatibility && Objects.equals(nodeUuid, node.nodeUuid)
                    && hostname.equals(node.hostname) && ports.equals(node.ports)
                    && clusterMembership == node.clusterMembership && Objects.equals(nodeExt, node.nodeExt);
        }

        @Override
        public int hashCode() {
            // Hashes the same six fields that equals compares, so equal nodes hash alike.
            return Objects.hash(nodeUuid, hostname, ports, clusterMembership, clusterCompatibility, nodeExt);
        }

        @Override
        public String toString() {
            // Leaves nodeExt out even though equals compares it, so two printed nodes can look the
            // same and still differ.
            return "Node{nodeUuid='" + nodeUuid + '\'' + ", hostname='" + hostname + '\'' + ", ports=" + ports
                    + ", clusterMembership=" + clusterMembership + ", clusterCompatibility=" + clusterCompatibility
                    + '}';
        }

        enum Port {
            HTTPS_MGMT;

            @JsonValue
            String getJsonValue() {
                // Marks this as the JSON form of the constant: the camel-case form of its name
                // rather than the raw constant name.
                return StringUtil.toCamelCase(name());
            }
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Buckets {
        private final String uri;

        @JsonCreator
        public Buckets(@JsonProperty("uri") String uri) {
            this.uri = uri;
        }

        public String getUri() {
            return uri;
        }

        @Override
        public String toString() {
            return "Buckets{uri='" + uri + '\'' + '}';
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BucketName {
        private final String name;
        private final String uuid;

        @JsonCreator
        public BucketName(@JsonProperty("bucketName") String name, @JsonProperty("uuid") String uuid) {
            this.name = name;
            this.uuid = uuid;
        }

        public String getName() {
            return name;
        }

        public String getUuid() {
            return uuid;
        }

        @Override
        public String toString() {
            return "BucketName{name='" + name + '\'' + ", uuid='" + uuid + '\'' + '}';
        }
    }
}
