/*
 * Tests couchbase-type links on a started analytics program against a second cluster-manager
 * process that acts as the remote cluster. start() gives that remote an admin, a user linkuser
 * with ro_admin and data_dcp_reader[travel], and bucket travel, and records its host:port before
 * starting the program. Statements are form-POSTed to server.nc's /analytics/service and link
 * requests go to server.cc's /analytics/link, both as the program's administrator. All tests share
 * one program and one remote for the class, so each uses its own link and dataset names.
 */
package com.couchbase.analytics.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.couchbase.analytics.testutil.AnalyticsServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import standin.Exchange;
import standin.StandIn;

/**
 * Links of type couchbase on the started program, to a second stand-in cluster manager that plays
 * the remote cluster (its own users, bucket and documents): create by DDL (SCRAM-SHA) and by the
 * REST API (basic authentication), refused with wrong credentials; CONNECT LINK ingests the remote
 * bucket; alter and drop.
 */
public class RemoteLinkJobsTest {
    /**
     * Both the query service and the link API receive form-encoded bodies.
     */
    private static final String FORM = "application/x-www-form-urlencoded";
    private static AnalyticsServer server;
    private static StandIn remote;
    /**
     * Every link definition uses this value as hostname, and the tests compare the reported
     * activeHostname against it.
     */
    private static String remoteHost;

    @BeforeClass
    public static void start() throws Exception {
        ObjectNode config = Exchange.JSON.createObjectNode();
        // The remote admin's credentials also write documents directly in the ingest test and
        // become the link's credentials in the alter test.
        config.putObject("admin").put("name", "remoteAdmin").put("password", "remoteAdminPw");
        ObjectNode user = config.putArray("users").addObject().put("name", "linkuser").put("password", "linkpw");
        // The roles linkuser holds on the remote; links are created and ingest with these
        // credentials.
        user.putArray("roles").add("ro_admin").add("data_dcp_reader[travel]");
        config.putArray("buckets").addObject().put("name", "travel");
        remote = StandIn.start(config);
        remoteHost = "127.0.0.1:" + remote.info().get("port");
        server = AnalyticsServer.start();
    }

    @AfterClass
    public static void stop() {
        // The null checks cover a failure part-way through start(), where one or both fields were
        // never assigned.
        if (server != null) {
            server.close();
        }
        if (remote != null) {
            remote.stop();
        }
    }

    private static AnalyticsServer.Response statement(String statement) throws Exception {
        // URL-encoding the statement keeps the quotes, braces and spaces of the WITH clauses
        // intact in the form field.
        return server.send("POST", server.nc("/analytics/service"), server.adminUser(), server.adminPassword(), FORM,
                "statement=" + URLEncoder.encode(statement, StandardCharsets.UTF_8));
    }

    private static void ok(String statement) throws Exception {
        AnalyticsServer.Response r = statement(statement);
        assertEquals(r.toString(), 200, r.status);
    }

    private static int errorCode(String statement) throws Exception {
        // Assumes the statement failed: with no errors array, get(0) returns null and the chain
        // throws.
        return statement(statement).json().path("errors").get(0).path("code").asInt();
    }

    /**
     * Callers pass null as the form for GET and DELETE.
     */
    private static AnalyticsServer.Response links(String method, String path, String form) throws Exception {
        return server.send(method, server.cc("/analytics/link" + path), server.adminUser(), server.adminPassword(),
                FORM, form);
    }

    private static String with(String encryption, String user, String password) {
        return " WITH {\"hostname\":\"" + remoteHost + "\",\"encryption\":\"" + encryption + "\",\"username\":\""
                + user + "\",\"password\":\"" + password + "\"}";
    }

