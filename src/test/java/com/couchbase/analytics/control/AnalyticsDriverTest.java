package com.couchbase.analytics.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.couchbase.analytics.testutil.AnalyticsServer;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

/**
 * The README's start: AnalyticsDriver with a CC and an NC against the stand-in cluster manager
 * comes up ACTIVE, answers the ping and the cluster state, and stops on a blank line on stdin.
 */
public class AnalyticsDriverTest {

    @Test
    public void startsActiveAndStopsOnBlankLine() throws Exception {
        AnalyticsServer server = AnalyticsServer.start();
        try {
            AnalyticsServer.Response ping = server.send("GET", server.nc("/admin/ping"), null, null, null, null);
            assertEquals(ping.toString(), 200, ping.status);
            assertEquals("ok", ping.json().path("status").asText());

            AnalyticsServer.Response state = server.get(server.cc("/analytics/cluster"));
            assertEquals(state.toString(), 200, state.status);
            JsonNode cluster = state.json();
            assertEquals("ACTIVE", cluster.path("state").asText());
            // the nodes listed are the cluster's active participants
            assertEquals(1, cluster.path("nodes").size());
            assertEquals(server.nodeId(), cluster.path("nodes").get(0).path("nodeId").asText());

            // a line that ends in CR LF is not blank: the program keeps running
            server.input("status\r\n");
            Thread.sleep(3000);
            assertEquals(200, server.send("GET", server.nc("/admin/ping"), null, null, null, null).status);
        } finally {
            assertEquals(0, server.stop());
            server.close();
        }
    }

    @Test
    public void tzInfoOfZoneWithOnlyPastTransitionsValidates() {
        // Tokyo kept daylight saving time only in the 1940s: it observes none now
        TimezoneBootstrap.TZInfo info = new TimezoneBootstrap.TZInfo();
        info.ianaName = "Asia/Tokyo";
        info.currentOffsetSeconds = 32400;
        info.standardOffsetSeconds = 32400;
        info.observesDST = false;
        assertTrue(TimezoneBootstrap.validateTZInfo(info));
    }
}
