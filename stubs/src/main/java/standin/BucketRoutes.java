// Stand-in for the cluster manager, not the real one: the bucket, scope and collection routes.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists buckets ({@code /pools/default/buckets}, terse {@code /pools/default/b/<b>}, their streams
 * and {@code .../<b>/scopes}) from {@link Buckets}, and creates and drops buckets, scopes and
 * collections ({@code POST /pools/default/buckets} with {@code name}, {@code POST .../<b>/scopes},
 * {@code POST .../<b>/scopes/<s>/collections}, and {@code DELETE} of each).
 */
public class BucketRoutes implements Routes {
    private static final String BUCKETS = "/pools/default/buckets";

    @Override
    public void register(Router router, Cluster cluster) {
        router.on("GET", BUCKETS, ex -> {
            if (ex.require("cluster.bucket[.].settings!read") != null) {
                List<Object> result = new ArrayList<>();
                for (Buckets.Bucket bucket : cluster.buckets().list()) {
                    result.add(bucket(cluster, bucket));
                }
                ex.sendJson(200, result);
            }
        });
        router.on("POST", BUCKETS, ex -> {
            String name = ex.form().get("name");
            if (ex.require("cluster.buckets!create") != null) {
                // Only the name is read and the bucket exists at once; the real cluster manager
                // also requires a memory quota and readies the bucket in the background after its
                // 202.
                answer(ex, name != null && cluster.buckets().create(name), 202);
            }
        });
        router.on("*", BUCKETS + "/*", ex -> buckets(ex, cluster, ex.rest(BUCKETS).split("/")));
        router.on("GET", "/pools/default/b/*", ex -> {
            Buckets.Bucket bucket = cluster.buckets().get(ex.rest("/pools/default/b"));
            if (ex.require("cluster.bucket[.].settings!read") != null) {
                answer(ex, bucket == null ? null : terse(cluster, bucket));
            }
        });
        router.on("GET", "/pools/default/bs/*", ex -> {
            String name = ex.rest("/pools/default/bs");
            if (ex.require("cluster.bucket[.].settings!read") != null) {
                streamBucket(ex, cluster, name, true);
            }
        });
        router.on("GET", "/pools/default/bucketsStreaming/*", ex -> {
            String name = ex.rest("/pools/default/bucketsStreaming");
            if (ex.require("cluster.bucket[.].settings!read") != null) {
                streamBucket(ex, cluster, name, false);
            }
        });
    }

    private static void buckets(Exchange ex, Cluster cluster, String[] parts) throws IOException {
        if (KvRoutes.handles(parts)) {
            KvRoutes.handle(ex, cluster, parts);
            return;
        }
        Buckets buckets = cluster.buckets();
        Buckets.Bucket bucket = buckets.get(parts[0]);
        boolean get = ex.method().equals("GET");
        boolean post = ex.method().equals("POST");
        boolean delete = ex.method().equals("DELETE");
        if (ex.require(get ? "cluster.bucket[" + parts[0] + "].settings!read"
                : "cluster.bucket[" + parts[0] + "].collections!write") == null) {
            return;
        }
        if (parts.length == 1 && get) {
            answer(ex, bucket == null ? null : bucket(cluster, bucket));
        } else if (parts.length == 1 && delete) {
            answer(ex, buckets.drop(parts[0]), 200);
        } else if (parts.length == 2 && parts[1].equals("scopes") && get) {
            answer(ex, bucket == null ? null : manifest(bucket));
        } else if (parts.length == 2 && parts[1].equals("scopes") && post) {
            answer(ex, buckets.createScope(parts[0], ex.form().get("name")), 200);
        } else if (parts.length == 3 && parts[1].equals("scopes") && delete) {
            answer(ex, buckets.dropScope(parts[0], parts[2]), 200);
        } else if (parts.length == 4 && parts[3].equals("collections") && post) {
            answer(ex, buckets.createCollection(parts[0], parts[2], ex.form().get("name")), 200);
        } else if (parts.length == 5 && parts[3].equals("collections") && delete) {
            answer(ex, buckets.dropCollection(parts[0], parts[2], parts[4]), 200);
        } else {
            ex.send(404, "text/plain", "not found");
        }
    }

    private static void streamBucket(Exchange ex, Cluster cluster, String name, boolean terse) throws IOException {
        if (cluster.buckets().get(name) == null) {
            ex.send(404, "text/plain", "Requested resource not found.");
            return;
        }
        Streams.stream(ex, cluster, () -> {
            Buckets.Bucket bucket = cluster.buckets().get(name);
            return bucket == null ? null : terse ? terse(cluster, bucket) : bucket(cluster, bucket);
        });
    }

    private static void answer(Exchange ex, Object json) throws IOException {
        if (json == null) {
            ex.send(404, "text/plain", "Requested resource not found.");
        } else {
            ex.sendJson(200, json);
        }
    }

    private static void answer(Exchange ex, boolean done, int status) throws IOException {
        if (done) {
            ex.sendJson(status, Map.of());
        } else {
            ex.sendJson(400, Map.of("errors", Map.of("name", "not found, already there, or not given")));
        }
    }

    static Map<String, Object> terse(Cluster cluster, Buckets.Bucket bucket) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("rev", cluster.version());
        json.put("revEpoch", 1);
        json.put("name", bucket.name);
        json.put("uuid", bucket.uuid);
        // Type and storage backend are fixed for every bucket here, while the real cluster manager
        // reports each bucket's own, such as an ephemeral bucket or another storage backend.
        json.put("bucketType", "membase");
        json.put("storageBackend", "couchstore");
        json.put("bucketCapabilities", List.of("collections", "dcp", "cbhello", "xattr", "nodesExt", "cccp"));
        json.put("collectionsManifestUid", Long.toHexString(bucket.manifestUid));
        json.put("nodesExt", ClusterRoutes.nodeServices(cluster).get("nodesExt"));
        json.put("nodeLocator", "vbucket");
        json.put("uri", BUCKETS + "/" + bucket.name + "?bucket_uuid=" + bucket.uuid);
        // Every vbucket is mapped to the single listed server with no replica, unlike a real
        // cluster with several nodes, which spreads active and replica copies over them.
        List<List<Integer>> vbucketMap = new ArrayList<>();
        for (int i = 0; i < bucket.data.numVBuckets(); i++) {
            vbucketMap.add(List.of(0));
        }
        json.put("vBucketServerMap", Map.of("hashAlgorithm", "CRC", "numReplicas", 0, "serverList",
                List.of(cluster.host + ":" + cluster.port()), "vBucketMap", vbucketMap));
        return json;
    }

    static Map<String, Object> bucket(Cluster cluster, Buckets.Bucket bucket) {
        Map<String, Object> json = terse(cluster, bucket);
        json.put("uri", BUCKETS + "/" + bucket.name + "?bucket_uuid=" + bucket.uuid);
        json.put("streamingUri", "/pools/default/bucketsStreaming/" + bucket.name + "?bucket_uuid=" + bucket.uuid);
        return json;
    }

    static Map<String, Object> manifest(Buckets.Bucket bucket) {
        List<Object> scopes = new ArrayList<>();
        bucket.scopes.values().forEach(scope -> {
            List<Object> collections = new ArrayList<>();
            scope.collections.forEach((name, uid) -> collections.add(Map.of("name", name, "uid",
                    Long.toHexString(uid))));
            scopes.add(Map.of("name", scope.name, "uid", Long.toHexString(scope.uid), "collections", collections));
        });
        return Map.of("uid", Long.toHexString(bucket.manifestUid), "scopes", scopes);
    }
}