    @Test
    public void remoteLinkIsCreatedOnlyWithTheRemoteCredentials() throws Exception {
        // DDL, encryption "half": SCRAM-SHA-512 against the remote cluster
        ok("CREATE LINK remoteDdl TYPE couchbase" + with("half", "linkuser", "linkpw"));
        // The wrong password is refused with code 56; the REST refusal below expects the same
        // number as its body prefix.
        assertEquals(56, errorCode("CREATE LINK remoteBad TYPE couchbase" + with("half", "linkuser", "nope")));
        // A GET of one link answers with an array, and its first entry holds the resolved host and
        // the remote cluster's uuid.
        JsonNode link = links("GET", "/Default/remoteDdl", null).json().get(0);
        assertEquals(remoteHost, link.path("activeHostname").asText());
        assertEquals(remote.cluster().uuid, link.path("uuid").asText());

        // REST API, encryption "none": basic authentication
        String form = "dataverse=Default&type=couchbase&encryption=none&hostname=" + remoteHost + "&username=linkuser";
        AnalyticsServer.Response created = links("POST", "", form + "&name=remoteRest&password=linkpw");
        assertEquals(created.toString(), 200, created.status);
        AnalyticsServer.Response refused = links("POST", "", form + "&name=remoteBad&password=nope");
        assertEquals(refused.toString(), 400, refused.status);
        assertTrue(refused.body, refused.body.startsWith("56:"));

        // the proxy path reaches the remote cluster's bucket list through the link
        AnalyticsServer.Response proxied = links("GET", "/%5Ep/Default/remoteRest/pools/default/buckets", null);
        assertEquals(proxied.toString(), 200, proxied.status);
        assertEquals("travel", proxied.json().get(0).path("name").asText());
    }

    @Test
    public void connectLinkIngestsTheRemoteBucket() throws Exception {
        // hotel1 to hotel3 with stars 1 to 3 are written straight to the remote bucket as the
        // remote admin before the link exists.
        for (int i = 1; i <= 3; i++) {
            URI doc = URI.create(remote.info().get("url") + "/pools/default/buckets/travel/docs/hotel" + i);
            AnalyticsServer.Response put = server.send("PUT", doc, "remoteAdmin", "remoteAdminPw", "application/json",
                    "{\"name\":\"hotel " + i + "\",\"stars\":" + i + "}");
            assertEquals(put.toString(), 200, put.status);
        }
        ok("CREATE LINK remoteIngest TYPE couchbase" + with("half", "linkuser", "linkpw"));
        ok("CREATE DATASET remoteHotels ON travel AT remoteIngest");
        ok("CONNECT LINK remoteIngest");
        // request_plus and scan_wait=60s are sent with the statement so the query can wait for the
        // three documents to be ingested.
        AnalyticsServer.Response r = server.send("POST", server.nc("/analytics/service"), server.adminUser(),
                server.adminPassword(), FORM, "statement=" + URLEncoder.encode(
                        "SELECT VALUE h.name FROM remoteHotels h ORDER BY h.stars", StandardCharsets.UTF_8)
                        + "&scan_consistency=request_plus&scan_wait=60s");
        // ORDER BY stars yields the names in the order 1, 2, 3.
        assertEquals(r.toString(), "[\"hotel 1\",\"hotel 2\",\"hotel 3\"]", r.json().path("results").toString());
        ok("DISCONNECT LINK remoteIngest");
    }

    @Test
    public void remoteLinkIsAlteredWhileDisconnectedAndDroppedWhenUnused() throws Exception {
        ok("CREATE LINK remoteAlter TYPE couchbase" + with("none", "linkuser", "linkpw"));
        ok("CREATE DATASET hotels ON travel AT remoteAlter");
        // new credentials are checked against the remote cluster before they are kept
        assertEquals(56, errorCode("ALTER LINK remoteAlter" + with("half", "linkuser", "nope")));
        ok("ALTER LINK remoteAlter" + with("half", "remoteAdmin", "remoteAdminPw"));
        JsonNode link = links("GET", "/Default/remoteAlter", null).json().get(0);
        assertEquals("remoteAdmin", link.path("username").asText());
        assertEquals("half", link.path("encryption").asText());
        // The REST PUT switches the link back to linkuser with encryption none.
        AnalyticsServer.Response altered = links("PUT", "/Default/remoteAlter",
                "hostname=" + remoteHost + "&encryption=none&username=linkuser&password=linkpw");
        assertEquals(altered.toString(), 200, altered.status);

        // Dropping is refused while dataset hotels still uses the link: code 28 through DDL,
        // status 409 through REST.
        assertEquals(28, errorCode("DROP LINK remoteAlter"));
        AnalyticsServer.Response refused = links("DELETE", "/Default/remoteAlter", null);
        assertEquals(refused.toString(), 409, refused.status);
        // Once the dataset is gone, the same DROP LINK succeeds and a GET of the link returns an
        // empty array.
        ok("DROP DATASET hotels");
        ok("DROP LINK remoteAlter");
        assertEquals("[]", links("GET", "/Default/remoteAlter", null).body.trim());
    }
}
