package com.couchbase.analytics.testutil;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * An NC-only AnalyticsDriver beside a started program: the first node's options (as its CC reports
 * them) on its own ports, directories and partition ids, against the same CC and stand-in cluster
 * manager. The stand-in must know the node ({@link #register}) before it joins.
 */
public final class SecondNode {
    public final Process process;
    private final Map<String, Integer> ports;

    private SecondNode(Process process, Map<String, Integer> ports) {
        this.process = process;
        this.ports = ports;
    }

    /**
     * Makes a node known to the stand-in cluster manager: its analytics port and, for the CC's node,
     * its CC port.
     */
    public static void register(AnalyticsServer server, String nodeId, int port, Integer ccPort) throws Exception {
        AnalyticsServer.Response response = server.send("PUT",
                server.clusterManager("/standin/analytics/nodes/" + nodeId), null, null, "application/json",
                "{\"port\":" + port + (ccPort == null ? "" : ",\"ccPort\":" + ccPort) + "}");
        assertEquals(response.toString(), 200, response.status);
    }

    public static SecondNode start(AnalyticsServer server, String nodeId, int startingPartition) throws Exception {
        JsonNode properties = server.get(server.cc("/analytics/cluster/cc/config")).json().path("system_properties");
        List<String> args = Arrays.asList(properties.path("sun.java.command").asText().split(" "));
        File dir = new File(server.workDir(), nodeId);
        List<String> command = new ArrayList<>(List.of(properties.path("java.home").asText() + "/bin/java",
                "--add-opens", "java.base/java.util.concurrent.locks=ALL-UNNAMED", "--add-opens",
                "jdk.management/com.sun.management.internal=ALL-UNNAMED",
                "-Dcom.couchbase.analytics.bootstrapLogLevel=INFO",
                "-cp", properties.path("java.class.path").asText(), args.get(0)));
        Map<String, Integer> ports = new HashMap<>();
        boolean ccSection = false;
        for (int i = 1; i < args.size(); i++) {
            String arg = args.get(i);
            if (arg.startsWith("--")) {
                ccSection = arg.equals("--cc");
            }
            if (ccSection) {
                continue;
            }
            command.add(arg);
            if (arg.startsWith("--") || i + 1 == args.size()) {
                continue;
            }
            String value = args.get(++i);
            if (arg.equals("-node-id")) {
                value = nodeId;
            } else if (arg.endsWith("-listen-port") || arg.equals("-nc-api-port")) {
                int port = freePort();
                ports.put(arg, port);
                value = String.valueOf(port);
            } else if (arg.equals("-iodevices") || arg.endsWith("-dir")) {
                value = new File(dir, new File(value).getName()).getPath();
                new File(value).mkdirs();
            }
            command.add(value);
        }
        command.addAll(List.of("-starting-partition-id", String.valueOf(startingPartition)));
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.environment().put("CBAUTH_REVRPC_URL", new ObjectMapper()
                .readTree(new File(server.workDir(), "standin.json")).path("cbauthRevrpcUrl").asText());
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(server.workDir(), "logs/" + nodeId + ".out"));
        return new SecondNode(pb.start(), ports);
    }

    /** The node's analytics HTTP server. */
    public URI nc(String path) {
        return URI.create("http://127.0.0.1:" + ports.get("-analytics-http-listen-port") + path);
    }

    /** The node's admin HTTP server. */
    public URI admin(String path) {
        return URI.create("http://127.0.0.1:" + ports.get("-analytics-http-admin-listen-port") + path);
    }

    /** Stops the node with a blank line on stdin, as its start command does. */
    public void stop() throws InterruptedException {
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write('\n');
        } catch (IOException e) {
            // already gone
        }
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
