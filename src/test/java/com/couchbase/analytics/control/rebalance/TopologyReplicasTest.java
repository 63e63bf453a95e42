package com.couchbase.analytics.control.rebalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.couchbase.analytics.testutil.AnalyticsServer;
import com.couchbase.analytics.testutil.AnalyticsServer.Response;
import com.couchbase.analytics.testutil.SecondNode;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With replication enabled, the CC publishes the partitions topology at start-up and again after
 * a rebalance adds a second node; the NCs apply it (they add the replicas it names) and their
 * replica reports reach the CC (the topology gets in sync, so start-up and rebalance complete).
 */
public class TopologyReplicasTest {
    private static AnalyticsServer server;
    private static SecondNode secondNode;

    @BeforeClass
    public static void start() throws Exception {
        // "cb" is the program's own replication strategy; the metadata replicas come from the topology
        server = AnalyticsServer.start(Map.of("ANALYTICS_ARGS",
                "-replication-enabled true -replication-strategy cb -replication-factor 0"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (secondNode != null) {
            secondNode.stop();
        }
        server.close();
    }

    @Test
    public void topologyPublishedAppliedAndReported() throws Exception {
        // start-up: the NC got topology rev 0 from the CC and the CC got its replica report
        String output = Files.readString(new File(server.workDir(), "logs/program.out").toPath());
        assertTrue(output.contains("TopologyMonitor - got topology from cc: {\"version\":1,\"revision\":0"));
        assertTrue(output.contains("partitions topology rev 0 is now in-sync"));

        String first = server.nodeId();
        SecondNode.register(server, first, server.nc("").getPort(), server.cc("").getPort());
        SecondNode.register(server, "nc2", 0, null);
        Response started = server.send("POST", server.clusterManager("/controller/rebalance"), server.adminUser(),
                server.adminPassword(), "application/x-www-form-urlencoded", "knownNodes=" + first + ",nc2&replicas=1");
        assertEquals(started.toString(), 202, started.json().path("status").asInt());
        secondNode = SecondNode.start(server, "nc2", 1);
        JsonNode progress = null;
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
        do {
            Thread.sleep(1000);
            progress = server.get(server.clusterManager("/pools/default/rebalanceProgress")).json();
        } while ("running".equals(progress.path("status").asText()) && System.nanoTime() < deadline);
        assertEquals(progress.toString(), "complete", progress.path("status").asText());

        // each node holds its partition with one replica on the other node, in sync
        assertReplica(server.admin("/analytics/node/storage"), 0, "nc2");
        assertReplica(secondNode.admin("/analytics/node/storage"), 1, first);
    }

    private static void assertReplica(URI storage, int partition, String replicaNode) throws Exception {
        Response response = server.send("GET", storage, server.adminUser(), server.adminPassword(), null, null);
        for (JsonNode p : response.json()) {
            if (p.path("partition").asInt() == partition) {
                JsonNode replicas = p.path("replicas");
                assertEquals(response.body, 1, replicas.size());
                assertEquals(response.body, replicaNode, replicas.get(0).path("nodeId").asText());
                assertEquals(response.body, "IN_SYNC", replicas.get(0).path("status").asText());
                return;
            }
        }
        throw new AssertionError("no partition " + partition + ": " + response.body);
    }
}
