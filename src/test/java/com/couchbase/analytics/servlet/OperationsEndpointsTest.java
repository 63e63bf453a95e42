package com.couchbase.analytics.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.couchbase.analytics.testutil.AnalyticsServer;
import com.couchbase.analytics.testutil.AnalyticsServer.Response;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The single-node operations on a started program: stats and status, the cluster manager's
 * balance check and its calls for an unknown rebalance, backup and restore of the metadata
 * entities, the node's CC controls, and last (it ends the program) the cluster restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OperationsEndpointsTest {
    private static AnalyticsServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = AnalyticsServer.start();
        server.createBucket("b0");
        server.createBucket("b1");
        // Documents k0 to k4 with a = v0 to v4 give ds0 the expected count of 5.
        for (int i = 0; i < 5; i++) {
            server.send("PUT", server.clusterManager("/pools/default/buckets/b0/docs/k" + i), server.adminUser(),
                    server.adminPassword(), "application/json", "{\"a\":\"v" + i + "\"}");
        }
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    private static Response post(URI uri, String body) throws Exception {
        return server.send("POST", uri, server.adminUser(), server.adminPassword(),
                "application/x-www-form-urlencoded", body);
    }

    private static JsonNode query(String statement) throws Exception {
        Response response = post(server.nc("/analytics/service"),
                "statement=" + URLEncoder.encode(statement, StandardCharsets.UTF_8));
        assertEquals(response.body, 200, response.status);
        return response.json().path("results");
    }

    /**
     * Returns the response so the checks can be chained.
     */
    private static Response ok(Response response) {
        assertEquals(response.toString(), 200, response.status);
        return response;
    }

    @Test
    public void a_statsAndStatus() throws Exception {
        query("CREATE DATASET ds0 ON b0;");
        query("CONNECT LINK Local;");
        // One 60-second deadline in nanoseconds covers both waiting loops in this test.
        long deadline = System.nanoTime() + 60_000_000_000L;
        // Stops once all 5 documents are counted or the deadline passes; a timeout shows up in the
        // assertions that follow.
        while (query("SELECT VALUE COUNT(*) FROM ds0;").get(0).asInt() < 5 && System.nanoTime() < deadline) {
            Thread.sleep(500);
        }
        // Low-cardinality metrics are served by both the NC and the admin server.
        String low = ok(server.get(server.nc("/_prometheusMetrics"))).body;
        assertTrue(low, low.contains("# TYPE cbas_heap_memory_used_bytes gauge"));
        assertTrue(low, low.contains("\ncbas_thread_count "));
        assertTrue(ok(server.get(server.admin("/_prometheusMetrics"))).body.contains("cbas_gc_count_total"));
        String high = ok(server.get(server.nc("/_prometheusMetricsHigh"))).body;
        // (?s) lets .* cross newlines. The series must carry bucket="b0" as its first label and
        // have the value exactly 5.0.
        assertTrue(high, high.matches("(?s).*\ncbas_incoming_records_count\\{bucket=\"b0\",.*\\} 5\\.0\n.*"));
        // the progress stats are refreshed every few seconds
        JsonNode ingestion = ok(server.get(server.nc("/analytics/status/ingestion"))).json().path("links").get(0);
        // Both are polled together until progress reaches 1.0 and ds0 has 0 remaining. asInt(-1)
        // makes a missing entry count as not done.
        JsonNode remaining = ok(server.get(server.nc("/analytics/node/agg/stats/remaining"))).json();
        while ((ingestion.path("state").get(0).path("progress").asDouble() < 1.0
                || remaining.path("Default").path("ds0").asInt(-1) != 0) && System.nanoTime() < deadline) {
            Thread.sleep(500);
            ingestion = ok(server.get(server.nc("/analytics/status/ingestion"))).json().path("links").get(0);
            remaining = ok(server.get(server.nc("/analytics/node/agg/stats/remaining"))).json();
        }
        assertEquals(ingestion.toString(), "healthy", ingestion.path("status").asText());
        assertEquals(ingestion.toString(), 1.0, ingestion.path("state").get(0).path("progress").asDouble(), 0.0);
        assertEquals(remaining.toString(), 0, remaining.path("Default").path("ds0").asInt(-1));
        JsonNode buckets = ok(server.get(server.nc("/analytics/buckets"))).json().path("buckets");
        assertEquals(buckets.toString(), "connected", buckets.get(0).path("state").asText());
        // An unknown status kind gives 404.
        assertEquals(404, server.get(server.nc("/analytics/status/other")).status);
        // Leaves the link disconnected for the later tests.
        query("DISCONNECT LINK Local;");
    }

    @Test
    public void b_balanceCheckAndUnknownRebalance() throws Exception {
        String node = server.nodeId();
        // Registers this node with the StandIn's analytics node list, passing the NC and CC ports,
        // without credentials. nc("") and cc("") are the base URLs, so getPort gives the listening
        // ports.
        assertEquals(200, server.send("PUT", server.clusterManager("/standin/analytics/nodes/" + node), null, null,
                "application/json", "{\"port\":" + server.nc("").getPort() + ",\"ccPort\":" + server.cc("").getPort()
                        + "}").status);
        Response balanced = ok(server.get(server.clusterManager("/standin/analytics/checkBalanced?nodes=" + node)));
        assertEquals("true", balanced.body.trim());
        Response unbalanced =
                ok(server.get(server.clusterManager("/standin/analytics/checkBalanced?nodes=" + node + ",nc2")));
        assertEquals("false", unbalanced.body.trim());
        // An unknown rebalance id gives 404 to both the stop call and the progress query.
        assertEquals(404, post(server.clusterManager("/controller/stopRebalance?rebalanceId=unknown"), "").status);
        assertEquals(404, server.get(server.clusterManager("/pools/default/rebalanceProgress?rebalanceId=unknown"))
                .status);
    }

    @Test
    public void c_backupAndRestore() throws Exception {
        query("CREATE DATAVERSE s1;");
        query("CREATE DATASET s1.ds1 ON b1;");
        query("CREATE INDEX ix1 ON s1.ds1(a:string);");
        query("CREATE ANALYTICS SYNONYM s1.syn1 FOR s1.ds1;");
        // Both backups are taken while s1 exists; the per-bucket one is for b1 and has format
        // version 2.
        Response global = ok(server.get(server.nc("/api/v1/backup")));
        Response bucket = ok(server.get(server.nc("/api/v1/bucket/b1/backup")));
        assertEquals(2, bucket.json().path("version").asInt());
        assertTrue(bucket.body, bucket.body.contains("\"IndexName\": \"ix1\""));
        // Dropping s1 removes its dataset, index and synonym, so the restore has to recreate them.
        query("DROP DATAVERSE s1;");
        assertEquals(0, query("SELECT VALUE d FROM Metadata.`Dataset` d WHERE d.DataverseName = \"s1\";").size());

        // The global backup is posted back first, then the bucket backup; afterwards s1's dataset
        // points at b1 again.
        ok(post(server.nc("/api/v1/backup"), global.body));
        ok(post(server.nc("/api/v1/bucket/b1/backup"), bucket.body));
        assertEquals("b1", query("SELECT VALUE d.BucketName FROM Metadata.`Dataset` d WHERE d.DataverseName = \"s1\";")
                .get(0).asText());
        // NOT i.IsPrimary skips the primary index, so only ix1 is returned.
        assertEquals("ix1", query("SELECT VALUE i.IndexName FROM Metadata.`Index` i WHERE i.DataverseName = \"s1\" "
                + "AND NOT i.IsPrimary;").get(0).asText());
        assertEquals("ds1", query("SELECT VALUE s.ObjectName FROM Metadata.`Synonym` s WHERE s.SynonymName = "
                + "\"syn1\";").get(0).asText());

        // A body whose version is the string "2" with no results is refused with 400 and error
        // code 41.
        Response wrongVersion = post(server.nc("/api/v1/backup"), "{\"version\":\"2\",\"results\":[]}");
        assertEquals(wrongVersion.toString(), 400, wrongVersion.status);
        assertEquals(41, wrongVersion.json().path("errors").get(0).path("code").asInt());
        // An unknown bucket gives 400, not 404.
        assertEquals(400, server.get(server.nc("/api/v1/bucket/nosuchbucket/backup")).status);
    }

    @Test
    public void d_nodeClusterControllerControls() throws Exception {
        // The CC's cluster port is read from the section named cc; it stays 0 if no section
        // matches.
        int ccPort = 0;
        for (JsonNode section : ok(server.get(server.cc("/analytics/cluster/cc/config"))).json().path("config")) {
            if ("cc".equals(section.path("section").asText())) {
                ccPort = section.path("properties").path("cluster.listen.port").asInt();
            }
        }
        String cc = "?host=127.0.0.1&port=" + ccPort;
        // Marking the running CC as primary succeeds.
        assertEquals(200, control("setPrimaryCc" + cc).status);
        // already registered
        assertEquals(400, control("addCc" + cc).status);
        // removeCc without a port is refused, and so is a port that no CC uses.
        assertEquals(400, control("removeCc?host=127.0.0.1").status);
        assertEquals(400, control("setPrimaryCc?host=127.0.0.1&port=1").status);
        // An unknown operation gives 404.
        assertEquals(404, control("other" + cc).status);
    }

    /**
     * The operation and its query string are appended to /analytics/node/cluster/ on the admin
     * server, with no body or content type.
     */
    private static Response control(String operation) throws Exception {
        return server.send("POST", server.admin("/analytics/node/cluster/" + operation), server.adminUser(),
                server.adminPassword(), null, null);
    }

    @Test
    public void e_libraryEndpointOnlyInDeveloperPreview() throws Exception {
        // This program starts without -developer-preview, so the library endpoint is absent.
        assertEquals(404, server.get(server.nc("/analytics/library")).status);
    }

    @Test
    public void z_clusterRestart() throws Exception {
        Response restart = post(server.cc("/analytics/cluster/restart"), "");
        // 202 with status SHUTTING_DOWN; the program then exits by itself.
        assertEquals(restart.toString(), 202, restart.status);
        assertEquals("SHUTTING_DOWN", restart.json().path("status").asText());
        // stop only waits here, since writing to a closed stdin is ignored. It caches exit code 0,
        // so close in stop later skips the wait and just removes the data.
        assertEquals(0, server.stop());
    }
}
