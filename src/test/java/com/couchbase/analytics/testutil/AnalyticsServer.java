package com.couchbase.analytics.testutil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Runs the program as the README's start command does ({@code bin/start}: the stand-in cluster
 * manager, then AnalyticsDriver with a CC and an NC in one JVM) in a child process on free ports,
 * and waits until the cluster is ACTIVE. {@link #close()} stops it with a blank line on stdin.
 * Start it once per test class:
 *
 * <pre>
 * static AnalyticsServer server;
 * &#64;BeforeClass public static void start() throws Exception { server = AnalyticsServer.start(); }
 * &#64;AfterClass public static void stop() throws Exception { server.close(); }
 * </pre>
 */
public final class AnalyticsServer implements Closeable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern URL_LINE = Pattern.compile("^analytics (\\(NC\\)|\\(CC\\)|admin): +(http://\\S+)");
    private static final long START_TIMEOUT_SECONDS = 300;

    /** An HTTP answer: its status and body. */
    public static final class Response {
        public final int status;
        public final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public JsonNode json() throws IOException {
            return JSON.readTree(body);
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }

    private final Process process;
    private final File workDir;
    private final Map<String, String> urls = new HashMap<>();
    private final JsonNode standIn;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private Integer exitCode;

    private AnalyticsServer(Process process, File workDir, JsonNode standIn) {
        this.process = process;
        this.workDir = workDir;
        this.standIn = standIn;
    }

    /** Starts the program and waits until the cluster is ACTIVE. */
    public static AnalyticsServer start() throws IOException, InterruptedException {
        return start(Map.of());
    }

    /**
     * As {@link #start()}, with more environment for the start command (e.g. ANALYTICS_STANDIN,
     * ANALYTICS_ARGS; see bin/start). An ANALYTICS_WORK_DIR given there starts the program again on
     * that directory's data.
     */
    public static AnalyticsServer start(Map<String, String> env) throws IOException, InterruptedException {
        File root = new File(System.getProperty("analytics.root", "..")).getCanonicalFile();
        File workDir = env.containsKey("ANALYTICS_WORK_DIR") ? new File(env.get("ANALYTICS_WORK_DIR"))
                : Files.createTempDirectory("analytics-test").toFile();
        ProcessBuilder pb = new ProcessBuilder("bash", new File(root, "bin/start").getPath());
        pb.environment().put("ANALYTICS_WORK_DIR", workDir.getPath());
        pb.environment().putAll(env);
        pb.redirectErrorStream(true);
        Process process = pb.start();
        File output = new File(workDir, "logs/program.out");
        AnalyticsServer server = null;
        try {
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            Map<String, String> urls = new HashMap<>();
            StringBuilder printed = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null && !line.startsWith("press Enter")) {
                printed.append(line).append('\n');
                Matcher m = URL_LINE.matcher(line);
                if (m.find()) {
                    urls.put(m.group(1), m.group(2));
                }
            }
            if (line == null) {
                throw new IOException("the start command ended before it started the program: " + printed);
            }
            server = new AnalyticsServer(process, workDir, JSON.readTree(new File(workDir, "standin.json")));
            server.urls.putAll(urls);
            drain(reader, output);
            server.awaitActive();
            return server;
        } catch (IOException | InterruptedException | RuntimeException e) {
            if (server != null) {
                server.close();
            } else {
                kill(process);
            }
            throw new IOException(e.getMessage() + " (output: " + output + ")", e);
        }
    }

    private static void drain(BufferedReader reader, File output) {
        Thread drainer = new Thread(() -> {
            try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(output.toPath()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    out.println(line);
                    out.flush();
                }
            } catch (IOException e) {
                // the process ended
            }
        }, "analytics-output");
        drainer.setDaemon(true);
        drainer.start();
    }

    private void awaitActive() throws IOException, InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(START_TIMEOUT_SECONDS);
        String last = "no answer";
        while (System.nanoTime() < deadline) {
            if (!process.isAlive()) {
                throw new IOException("the program exited with " + process.exitValue());
            }
            try {
                Response response = get(cc("/analytics/cluster"));
                if (response.status == 200 && "ACTIVE".equals(response.json().path("state").asText())) {
                    return;
                }
                last = response.toString();
            } catch (IOException e) {
                last = e.toString();
            }
            Thread.sleep(500);
        }
        throw new IOException("cluster not ACTIVE after " + START_TIMEOUT_SECONDS + "s: " + last);
    }

    /** A URI on the NC's main HTTP server (queries, /admin/ping, ...). */
    public URI nc(String path) {
        return URI.create(urls.get("(NC)") + path);
    }

    /** A URI on the CC's HTTP server (/analytics/cluster, ...). */
    public URI cc(String path) {
        return URI.create(urls.get("(CC)") + path);
    }

    /** A URI on the NC's admin HTTP server. */
    public URI admin(String path) {
        return URI.create(urls.get("admin") + path);
    }

    /** A URI on the stand-in cluster manager. */
    public URI clusterManager(String path) {
        return URI.create(standIn.path("url").asText() + path);
    }

    /** The NC's node id (the uuid of the stand-in's node, as a cluster names its analytics nodes). */
    public String nodeId() {
        return standIn.path("nodeUuid").asText();
    }

    public String adminUser() {
        return standIn.path("adminUser").asText();
    }

    public String adminPassword() {
        return standIn.path("adminPassword").asText();
    }

    /** The directory that holds the logs (logs/program.out, logs/standin.log) and the data. */
    public File workDir() {
        return workDir;
    }

    /** GET with the administrator's credentials. */
    public Response get(URI uri) throws IOException, InterruptedException {
        return send("GET", uri, adminUser(), adminPassword(), null, null);
    }

    /** Sends a request; user may be null for none, body may be null. */
    public Response send(String method, URI uri, String user, String password, String contentType, String body)
            throws IOException, InterruptedException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(60)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (user != null) {
            builder.header("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        if (contentType != null) {
            builder.header("Content-Type", contentType);
        }
        HttpResponse<String> response = http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        return new Response(response.statusCode(), response.body());
    }

    /** Creates or replaces a user of the stand-in with the given roles (e.g. "analytics_reader"). */
    public void putUser(String name, String password, String... roles) throws IOException, InterruptedException {
        expectOk(send("PUT", clusterManager("/settings/rbac/users/local/" + encode(name)), adminUser(),
                adminPassword(), "application/x-www-form-urlencoded",
                "password=" + encode(password) + "&roles=" + encode(String.join(",", roles))));
    }

    /** Creates a bucket in the stand-in, with its _default scope and collection. */
    public void createBucket(String bucket) throws IOException, InterruptedException {
        expectOk(form("/pools/default/buckets", bucket));
    }

    public void createScope(String bucket, String scope) throws IOException, InterruptedException {
        expectOk(form("/pools/default/buckets/" + encode(bucket) + "/scopes", scope));
    }

    public void createCollection(String bucket, String scope, String collection)
            throws IOException, InterruptedException {
        expectOk(form("/pools/default/buckets/" + encode(bucket) + "/scopes/" + encode(scope) + "/collections",
                collection));
    }

    private Response form(String path, String name) throws IOException, InterruptedException {
        return send("POST", clusterManager(path), adminUser(), adminPassword(), "application/x-www-form-urlencoded",
                "name=" + encode(name));
    }

    private static void expectOk(Response response) throws IOException {
        if (response.status / 100 != 2) {
            throw new IOException("stand-in answered " + response);
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Writes the text to the program's stdin. */
    public void input(String text) throws IOException {
        OutputStream stdin = process.getOutputStream();
        stdin.write(text.getBytes(StandardCharsets.UTF_8));
        stdin.flush();
    }

    /**
     * Stops the program with a blank line on stdin and waits for it (and the stand-in) to end;
     * returns the program's exit code.
     */
    public int stop() throws InterruptedException {
        if (exitCode == null) {
            try {
                OutputStream stdin = process.getOutputStream();
                stdin.write('\n');
                stdin.flush();
            } catch (IOException e) {
                // already gone
            }
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                kill(process);
                process.waitFor(10, TimeUnit.SECONDS);
            }
            exitCode = process.exitValue();
        }
        return exitCode;
    }

    /**
     * Stops the program; when it stopped cleanly (exit code 0) its data is removed and only the
     * logs stay in the work directory.
     */
    @Override
    public void close() {
        try {
            if (stop() == 0) {
                Path logs = new File(workDir, "logs").toPath();
                try (Stream<Path> paths = Files.walk(workDir.toPath())) {
                    paths.filter(p -> !p.startsWith(logs)).sorted(Comparator.reverseOrder()).map(Path::toFile)
                            .forEach(File::delete);
                } catch (IOException e) {
                    // left for the next cleanup of the temp directory
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            kill(process);
        }
    }

    /** The start command's children (the program and the stand-in) first, then the command. */
    private static void kill(Process process) {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }
}
