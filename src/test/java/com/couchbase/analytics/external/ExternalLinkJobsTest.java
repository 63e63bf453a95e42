/*
 * Runs one AnalyticsServer and one LocalStorageServers for the whole class, shared by every test,
 * so each test uses its own link and dataset names. Files are put into the local S3 or Azure
 * emulator directly. A link to that store is created by DDL or through the CC's link REST API, and
 * an external dataset over the files' data prefix is queried for their titles. Failures are
 * checked by error code: the first entry of a statement's errors array, or the number before the
 * colon of a REST response body.
 */
package com.couchbase.analytics.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.azure.core.util.BinaryData;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.couchbase.analytics.testutil.AnalyticsServer;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Links to cloud storage on the started program: an S3 link over s3rver and an Azure blob link over
 * azurite, each with an external dataset over the files put there; a link missing a required field
 * is refused, and so are external dataset properties that do not fit the format.
 */
public class ExternalLinkJobsTest {
    /**
     * Two JSON lines with ids 1 and 2, so a query ordered by id gives exactly ["Dune","Emma"].
     */
    private static final String FILE = "{\"id\":1,\"title\":\"Dune\"}\n{\"id\":2,\"title\":\"Emma\"}\n";
    private static final String FORM = "application/x-www-form-urlencoded";
    private static AnalyticsServer server;
    private static LocalStorageServers storage;

    @BeforeClass
    public static void start() throws Exception {
        // The storage object is created before the program starts; each test starts only the
        // emulator it needs.
        storage = new LocalStorageServers();
        server = AnalyticsServer.start();
    }

    @AfterClass
    public static void stop() {
        if (server != null) {
            server.close();
        }
        if (storage != null) {
            storage.close();
        }
    }

    /**
     * For statements expected to succeed: fails unless the status is 200 and returns just the
     * results array.
     */
    private static JsonNode query(String statement) throws Exception {
        AnalyticsServer.Response r = statement(statement);
        assertEquals(r.toString(), 200, r.status);
        return r.json().path("results");
    }

    /**
     * Returns the raw response, so callers can read the errors of a refused statement.
     */
    private static AnalyticsServer.Response statement(String statement) throws Exception {
        return server.send("POST", server.nc("/analytics/service"), server.adminUser(), server.adminPassword(), FORM,
                "statement=" + URLEncoder.encode(statement, StandardCharsets.UTF_8));
    }

    /**
     * Link REST calls go to the CC with the path after /analytics/link, e.g. /Default/s3books for
     * one link of a dataverse.
     */
    private static AnalyticsServer.Response links(String method, String path, String form) throws Exception {
        return server.send(method, server.cc("/analytics/link" + path), server.adminUser(), server.adminPassword(),
                FORM, form);
    }

    /**
     * Every external dataset reads the books bucket or container under the data prefix as JSON,
     * where the tests put data/b1.json.
     */
    private static String externalDataset(String name, String link) {
        return "CREATE EXTERNAL DATASET " + name + " ON books AT " + link
                + " USING \"data\" WITH {\"format\":\"json\"}";
    }

