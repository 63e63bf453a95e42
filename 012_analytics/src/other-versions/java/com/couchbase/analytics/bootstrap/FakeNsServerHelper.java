/*
 * Stands in for the cluster-manager helper when running outside a real cluster, so most operations
 * do nothing or return empty, null or false answers. Only authentication and the credential-based
 * bucket lookups reach the network. authenticate sends an HTTP Basic request to each given node in
 * turn and succeeds on the first OK reply. The bucket lookups fetch the bucket list through
 * NsServerHelper with a fresh HTTP client per call, and then filter that list with
 * NsServerHelper's static helpers.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.audit.IAuditEvent;
import com.couchbase.analytics.auth.FakeAuthorizationProvider;
import com.couchbase.analytics.auth.IAuthorizationProvider;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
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
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FakeNsServerHelper implements INsServerHelper {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Jackson type for a List of ClusterBucket, built once from the shared mapper.
     */
    private static final CollectionType BUCKET_LIST_TYPE =
            OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, ClusterBucket.class);
    private static final FakeAuthorizationProvider fakeAuthProvider = new FakeAuthorizationProvider();
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IAuthorizationProvider getAuthorizationProvider() {
        return fakeAuthProvider;
    }

    @Override
    public List<IClusterBucket> getBuckets() {
        return Collections.emptyList();
    }

    public boolean hasBucket(String bucketName) {
        return false;
    }

    @Override
    public void put(String key, byte[] value) {
        // do nothing
    }

    @Override
    public Optional<byte[]> get(String key) {
        return Optional.empty();
    }

    public void delete(String key) {
        // do nothing
    }

    @Override
    public void setAdminAuthHeader(HttpUriRequest requestBase) {
        // nothing
    }

    @Override
    public void log(NsServerUtil.NsServerLogLevel level, String msg) {
        // nothing
    }

    @Override
    public void startCoordinatorService() {
        // nothing
    }

    @Override
    public void stopCoordinatorService() throws HyracksDataException {
        // nothing
    }

    /**
     * Callers get null here, not an empty config, so they must handle the missing TLS settings
     * themselves.
     */
    @Override
    public TlsConfig getTlsConfig() throws HyracksDataException {
        return null;
    }

    @Override
    public void logAuditEvent(IAuditEvent event) {
        // nothing
    }

    public String getBucketUuid(String bucketName) throws HyracksDataException {
        return null;
    }

    /**
     * Nodes are tried in list order; for example, if the first node refuses the connection and the
     * second answers 401, both are logged and skipped, and the call only succeeds if a later node
     * answers 200. An empty node list, or every node failing, ends in the
     * AnalyticsHyracksException thrown after the loop.
     */
    public void authenticate(String username, String password, List<InetSocketAddress> couchbaseNodes)
            throws AnalyticsHyracksException {
        // The credential is "user:password" in UTF-8, Base64-encoded; for user "u" and password
        // "p" the header value is "Basic dTpw".
        byte[] byteEncodedCred =
                Base64.encodeBase64((username + ':' + password).getBytes(StandardCharsets.UTF_8));
        String encodedCred = new String(byteEncodedCred, StandardCharsets.UTF_8);
        BasicHeader authHeader = new BasicHeader("Authorization", "Basic " + encodedCred);
        // The retry handler lets the client retry a failed request on its own before the per-node
        // catch below sees the failure.
        try (CloseableHttpClient client =
                HttpClients.custom().setRetryHandler(StandardHttpRequestRetryHandler.INSTANCE).build()) {
            for (InetSocketAddress node : couchbaseNodes) {
                HttpHost server = new HttpHost(node.getHostName(), node.getPort());
                URI uri;
                try {
                    uri = NetworkUtil.toUri(server, "/pools/default/buckets");
                } catch (URISyntaxException e) {
                    // This escapes the loop and the outer catch, which only handles IOException,
                    // so a bad address ends the whole call instead of moving to the next node.
                    throw new IllegalStateException(e);
                }
                HttpGet bucketsRequest = new HttpGet(uri);
                bucketsRequest.setHeader(authHeader);
                try (CloseableHttpResponse response = client.execute(bucketsRequest)) {
                    // Reading the body here consumes the response entity before the status is
                    // checked, and the body is logged whatever the status.
                    LOGGER.info("User authentication response: {}", EntityUtils.toString(response.getEntity()));
                    if (response.getStatusLine().getStatusCode() == HttpResponseStatus.OK.code()) {
                        return;
                    } else {
                        continue;
                    }
                } catch (Exception e) {
                    LOGGER.warn("Failed to get a response from {}", node, e);
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Failed to close the client", e);
        }
        throw new AnalyticsHyracksException(25);
    }

    public List<IClusterBucket> getExternalBuckets(String username, String password,
            List<InetSocketAddress> couchbaseNodes) throws HyracksDataException {
        try (CloseableHttpClient client =
                HttpClients.custom().setRetryHandler(StandardHttpRequestRetryHandler.INSTANCE).build()) {
            // The list is computed inside the try, so the client is closed after the lookup
            // returns.
            return NsServerHelper.doGetExternalBuckets(client, username, password, couchbaseNodes);
        } catch (IOException e) {
            LOGGER.warn("Failed to close the client", e);
            // A close failure discards any result already fetched and is reported as the same
            // exception used for failed authentication.
            throw new AnalyticsHyracksException(25);
        }
    }

    public boolean hasBucket(String bucketName, String username, String password,
            List<InetSocketAddress> couchbaseNodes) throws HyracksDataException {
        // Every call fetches the full bucket list from the nodes again; nothing is cached between
        // calls.
        List<IClusterBucket> buckets = getExternalBuckets(username, password, couchbaseNodes);
        return NsServerHelper.hasBucket(buckets, bucketName);
    }

    public IClusterBucket getBucket(String bucketName) throws HyracksDataException {
        throw new UnsupportedOperationException();
    }

    public IClusterBucket getBucket(String bucketName, String username, String password,
            List<InetSocketAddress> couchbaseNodes) throws HyracksDataException {
        List<IClusterBucket> buckets = getExternalBuckets(username, password, couchbaseNodes);
        return NsServerHelper.getBucket(buckets, bucketName);
    }
}
