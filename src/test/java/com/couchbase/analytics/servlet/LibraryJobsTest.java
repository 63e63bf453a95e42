/*
 * Exercises the developer-preview library endpoint end to end. The program starts with
 * -developer-preview true. The test packs the nested UpperCase class from its own class path into
 * a jar inside a zip and uploads it as a multipart form. A function from it is called in a query,
 * and then the function is dropped and the library deleted. UpperCase is both the factory and the
 * function, so the class named in CREATE FUNCTION is the one loaded from the uploaded jar. The
 * single test depends on its steps running in order: upload, list, create, query, drop, delete.
 */
package com.couchbase.analytics.servlet;

import static org.junit.Assert.assertEquals;

import com.couchbase.analytics.testutil.AnalyticsServer;
import com.couchbase.analytics.testutil.AnalyticsServer.Response;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.asterix.external.api.IExternalFunction;
import org.apache.asterix.external.api.IExternalScalarFunction;
import org.apache.asterix.external.api.IFunctionFactory;
import org.apache.asterix.external.api.IFunctionHelper;
import org.apache.asterix.external.library.java.base.JString;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * UDF libraries in developer preview: a Java library is uploaded to /analytics/library, a function
 * from it runs in a query, and the library is deleted again.
 */
public class LibraryJobsTest {
    private static AnalyticsServer server;

    /** The library's function: upper-cases a string. */
    public static class UpperCase implements IFunctionFactory, IExternalScalarFunction {
        @Override
        public IExternalFunction getExternalFunction() {
            // Each call returns a fresh instance.
            return new UpperCase();
        }

        @Override
        public void initialize(IFunctionHelper helper) {
        }

        @Override
        public void deinitialize() {
        }

        @Override
        public void evaluate(IFunctionHelper helper) throws Exception {
            // Reuses the helper's result object. The casts assume a string argument and result, as
            // the string signature in CREATE FUNCTION declares.
            JString result = (JString) helper.getResultObject();
            result.setValue(((JString) helper.getArgument(0)).getValue().toUpperCase());
            helper.setResult(result);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = AnalyticsServer.start(Map.of("ANALYTICS_ARGS", "-developer-preview true"));
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    /** A zip holding one jar with the UpperCase class, as a Java library is uploaded. */
    private static byte[] libraryArchive() throws Exception {
        // The class file is read from the test class path under its binary name, e.g.
        // com/couchbase/analytics/servlet/LibraryJobsTest$UpperCase.class. Only this nested class
        // goes into the jar.
        String classFile = UpperCase.class.getName().replace('.', '/') + ".class";
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the jar's central directory, so jar.toByteArray is
        // read only after this block.
        try (ZipOutputStream out = new ZipOutputStream(jar);
                InputStream in = UpperCase.class.getClassLoader().getResourceAsStream(classFile)) {
            out.putNextEntry(new ZipEntry(classFile));
            in.transferTo(out);
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The outer zip holds the jar as upper.jar.
            out.putNextEntry(new ZipEntry("upper.jar"));
            out.write(jar.toByteArray());
        }
        return zip.toByteArray();
    }

    private static void upload(String path, byte[] archive) throws Exception {
        // nanoTime makes it unlikely that the boundary string occurs in the archive bytes.
        String boundary = "libraryjobs" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Two parts: type with value java, and the archive as file field data. CRLF line endings
        // and the closing boundary with a trailing -- follow the multipart/form-data format.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\njava\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"data\"; filename=\"lib.zip\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(archive);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // Built by hand because server.send takes only a String body, and the archive is binary.
        String auth = Base64.getEncoder().encodeToString(
                (server.adminUser() + ":" + server.adminPassword()).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(server.nc(path)).header("Authorization", "Basic " + auth)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(response.body(), 200, response.statusCode());
    }

    private static JsonNode query(String statement) throws Exception {
        Response response = server.send("POST", server.nc("/analytics/service"), server.adminUser(),
                server.adminPassword(), "application/x-www-form-urlencoded",
                "statement=" + URLEncoder.encode(statement, StandardCharsets.UTF_8));
        assertEquals(response.body, 200, response.status);
        // path returns a missing node instead of null when results is absent.
        return response.json().path("results");
    }

    @Test
    public void uploadRunAndDeleteJavaLibrary() throws Exception {
        // The path gives scope Default and library name upperlib, which the listing below must
        // report.
        upload("/analytics/library/Default/upperlib", libraryArchive());
        JsonNode libraries = server.get(server.nc("/analytics/library")).json();
        assertEquals(libraries.toString(), "upperlib", libraries.get(0).path("name").asText());
        assertEquals(libraries.toString(), "Default", libraries.get(0).path("scope").asText());

        // The function is bound by the class's binary name, which includes $UpperCase, and by the
        // library name.
        query("CREATE FUNCTION upper_j(s: string) RETURNS string AS \"" + UpperCase.class.getName()
                + "\" AT upperlib;");
        assertEquals("[\"HELLO\"]", query("SELECT VALUE upper_j(\"hello\");").toString());
        // The (1) gives the arity, selecting the one-argument function.
        query("DROP FUNCTION upper_j(1);");

        Response deleted = server.send("DELETE", server.nc("/analytics/library/Default/upperlib"), server.adminUser(),
                server.adminPassword(), null, null);
        assertEquals(deleted.toString(), 200, deleted.status);
        // After deletion the listing is an empty JSON array.
        assertEquals("[]", server.get(server.nc("/analytics/library")).body.trim());
    }
}
