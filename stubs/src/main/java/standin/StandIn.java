// Stand-in for the cluster manager and its launcher (the host that starts the program in production), not the real ones.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

/**
 * One small HTTP server on loopback that answers, from the state it keeps ({@link Cluster}), the
 * paths that the program calls on the cluster manager and on its launcher. A second instance on
 * another port plays a remote cluster.
 * <p>
 * Usage: {@code standin.StandIn [--config FILE] [--port N] [--admin USER:PASSWORD]
 * [--special USER:PASSWORD] [--bucket NAME]... [--service NAME=PORT]... [--ready-file FILE]}.
 * The JSON config may hold {@code port}, {@code admin}/{@code special} ({@code {"name","password"}}),
 * {@code users} ({@code [{"name","password","roles":[...]}]}), {@code buckets}
 * ({@code [{"name","uuid","scopes":{"scope":["collection",...]},"docs":{"scope.collection":{"id":doc}}}]}),
 * {@code servicePorts} and {@code tls}.
 * Port 0 takes a free port. When listening it prints one line "standin ready {json}" (port, URLs,
 * credentials, the CBAUTH_REVRPC_URL for the program) and writes the same JSON to the ready file.
 */
public class StandIn {

    /** The groups of routes that the stand-in serves; each registers its paths at start. */
    static final List<Routes> ROUTES = List.of(new ClusterRoutes(), new BucketRoutes(), new AuthRoutes(),
            new MetaKvRoutes(), new LauncherRoutes(), new AuditRoutes(), new LogRoutes(), new OpsRoutes());

    private final Cluster cluster = new Cluster();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-http");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Object> info = new LinkedHashMap<>();

    private StandIn(JsonNode config) throws IOException {
        Users users = cluster.users();
        JsonNode admin = config.path("admin");
        String adminName = admin.path("name").asText("Administrator");
        String adminPassword = admin.path("password").asText(randomPassword());
        users.put(adminName, adminPassword, "admin", List.of("admin"));
        JsonNode special = config.path("special");
        String specialName = special.path("name").asText("@cbas");
        String specialPassword = special.path("password").asText(randomPassword());
        users.put(specialName, specialPassword, "admin", List.of("admin"));
        cluster.setSpecialUser(specialName);
        for (JsonNode user : config.path("users")) {
            List<String> roles = new ArrayList<>();
            user.path("roles").forEach(role -> roles.add(role.asText()));
            users.put(user.path("name").asText(), user.path("password").asText(), "local", roles);
        }
        for (JsonNode bucket : config.path("buckets")) {
            String name = bucket.path("name").asText();
            cluster.buckets().create(name, bucket.path("uuid").asText(null));
            bucket.path("scopes").fields().forEachRemaining(scope -> {
                if (!scope.getKey().equals("_default")) {
                    cluster.buckets().createScope(name, scope.getKey());
                }
                scope.getValue().forEach(c -> cluster.buckets().createCollection(name, scope.getKey(), c.asText()));
            });
            KvRoutes.load(cluster.buckets().get(name), bucket.path("docs"));
        }
        config.path("servicePorts").fields()
                .forEachRemaining(e -> cluster.servicePorts.put(e.getKey(), e.getValue().asInt()));
        config.path("tls").fields().forEachRemaining(e -> LauncherRoutes.TLS.put(e.getKey(), e.getValue()));

        server = HttpServer.create(new InetSocketAddress(cluster.host, config.path("port").asInt(0)), 100);
        Router router = new Router(cluster);
        ROUTES.forEach(routes -> routes.register(router, cluster));
        server.createContext("/", router);
        server.setExecutor(executor);
        server.start();
        cluster.setPort(server.getAddress().getPort());

        String base = "http://" + cluster.host + ":" + cluster.port();
        info.put("port", cluster.port());
        info.put("url", base);
        // the program's node id: in a cluster, an analytics node is named by its node's uuid
        info.put("nodeUuid", cluster.nodeUuid);
        info.put("adminUser", adminName);
        info.put("adminPassword", adminPassword);
        info.put("specialUser", specialName);
        info.put("specialPassword", specialPassword);
        // The program takes the special user's name from the user part plus the path (without
        // its leading "/"), and the metakv base from the authority.
        info.put("cbauthRevrpcUrl", "http://" + URLEncoder.encode(specialName, StandardCharsets.UTF_8) + ":"
                + URLEncoder.encode(specialPassword, StandardCharsets.UTF_8) + "@" + cluster.host + ":"
                + cluster.port() + "/");
    }

    /** Starts an instance with the given configuration (a JSON object; see the class comment). */
    public static StandIn start(JsonNode config) throws IOException {
        return new StandIn(config);
    }

    public Cluster cluster() {
        return cluster;
    }

    /** The port, URLs and credentials of this instance. */
    public Map<String, Object> info() {
        return info;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static String randomPassword() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(Character.forDigit(random.nextInt(36), 36));
        }
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        ObjectNode config = Exchange.JSON.createObjectNode();
        File readyFile = null;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (arg) {
                case "--config":
                    config.setAll((ObjectNode) Exchange.JSON.readTree(new File(value)));
                    break;
                case "--port":
                    config.put("port", Integer.parseInt(value));
                    break;
                case "--admin":
                case "--special":
                    String[] cred = value.split(":", 2);
                    config.putObject(arg.substring(2)).put("name", cred[0]).put("password", cred[1]);
                    break;
                case "--bucket":
                    config.withArray("buckets").addObject().put("name", value);
                    break;
                case "--service":
                    String[] service = value.split("=", 2);
                    config.with("servicePorts").put(service[0], Integer.parseInt(service[1]));
                    break;
                case "--ready-file":
                    readyFile = new File(value);
                    break;
                default:
                    throw new IllegalArgumentException("unknown argument: " + arg);
            }
            i++;
        }
        StandIn standIn = start(config);
        String json = Exchange.JSON.writeValueAsString(standIn.info());
        if (readyFile != null) {
            File tmp = new File(readyFile.getPath() + ".tmp");
            Files.writeString(tmp.toPath(), json);
            Files.move(tmp.toPath(), readyFile.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        }
        System.out.println("standin ready " + json);
        System.out.flush();
        // The server threads are daemons; the main thread keeps the process alive until it is
        // killed.
        Thread.currentThread().join();
    }
}
