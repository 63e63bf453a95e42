// Stand-in for the cluster manager, not the real one: the pool and node routes.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code /pools}, {@code /pools/default} (and its stream {@code /poolsStreaming/default}) and
 * {@code /pools/default/nodeServices}, for a cluster of one node: this stand-in.
 */
public class ClusterRoutes implements Routes {
    /** 7.1, as major * 65536 + minor */
    static final int CLUSTER_COMPATIBILITY = 7 * 65536 + 1;
    static final String VERSION = "7.1.0-standin";

    @Override
    public void register(Router router, Cluster cluster) {
        router.on("GET", "/pools", ex -> ex.sendJson(200, pools(cluster)));
        router.on("GET", "/pools/default", ex -> {
            if (ex.require("cluster.pools!read") != null) {
                ex.sendJson(200, pool(cluster));
            }
        });
        router.on("GET", "/poolsStreaming/default", ex -> {
            if (ex.require("cluster.pools!read") != null) {
                Streams.stream(ex, cluster, () -> pool(cluster));
            }
        });
        router.on("GET", "/pools/default/nodeServices", ex -> {
            if (ex.require("cluster.pools!read") != null) {
                ex.sendJson(200, nodeServices(cluster));
            }
        });
        router.on("GET", "/pools/default/nodeServicesStreaming", ex -> {
            if (ex.require("cluster.pools!read") != null) {
                Streams.stream(ex, cluster, () -> nodeServices(cluster));
            }
        });
    }

    static Map<String, Object> pools(Cluster cluster) {
        Map<String, Object> pools = new LinkedHashMap<>();
        // These three flags are fixed in this stub, whereas the real cluster manager reports its
        // own edition and network settings.
        pools.put("isEnterprise", true);
        pools.put("isIPv6", false);
        pools.put("isDeveloperPreview", false);
        pools.put("uuid", cluster.uuid);
        pools.put("implementationVersion", VERSION);
        pools.put("pools", List.of(Map.of("name", "default", "uri", "/pools/default?uuid=" + cluster.uuid,
                "streamingUri", "/poolsStreaming/default?uuid=" + cluster.uuid)));
        return pools;
    }

    static Map<String, Object> pool(Cluster cluster) {
        long version = cluster.version();
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("nodeUUID", cluster.nodeUuid);
        node.put("hostname", cluster.host + ":" + cluster.port());
        node.put("clusterMembership", "active");
        node.put("clusterCompatibility", CLUSTER_COMPATIBILITY);
        node.put("version", VERSION);
        node.put("thisNode", true);
        node.put("ports", Map.of("httpsMgmt", cluster.port()));
        List<String> services = new ArrayList<>(cluster.servicePorts.keySet());
        node.put("services", services);
        List<Map<String, String>> bucketNames = new ArrayList<>();
        for (Buckets.Bucket bucket : cluster.buckets().list()) {
            bucketNames.add(Map.of("bucketName", bucket.name, "uuid", bucket.uuid));
        }
        Map<String, Object> pool = new LinkedHashMap<>();
        pool.put("name", "default");
        pool.put("nodes", List.of(node));
        pool.put("buckets", Map.of("uri", "/pools/default/buckets?v=" + version + "&uuid=" + cluster.uuid,
                "terseBucketsBase", "/pools/default/b/", "terseStreamingBucketsBase", "/pools/default/bs/"));
        pool.put("bucketNames", bucketNames);
        pool.put("auditUid", cluster.auditUid());
        pool.put("checkPermissionsURI", "/pools/default/checkPermissions?v=" + version);
        pool.put("nodeStatusesUri", "/nodeStatuses");
        return pool;
    }

    static Map<String, Object> nodeServices(Cluster cluster) {
        Map<String, Object> services = new LinkedHashMap<>();
        services.put("mgmt", cluster.port());
        services.putAll(cluster.servicePorts);
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("hostname", cluster.host);
        node.put("services", services);
        node.put("thisNode", true);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("rev", cluster.version());
        result.put("revEpoch", 1);
        result.put("nodesExt", List.of(node));
        return result;
    }
}
