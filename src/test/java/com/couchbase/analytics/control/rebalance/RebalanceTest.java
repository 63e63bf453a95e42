/*
 * Builds data on one node: a loaded dataset of 500 rows and a shadow dataset over a 12-document
 * bucket. It then asks the StandIn cluster manager to rebalance onto a second NC and polls the
 * progress until complete. DDL is refused while the rebalance waits for the new node. Afterwards
 * every loaded row must still be queryable, the shadow dataset must keep ingesting, and the
 * dataset's node group must span both nodes. The StandIn's balance check must accept only the
 * two-node set. Finally the second node's restart endpoint must end its process with exit code 0.
 * Both nodes live in static fields so the class teardown can stop them.
 */
package com.couchbase.analytics.control.rebalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.couchbase.analytics.testutil.AnalyticsServer;
import com.couchbase.analytics.testutil.AnalyticsServer.Response;
import com.couchbase.analytics.testutil.SecondNode;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two nodes on loopback: the started program (CC and its NC) and a second AnalyticsDriver with
 * only an NC on the same CC and stand-in cluster manager. The stand-in rebalances to add the
 * second node, as the cluster manager does: it starts the rebalance, then the node joins.
 */
public class RebalanceTest {
    private static AnalyticsServer server;
    private static SecondNode secondNode;

