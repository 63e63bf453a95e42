/*
 * Immutable Jackson model of a cluster pool description. It holds nodes, a pool name, a buckets
 * URI, an audit uid, an optional list of bucket name and uuid pairs, and two URIs. Every class
 * here ignores unknown JSON properties, so extra fields in a payload do not break parsing. The
 * nested Node, Buckets and BucketName types are likewise fixed after construction, apart from
 * Node's nodeExt, which setNodeExt can replace. equals and hashCode compare all fields by value,
 * so two parses of the same payload are equal.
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
     * Declared with a wildcard element type, while the creator accepts List<Node>, and the list is
     * held as given.
     */
    private final List<? extends Node> nodes;
    private final String name;
    private final Buckets buckets;
    private final int auditUid;
    private final List<BucketName> bucketNames;
    private final String trustedCAsURI;
    private final String checkPermissionsURI;

    /**
     * Jackson builds the pool through this constructor. Properties missing from the JSON arrive as
     * null, or as 0 for auditUid.
     */
    @JsonCreator
    public Pool(@JsonProperty("nodes") List<Node> nodes, @JsonProperty("name") String name,
            @JsonProperty("buckets") Buckets buckets, @JsonProperty("auditUid") int auditUid,
            @JsonProperty("bucketNames") List<BucketName> bucketNames,
            @JsonProperty("trustedCAsURI") String trustedCAsURI,
            @JsonProperty("checkPermissionsURI") String checkPermissionsURI) {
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
     * Wrapped in Optional because the bucketNames property may be absent, in which case the field
     * stays null.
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
        return "Pool{" + "nodes=" + nodes + ", name='" + name + '\'' + ", buckets=" + buckets + ", auditUid="
                + auditUid + ", bucketNames=" + bucketNames + ", trustedCAsURI=" + trustedCAsURI
                + ", checkPermissionsURI=" + checkPermissionsURI + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Pool pool = (Pool) o;
        // Compares all seven fields, so a difference in a single node or URI makes two pools
        // unequal.
        return auditUid == pool.auditUid && Objects.equals(nodes, pool.nodes) && Objects.equals(name, pool.name)
                && Objects.equals(buckets, pool.buckets) && Objects.equals(bucketNames, pool.bucketNames)
                && Objects.equals(trustedCAsURI, pool.trustedCAsURI)
                && Objects.equals(checkPermissionsURI, pool.checkPermissionsURI);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nodes, name, buckets, auditUid, bucketNames, trustedCAsURI, checkPermissionsURI);
    }

    /**
     * Field visibility ANY with getters turned off means Jackson binds fields directly, so derived
     * accessors such as getHttpsHostname and isActive are not written as JSON properties.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE,
            isGetterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class Node {
        private final String nodeUuid;
        private final String hostname;
        /**
         * Not a creator parameter, and the constructor never fills it, so it begins empty. Its
         * keys are written through Port's JsonValue.
         */
        private final EnumMap<Port, Integer> ports = new EnumMap<>(Port.class);
        private final ClusterMembership clusterMembership;
        private final int clusterCompatibility;
        private INodeExt nodeExt;

        /**
         * The alias lets the UUID be read from either nodeUuid or nodeUUID.
         */
        @JsonCreator
        public Node(@JsonProperty("nodeUuid") @JsonAlias("nodeUUID") String nodeUuid,
                @JsonProperty("hostname") String hostname,
                @JsonProperty("clusterMembership") ClusterMembership clusterMembership,
                @JsonProperty("clusterCompatibility") int clusterCompatibility,
                @JsonProperty("nodeExt") INodeExt nodeExt) {
            this.nodeUuid = nodeUuid;
            // hostname and clusterMembership must be present. If either is null, construction
            // fails with a NullPointerException naming the field.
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

        public String getHttpsHostname() {
            // Splits at the last colon so bracketed IPv6 hosts work. For example, with HTTPS_MGMT
            // mapped to 18091, "[::1]:8091" becomes "[::1]:18091" and "host1:8091" becomes
            // "host1:18091".
            int lastColon = hostname.lastIndexOf(':');
            if (lastColon == -1) {
                throw new IllegalStateException("malformed hostname (expected host:port)" + hostname);
            }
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

        /**
         * nodeExt is the only mutable field and takes part in equals and hashCode, so replacing it
         * changes a node's equality and hash.
         */
        public void setNodeExt(INodeExt nodeExt) {
            this.nodeExt = nodeExt;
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
            // hostname is compared directly because the constructor rejects null, while the
            // nullable fields go through Objects.equals.
            return clusterCompatibility == node.clusterCompatibility && Objects.equals(nodeUuid, node.nodeUuid)
                    && hostname.equals(node.hostname) && ports.equals(node.ports)
                    && clusterMembership == node.clusterMembership && Objects.equals(nodeExt, node.nodeExt);
        }

        @Override
        public int hashCode() {
            return Objects.hash(nodeUuid, hostname, ports, clusterMembership, clusterCompatibility, nodeExt);
        }

        @Override
        public String toString() {
            // Leaves out nodeExt, although equals and hashCode include it.
            return "Node{" + "nodeUuid='" + nodeUuid + '\'' + ", hostname='" + hostname + '\'' + ", ports=" + ports
                    + ", clusterMembership=" + clusterMembership + ", clusterCompatibility=" + clusterCompatibility
                    + '}';
        }

        /**
         * HTTPS_MGMT is currently the only key used to build the HTTPS host address.
         */
        enum Port {
            HTTPS_MGMT;
            // used for both serialization/deserialization
            @JsonValue
            String getJsonValue() {
                // Serialized as the camel-case form of the constant name, so a map key stays
                // stable if the enum is renamed in a way that keeps that form.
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
            return "Buckets{" + "uri='" + uri + '\'' + '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Buckets buckets = (Buckets) o;
            return Objects.equals(uri, buckets.uri);
        }

        @Override
        public int hashCode() {
            return Objects.hash(uri);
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
            return "BucketName{" + "name='" + name + '\'' + ", uuid='" + uuid + '\'' + '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            BucketName that = (BucketName) o;
            // Two entries are equal only when both the name and the uuid match.
            return Objects.equals(name, that.name) && Objects.equals(uuid, that.uuid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, uuid);
        }
    }
}
