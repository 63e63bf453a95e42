/*
 * Drives a program started with TLS on against a cluster manager from StandIn. The test starts
 * StandIn once and keeps it running across the program restart in one test. It checks
 * authentication and roles, stored and audited configuration, logger levels, diagnostics,
 * certificate reload and the cluster manager's logs. start writes the StandIn info to standin.json
 * and passes its path and the TLS flag through env, so every AnalyticsServer.start(env) joins the
 * same cluster manager. The admin, metaKv and await helpers wrap administrator requests, metakv
 * reads and polling. certificates, tlsConfig and peerSubject write PEM files, describe them as TLS
 * settings and read back the served certificate.
 */
package com.couchbase.analytics.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.couchbase.analytics.testutil.AnalyticsServer;
import com.couchbase.analytics.testutil.AnalyticsServer.Response;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import standin.StandIn;

/**
 * The program's cluster-manager side, on the started program (TLS on) and a stand-in cluster
 * manager that outlives program restarts: authentication and permissions, service configuration
 * in metakv with its audit record, logger levels, diagnostics, TLS, and the cluster manager's log
 * and event log.
 */
public class ClusterIntegrationTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String FORM = "application/x-www-form-urlencoded";
    private static final String JSON_TYPE = "application/json";
    /**
     * Temp directory holding standin.json and the certificate subdirectories one and two; stop
     * deletes it.
     */
    private static File dir;
    private static StandIn standIn;
    /**
     * Reused for every program start, so a restarted program finds the same cluster manager and
     * TLS flag.
     */
    private static Map<String, String> env;
    /**
     * Replaced by the restart test, so every helper reads it at call time instead of keeping a
     * copy.
     */
    private static AnalyticsServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Must exist before certificates("one") runs, since that writes into dir/one.
        dir = Files.createTempDirectory("cluster-test").toFile();
        ObjectNode config = JSON.createObjectNode();
        config.set("tls", tlsConfig(certificates("one")));
        ArrayNode users = config.putArray("users");
        // Two non-administrator users: reader drives the 403 checks, and analyst is later excluded
        // from auditing.
        users.addObject().put("name", "reader").put("password", "reader-pw").putArray("roles").add("analytics_reader");
        users.addObject().put("name", "analyst").put("password", "analyst-pw").putArray("roles").add("analytics_admin");
        standIn = StandIn.start(config);
        File ready = new File(dir, "standin.json");
        JSON.writeValue(ready, standIn.info());
        // The program locates the cluster manager through the file named by ANALYTICS_STANDIN;
        // ANALYTICS_ARGS turns TLS on, so the HTTPS test has a listener.
        env = Map.of("ANALYTICS_STANDIN", ready.getPath(), "ANALYTICS_ARGS", "-analytics-ssl-enabled true");
        server = AnalyticsServer.start(env);
    }

    @AfterClass
    public static void stop() {
        // The null checks let cleanup run after a failed start; the program is closed before the
        // StandIn it uses.
        if (server != null) {
            server.close();
        }
        if (standIn != null) {
            standIn.stop();
        }
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            // Reverse order deletes files before their directories, because File.delete fails on a
            // non-empty directory; individual failures are ignored.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            // left to the temp directory's cleanup
        }
    }

    /**
     * Credentials come from the current server's StandIn info, so this still works after the
     * restart replaces server.
     */
    private static Response admin(String method, URI uri, String contentType, String body) throws Exception {
        return server.send(method, uri, server.adminUser(), server.adminPassword(), contentType, body);
    }

    private static JsonNode metaKv(String key) throws Exception {
        // metakv keys live under /_metakv/cbas/. The value field is a base64 string, which
        // binaryValue decodes to bytes before they are parsed as JSON.
        Response response = admin("GET", server.clusterManager("/_metakv/cbas/" + key), null, null);
        assertEquals(response.toString(), 200, response.status);
        return JSON.readTree(response.json().get("value").binaryValue());
    }

    /**
     * A boolean check that may throw, so polls can make HTTP calls and assertions.
     */
    private interface Check {
        boolean holds() throws Exception;
    }

    /**
     * The check runs before the deadline test, so a condition that already holds returns at once.
     * It polls every 250 ms for up to 60 seconds, and an exception from the check ends the wait
     * immediately.
     */
    private static void await(String what, Check check) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!check.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(250);
        }
    }

    @Test
    public void protectedEndpointsChallengeForbidOrAnswer() throws Exception {
        // A raw client is used because Response keeps only status and body, and the
        // WWW-Authenticate header must be read.
        HttpClient http = HttpClient.newHttpClient();
        String wrong = "Basic " + Base64.getEncoder()
                .encodeToString((server.adminUser() + ":wrong").getBytes(StandardCharsets.UTF_8));
        // One endpoint from each of the NC, CC and admin servers. Each must answer 401 to no or
        // wrong credentials, 403 to reader and 200 to the administrator.
        for (URI uri : List.of(server.nc("/analytics/config/service"), server.cc("/analytics/cluster/logging"),
                server.admin("/analytics/node/diagnostics"), server.cc("/analytics/cluster/diagnostics"))) {
            HttpResponse<String> anonymous =
                    http.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(uri.toString(), 401, anonymous.statusCode());
            assertTrue(uri.toString(),
                    anonymous.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic "));
            assertEquals(uri.toString(), 401, http.send(HttpRequest.newBuilder(uri).header("Authorization", wrong)
                    .build(), HttpResponse.BodyHandlers.ofString()).statusCode());
            assertEquals(uri.toString(), 403, server.send("GET", uri, "reader", "reader-pw", null, null).status);
            assertEquals(uri.toString(), 200, server.get(uri).status);
        }
    }

    @Test
    public void serviceAndNodeConfigAreStoredAuditedAndReadAfterRestart() throws Exception {
        // Turns auditing on and exempts analyst in the local domain; the unaudited PUT below
        // depends on this.
        assertEquals(200, admin("POST", server.clusterManager("/settings/audit"), FORM,
                "auditdEnabled=true&disabledUsers=analyst/local").status);
        URI service = server.nc("/analytics/config/service");
        // Taken before the first PUT so the audit timestamp can be compared against it.
        long before = System.currentTimeMillis();
        // the program reads the audit settings when the cluster manager's pool says they changed
        await("an audit record of the change", () -> {
            // The PUT is repeated on every poll, because changes made before the program reloads
            // the audit settings go unrecorded.
            assertEquals(200, admin("PUT", service, JSON_TYPE, "{\"jobHistorySize\": 7}").status);
            return admin("GET", server.clusterManager("/security/audit"), null, null).body.contains("\"36865\"");
        });
        // the record's time, to the millisecond, is not before the change
        JsonNode records = admin("GET", server.clusterManager("/security/audit"), null, null).json();
        // The last array element is the newest record; its event field is a JSON string and is
        // parsed a second time.
        JsonNode event = JSON.readTree(records.get(records.size() - 1).get("event").asText());
        String timestamp = event.get("timestamp").asText();
        // OffsetDateTime.parse needs an ISO-8601 timestamp with an offset, so any other format
        // fails the test with an exception.
        assertFalse(timestamp, OffsetDateTime.parse(timestamp).toInstant().isBefore(Instant.ofEpochMilli(before)));
        // a user whose events the audit settings disable changes the config unaudited
        assertEquals(200, server.send("PUT", service, "analyst", "analyst-pw", JSON_TYPE, "{\"jobHistorySize\": 7}")
                .status);
        // The whole audit log is searched, so any earlier record naming analyst would also fail
        // this check.
        assertFalse(admin("GET", server.clusterManager("/security/audit"), null, null).body.contains("analyst"));
        assertEquals(7, server.get(service).json().get("jobHistorySize").asInt());
        // The service value is also stored in metakv under config/service/parameters, nested in a
        // config object.
        assertEquals(7, metaKv("config/service/parameters").at("/config/jobHistorySize").asInt());
        URI node = server.nc("/analytics/config/node");
        assertEquals(200, admin("PUT", node, JSON_TYPE, "{\"storageBuffercacheSize\": 134217728}").status);
        assertEquals(134217728L, server.get(node).json().get("storageBuffercacheSize").asLong());
        // Node settings are stored per node under config/node/ followed by the node id.
        assertEquals(134217728L,
                metaKv("config/node/" + server.nodeId()).at("/config/storageBuffercacheSize").asLong());

        server.close();
        // The restart uses the same env but a new temp work directory, so the values read below
        // can only come from metakv in the still-running StandIn.
        server = AnalyticsServer.start(env);
        assertEquals(7, server.get(server.nc("/analytics/config/service")).json().get("jobHistorySize").asInt());
        // Rebuilt because the new process listens on new free ports.
        node = server.nc("/analytics/config/node");
        assertEquals(134217728L, server.get(node).json().get("storageBuffercacheSize").asLong());
    }

    @Test
    public void configUpdateRefusesUnknownKeysAndBadValuesWhole() throws Exception {
        URI service = server.nc("/analytics/config/service");
        // The current value is read so the rejected update can propose a different one, cores + 1.
        int cores = server.get(service).json().get("coresMultiplier").asInt();
        Response unknown = admin("PUT", service, JSON_TYPE, "{\"noSuchOption\": 1}");
        assertEquals(400, unknown.status);
        assertTrue(unknown.body, unknown.body.contains("noSuchOption"));
        // A valid change is paired with an invalid one. The 400 and the unchanged coresMultiplier
        // show that the update is applied all or nothing.
        Response bad = admin("PUT", service, JSON_TYPE, "{\"coresMultiplier\": " + (cores + 1)
                + ", \"jobHistorySize\": \"many\"}");
        assertEquals(400, bad.status);
        assertTrue(bad.body, bad.body.contains("jobHistorySize"));
        assertEquals(cores, server.get(service).json().get("coresMultiplier").asInt());
        // A non-JSON body is refused even though the key and value are valid.
        assertEquals(400, admin("PUT", service, "text/plain", "coresMultiplier=2").status);
    }

    @Test
    public void loggerLevelsAreSetReadAndReset() throws Exception {
        // The logger name is the last path segment.
        URI logger = server.cc("/analytics/cluster/logging/com.couchbase.analytics.auth");
        assertEquals(200, admin("PUT", logger, "text/plain", "DEBUG").status);
        assertEquals("DEBUG", server.get(logger).body);
        // The level is also persisted in metakv as a name and level entry, which can lag the PUT,
        // hence the wait.
        await("the logging configuration in metakv", () -> metaKv("config/service/logging").toString()
                .contains("{\"level\":\"DEBUG\",\"name\":\"com.couchbase.analytics.auth\"}"));
        // An empty logger name is refused.
        assertEquals(400, admin("PUT", server.cc("/analytics/cluster/logging/"), "text/plain", "DEBUG").status);
        // After DELETE the logger reads INFO again, the level it shows without an override.
        assertEquals(200, admin("DELETE", logger, null, null).status);
        assertEquals("INFO", server.get(logger).body);
    }

    @Test
    public void diagnosticsDescribeTheNodeAndTheCluster() throws Exception {
        JsonNode node = server.get(server.admin("/analytics/node/diagnostics")).json();
        assertEquals(server.nodeId(), node.get("nodeId").asText());
        assertTrue(node.toString(), node.has("threaddump") && node.has("config") && node.has("cc"));
        // The metakv section must include a bootstrap/ensureCc entry keyed by this node's id.
        assertTrue(node.toString(), node.at("/metakv").has("bootstrap/ensureCc/" + server.nodeId()));
        JsonNode cluster = server.get(server.cc("/analytics/cluster/diagnostics")).json();
        // Exactly one node, since the program runs one NC.
        assertEquals(1, cluster.get("nodes").size());
        assertEquals(server.nodeId(), cluster.at("/nodes/0/nodeId").asText());
    }

    @Test
    public void httpsServesTheGivenCertificateUntilReconfigured() throws Exception {
        // The HTTPS base URL is taken from the cluster view rather than from a known port.
        URI https = URI.create(server.get(server.cc("/analytics/cluster")).json().at("/nodes/0/apiBaseHttps").asText());
        // Trusting only CA one proves that the served chain is signed by it.
        assertEquals("CN=one", peerSubject(https, new File(dir, "one")));
        String config = JSON.writeValueAsString(tlsConfig(certificates("two")));
        // The settings go as the URL-encoded form field config. After the 200, a new handshake
        // that trusts only CA two must see CN=two, and it would fail against the old certificate.
        Response reconfigured = admin("POST", server.admin("/analytics/internal/cbas/tlsConfig"), FORM,
                "config=" + URLEncoder.encode(config, StandardCharsets.UTF_8));
        assertEquals(reconfigured.toString(), 200, reconfigured.status);
        assertEquals("CN=two", peerSubject(https, new File(dir, "two")));
    }

    @Test
    public void messagesReachTheClusterManagersLogs() throws Exception {
        // A settings change whose event in /_event must name the changed key.
        assertEquals(200, admin("PUT", server.nc("/analytics/config/service"), JSON_TYPE,
                "{\"requestsArchiveSize\": 60}").status);
        await("the settings-changed event", () -> admin("GET", server.clusterManager("/_event"), null, null).body
                .contains("requestsArchiveSize"));
        // A DDL statement whose "Created dataverse" message must reach the cluster manager's
        // /_log.
        Response ddl = admin("POST", server.nc("/analytics/service"), FORM, "statement=CREATE%20DATAVERSE%20logged");
        assertEquals(ddl.toString(), 200, ddl.status);
        await("the log message", () -> admin("GET", server.clusterManager("/_log"), null, null).body
                .contains("Created dataverse"));
    }

    /** TLS settings as the launcher's /security/tls answers them, for the files of one certificate. */
    private static ObjectNode tlsConfig(File certificates) {
        // Points at the three files that certificates writes. It pairs one TLS 1.3 suite with one
        // TLS 1.2 ECDHE suite, and minTlsVersion is written as a number.
        ObjectNode tls = JSON.createObjectNode();
        tls.put("certificatePath", new File(certificates, "chain.pem").getPath());
        tls.put("privateKeyPath", new File(certificates, "pkey.key").getPath());
        tls.put("trustedCAPath", new File(certificates, "ca.pem").getPath());
        tls.put("clientCertAuthType", "NONE");
        tls.put("minTlsVersion", 1.2);
        tls.putArray("supportedCiphers").add("TLS_AES_128_GCM_SHA256").add("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        return tls;
    }

    /** Makes a test CA and a loopback certificate it signs (CN = name), as PEM files in dir/name. */
    private static File certificates(String name) throws Exception {
        File out = new File(dir, name);
        // The mkdirs result is ignored; an existing directory is reused and its files are
        // overwritten by FileWriter.
        out.mkdirs();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair caKeys = generator.generateKeyPair();
        KeyPair keys = generator.generateKeyPair();
        // Self-signed: subject and issuer are both name-ca, and it is signed with its own key.
        X509Certificate ca = certificate("CN=" + name + "-ca", caKeys, "CN=" + name + "-ca", caKeys, true);
        X509Certificate leaf = certificate("CN=" + name, keys, "CN=" + name + "-ca", caKeys, false);
        pem(new File(out, "ca.pem"), ca);
        // The leaf comes first, then the CA, the order in which a server sends its chain.
        pem(new File(out, "chain.pem"), leaf, ca);
        // The leaf's private key, which the program loads as privateKeyPath.
        pem(new File(out, "pkey.key"), keys.getPrivate());
        return out;
    }

    private static X509Certificate certificate(String subject, KeyPair keys, String issuer, KeyPair issuerKeys,
            boolean ca) throws Exception {
        // The current millisecond is used as the serial number. Validity starts one minute back,
        // so the certificate is valid even if clocks differ slightly, and lasts one day
        // (86,400,000 ms).
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 86_400_000), new X500Name(subject),
                keys.getPublic());
        // Basic constraints are marked critical; the CA flag is true only for the CA.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (!ca) {
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        }
        // Signs with the issuer's private key and converts the Bouncy Castle holder to a JDK
        // certificate.
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }

    private static void pem(File file, Object... objects) throws Exception {
        // Each object becomes its own PEM block; closing the writer flushes it and closes the
        // FileWriter.
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file))) {
            for (Object object : objects) {
                writer.writeObject(object);
            }
        }
    }

    /** Connects trusting only the CA in the given directory, and answers the server's subject. */
    private static String peerSubject(URI https, File certificates) throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) creates an empty keystore, which then holds only the one CA.
        trust.load(null);
        try (PEMParser parser = new PEMParser(new FileReader(new File(certificates, "ca.pem")))) {
            trust.setCertificateEntry("ca",
                    new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) parser.readObject()));
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers, so the client presents no certificate, consistent with
        // clientCertAuthType NONE.
        context.init(null, factory.getTrustManagers(), null);
        // A plain SSLSocket does no host name verification, so only the chain against the one CA
        // decides whether the handshake succeeds.
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(https.getHost(), https.getPort())) {
            socket.startHandshake();
            // Index 0 is the server's own certificate; getName gives the RFC 2253 form, e.g.
            // CN=one.
            return ((X509Certificate) socket.getSession().getPeerCertificates()[0]).getSubjectX500Principal()
                    .getName();
        }
    }
}
