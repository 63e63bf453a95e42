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
        server.createCollection("travel", "inventory", "airport");
        server.createBucket("beer");
        server.createBucket("brews");
        server.createBucket("cellar");
        server.createBucket("twins");
        server.createBucket("shared");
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
        return query(statement, "&scan_consistency=request_plus&scan_wait=60s");
    }

    private static JsonNode query(String statement, String parameters) throws Exception {
        AnalyticsServer.Response r = post(statement, parameters);
        assertEquals(r.toString(), 200, r.status);
        return r.json().path("results");
    }

    private static AnalyticsServer.Response post(String statement, String parameters) throws Exception {
        return server.send("POST", server.nc("/analytics/service"), server.adminUser(), server.adminPassword(),
                "application/x-www-form-urlencoded",
                "statement=" + URLEncoder.encode(statement, StandardCharsets.UTF_8) + parameters);
    }

    /**
     * Runs a request_plus statement; while the link monitor reconnects the bucket (after a
     * collection was dropped) the program refuses it with 43 "not connected", so it is run again.
     */
    private static JsonNode queryOnceReconnected(String statement) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        AnalyticsServer.Response r = post(statement, "&scan_consistency=request_plus&scan_wait=60s");
        while (r.status != 200 && r.json().at("/errors/0/code").asInt() == 43
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            r = post(statement, "&scan_consistency=request_plus&scan_wait=60s");
        }
        assertEquals(r.toString(), 200, r.status);
        return r.json().path("results");
    }

    /** The state of the dataverse's bucket in GET /analytics/buckets. */
    private static String bucketState(String dataverse, String bucket) throws Exception {
        AnalyticsServer.Response r = server.get(server.nc("/analytics/buckets"));
        assertEquals(r.toString(), 200, r.status);
        for (JsonNode b : r.json().path("buckets")) {
            if (bucket.equals(b.path("name").asText()) && dataverse.equals(b.path("dataverse").asText())) {
                return b.path("state").asText();
            }
        }
        return r.body;
    }

    @Test
    public void connectedDatasetShadowsTheBucket() throws Exception {
        put("beer/docs/b1", "{\"name\":\"ale\",\"abv\":5}");
        put("beer/docs/b2", "{\"name\":\"stout\",\"abv\":8}");
        query("CREATE DATASET beers ON beer");
        query("CONNECT LINK Local");
        assertEquals("[{\"id\":\"b1\",\"name\":\"ale\"},{\"id\":\"b2\",\"name\":\"stout\"}]",
                query("SELECT meta(b).id, b.name FROM beers b ORDER BY meta(b).id").toString());
        // the key "b2" hashes to vbucket 5
        assertEquals("[5]", query("SELECT VALUE meta(b).vbid FROM beers b WHERE meta(b).id = \"b2\"").toString());

        // updates and deletes in the bucket show in the next request_plus query
        put("beer/docs/b2", "{\"name\":\"porter\",\"abv\":6}");
        delete("beer/docs/b1");
        put("beer/docs/b3", "{\"name\":\"lager\",\"abv\":4}");
        assertEquals("[{\"id\":\"b2\",\"name\":\"porter\"},{\"id\":\"b3\",\"name\":\"lager\"}]",
                query("SELECT meta(b).id, b.name FROM beers b ORDER BY meta(b).id").toString());

        // the bucket states report the connected bucket
        assertEquals("connected", bucketState("Default", "beer"));

        // after DISCONNECT LINK, changes no longer reach the dataset
        query("DISCONNECT LINK Local");
        put("beer/docs/b4", "{\"name\":\"pils\",\"abv\":5}");
        Thread.sleep(2000);
        assertEquals("[2]", query("SELECT VALUE count(*) FROM beers", "").toString());
        assertEquals("disconnected", bucketState("Default", "beer"));
        // the DCP state of a disconnected dataset: one uuid,seqno,snapshot-end entry per vbucket
        AnalyticsServer.Response state = server.get(server.cc("/analytics/dataset/dcp/Default/beers"));
        assertEquals(state.toString(), 200, state.status);
        assertTrue(state.body, state.json().path("exact").asBoolean());
        assertEquals(state.body, 64, state.json().path("max").size());
    }

    @Test
    public void unparsableDocumentIsReported() throws Exception {
        put("brews/docs/good", "{\"name\":\"bock\"}");
        put("brews/docs/bad", "{\"name\": ");
        query("CREATE DATASET brewed ON brews");
        query("CONNECT LINK Local");
        assertEquals("[\"good\"]", query("SELECT VALUE meta(b).id FROM brewed b").toString());
        JsonNode failures = query("SELECT VALUE f FROM dcp_ingestion_failure_report() f", "");
        assertTrue(failures.toString(), failures.toString().contains("\"id\":\"bad\""));
        query("DISCONNECT LINK Local");
    }

    @Test
    public void bucketCreatedAgainRollsTheDatasetBack() throws Exception {
        put("cellar/docs/c1", "{\"n\":1}");
        query("CREATE DATASET cellar ON cellar");
        query("CONNECT LINK Local");
        assertEquals("[\"c1\"]", query("SELECT VALUE meta(c).id FROM cellar c").toString());
        query("DISCONNECT LINK Local");
        // the new bucket has new vbucket uuids: the dataset's state is off its history
        delete("cellar");
        server.createBucket("cellar");
        put("cellar/docs/c2", "{\"n\":2}");
        query("CONNECT LINK Local");
        long deadline = System.currentTimeMillis() + 60_000;
        JsonNode ids = query("SELECT VALUE meta(c).id FROM cellar c", "");
        while (!"[\"c2\"]".equals(ids.toString()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            ids = query("SELECT VALUE meta(c).id FROM cellar c", "");
        }
        assertEquals("[\"c2\"]", ids.toString());
        query("DISCONNECT LINK Local");
    }

    @Test
    public void datasetOnCollectionTakesOnlyItsMatchingDocuments() throws Exception {
        put("travel/scopes/inventory/collections/hotel/docs/h1", "{\"city\":\"Paris\",\"stars\":4}");
        put("travel/scopes/inventory/collections/hotel/docs/h2", "{\"city\":\"Rome\",\"stars\":2}");
        put("travel/docs/h3", "{\"city\":\"Oslo\",\"stars\":5}");
        put("travel/scopes/inventory/collections/airport/docs/h1", "{\"city\":\"Nice\",\"stars\":5}");
        query("CREATE DATASET goodHotels ON travel.inventory.hotel WHERE stars > 3");
        query("CREATE DATASET airports ON travel.inventory.airport");
        query("CONNECT LINK Local");
        assertEquals("[\"h1\"]", query("SELECT VALUE meta(h).id FROM goodHotels h").toString());
        assertEquals("[\"Nice\"]", query("SELECT VALUE a.city FROM airports a").toString());
        // a document that stops matching leaves the dataset, one that starts matching enters it
        put("travel/scopes/inventory/collections/hotel/docs/h1", "{\"city\":\"Paris\",\"stars\":1}");
        put("travel/scopes/inventory/collections/hotel/docs/h2", "{\"city\":\"Rome\",\"stars\":5}");
        assertEquals("[\"h2\"]", query("SELECT VALUE meta(h).id FROM goodHotels h").toString());
        query("DISCONNECT LINK Local");
    }

    /** Polls the statement (without request_plus) until it returns the expected results, for up to 60 s. */
    private static void awaitResults(String expected, String statement) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        JsonNode results = query(statement, "");
        while (!expected.equals(results.toString()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            results = query(statement, "");
        }
        assertEquals(statement, expected, results.toString());
    }

    /** Bucket shop with collections inv.a and inv.b, each holding one document. */
    private static void createShop(String aDoc, String bDoc) throws Exception {
        server.createBucket("shop");
        server.createScope("shop", "inv");
        server.createCollection("shop", "inv", "a");
        server.createCollection("shop", "inv", "b");
        put("shop/scopes/inv/collections/a/docs/" + aDoc, "{\"n\":1}");
        put("shop/scopes/inv/collections/b/docs/" + bDoc, "{\"n\":1}");
    }

    @Test
    public void connectedLinkFollowsDroppedAndCreatedCollectionsAndBuckets() throws Exception {
        createShop("a1", "b1");
        query("CREATE DATASET da ON shop.inv.a");
        query("CREATE DATASET db ON shop.inv.b");
        query("CONNECT LINK Local");
        assertEquals("[\"b1\"]", query("SELECT VALUE meta(d).id FROM db d").toString());

        // a dropped collection leaves its dataset dangling; the other one keeps ingesting
        delete("shop/scopes/inv/collections/b");
        put("shop/scopes/inv/collections/a/docs/a2", "{\"n\":2}");
        awaitResults("[\"a1\",\"a2\"]", "SELECT VALUE meta(d).id FROM da d ORDER BY meta(d).id");
        put("shop/scopes/inv/collections/a/docs/a3", "{\"n\":3}");
        assertEquals("[\"a1\",\"a2\",\"a3\"]",
                queryOnceReconnected("SELECT VALUE meta(d).id FROM da d ORDER BY meta(d).id").toString());

        // created again, the collection is streamed again
        server.createCollection("shop", "inv", "b");
        put("shop/scopes/inv/collections/b/docs/b2", "{\"n\":2}");
        awaitResults("[\"b1\",\"b2\"]", "SELECT VALUE meta(d).id FROM db d ORDER BY meta(d).id");

        // a bucket dropped and created again with other documents: the datasets end with those
        delete("shop");
        createShop("n1", "m1");
        awaitResults("[\"n1\"]", "SELECT VALUE meta(d).id FROM da d");
        awaitResults("[\"m1\"]", "SELECT VALUE meta(d).id FROM db d");
        assertEquals("connected", bucketState("Default", "shop"));

        // a disconnected link is followed no more: a dropped collection leaves it disconnected
        query("DISCONNECT LINK Local");
        delete("shop/scopes/inv/collections/b");
        Thread.sleep(5000);
        assertEquals("disconnected", bucketState("Default", "shop"));
    }

    /**
     * The Local links of two dataverses share one listener per bucket: each CONNECT joins its
     * dataverse's shadows to it, each DISCONNECT takes them out again, and so does DROP DATAVERSE.
     */
    @Test
    public void dataversesConnectAndDisconnectTheirShadowsOfOneBucket() throws Exception {
        put("shared/docs/s1", "{\"n\":1}");
        query("CREATE DATAVERSE dv1");
        query("CREATE DATAVERSE dv2");
        query("CREATE DATASET dv1.x ON shared");
        query("CREATE DATASET dv2.y ON shared");
        query("CONNECT LINK dv1.Local");
        query("CONNECT LINK dv2.Local");
        put("shared/docs/s2", "{\"n\":2}");
        assertEquals("[\"s1\",\"s2\"]", query("SELECT VALUE meta(d).id FROM dv1.x d ORDER BY meta(d).id").toString());
        assertEquals("[\"s1\",\"s2\"]", query("SELECT VALUE meta(d).id FROM dv2.y d ORDER BY meta(d).id").toString());

        // one dataverse's disconnect leaves the other one's shadow ingesting
        query("DISCONNECT LINK dv1.Local");
        put("shared/docs/s3", "{\"n\":3}");
        assertEquals("[\"s1\",\"s2\",\"s3\"]",
                query("SELECT VALUE meta(d).id FROM dv2.y d ORDER BY meta(d).id").toString());
        assertEquals("[2]", query("SELECT VALUE count(*) FROM dv1.x", "").toString());
        assertEquals("disconnected", bucketState("dv1", "shared"));
        assertEquals("connected", bucketState("dv2", "shared"));

        // a dropped dataverse's bucket leaves the stopped listener with its shadow
        query("DISCONNECT LINK dv2.Local");
        query("CREATE DATAVERSE dv3");
        query("CREATE DATASET dv3.z ON shared");
        query("DROP DATAVERSE dv3");
        query("CONNECT LINK dv2.Local");
        put("shared/docs/s4", "{\"n\":4}");
        assertEquals("[4]", query("SELECT VALUE count(*) FROM dv2.y").toString());
        query("DISCONNECT LINK dv2.Local");
    }

    @Test
    public void datasetsOnOneCollectionEachTakeTheDocuments() throws Exception {
        put("twins/docs/t1", "{\"n\":1}");
        query("CREATE DATASET twinA ON twins");
        query("CREATE DATASET twinB ON twins");
        query("CONNECT LINK Local");
        // a third one on the same collection while the link is connected
        query("CREATE DATASET twinC ON twins");
        put("twins/docs/t2", "{\"n\":2}");
        for (String dataset : new String[] { "twinA", "twinB", "twinC" }) {
            assertEquals(dataset, "[\"t1\",\"t2\"]",
                    query("SELECT VALUE meta(t).id FROM " + dataset + " t ORDER BY meta(t).id").toString());
        }
        query("DISCONNECT LINK Local");
    }
}
