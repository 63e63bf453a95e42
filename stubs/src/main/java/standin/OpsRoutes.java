// Stand-in for the cluster manager, not the real one: the topology changes it drives on the program.
package standin;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The program's nodes and the topology changes the cluster manager asks of it.
 * <ul>
 * <li>{@code PUT /standin/analytics/nodes/<nodeId>} (JSON {@code {"host","port","ccPort"}}) tells the
 * stand-in of a node it launched: its HTTP port, and the CC's HTTP port when the node runs the CC.</li>
 * <li>{@code POST /controller/rebalance} (form {@code knownNodes}, {@code ejectedNodes}: comma-separated
 * node ids; optional {@code replicas}) sends the program's CC a rebalance request that keeps the known
 * nodes and ejects the others, and answers its status code and the rebalance id.</li>
 * <li>{@code GET /pools/default/rebalanceProgress[?rebalanceId=]} answers the CC's report of the
 * (last) rebalance; {@code POST /controller/stopRebalance[?rebalanceId=]} cancels it.</li>
 * <li>{@code GET /standin/analytics/checkBalanced?nodes=} asks the CC whether the nodes are
 * balanced.</li>
 * </ul>
 * The calls to the program carry the credentials of the program's special user.
 */
public class OpsRoutes implements Routes {
    private static final String REBALANCE = "/analytics/admin/rebalance";

    private final Map<String, Map<String, Object>> nodes = new LinkedHashMap<>();
    private final HttpClient client = HttpClient.newHttpClient();
    private volatile String lastRebalanceId;

    @Override
    public void register(Router router, Cluster cluster) {
        router.on("PUT", "/standin/analytics/nodes/*", ex -> {
            String nodeId = ex.rest("/standin/analytics/nodes");
            @SuppressWarnings("unchecked")
            Map<String, Object> node = Exchange.JSON.readValue(ex.body(), Map.class);
            synchronized (nodes) {
                nodes.put(nodeId, node);
            }
            ex.sendStatus(200);
        });
        router.on("POST", "/controller/rebalance", ex -> {
            if (ex.require("cluster.admin.setup!write") == null) {
                return;
            }
            Map<String, String> form = ex.form();
            Set<String> keep = ids(form.get("knownNodes"));
            Set<String> eject = ids(form.get("ejectedNodes"));
            eject.removeAll(keep);
            Map<String, Object> change = new LinkedHashMap<>();
            String id = UUID.randomUUID().toString();
            change.put("id", id);
            change.put("type", "topology-change-rebalance");
            List<Object> keepNodes = new ArrayList<>();
            for (String nodeId : keep) {
                keepNodes.add(Map.of("nodeInfo", nodeInfo(nodeId), "recoveryType", "recovery-full"));
            }
            change.put("keepNodes", keepNodes);
            List<Object> ejectNodes = new ArrayList<>();
            List<Object> existing = new ArrayList<>();
            for (String nodeId : eject) {
                ejectNodes.add(nodeInfo(nodeId));
            }
            change.put("ejectNodes", ejectNodes);
            Set<String> all = new LinkedHashSet<>(keep);
            all.addAll(eject);
            for (String nodeId : all) {
                existing.add(nodeInfo(nodeId));
            }
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("topologyChange", change);
            request.put("existingNodes", existing);
            request.put("targetNumReplicas", Integer.parseInt(form.getOrDefault("replicas", "0")));
            // The stub sends the topology change over HTTP to the CC's rebalance path, using the
            // special user's basic credentials, and answers with its own JSON of the rebalance id
            // and the CC's status. The real cluster manager drives a service's topology change
            // through its revrpc service interface instead.
            HttpResponse<String> response = callCc(cluster, "POST", REBALANCE, request);
            if (response.statusCode() == 202) {
                lastRebalanceId = id;
            }
            ex.sendJson(response.statusCode(), Map.of("rebalanceId", id, "status", response.statusCode()));
        });
        // The real cluster manager answers this path from its own cluster-wide rebalance state.
        // This stub instead forwards the CC's report for the given or last rebalance id, with the
        // CC's status code and content type.
        router.on("GET", "/pools/default/rebalanceProgress", ex -> {
            if (ex.require("cluster.admin.setup!read") != null) {
                forward(ex, callCc(cluster, "GET", REBALANCE + "?rebalanceId=" + rebalanceId(ex), null));
            }
        });
        router.on("POST", "/controller/stopRebalance", ex -> {
            if (ex.require("cluster.admin.setup!write") != null) {
                forward(ex, callCc(cluster, "POST", REBALANCE + "/cancel?rebalanceId=" + rebalanceId(ex), null));
            }
        });
        router.on("GET", "/standin/analytics/checkBalanced", ex -> {
            List<Object> topologyNodes = new ArrayList<>();
            for (String nodeId : ids(ex.query().get("nodes"))) {
                topologyNodes.add(nodeInfo(nodeId));
            }
            Map<String, Object> topology = new LinkedHashMap<>();
            topology.put("id", UUID.randomUUID().toString());
            topology.put("nodes", topologyNodes);
            forward(ex, callCc(cluster, "POST", REBALANCE + "/checkBalanced", topology));
        });
    }

    private String rebalanceId(Exchange ex) {
        String id = ex.query().getOrDefault("rebalanceId", lastRebalanceId);
        return URLEncoder.encode(String.valueOf(id), StandardCharsets.UTF_8);
    }

    private static Set<String> ids(String list) {
        Set<String> ids = new LinkedHashSet<>();
        if (list != null) {
            for (String id : list.split(",")) {
                if (!id.isBlank()) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    private Map<String, Object> nodeInfo(String nodeId) {
        Map<String, Object> node;
        synchronized (nodes) {
            node = nodes.getOrDefault(nodeId, Map.of());
        }
        Map<String, Object> opaque = new LinkedHashMap<>();
        opaque.put("host", node.getOrDefault("host", "127.0.0.1"));
        opaque.put("svc-http-port", String.valueOf(node.get("port")));
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("nodeId", nodeId);
        info.put("priority", 0);
        info.put("opaque", opaque);
        return info;
    }

    private HttpResponse<String> callCc(Cluster cluster, String method, String path, Object body)
            throws IOException {
        Map<String, Object> cc = null;
        synchronized (nodes) {
            for (Map<String, Object> node : nodes.values()) {
                if (node.get("ccPort") != null) {
                    cc = node;
                }
            }
        }
        if (cc == null) {
            throw new IllegalStateException("no analytics node with a CC is known");
        }
        Users.User special = cluster.users().get(cluster.specialUser());
        String auth = Base64.getEncoder()
                .encodeToString((special.name() + ":" + special.password()).getBytes(StandardCharsets.UTF_8));
        HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofByteArray(Exchange.JSON.writeValueAsBytes(body));
        URI uri = URI.create("http://" + cc.getOrDefault("host", "127.0.0.1") + ":" + cc.get("ccPort") + path);
        HttpRequest request = HttpRequest.newBuilder(uri)
                .header("Authorization", "Basic " + auth).header("Content-Type", "application/json")
                .method(method, publisher).build();
        try {
            return client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private static void forward(Exchange ex, HttpResponse<String> response) throws IOException {
        String type = response.headers().firstValue("Content-Type").orElse("text/plain");
        ex.send(response.statusCode(), type, response.body());
    }
}
