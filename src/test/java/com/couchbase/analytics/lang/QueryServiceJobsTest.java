/*
 * Sends SQL++ statements as JSON POST requests to the query service of one shared started server
 * and checks the status, results and error codes in the JSON replies. run builds each request from
 * the statement plus optional name and value pairs, while assertSuccess and assertError read the
 * reply. The server and its "beers" bucket are created once before all the tests, so metadata
 * persists between them. Each test therefore drops the dataverses, datasets and links it creates,
 * and the DDL tests check the Metadata datasets to confirm each change.
 */
package com.couchbase.analytics.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.couchbase.analytics.testutil.AnalyticsServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the query service (POST /analytics/service) on the started program: queries with
 * their arguments and options, the DDL of dataverses, shadow datasets, indexes and links, and the
 * errors the statement executor and the parser give.
 */
public class QueryServiceJobsTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Shared by all tests; what one test creates and leaves behind is still there for the next
     * one.
     */
    private static AnalyticsServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = AnalyticsServer.start();
        // Used by the shadow dataset test and by the collection test, which adds a scope and a
        // collection to it.
        server.createBucket("beers");
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    /** Runs the statement with the given request fields (name, value, name, value, ...). */
    private static JsonNode run(String statement, Object... fields) throws Exception {
        ObjectNode request = JSON.createObjectNode().put("statement", statement);
        // The fields come in name and value pairs; an odd count throws when fields[i + 1] is read.
        for (int i = 0; i < fields.length; i += 2) {
            // valueToTree turns an int[] into a JSON array and a String into a JSON text node.
            request.set((String) fields[i], JSON.valueToTree(fields[i + 1]));
        }
        // Each statement runs as the admin user, on the node's service endpoint.
        AnalyticsServer.Response response = server.send("POST", server.nc("/analytics/service"), server.adminUser(),
                server.adminPassword(), "application/json", request.toString());
        return response.json();
    }

    private static void assertSuccess(JsonNode response) {
        // Passing the whole reply as the message shows the errors when the status is not success.
        assertEquals(response.toString(), "success", response.path("status").asText());
    }

    private static void assertError(int code, JsonNode response) {
        // Only the first error's code is checked; a reply with no errors reads as code 0 and fails
        // the check.
        assertEquals(response.toString(), code, response.path("errors").path(0).path("code").asInt());
    }

    @Test
    public void selectReturnsItsRows() throws Exception {
        // ORDER BY fixes the order, so the results can be compared as one string.
        JsonNode response = run("SELECT VALUE x * 2 FROM [1, 2, 3] AS x ORDER BY x;");
        assertSuccess(response);
        assertEquals("[2,4,6]", response.path("results").toString());
    }

    @Test
    public void positionalAndNamedArgumentsAndOptions() throws Exception {
        // "args" binds $1 and $2 by position, and the "$name" field binds $name.
        JsonNode response = run("SELECT VALUE [$1, $2, $name];", "args", new int[] { 7, 8 }, "$name", "n",
                "scan_consistency", "request_plus");
        assertSuccess(response);
        assertEquals("[[7,8,\"n\"]]", response.path("results").toString());
        // An unknown scan_consistency value fails the request with code 47.
        assertError(47, run("SELECT 1;", "scan_consistency", "sometimes"));
        // query_context names the dataverse the statement runs in
        assertSuccess(run("CREATE DATAVERSE ctx;"));
        // The statement names no dataverse, so the type lands in ctx, taken from query_context;
        // the query after it checks where the type was stored.
        assertSuccess(run("CREATE TYPE t AS {id: int};", "query_context", "default:ctx"));
        assertEquals("[\"ctx\"]", run("SELECT VALUE t.DataverseName FROM Metadata.`Datatype` t "
                + "WHERE t.DatatypeName = 't';").path("results").toString());
        // Dropping the dataverse also removes the type created in it.
        assertSuccess(run("DROP DATAVERSE ctx;"));
    }

    @Test
    public void dataverseDdl() throws Exception {
        assertSuccess(run("CREATE DATAVERSE dv1;"));
        // a new dataverse gets its Local link
        assertEquals("[\"Local\"]", run("SELECT VALUE l.Name FROM Metadata.`Link` l WHERE l.DataverseName = 'dv1';")
                .path("results").toString());
        assertSuccess(run("DROP DATAVERSE dv1;"));
        // After the drop, the Dataverse metadata has no row left for dv1.
        assertEquals("[]", run("SELECT VALUE d FROM Metadata.`Dataverse` d WHERE d.DataverseName = 'dv1';")
                .path("results").toString());
    }

    @Test
    public void shadowDatasetAndIndexes() throws Exception {
        assertSuccess(run("CREATE DATAVERSE shadows;"));
        assertSuccess(run("CREATE DATASET shadows.beer ON beers WHERE beers.`type` = 'beer';"));
        // The dataset's metadata records the bucket named after ON.
        assertEquals("[\"beers\"]", run("SELECT VALUE d.BucketName FROM Metadata.`Dataset` d "
                + "WHERE d.DataverseName = 'shadows' AND d.DatasetName = 'beer';").path("results").toString());
        assertSuccess(run("CREATE INDEX byAbv ON shadows.beer(abv: double);"));
        assertSuccess(run("CREATE INDEX byName ON shadows.beer(name: string);"));
        // The index is dropped with a three-part name: dataverse, dataset, index.
        assertSuccess(run("DROP INDEX shadows.beer.byName;"));
        assertError(13, run("CREATE INDEX byLoc ON shadows.beer(loc: point) TYPE RTREE;"));
        // a BTREE on a type other than BIGINT, DOUBLE or STRING
        assertError(6, run("CREATE INDEX byCount ON shadows.beer(qty: int32);"));
        assertSuccess(run("DROP DATASET shadows.beer;"));
        // a dataverse that does not exist has no Local link
        assertError(27, run("CREATE DATASET nowhere.beer ON beers;"));
        assertSuccess(run("DROP DATAVERSE shadows;"));
    }

    /**
     * A Local-link bucket shadowed in a second dataverse while connected joins the running listener;
     * a dataverse whose bucket goes (failed create, last shadow dropped) only leaves that listener.
     */
    @Test
    public void shadowOnConnectedBucketInSecondDataverse() throws Exception {
        server.createBucket("hops");
        // hops1 lives in Default and is not dropped here, so it stays after this test.
        assertSuccess(run("CREATE DATASET Default.hops1 ON hops;"));
        assertSuccess(run("CONNECT LINK Local;"));
        assertSuccess(run("CREATE DATAVERSE second;"));
        assertSuccess(run("CREATE DATASET second.hops2 ON hops;"));
        // One row per dataverse shadowing hops, Default first and then second, and both show the
        // bucket as running.
        assertEquals("[true,true]", run("SELECT VALUE b.IsRunning FROM Metadata.`Bucket` b WHERE b.Name = 'hops' "
                + "ORDER BY b.DataverseName;").path("results").toString());
        assertError(84, run("ALTER COLLECTION hops.nos.items ENABLE ANALYTICS;"));
        assertSuccess(run("DROP DATASET second.hops2;"));
        // The document is written through the cluster manager's REST endpoint, not through the
        // query service.
        server.send("PUT", server.clusterManager("/pools/default/buckets/hops/docs/h1"), server.adminUser(),
                server.adminPassword(), "application/json", "{\"n\":1}");
        // With request_plus the query waits for the dataset to catch up, so a count of 1 shows
        // hops1 is still fed after second.hops2 was dropped.
        assertEquals("[1]", run("SELECT VALUE COUNT(*) FROM Default.hops1;", "scan_consistency", "request_plus")
                .path("results").toString());
        // The link is disconnected before the dataverses are dropped.
        assertSuccess(run("DISCONNECT LINK Local;"));
        assertSuccess(run("DROP DATAVERSE second;"));
        assertSuccess(run("DROP DATAVERSE hops.nos;"));
    }

    /** A shadow dataset on another dataverse's link takes that link's bucket with it when dropped. */
    @Test
    public void droppedShadowOnLinkOfAnotherDataverseDropsItsBucket() throws Exception {
        server.createBucket("ales");
        assertSuccess(run("CREATE DATAVERSE elsewhere;"));
        // The dataset lives in elsewhere, but its link is Default.Local.
        assertSuccess(run("CREATE DATASET elsewhere.ale ON ales AT Default.Local;"));
        String buckets = "SELECT VALUE b.DataverseName FROM Metadata.`Bucket` b WHERE b.Name = 'ales';";
        // The bucket is recorded under Default, the dataverse of the link, not under elsewhere.
        assertEquals("[\"Default\"]", run(buckets).path("results").toString());
        assertSuccess(run("DROP DATASET elsewhere.ale;"));
        // Dropping the only dataset on that link also removes the bucket row.
        assertEquals("[]", run(buckets).path("results").toString());
        assertSuccess(run("DROP DATAVERSE elsewhere;"));
    }

    @Test
    public void collectionEnableAndDisableAnalytics() throws Exception {
        server.createScope("beers", "inventory");
        server.createCollection("beers", "inventory", "airline");
        assertSuccess(run("ALTER COLLECTION beers.inventory.airline ENABLE ANALYTICS;"));
        // query_context names bucket and scope, so the bare name airline resolves to the enabled
        // collection; it holds no documents, so the count is 0.
        assertEquals("[{\"n\":0}]",
                run("SELECT COUNT(*) AS n FROM airline;", "query_context", "default:beers.inventory")
                        .path("results").toString());
        assertSuccess(run("ALTER COLLECTION beers.inventory.airline DISABLE ANALYTICS;"));
        // After DISABLE, no dataverse named beers/inventory is left in the metadata.
        assertEquals("[]", run("SELECT VALUE d FROM Metadata.`Dataverse` d WHERE d.DataverseName = 'beers/inventory';")
                .path("results").toString());
    }

    @Test
    public void linkDdl() throws Exception {
        // The same WITH object is used by each CREATE below.
        String with = "{\"region\": \"us-east-1\", \"accessKeyId\": \"a\", \"secretAccessKey\": \"b\"}";
        assertSuccess(run("CREATE LINK Default.s3link TYPE s3 WITH " + with + ";"));
        // A second CREATE of the same link fails with 26, but with IF NOT EXISTS the same
        // statement succeeds.
        assertError(26, run("CREATE LINK Default.s3link TYPE s3 WITH " + with + ";"));
        assertSuccess(run("CREATE LINK Default.s3link IF NOT EXISTS TYPE s3 WITH " + with + ";"));
        assertSuccess(run("ALTER LINK Default.s3link WITH {\"region\": \"eu-west-1\", \"accessKeyId\": \"c\", "
                + "\"secretAccessKey\": \"d\"};"));
        assertSuccess(run("DROP LINK Default.s3link;"));
        // Dropping a link that is gone fails with 27, but with IF EXISTS it succeeds.
        assertError(27, run("DROP LINK Default.s3link;"));
        assertSuccess(run("DROP LINK Default.s3link IF EXISTS;"));
        // The Local link cannot be dropped; it fails with 31.
        assertError(31, run("DROP LINK Default.Local;"));
        // A link cannot be created in the Metadata dataverse; this fails with 1079.
        assertError(1079, run("CREATE LINK Metadata.s3link TYPE s3 WITH " + with + ";"));
    }

    @Test
    public void statementsTheExecutorRefuses() throws Exception {
        // CREATE FUNCTION gets past the parser and is refused with code 18.
        assertError(18, run("CREATE FUNCTION f() { 1 };"));
        JsonNode response = run("DROP LINK;");
        // A parse error comes back with code 1001.
        assertError(1001, response);
        // Column 10 is the ';' right after LINK, where the parser expected the link name.
        assertTrue(response.toString(), response.path("errors").path(0).path("msg").asText()
                .contains("In line 1 >>DROP LINK;<< Encountered \";\" at column 10."));
    }
}
