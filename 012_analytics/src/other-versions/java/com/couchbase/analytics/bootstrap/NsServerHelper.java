/*
 * Acts as the analytics service's HTTP client for the cluster manager (ns_server) and for the
 * local analytics endpoint. It fetches bucket lists, reads, writes and deletes metakv entries,
 * posts log messages and audit events, starts and stops the coordinator service, fetches the TLS
 * config, and checks user credentials against given nodes. Bucket and log requests go to the
 * ns_server host; metakv, coordinator, TLS and audit requests go to the analytics address. Admin
 * requests carry one static Basic Authorization header, built during class initialisation from the
 * CBAUTH_REVRPC_URL environment variable. Every instance request goes through one pooled client
 * that is also handed to the AuthorizationProvider.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.audit.IAuditEvent;
import com.couchbase.analytics.auth.AuthorizationProvider;
import com.couchbase.analytics.auth.IAuthorizationProvider;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.config.TlsConfig;
import com.couchbase.analytics.json.ClusterBucket;
import com.couchbase.analytics.util.NsServerUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NsServerHelper implements INsServerHelper {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * One mapper is shared by every instance and thread; it is used here only to parse bucket
     * lists and serialise audit events.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Built once so that each bucket-list response, a JSON array, can be read straight into a list
     * of ClusterBucket objects without re-resolving the generic type.
     */
    private static final CollectionType BUCKET_LIST_TYPE =
            OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, ClusterBucket.class);

    // request paths
    private static final String METAKV_PATH = "/metakv/";
    /**
     * These four paths are appended to cbasBaseUrl, the analytics address, and not to the
     * ns_server host used for buckets and logging.
     */
    private static final String COORDINATOR_START_PATH = "/coordinator/start";
    private static final String COORDINATOR_STOP_PATH = "/coordinator/stop";
    private static final String TLS_CONFIG_PATH = "/security/tls";
    private static final String PUT_AUDIT_EVENT_PATH = "/security/audit";

    public static final String METAKV_CONFIG_VERSION_FIELD = "configVersion";
    public static final int METAKV_CONFIG_VERSION = 1;

    /**
     * Both URIs are fixed at construction from the configured ns_server host and port, so a
     * changed address needs a new helper.
     */
    private final URI bucketsInfoUrl;
    private final URI logUrl;
    private final IAuthorizationProvider authorizationProvider;
    /**
     * Holds the scheme, host and port only, because the constructor passes a null path; each
     * request appends its own path, and metakv keys are appended exactly as given.
     */
    private final String cbasBaseUrl;
    private final CloseableHttpClient httpClient;

    // username and password required for special admin http requests
    private static final String SPECIAL_USERNAME;
    /**
     * Both credentials are null when the environment variable could not be parsed, and then the
     * header below is never built.
     */
    private static final String SPECIAL_PASSWORD;
    /**
     * This field is static and not final because initAdminAuthHeader assigns it after the two
     * final fields are set; it stays null when either credential is missing.
     */
    private static BasicHeader specialUserAuthHeader;
    static {
        // Temporaries are needed because a static final field may be assigned only once, so the
        // real fields are set in the finally block, which runs on both the success and the failure
        // path.
        String usernameTmp = null;
        String passwordTmp = null;
        try {
            // A missing variable, a URL with no user info, user info with no colon or an empty
            // path each makes one of these steps throw, and every such case lands in the catch
            // below.
            final URL url = new URL(System.getenv("CBAUTH_REVRPC_URL"));
            final String[] userInfo = URLDecoder.decode(url.getUserInfo(), StandardCharsets.UTF_8.name()).split(":");
            // The user name is the decoded user part followed by the URL path without its leading
            // slash; for user info "a:b" and path "/x" this gives user "ax" and password "b".
            usernameTmp = userInfo[0] + url.getPath().substring(1);
            passwordTmp = userInfo[1];
        } catch (Exception e) {
            LOGGER.warn("Exception parsing CBAUTH_REVRPC_URL; no system credentials will be available", e);
        } finally {
            SPECIAL_USERNAME = usernameTmp;
            SPECIAL_PASSWORD = passwordTmp;
            // This must run after both finals are assigned, because it reads them to decide
            // whether to build the header.
            initAdminAuthHeader();
        }
    }

    /**
     * Each helper creates its own NsServerHttpClient, so each instance gets its own connection
     * pool and idle-monitor thread.
     */
    public NsServerHelper(AnalyticsCommonProperties commonProperties) {
        try {
            final NsServerHttpClient client = new NsServerHttpClient();
            this.httpClient = client.getClient();
            // The client must be assigned before this line because the authorization provider
            // receives the same pooled client.
            this.authorizationProvider = new AuthorizationProvider(this, commonProperties, this.httpClient);
            final HttpHost nsServer =
                    new HttpHost(commonProperties.getNsServerAddress(), commonProperties.getNsServerPort());
            this.bucketsInfoUrl = NetworkUtil.toUri(nsServer, "/pools/default/buckets");
            this.logUrl = NetworkUtil.toUri(nsServer, "/_log");
            cbasBaseUrl = NetworkUtil.toUri(commonProperties.getCbasAddress(), null).toString();
        } catch (URISyntaxException e) {
            // Converts the checked URI error into an unchecked one, so a bad host or port in the
            // properties fails construction.
            throw new IllegalArgumentException("Unable to construct URI (bad ns_server properties?)", e);
        }
    }

    @Override
    public IAuthorizationProvider getAuthorizationProvider() {
        return authorizationProvider;
    }

    @Override
    public List<IClusterBucket> getBuckets() throws HyracksDataException {
        final HttpGet bucketsRequest = new HttpGet(bucketsInfoUrl);
        // The bucket list is fetched with the admin header rather than caller credentials; the
        // status is not checked, so an error body that is not a bucket array fails in parsing as
        // an IOException.
        setAdminAuthHeader(bucketsRequest);
        try (CloseableHttpResponse response = httpClient.execute(bucketsRequest)) {
            return OBJECT_MAPPER.readValue(EntityUtils.toString(response.getEntity()), BUCKET_LIST_TYPE);
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    /**
     * Looks up a bucket in the list visible to the admin credentials and returns null when no
     * bucket has that name.
     */
    public IClusterBucket getBucket(String bucketName) throws HyracksDataException {
        return getBucket(getBuckets(), bucketName);
    }

    /**
     * Looks up a bucket with the caller's credentials against the given nodes, so only buckets
     * that user can list are found.
     */
    public IClusterBucket getBucket(String bucketName, String username, String password,
            List<InetSocketAddress> couchbaseNodes) throws HyracksDataException {
        return getBucket(getExternalBuckets(username, password, couchbaseNodes), bucketName);
    }

    public boolean hasBucket(String bucketName) throws HyracksDataException {
        List<IClusterBucket> buckets = getBuckets();
        return hasBucket(buckets, bucketName);
    }

    /**
     * Returns the first bucket whose name matches exactly, or null; each call re-reads the whole
     * list and filters it in memory.
     */
    public static final IClusterBucket getBucket(List<IClusterBucket> buckets, String bucketName) {
        return buckets.stream().filter(b -> bucketName.equals(b.getName())).findFirst().orElse(null);
    }

    public static final boolean hasBucket(List<IClusterBucket> buckets, String bucketName) {
        return buckets.stream().map(IClusterBucket::getName).anyMatch(bucketName::equals);
    }

    public boolean hasBucket(String bucketName, String username, String password,
            List<InetSocketAddress> couchbaseNodes) throws HyracksDataException {
        List<IClusterBucket> buckets = getExternalBuckets(username, password, couchbaseNodes);
        return hasBucket(buckets, bucketName);
    }

    public List<IClusterBucket> getExternalBuckets(String username, String password,
            List<InetSocketAddress> couchbaseNodes) throws HyracksDataException {
        return doGetExternalBuckets(httpClient, username, password, couchbaseNodes);
    }

    /**
     * Static so that it can be used with any client and without a helper instance. Nodes are tried
     * in list order and the first 200 response wins; a non-200 status, an I/O error or an
     * unparsable body moves on to the next node. An empty list, or a list with no success, ends in
     * error code 25.
     */
    public static List<IClusterBucket> doGetExternalBuckets(CloseableHttpClient httpClient, String username,
            String password, List<InetSocketAddress> couchbaseNodes) throws AnalyticsHyracksException {
        // encode authentication credentials
        final byte[] byteEncodedCred = Base64.encodeBase64((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        final String encodedCred = new String(byteEncodedCred, StandardCharsets.UTF_8);
        final BasicHeader authHeader = new BasicHeader("Authorization", "Basic " + encodedCred);

        // attempt to authenticate the request using couchbaseNodes
        // once we connect to a single node, we return
        for (InetSocketAddress node : couchbaseNodes) {
            LOGGER.info("Authenticating against {} with address {} and port {}", node, node.getHostName(),
                    node.getPort());
            URI uri;
            final HttpHost server = new HttpHost(node.getHostName(), node.getPort());
            try {
                uri = NetworkUtil.toUri(server, "/pools/default/buckets");
            } catch (URISyntaxException e) {
                // A bad node address stops the whole loop here instead of moving on to the next
                // node, because this exception is thrown outside the per-node catch.
                throw new IllegalStateException(e);
            }
            final HttpGet bucketsRequest = new HttpGet(uri);

            // use the authHeader to authenticate the request
            bucketsRequest.setHeader(authHeader);
            try (CloseableHttpResponse response = httpClient.execute(bucketsRequest)) {
                // no errors, parse the response
                if (response.getStatusLine().getStatusCode() == HttpResponseStatus.OK.code()) {
                    return OBJECT_MAPPER.readValue(EntityUtils.toString(response.getEntity()), BUCKET_LIST_TYPE);
                }
            } catch (Exception e) {
                LOGGER.warn("Failed to get a response from {}", node, e);
            }
        }

        // if we couldn't authenticate with any of the nodes,
        // authentication failed
        throw new AnalyticsHyracksException(25);
    }

    /**
     * Returns null both when no bucket matches and when the matching bucket has no UUID.
     */
    public String getBucketUuid(String bucketName) throws HyracksDataException {
        Optional<IClusterBucket> bucket = getBuckets().stream().filter(b -> b.getName().equals(bucketName)).findAny();
        return bucket.isPresent() ? bucket.get().getUuid() : null;
    }

    @Override
    public void put(String key, byte[] value) throws HyracksDataException {
        try {
            final HttpPut metakvRequest = new HttpPut(cbasBaseUrl + METAKV_PATH + key);
            setAdminAuthHeader(metakvRequest);
            metakvRequest.setEntity(new ByteArrayEntity(value, ContentType.DEFAULT_BINARY));
            try (CloseableHttpResponse response = httpClient.execute(metakvRequest)) {
                if (response.getStatusLine().getStatusCode() != HttpResponseStatus.OK.code()) {
                    throw new IllegalStateException("Unexpected response from ns_server");
                }
            }
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    @Override
    public Optional<byte[]> get(String key) throws HyracksDataException {
        try {
            final HttpGet metakvRequest = new HttpGet(cbasBaseUrl + METAKV_PATH + key);
            setAdminAuthHeader(metakvRequest);
            try (CloseableHttpResponse response = httpClient.execute(metakvRequest)) {
                if (response.getStatusLine().getStatusCode() == HttpResponseStatus.OK.code()) {
                    return Optional.of(EntityUtils.toByteArray(response.getEntity()));
                } else if (response.getStatusLine().getStatusCode() == HttpResponseStatus.NOT_FOUND.code()) {
                    return Optional.empty();
                }
                throw new IllegalStateException("Unexpected response from ns_server");
            }
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    /**
     * Unlike get, a missing key is not treated as success here: any status other than 200,
     * including 404, throws.
     */
    public void delete(String key) throws HyracksDataException {
        try {
            final HttpDelete metakvRequest = new HttpDelete(cbasBaseUrl + METAKV_PATH + key);
            setAdminAuthHeader(metakvRequest);
            try (CloseableHttpResponse response = httpClient.execute(metakvRequest)) {
                if (response.getStatusLine().getStatusCode() != HttpResponseStatus.OK.code()) {
                    throw new IllegalStateException("Unexpected response from ns_server");
                }
            }
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    @Override
    public void setAdminAuthHeader(HttpUriRequest request) {
        request.setHeader(specialUserAuthHeader);
    }

    // ns_server logging
    @Override
    public void log(NsServerUtil.NsServerLogLevel level, String msg) {
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("message", msg));
        params.add(new BasicNameValuePair("logLevel", level.toHttpArg()));
        params.add(new BasicNameValuePair("component", "analytics"));

        final HttpPost logRequest = new HttpPost(logUrl);
        logRequest.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

        setAdminAuthHeader(logRequest);
        try (CloseableHttpResponse response = httpClient.execute(logRequest)) {
            if (response.getStatusLine().getStatusCode() != HttpResponseStatus.OK.code()) {
                LOGGER.warn("Unexpected response from ns_server. Status code {}",
                        response.getStatusLine().getStatusCode());
            }
        } catch (IOException e) {
            LOGGER.error("failed to log to ns_server", e);
        }
    }

    @Override
    public void startCoordinatorService() throws HyracksDataException {
        LOGGER.info("starting coordinator service");
        final HttpPost startCoordinatorRequest = new HttpPost(cbasBaseUrl + COORDINATOR_START_PATH);
        setAdminAuthHeader(startCoordinatorRequest);
        try (CloseableHttpResponse response = httpClient.execute(startCoordinatorRequest)) {
            if (response.getStatusLine().getStatusCode() != HttpResponseStatus.OK.code()) {
                throw new IllegalStateException(
                        "Unexpected response from cbas. Status code: " + response.getStatusLine().getStatusCode());
            }
            LOGGER.info("Coordinator service started");
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    @Override
    public void stopCoordinatorService() throws HyracksDataException {
        LOGGER.info("stopping coordinator service");
        final HttpPost stopCoordinatorRequest = new HttpPost(cbasBaseUrl + COORDINATOR_STOP_PATH);
        setAdminAuthHeader(stopCoordinatorRequest);
        try (CloseableHttpResponse response = httpClient.execute(stopCoordinatorRequest)) {
            if (response.getStatusLine().getStatusCode() != HttpResponseStatus.OK.code()) {
                throw new IllegalStateException("Failed to stop coordinator service. cbas status code: "
                        + response.getStatusLine().getStatusCode());
            }
            LOGGER.info("Coordinator service stopped");
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    @Override
    public TlsConfig getTlsConfig() throws HyracksDataException {
        try {
            final HttpGet tlsConfigRequest = new HttpGet(cbasBaseUrl + TLS_CONFIG_PATH);
            setAdminAuthHeader(tlsConfigRequest);
            try (CloseableHttpResponse response = httpClient.execute(tlsConfigRequest)) {
                if (response.getStatusLine().getStatusCode() != HttpResponseStatus.OK.code()) {
                    throw new IllegalStateException("Unexpected response from ns_server");
                }

                // read the json TLS config and create a TlsConfig
                final String jsonConfig = EntityUtils.toString(response.getEntity());
                return TlsConfig.fromJson(jsonConfig);
            }
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    @Override
    public void logAuditEvent(IAuditEvent event) throws HyracksDataException {
        try {
            final List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("eventId", String.valueOf(event.getId())));
            params.add(new BasicNameValuePair("event", OBJECT_MAPPER.writeValueAsString(event.toJson())));

            final HttpPut auditRequest = new HttpPut(cbasBaseUrl + PUT_AUDIT_EVENT_PATH);
            setAdminAuthHeader(auditRequest);
            auditRequest.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
            try (CloseableHttpResponse response = httpClient.execute(auditRequest)) {
                if (response.getStatusLine().getStatusCode() != HttpResponseStatus.OK.code()) {
                    LOGGER.error("Unexpected response to log audit event, Status code {}",
                            response.getStatusLine().getStatusCode());
                }
            }
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    /**
     * Returning early leaves the header null, so admin requests are then sent without a usable
     * system identity.
     */
    private static void initAdminAuthHeader() {
        if (SPECIAL_USERNAME == null || SPECIAL_PASSWORD == null) {
            return;
        }

        // encode authentication credentials
        final byte[] byteEncodedCred =
                Base64.encodeBase64((SPECIAL_USERNAME + ":" + SPECIAL_PASSWORD).getBytes(StandardCharsets.UTF_8));
        final String encodedCred = new String(byteEncodedCred, StandardCharsets.UTF_8);
        specialUserAuthHeader = new BasicHeader("Authorization", "Basic " + encodedCred);
    }

    /**
     * Uses the same node-by-node loop as doGetExternalBuckets, but a 200 alone counts as success
     * and the body is ignored; with no successful node it throws error code 25.
     */
    public void authenticate(String username, String password, List<InetSocketAddress> couchbaseNodes)
            throws HyracksDataException {
        // encode authentication credentials
        final byte[] byteEncodedCred = Base64.encodeBase64((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        final String encodedCred = new String(byteEncodedCred, StandardCharsets.UTF_8);
        final BasicHeader authHeader = new BasicHeader("Authorization", "Basic " + encodedCred);

        // attempt to authenticate the request using couchbaseNodes
        // once we connect to a single node, we return
        for (InetSocketAddress node : couchbaseNodes) {
            LOGGER.info("Authenticating against {} with address {} and port {}", node, node.getAddress(),
                    node.getPort());
            URI uri;
            final HttpHost server = new HttpHost(node.getHostName(), node.getPort());
            try {
                uri = NetworkUtil.toUri(server, "/pools/default/buckets");
            } catch (URISyntaxException e) {
                // Thrown outside the per-node catch, so one malformed node address ends
                // authentication without trying the remaining nodes.
                throw new IllegalStateException(e);
            }
            final HttpGet bucketsRequest = new HttpGet(uri);

            // use the authHeader to authenticate the request
            bucketsRequest.setHeader(authHeader);
            try (CloseableHttpResponse response = httpClient.execute(bucketsRequest)) {
                // an OK status means authentication succeeded
                if (response.getStatusLine().getStatusCode() == HttpResponseStatus.OK.code()) {
                    return;
                }
            } catch (Exception e) {
                LOGGER.warn("Failed to get a response from {}", node, e);
            }
        }

        // if we couldn't authenticate with any of the nodes,
        // authentication failed
        throw new AnalyticsHyracksException(25);
    }
}
