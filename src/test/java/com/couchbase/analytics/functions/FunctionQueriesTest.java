/*
 * Runs builtin functions through real queries on one started analytics program shared by all
 * tests. Each statement is URL-encoded into a form POST to server.nc's /analytics/service, sent as
 * the admin unless a user is given. query first requires status success. assertResults then parses
 * the expected text and compares it with the results as JSON trees, so spacing and object key
 * order in the expected text don't matter. assertError checks the first error's code and message
 * prefix. The failure-report test writes a log file into the program's work directory before
 * querying it, then adds a reader user to check that only an admin may read it.
 */
package com.couchbase.analytics.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.couchbase.analytics.testutil.AnalyticsServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each group of builtin functions the program registers, called by a query through
 * POST /analytics/service on the started program, with at least one harmless mistake each.
 */
public class FunctionQueriesTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static AnalyticsServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = AnalyticsServer.start();
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    @Test
    public void temporalFunctionsAndAliases() throws Exception {
        // One array in SELECT-list order. 60 is 31 January days plus 29 February days. The two
        // clock calls must compare equal. A non-date, an unknown unit and the zone 'Mars/Base'
        // each give null, while millis_to_utc with format 'nonsense' still returns a string for 0.
        assertResults("[[\"2020-07-01\",1593604800000,\"2020-07-01T23:00:00+09:00\",\"2020-07-01 10:00:00\","
                + "\"2021-02-28\",60,14,\"2020-07-01T00:00:00\",\"Wednesday\",\"90s\",90000000000,"
                + "\"2020-07-01T10:00:00-04:00\",\"2020-07-01T08:00:00Z\",true,true,null,null,"
                + "\"1970-01-01T00:00:00Z\",null]]",
                "SELECT VALUE [millis_to_str(1593612000000, '1111-11-11'), millis('2020-07-01T14:00:00+02:00'),"
                        + " millis_to_tz(1593612000000, 'Asia/Tokyo'),"
                        + " millis_to_zone_name(1593612000000, 'America/New_York', '1111-11-11 11:11:11'),"
                        + " date_add_str('2020-02-29', 1, 'year'), date_diff_str('2020-03-01', '2020-01-01', 'day'),"
                        + " date_part_str('2020-07-01T14:35:00', 'hour'), date_trunc_str('2020-07-01T14:35:12', 'day'),"
                        + " weekday_str('2020-07-01'), duration_to_str(90000000000), str_to_duration('1m30s'),"
                        + " str_to_tz('2020-07-01T14:00:00Z', 'America/New_York'), str_to_utc('2020-07-01T10:00:00+02:00'),"
                        + " now_millis() = clock_millis(), is_string(clock_tz('Asia/Tokyo', '1111-11-11')),"
                        + " date_add_str('not a date', 1, 'day'), date_add_str('2020-01-01', 1, 'fortnight'),"
                        + " millis_to_utc(0, 'nonsense'), str_to_tz('2020-01-01T00:00:00Z', 'Mars/Base')]");
        // The end argument is exclusive: stepping by one day yields three values, not four.
        assertResults("[\"2020-01-01\",\"2020-01-02\",\"2020-01-03\"]",
                "SELECT VALUE d FROM date_range_str('2020-01-01', '2020-01-04', 'day') d");
    }

    @Test
    public void jsonEncodingAndTypeNames() throws Exception {
        // The encode_json text is escaped twice here (Java, then JSON). encoded_size('abc') is 5,
        // the length of the quoted JSON text "abc". decode_json of a number gives null.
        assertResults("[[\"{ \\\"a\\\": [ 1, 2.5 ] }\",{\"a\":[1,2]},5,null,\"number\",\"array\",\"null\"]]",
                "SELECT VALUE [encode_json({'a': [1, 2.5]}), decode_json('{\"a\": [1, 2]}'), encoded_size('abc'),"
                        + " decode_json(5), typename(1), `type`([1]), typename(null)]");
        // Malformed JSON text is a query error with code 124, not a null result.
        assertError(124, "Parsing error", "SELECT VALUE decode_json('{bad')");
    }

    @Test
    public void schemaInference() throws Exception {
        // Three documents in two shapes: the two with a number a, and the one with a string a.
        String docs = "[{'a': 1, 'b': 'x'}, {'a': 2, 'b': 'y', 'c': true}, {'a': 's'}]";
        JsonNode flavors = query("SELECT VALUE infer_schema(t) FROM " + docs + " t").get(0);
        assertEquals(2, flavors.size());
        assertEquals(2, flavors.get(0).get("#docs").asInt());
        // similarity_metric 0.0 merges every shape into one schema, so a lists both types.
        JsonNode merged =
                query("SELECT VALUE array_infer_schema(" + docs + ", {'similarity_metric': 0.0})").get(0);
        assertEquals("[\"number\",\"string\"]", merged.get(0).at("/properties/a/type").toString());
        // A parameter of the wrong type is an error with code 50, not a warning.
        assertError(50, "Field parameter type mismatch",
                "SELECT VALUE array_infer_schema(" + docs + ", {'num_sample_values': 'many'})");
    }

    @Test
    public void nullHandlingConditionalsAndStrings() throws Exception {
        // locate counts from 1 and gives 0 when absent. With start 5 it skips the 'lo' at 4 and
        // finds the one at 7. A number as the search string gives null. concat2 flattens the array
        // but gives null for the number 1. decode with no match falls through to 'other'.
        assertResults("[[\"d\",\"present\",\"absent\",\"two\",\"other\",\"a-b-c\",null,4,7,0,null]]",
                "SELECT VALUE [nvl(null, 'd'), nvl2('x', 'present', 'absent'), nvl2(missing, 'present', 'absent'),"
                        + " decode(2, 1, 'one', 2, 'two', 'other'), decode(3, 1, 'one', 2, 'two', 'other'),"
                        + " concat2('-', ['a', 'b'], 'c'), concat2('-', 'a', 1), locate('lo', 'hello lo'),"
                        + " locate('lo', 'hello lo', 5), locate('zz', 'hello'), locate(1, 'hello')]");
    }

    @Test
    public void timestampAddAndDiff() throws Exception {
        // A month added to the 31st lands on the last day of the next month, 29 in a leap year.
        // timestampdiff counts whole days, so 2.5 days gives 2. A plain string instead of a
        // datetime gives null.
        assertResults("[[\"2020-01-03T00:00:00.000\",\"2020-02-29T00:00:00.000\",2,null]]",
                "SELECT VALUE [timestampadd('day', 2, datetime('2020-01-01T00:00:00')),"
                        + " timestampadd('month', 1, date('2020-01-31')),"
                        + " timestampdiff('day', datetime('2020-01-01T00:00:00'), datetime('2020-01-03T12:00:00')),"
                        + " timestampadd('day', 1, '2020-01-01')]");
    }

    @Test
    public void dcpIngestionFailureReport() throws Exception {
        // One valid JSON line and one that is not JSON, both expected back from the report.
        Files.writeString(server.workDir().toPath().resolve("logs/analytics_dcp_failed_ingestion.log"),
                "{\"issue\":\"bad doc\",\"details\":{\"id\":\"k1\"}}\nnot json at all\n");
        // The unparsable line comes back as a record whose details are the raw line, rather than
        // failing the query.
        assertResults("[{\"issue\":\"bad doc\",\"details\":{\"id\":\"k1\"}},"
                + "{\"issue\":\"Failed to parse record, malformed log record\",\"details\":\"not json at all\"}]",
                "SELECT VALUE r FROM dcp_ingestion_failure_report() r");
        // only an administrator may read it
        server.putUser("reader", "reader-password", "analytics_reader");
        JsonNode refused = post("SELECT VALUE r FROM dcp_ingestion_failure_report() r", "reader", "reader-password");
        assertEquals(refused.toString(), 14, refused.at("/errors/0/code").asInt());
    }

    private static void assertResults(String expected, String statement) throws Exception {
        // Tree equality, so the expected text's spacing and key order don't matter.
        assertEquals(JSON.readTree(expected), query(statement));
    }

    private static void assertError(int code, String message, String statement) throws Exception {
        JsonNode response = post(statement);
        assertEquals(response.toString(), code, response.at("/errors/0/code").asInt());
        assertTrue(response.toString(), response.at("/errors/0/msg").asText().startsWith(message));
    }

    private static JsonNode query(String statement) throws Exception {
        JsonNode response = post(statement);
        // Any status other than success fails here, with the whole response as the message.
        assertEquals(response.toString(), "success", response.path("status").asText());
        return response.get("results");
    }

    private static JsonNode post(String statement) throws IOException, InterruptedException {
        return post(statement, server.adminUser(), server.adminPassword());
    }

    private static JsonNode post(String statement, String user, String password)
            throws IOException, InterruptedException {
        // Returns the parsed body whatever the HTTP status; callers check status or errors
        // themselves.
        return server.send("POST", server.nc("/analytics/service"), user, password,
                "application/x-www-form-urlencoded",
                "statement=" + URLEncoder.encode(statement, StandardCharsets.UTF_8)).json();
    }
}
