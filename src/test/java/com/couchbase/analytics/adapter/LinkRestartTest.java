/*
 * Starts the program against a StandIn cluster manager, shadows the orders bucket through a
 * connected link, then stops and restarts the program while the bucket changes in between. The
 * StandIn and the env map stay in static fields across the restart. The second
 * AnalyticsServer.start therefore sees the same cluster manager and the same work directory. The
 * test polls the bucket listing until the link is connected again without any CONNECT LINK, then
 * checks that the dataset holds the changes made while the program was down.
 */
package com.couchbase.analytics.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.couchbase.analytics.testutil.AnalyticsServer;
import com.couchbase.analytics.util.PanicUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import standin.StandIn;

/**
 * After the program restarts on its data, a link that was connected reconnects by itself and
 * catches up with what changed in the bucket meanwhile. The stand-in cluster manager outlives the
 * restart.
 */
public class LinkRestartTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static StandIn standIn;
    private static Map<String, String> env;
    private static AnalyticsServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Each run gets a fresh temporary directory for both the StandIn's info file and the
        // program's work directory, so no earlier run's data is found.
        File dir = Files.createTempDirectory("restart-test").toFile();
        standIn = StandIn.start(JSON.createObjectNode());
        File ready = new File(dir, "standin.json");
        JSON.writeValue(ready, standIn.info());
        // Reusing this same map on restart is what points the second start at the stored data and
        // the same StandIn.
        env = Map.of("ANALYTICS_STANDIN", ready.getPath(), "ANALYTICS_WORK_DIR", new File(dir, "work").getPath());
        server = AnalyticsServer.start(env);
    }

    @AfterClass
    public static void stop() {
        if (server != null) {
            server.close();
        }
        if (standIn != null) {
            standIn.stop();
        }
    }

    /**
     * Writes or deletes a document through the cluster manager's bucket REST path and fails the
     * test unless it answers 200.
     */
    private static void send(String method, String path, String doc) throws Exception {
        AnalyticsServer.Response r = server.send(method, server.clusterManager("/pools/default/buckets/" + path),
                server.adminUser(), server.adminPassword(), "application/json", doc);
        assertEquals(r.toString(), 200, r.status);
    }

    /**
     * request_plus makes the result wait, up to 60 s, for everything in the bucket before the
     * request; the results array comes back as JSON text, e.g. ["o1"].
     */
    private static String query(String statement) throws Exception {
        AnalyticsServer.Response r = server.send("POST", server.nc("/analytics/service"), server.adminUser(),
                server.adminPassword(), "application/x-www-form-urlencoded",
                "statement=" + URLEncoder.encode(statement, StandardCharsets.UTF_8)
                        + "&scan_consistency=request_plus&scan_wait=60s");
        assertEquals(r.toString(), 200, r.status);
        return r.json().path("results").toString();
    }

    @Test
    public void connectedLinkReconnectsAndCatchesUpAfterRestart() throws Exception {
        server.createBucket("orders");
        send("PUT", "orders/docs/o1", "{\"total\":10}");
        query("CREATE DATASET orders ON orders");
        query("CONNECT LINK Local");
        assertEquals("[\"o1\"]", query("SELECT VALUE meta(o).id FROM orders o"));
        // another dataverse's shadow of the bucket, connected and disconnected: it stays disconnected
        query("CREATE DATAVERSE other");
        query("CREATE DATASET other.orders ON orders");
        query("CONNECT LINK other.Local");
        query("DISCONNECT LINK other.Local");

        // a DCP frame that the shutdown interrupts halts the program with 103 (DcpUpdateCallback.fail)
        int exitCode = server.stop();
        assertTrue("exit code " + exitCode,
                exitCode == 0 || exitCode == PanicUtils.EC_FAILURE_RECOVERING_STORAGE_FAILURE);
        // These changes reach the bucket while the program is down, so only catch-up after restart
        // can bring them into the dataset.
        send("PUT", "orders/docs/o2", "{\"total\":20}");
        send("DELETE", "orders/docs/o1", null);
        server = AnalyticsServer.start(env);

        // no CONNECT LINK: the bucket is connected again by the program itself
        long deadline = System.currentTimeMillis() + 120_000;
        String state = "";
        while (!state.equals("connected") && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            state = server.get(server.nc("/analytics/buckets")).json().path("buckets").path(0).path("state").asText();
        }
        assertEquals("connected", state);
        // The second bucket entry stays disconnected, because its link was disconnected before
        // shutdown.
        assertEquals("disconnected",
                server.get(server.nc("/analytics/buckets")).json().path("buckets").path(1).path("state").asText());
        // o1 was deleted and o2 added while stopped, so a caught-up dataset holds only o2.
        assertEquals("[\"o2\"]", query("SELECT VALUE meta(o).id FROM orders o"));
    }
}