    @BeforeClass
    public static void start() throws Exception {
        // no metadata replicas: this cluster runs without replication
        server = AnalyticsServer.start(Map.of("ANALYTICS_ARGS", "-replication-factor 0"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (secondNode != null) {
            secondNode.stop();
        }
        server.close();
    }

    /**
     * Plain query without consistency options; callers check status and body themselves.
     */
    private static Response query(String statement) throws Exception {
        return query(statement, "");
    }

    /**
     * request_plus makes the query wait, up to 30 s, until documents already in the bucket are
     * ingested, so counts taken right after writes are stable.
     */
    private static Response queryRequestPlus(String statement) throws Exception {
        return query(statement, "&scan_consistency=request_plus&scan_wait=30s");
    }

    private static Response query(String statement, String parameters) throws Exception {
        return server.send("POST", server.nc("/analytics/service"), server.adminUser(), server.adminPassword(),
                "application/x-www-form-urlencoded",
                "statement=" + URLEncoder.encode(statement, StandardCharsets.UTF_8) + parameters);
    }

    private static void putDocument(String key, String doc) throws Exception {
        Response put = server.send("PUT", server.clusterManager("/pools/default/buckets/shop/docs/" + key),
                server.adminUser(), server.adminPassword(), "application/json", doc);
        assertEquals(put.toString(), 200, put.status);
    }

    private static Response clusterManager(String method, String path, String form) throws Exception {
        return server.send(method, server.clusterManager(path), server.adminUser(), server.adminPassword(),
                "application/x-www-form-urlencoded", form);
    }

    @Test
    public void rebalanceAddsSecondNode() throws Exception {
        // 500 JSON lines with ids 0 to 499, written into the server's work directory for the
        // localfs adapter to read.
        File data = new File(server.workDir(), "rows.json");
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 500; i++) {
            rows.append("{\"id\":").append(i).append(",\"a\":\"v").append(i).append("\"}\n");
        }
        Files.writeString(data.toPath(), rows);
        assertEquals(200, query("CREATE TYPE t AS {id:int};").status);
        assertEquals(200, query("CREATE DATASET ds(t) PRIMARY KEY id;").status);
        // The localfs path gives the loopback host before the file's absolute path.
        assertEquals(200, query("LOAD DATASET ds USING localfs((\"path\"=\"127.0.0.1://" + data.getPath()
                + "\"),(\"format\"=\"json\"));").status);
        // a shadow dataset, connected before the rebalance
        server.createBucket("shop");
        for (int i = 0; i < 12; i++) {
            putDocument("o" + i, "{\"n\":" + i + "}");
        }
        assertEquals(200, query("CREATE DATASET orders ON shop;").status);
        assertEquals(200, query("CONNECT LINK Local;").status);
        Response shadowed = queryRequestPlus("SELECT VALUE COUNT(*) FROM orders;");
        assertEquals(shadowed.body, 12, shadowed.json().path("results").path(0).asInt());

        String first = server.nodeId();
        // Both node ids are registered with the StandIn before the rebalance request names them in
        // knownNodes. The existing node gets its NC and CC ports; nc2 gets port 0 and no CC port.
        SecondNode.register(server, first, server.nc("").getPort(), server.cc("").getPort());
        SecondNode.register(server, "nc2", 0, null);
        // Before the rebalance, the single existing node counts as balanced.
        Response balanced = server.get(server.clusterManager("/standin/analytics/checkBalanced?nodes=" + first));
        assertEquals(balanced.toString(), "true", balanced.body.trim());

        Response started = clusterManager("POST", "/controller/rebalance", "knownNodes=" + first + ",nc2");
        // The 202 is read from a status field of the JSON body, not from the HTTP status.
        assertEquals(started.toString(), 202, started.json().path("status").asInt());
        JsonNode progress = server.get(server.clusterManager("/pools/default/rebalanceProgress")).json();
        // Progress stays running because nc2 has not started yet, which is what lets the DDL below
        // meet the rebalance lock.
        assertEquals(progress.toString(), "running", progress.path("status").asText());
        // the rebalance holds its lock until the new node has joined: DDL is refused meanwhile
        Response ddl = query("CREATE DATASET ds2(t) PRIMARY KEY id;");
        assertEquals(ddl.body, 20, ddl.json().path("errors").get(0).path("code").asInt());

        secondNode = SecondNode.start(server, "nc2", 1);
        // Polls once a second for up to 240 s, starting from the running status read above. The
        // loop ends on any other status, and the assertions then accept only complete with
        // progress 1.0.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(240);
        while ("running".equals(progress.path("status").asText()) && System.nanoTime() < deadline) {
            Thread.sleep(1000);
            progress = server.get(server.clusterManager("/pools/default/rebalanceProgress")).json();
        }
        assertEquals(progress.toString(), "complete", progress.path("status").asText());
        assertEquals(1.0, progress.path("progress").asDouble(), 0.0);

        Response count = query("SELECT VALUE COUNT(*) FROM ds;");
        assertEquals(count.body, 500, count.json().path("results").get(0).asInt());
        // the shadow dataset ingests on both nodes' partitions: a new, an updated and a deleted document
        putDocument("o12", "{\"n\":12}");
        putDocument("o0", "{\"n\":100}");
        Response deleted = server.send("DELETE", server.clusterManager("/pools/default/buckets/shop/docs/o1"),
                server.adminUser(), server.adminPassword(), null, null);
        assertEquals(deleted.toString(), 200, deleted.status);
        Response shadow = queryRequestPlus("SELECT COUNT(*) AS c, SUM(o.n) AS s FROM orders o;");
        // Before these writes the bucket held o0 to o11 with n = 0 to 11, sum 66. Adding o12 (12)
        // gives 13 documents with sum 78. Changing o0 from 0 to 100 gives 178. Deleting o1 (1)
        // leaves 12 documents with sum 177.
        assertEquals(shadow.body, "[{\"c\":12,\"s\":177}]", shadow.json().path("results").toString());
        // no DCP frame in flight when the node restarts below (one that a shutdown interrupts halts with 103)
        assertEquals(200, query("DISCONNECT LINK Local;").status);
        Response groups = query("SELECT VALUE n FROM Metadata.`Dataset` d, Metadata.`Nodegroup` g, g.NodeNames n "
                + "WHERE d.DatasetName = \"ds\" AND d.GroupName = g.GroupName;");
        // The node group of ds lists two node names, so its partitions now span both nodes.
        assertEquals(groups.body, 2, groups.json().path("results").size());
        assertEquals("true", server.get(server.clusterManager("/standin/analytics/checkBalanced?nodes=" + first
                + ",nc2")).body.trim());
        assertEquals("false",
                server.get(server.clusterManager("/standin/analytics/checkBalanced?nodes=" + first)).body.trim());

        // the node restart endpoint ends the node's process, for its launcher to start it again
        Response restart = server.send("POST", secondNode.nc("/analytics/node/restart"), server.adminUser(),
                server.adminPassword(), null, null);
        assertEquals(restart.toString(), 202, restart.status);
        // waitFor returns false on timeout, which fails the test; only then is the exit value read
        // and required to be 0.
        assertTrue(secondNode.process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, secondNode.process.exitValue());
    }
}