    @Test
    public void s3LinkReadsTheFilesOfItsBucket() throws Exception {
        AnalyticsServer.Response regions = links("GET", "/enum/s3/region", null);
        assertTrue(regions.body, regions.json().toString().contains("\"us-east-1\""));
        String endpoint = storage.startS3("books");
        // The file is PUT straight to the emulator's books bucket without signing; only a 200
        // there means the link will find it.
        HttpResponse<Void> put = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(endpoint + "/books/data/b1.json"))
                        .PUT(HttpRequest.BodyPublishers.ofString(FILE)).build(),
                HttpResponse.BodyHandlers.discarding());
        assertEquals(200, put.statusCode());
        query("CREATE LINK s3books TYPE s3 WITH {\"region\":\"us-east-1\",\"accessKeyId\":\"S3RVER\","
                + "\"secretAccessKey\":\"S3RVER\",\"serviceEndpoint\":\"" + endpoint + "\"}");
        query(externalDataset("s3titles", "s3books"));
        assertEquals("[\"Dune\",\"Emma\"]", query("SELECT VALUE b.title FROM s3titles b ORDER BY b.id").toString());

        // the link is listed with its secret redacted; it cannot be dropped while the dataset uses it
        AnalyticsServer.Response listed = links("GET", "/Default/s3books", null);
        assertEquals(listed.toString(), 200, listed.status);
        JsonNode link = listed.json().get(0);
        assertEquals("s3", link.path("type").asText());
        // The listed secret must differ from the value given at creation.
        assertTrue(listed.body, !link.path("secretAccessKey").asText().equals("S3RVER"));
        AnalyticsServer.Response drop = links("DELETE", "/Default/s3books", null);
        // A 409 whose body begins with 28: refuses the drop while s3titles still depends on the
        // link.
        assertEquals(drop.toString(), 409, drop.status);
        assertTrue(drop.body, drop.body.startsWith("28:"));
    }

    @Test
    public void azureBlobLinkReadsTheBlobsOfItsContainer() throws Exception {
        // A fresh account key per run: the emulator serves the account under it, and the same key
        // signs the blob upload and goes into the link.
        String key = LocalStorageServers.newAzureKey();
        String endpoint = storage.startAzure("linkacct", key);
        BlobContainerClient container = new BlobServiceClientBuilder().endpoint(endpoint)
                .credential(new StorageSharedKeyCredential("linkacct", key)).buildClient().createBlobContainer("books");
        container.getBlobClient("data/b1.json").upload(BinaryData.fromString(FILE));
        // created through the REST API this time
        AnalyticsServer.Response created = links("POST", "", "dataverse=Default&name=azbooks&type=azureblob&endpoint="
                + URLEncoder.encode(endpoint, StandardCharsets.UTF_8) + "&accountName=linkacct&accountKey="
                + URLEncoder.encode(key, StandardCharsets.UTF_8));
        // A 200 means the form-created link exists, so the dataset below can name it as
        // Default.azbooks.
        assertEquals(created.toString(), 200, created.status);
        query(externalDataset("aztitles", "Default.azbooks"));
        assertEquals("[\"Dune\",\"Emma\"]", query("SELECT VALUE b.title FROM aztitles b ORDER BY b.id").toString());
    }

    @Test
    public void externalDatasetPropertiesMustFitTheFormat() throws Exception {
        query("CREATE LINK checked TYPE s3 WITH {\"region\":\"us-east-1\",\"accessKeyId\":\"a\","
                + "\"secretAccessKey\":\"s\"}");
        // no format
        assertEquals(49, errorCode("CREATE EXTERNAL DATASET nofmt ON books AT checked"));
        // a property that JSON does not know
        assertEquals(50,
                errorCode("CREATE EXTERNAL DATASET odd ON books AT checked WITH {\"format\":\"json\",\"x\":\"1\"}"));
        // JSON takes the any-object type, no inline type
        assertEquals(74,
                errorCode("CREATE EXTERNAL DATASET typed(id int) ON books AT checked WITH {\"format\":\"json\"}"));
    }

    /**
     * Meant for refused statements: returns the code of the first entry in the errors array.
     */
    private static int errorCode(String statement) throws Exception {
        return statement(statement).json().path("errors").get(0).path("code").asInt();
    }

    @Test
    public void linkMissingARequiredFieldIsRefused() throws Exception {
        AnalyticsServer.Response ddl = statement("CREATE LINK noregion TYPE s3 WITH {\"accessKeyId\":\"a\","
                + "\"secretAccessKey\":\"s\"}");
        assertEquals(62, ddl.json().path("errors").get(0).path("code").asInt());
        // The same omission through REST is refused with HTTP 400 and the same code 62 as the DDL.
        AnalyticsServer.Response rest = links("POST", "/Default/noregion", "type=s3&accessKeyId=a&secretAccessKey=s");
        assertEquals(rest.toString(), 400, rest.status);
        assertEquals("62:Link parameter region is required", rest.body.trim());
        // Listing that name afterwards gives an empty array, so the refused request stored
        // nothing.
        assertEquals("[]", links("GET", "/Default/noregion", null).body.trim());
    }
}
