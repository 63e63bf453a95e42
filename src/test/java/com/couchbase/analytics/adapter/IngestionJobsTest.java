package com.couchbase.analytics.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.couchbase.analytics.testutil.AnalyticsServer;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * The ingestion jobs on the started program: documents put into the stand-in's buckets stream into
 * shadow datasets.
 */
public class IngestionJobsTest {
    private static AnalyticsServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = AnalyticsServer.start();
        server.createBucket("travel");
        server.createScope("travel", "inventory");
        server.createCollection("travel", "inventory", "hotel");
        server.createBucket("beer");
    }

    @AfterClass
    public static void stop() {
        if (server != null) {
            server.close();
        }
    }

    private static AnalyticsServer.Response put(String path, String doc) throws Exception {
        AnalyticsServer.Response r = server.send("PUT", server.clusterManager("/pools/default/buckets/" + path),
                server.adminUser(), server.adminPassword(), "application/json", doc);
        assertEquals(r.toString(), 200, r.status);
        return r;
    }

    private static void delete(String path) throws Exception {
        AnalyticsServer.Response r = server.send("DELETE", server.clusterManager("/pools/default/buckets/" + path),
                server.adminUser(), server.adminPassword(), null, null);
        assertEquals(r.toString(), 200, r.status);
    }

    /** Runs a statement with scan_consistency=request_plus and returns its results. */
    private static JsonNode query(String statement) throws Exception {
        AnalyticsServer.Response r = server.send("POST", server.nc("/analytics/service"), server.adminUser(),
                server.adminPassword(), "application/x-www-form-urlencoded",
                "statement=" + URLEncoder.encode(statement, StandardCharsets.UTF_8)
                        + "&scan_consistency=request_plus&scan_wait=60s");
        assertEquals(r.toString(), 200, r.status);
        return r.json().path("results");
    }

    @Test
    public void connectedDatasetShadowsTheBucket() throws Exception {
        put("beer/docs/b1", "{\"name\":\"ale\",\"abv\":5}");
        put("beer/docs/b2", "{\"name\":\"stout\",\"abv\":8}");
        query("CREATE DATASET beers ON beer");
        query("CONNECT LINK Local");
        assertEquals("[{\"id\":\"b1\",\"name\":\"ale\"},{\"id\":\"b2\",\"name\":\"stout\"}]",
                query("SELECT meta(b).id, b.name FROM beers b ORDER BY meta(b).id").toString());

        // updates and deletes in the bucket show in the next request_plus query
        put("beer/docs/b2", "{\"name\":\"porter\",\"abv\":6}");
        delete("beer/docs/b1");
        put("beer/docs/b3", "{\"name\":\"lager\",\"abv\":4}");
        assertEquals("[{\"id\":\"b2\",\"name\":\"porter\"},{\"id\":\"b3\",\"name\":\"lager\"}]",
                query("SELECT meta(b).id, b.name FROM beers b ORDER BY meta(b).id").toString());

        // the state endpoints report the connected bucket and the dataset's DCP state
        AnalyticsServer.Response buckets = server.get(server.nc("/analytics/buckets"));
        assertEquals(buckets.toString(), 200, buckets.status);
        assertTrue(buckets.body, buckets.body.contains("beer"));

        // a document that does not parse is reported, not ingested
        put("beer/docs/bad", "{\"name\": ");
        query("SELECT VALUE count(*) FROM beers");
        JsonNode failures = query("SELECT VALUE f FROM dcp_ingestion_failure_report() f");
        assertTrue(failures.toString(), failures.toString().contains("bad"));

        // after DISCONNECT LINK, changes no longer reach the dataset
        query("DISCONNECT LINK Local");
        put("beer/docs/b4", "{\"name\":\"pils\",\"abv\":5}");
        assertEquals("[2]", query("SELECT VALUE count(*) FROM beers").toString());
        AnalyticsServer.Response state = server.get(server.cc("/analytics/dataset/dcp/Default/beers"));
        assertEquals(state.toString(), 200, state.status);
    }

    @Test
    public void datasetOnCollectionTakesOnlyItsMatchingDocuments() throws Exception {
        put("travel/scopes/inventory/collections/hotel/docs/h1", "{\"city\":\"Paris\",\"stars\":4}");
        put("travel/scopes/inventory/collections/hotel/docs/h2", "{\"city\":\"Rome\",\"stars\":2}");
        put("travel/docs/h3", "{\"city\":\"Oslo\",\"stars\":5}");
        query("CREATE DATASET goodHotels ON travel.inventory.hotel WHERE stars > 3");
        query("CONNECT LINK Local");
        assertEquals("[\"h1\"]", query("SELECT VALUE meta(h).id FROM goodHotels h").toString());
        query("DISCONNECT LINK Local");
    }
}
