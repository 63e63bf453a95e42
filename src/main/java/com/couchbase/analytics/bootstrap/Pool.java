/*
 * Binds a pool description from JSON with Jackson; each class takes its values through a
 * @JsonCreator constructor and ignores unknown properties. A Pool holds its nodes, its name, a
 * holder for the buckets URI, an audit uid, an optional list of bucket names with uuids, and URIs
 * for trusted CAs and permission checks. Each Node carries its uuid, a host:port string, a ports
 * map keyed by Port, its cluster membership, a compatibility value and a replaceable INodeExt.
 * From the hostname and its HTTPS_MGMT port, a Node derives an HTTPS address.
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

/**
 * Unknown JSON properties are skipped, so extra fields in the payload do not break binding.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Pool {
    private final List<? extends Node> nodes;
    private final String name;
    private final Buckets buckets;
    /**
     * A missing auditUid binds to 0, because the creator parameter is a primitive int.
     */
    private final int auditUid;
    private final List<BucketName> bucketNames;
    private final String trustedCAsURI;
    private final String checkPermissionsURI;

    @JsonCreator
    public Pool(@JsonProperty("nodes") List<Pool.Node> nodes, @JsonProperty("name") String name,
            @JsonProperty("buckets") Pool.Buckets buckets, @JsonProperty("auditUid") int auditUid,
            @JsonProperty("bucketNames") List<BucketName> bucketNames,
            @JsonProperty(value = "trustedCAsURI") String trustedCAsURI,
            @JsonProperty(value = "checkPermissionsURI") String checkPermissionsURI) {
        this.nodes = nodes;
        this.name = name;
        this.buckets = buckets;
        this.auditUid = auditUid;
        this.bucketNames = bucketNames;
        this.trustedCAsURI = trustedCAsURI;
        this.checkPermissionsURI = checkPermissionsURI;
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
     * Wrapped in Optional because bucketNames may be absent from the JSON and then stays null.
     */
    public Optional<List<BucketName>> getBucketNames() {
        return Optional.ofNullable(bucketNames);
    }

    public int getAuditUid() {
        return auditUid;
    }

    public String getTrustedCAsURI() {
        return trustedCAsURI;
    }

    public String getCheckPermissionsURI() {
        return checkPermissionsURI;
    }

    @Override
    public String toString() {
        return "Pool{" + "nodes=" + nodes + ", name='" + name + '\'' + ", buckets=" + buckets + ", auditUid=" + auditUid
                + ", bucketNames=" + bucketNames + ", trustedCAsURI=" + trustedCAsURI + ", checkPermissionsURI="
                + checkPermissionsURI + '}';
    }

    /**
     * Field visibility ANY with getters and setters turned off lets Jackson bind fields directly;
     * ports is not a creator parameter, so it can only be filled through its field.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class Node {
        private final String nodeUuid;
        private final String hostname;
        /**
         * Starts as an empty EnumMap keyed by Port; getHttpsHostname reads its HTTPS_MGMT entry.
         */
        private final EnumMap<Port, Integer> ports = new EnumMap<>(Port.class);
        private final ClusterMembership clusterMembership;
        private final int clusterCompatibility;
        /**
         * Not final, because setNodeExt may replace it after construction.
         */
        private INodeExt nodeExt;

        /**
         * Accepts the id under nodeUuid or under the alias nodeUUID. Hostname and
         * clusterMembership are required, and a null for either throws NullPointerException naming
         * the field, so such a JSON node fails to bind.
         */
        @JsonCreator
        public Node(@JsonAlias({ "nodeUUID" })@JsonProperty("nodeUuid") String nodeUuid,
                @JsonProperty(value = "hostname") String hostname,
                @JsonProperty(value = "clusterMembership") ClusterMembership clusterMembership,
                @JsonProperty(value = "clusterCompatibility") int clusterCompatibility,
                @JsonProperty(value = "nodeExt") INodeExt nodeExt) {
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

        /**
         * Keeps everything up to and including the last colon and appends the HTTPS_MGMT port,
         * e.g. node1:8091 with port 18091 gives node1:18091. Searching for the last colon keeps a
         * bracketed IPv6 host intact, and a hostname without any colon throws
         * IllegalStateException.
         */
        public String getHttpsHostname() {
            final int lastColon = hostname.lastIndexOf(':');
            if (lastColon == -1) {
                throw new IllegalStateException("malformed hostname (expected host:port)" + hostname);
            }
            return hostname.substring(0, lastColon + 1) + ports.get(Pool.Node.Port.HTTPS_MGMT);
        }

        /**
         * Returns the field itself, not a copy, so a caller's changes show up in the node and in
         * its equals and hashCode.
         */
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

        /**
         * Because equals and hashCode include nodeExt, replacing it changes the node's equality
         * and hash, which matters for a node held in a hash-based set or used as a map key.
         */
        public void setNodeExt(INodeExt iNodeExt){
            this.nodeExt = iNodeExt;
        }

        public INodeExt getNodeExt(){
            return nodeExt;
        }

        /**
         * Compares all six fields. Hostname is compared directly because the constructor
         * guarantees it is non-null, while nodeUuid and nodeExt go through Objects.equals since
         * either may be null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Pool.Node node = (Pool.Node) o;
            return clusterCompatibility == node.clusterCompatibility && Objects.equals(nodeUuid, node.nodeUuid)
                    && hostname.equals(node.hostname) && ports.equals(node.ports)
                    && clusterMembership == node.clusterMembership && Objects.equals(nodeExt, node.nodeExt);
        }

        @Override
        public int hashCode() {
            return Objects.hash(nodeUuid, hostname, ports, clusterMembership, clusterCompatibility, nodeExt);
        }

        /**
         * Leaves out nodeExt, even though equality includes it.
         */
        @Override
        public String toString() {
            return "Node{" + "nodeUuid='" + nodeUuid + '\'' + ", hostname='" + hostname + '\'' + ", ports=" + ports
                    + ", clusterMembership=" + clusterMembership + ", clusterCompatibility=" + clusterCompatibility
                    + '}';
        }

        /**
         * The single constant serializes as the camel-case form of its name instead of the raw
         * constant name.
         */
        enum Port {
            HTTPS_MGMT;

            @JsonValue
            String getJsonValue() {
                return StringUtil.toCamelCase(name());
            }
        }
    }

    /**
     * Holds only the buckets URI; any other properties of the buckets object are ignored.
     */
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
            return "Buckets{" + "uri='" + uri + '\'' + '}';
        }
    }

    /**
     * Binds the JSON field bucketName to name, pairing each bucket's name with its uuid.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BucketName {
        private final String name;
        private final String uuid;

        @JsonCreator
        public BucketName(@JsonProperty(value = "bucketName") String name, @JsonProperty(value = "uuid") String uuid) {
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
            return "BucketName{" + "name='" + name + '\'' + ", uuid='" + uuid + '\'' + '}';
        }
    }
}
