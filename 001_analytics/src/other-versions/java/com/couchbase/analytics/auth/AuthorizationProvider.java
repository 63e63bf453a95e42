/*
 * Authenticates incoming HTTP requests and client certificates through ns_server endpoints, gives
 * each user a fixed set of permission flags, and checks queries against the datasets they read.
 * Request authentication forwards the caller's headers, minus a drop list, to /_cbauth and then to
 * the bulk checkPermissions endpoint. The resulting user is cached by Authorization header value:
 * with a TTL for ordinary users and with no expiry for special users. Certificate users instead
 * have each default permission checked one call at a time with admin credentials. Per-node
 * memcached credentials are cached until a metakv topology change or a watcher failure clears
 * them.
 */
package com.couchbase.analytics.auth;

import com.couchbase.analytics.bootstrap.HttpClientProvider;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.functions.datasource.DcpIngestionFailureReporterRewriter;
import com.couchbase.analytics.json.CbAuthResult;
import com.couchbase.analytics.json.MemcachedAuthResult;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.CBMetadataProvider;
import com.couchbase.analytics.metadata.ShadowDataset;
import com.couchbase.analytics.metakv.IMetaKvService;
import com.couchbase.analytics.util.AuthUtil;
import com.couchbase.analytics.util.HttpAuthUtil;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.UncheckedExecutionException;

import it.unimi.dsi.fastutil.objects.Object2BooleanMap;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.common.api.ISchedulableClientRequest;
import org.apache.asterix.common.config.DatasetConfig;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.util.ExitUtil;
import org.apache.hyracks.util.LogRedactionUtil;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthorizationProvider implements IAuthorizationProvider {
    /**
     * The fixed permission set requested for every user; both permission-loading paths put exactly
     * these keys in the user's map. The request body joins them with commas, as
     * "cluster.analytics!select,cluster.settings!write,...".
     */
    private static final List<String> DEFAULT_PERMISSIONS_TO_CHECK = Arrays.asList("cluster.analytics!select",
            "cluster.settings!write", "cluster.settings!read", "cluster.analytics!backup",
            "cluster.collection[.:.:.].analytics!select", "cluster.analytics!manage",
            "cluster.admin.internal.stats!read", "cluster.admin.diag!write");
    private static final String DEFAULT_PERMISSIONS_REQUEST_BODY = String.join(",", DEFAULT_PERMISSIONS_TO_CHECK);

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Its presence marks a request as proxied. prepareToProxy sets it to the Base64 of
     * "id:domain".
     */
    private static final String CB_ON_BEHALF_OF_HEADER = "cb-on-behalf-of";
    /**
     * Configured in the static block to ignore unknown properties, so extra fields in ns_server
     * responses do not fail deserialization.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Compared against lowercased header names in createRequestBuilder, so entries must be
     * lowercase.
     */
    private static final Set<String> NS_SERVER_AUTH_DROPPED_HEADERS = new HashSet<>();
    private static final Set<String> NS_SERVER_PROXY_DROPPED_HEADERS = new HashSet<>();

    static {
        // The forwarded request carries its own body (none for /_cbauth, the permission list for
        // checkPermissions), so the caller's length would not match it.
        NS_SERVER_AUTH_DROPPED_HEADERS.add("content-length");
        NS_SERVER_AUTH_DROPPED_HEADERS.add("menelaus-auth-user");
        NS_SERVER_AUTH_DROPPED_HEADERS.add("menelaus-auth-domain");
        NS_SERVER_AUTH_DROPPED_HEADERS.add("menelaus-auth-token");
        NS_SERVER_AUTH_DROPPED_HEADERS.add("user-agent");
        // Removed from a request just before it is proxied, after authentication has already
        // forwarded them.
        NS_SERVER_PROXY_DROPPED_HEADERS.add("ns-server-ui");
        NS_SERVER_PROXY_DROPPED_HEADERS.add("ns-server-auth-token");
        OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private final URI authCheckUrl;
    private final URI checkPermissionsUrl; // ns_server bulk permissions check URI
    private final URI checkPermissionUrl;
    private final URI extractUserFromCertUrl;
    private final URI cbasBaseUri;
    private final INsServerHelper nsServerHelper;
    private final HttpClientProvider httpClient;
    /**
     * Keyed by the exact Authorization header value, so two spellings of the same credentials give
     * separate entries; cachedUsers is the live values view used to sweep expired entries.
     */
    private final Map<String, CachedUser> authorizationUserCache = new ConcurrentHashMap<>();
    private final Collection<CachedUser> cachedUsers = authorizationUserCache.values();
    /**
     * Set lazily by ensureCcProxyAuthHeader on first use and then reused for every later proxied
     * request.
     */
    private volatile BasicHeader ccProxyAuthHeader;
    /**
     * Keyed by "host:port"; each value holds the username and password returned for that node.
     */
    private final Map<String, Pair<String, String>> memcachedCredentialCache = new ConcurrentHashMap<>();
    /**
     * A value of zero or less turns off caching for ordinary users only; special users are still
     * cached (see maybeCache).
     */
    private final long userCacheTtlNanos;

    /**
     * Builds every endpoint URI from the properties and starts a metakv watcher that clears the
     * memcached credential cache. A malformed address becomes an IllegalArgumentException.
     */
    public AuthorizationProvider(INsServerHelper nsServerHelper, IMetaKvService metaKvService,
            AnalyticsCommonProperties analyticsProperties, HttpClientProvider httpClient) {
        try {
            this.nsServerHelper = nsServerHelper;
            this.httpClient = httpClient;
            HttpHost nsServer =
                    new HttpHost(analyticsProperties.getNsServerAddress(), analyticsProperties.getNsServerPort());
            authCheckUrl = NetworkUtil.toUri(nsServer, "/_cbauth");
            checkPermissionsUrl = NetworkUtil.toUri(nsServer, "/pools/default/checkPermissions");
            cbasBaseUri = NetworkUtil.toUri(analyticsProperties.getCbasAddress());
            extractUserFromCertUrl = NetworkUtil.toUri(nsServer, "/_cbauth/extractUserFromCert");
            checkPermissionUrl = NetworkUtil.toUri(nsServer, "/_cbauth/checkPermission");
            // For example, a TTL of 300 seconds becomes 300,000,000,000 ns.
            userCacheTtlNanos = TimeUnit.SECONDS.toNanos(analyticsProperties.getAuthorizationCacheTTLSeconds());

            // Watches everything under /cbas/, but only the topology entry clears the cache, so
            // credentials are fetched again after node changes. The failure callback also clears
            // it because updates may have been missed while disconnected.
            Future<Throwable> metaKvWatcher = metaKvService.runObserveChildrenUntilCancelled("/cbas/",
                    entry -> {
                        if ("/cbas/topology".equals(entry.getPath())) {
                            LOGGER.debug("clearing {} memcachedCredentialCache entries on topology update",
                                    memcachedCredentialCache.size());
                            memcachedCredentialCache.clear();
                        }
                    }, throwable -> {
                        LOGGER.debug("clearing {} memcachedCredentialCache entries due to metakv disconnect ({})",
                                memcachedCredentialCache.size(), String.valueOf(throwable));
                        memcachedCredentialCache.clear();
                    });
            // Cancels the watcher future at process exit so the observe loop stops.
            ExitUtil.registerShutdownHook(new Thread(() -> {
                LOGGER.debug("shutting down observe on metakv");
                metaKvWatcher.cancel(true);
            }));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Unable to construct URI (bad ns_server properties?)", e);
        }
    }

    /**
     * computeIfAbsent fetches only on a miss, and a thrown lambda stores no entry, so a failed
     * fetch is retried on the next call. Checked exceptions are wrapped in
     * UncheckedExecutionException to leave the lambda and are unwrapped in the catch below.
     */
    public Pair<String, String> getMemcachedUsernamePassword(InetSocketAddress nodeAddress) throws Exception {
        // The same "host:port" string is both the cache key and the last path segment of the
        // request.
        String addressStr = NetworkUtil.toHostPort(nodeAddress);
        try {
            return memcachedCredentialCache.computeIfAbsent(addressStr, key -> {
                LOGGER.debug("Getting credentials for {}", addressStr);
                HttpGet request;
                try {
                    request = new HttpGet(
                            new URIBuilder(cbasBaseUri).setPath("/getMemcachedServiceAuth/" + addressStr).build());
                } catch (URISyntaxException e1) {
                    throw new UncheckedExecutionException(e1);
                }
                nsServerHelper.setAdminAuthHeader(request);
                try (CloseableHttpResponse response = httpClient.nonStreaming().execute(request)) {
                    if (response.getStatusLine().getStatusCode() != 200) {
                        LOGGER.error("Unexpected response from getMemcachedServiceAuth: {}", response.getStatusLine());
                        throw new AnalyticsHyracksException(ErrorCode.INTERNAL_ERROR);
                    }
                    String responseEntity = EntityUtils.toString(response.getEntity());
                    MemcachedAuthResult authResult =
                            OBJECT_MAPPER.readValue(responseEntity, MemcachedAuthResult.class);
                    // An error field in the body fails the call even when the status was 200.
                    if (authResult.getError() != null) {
                        throw new HyracksDataException(authResult.getError());
                    }
                    return Pair.of(authResult.getUsername(), authResult.getPassword());
                } catch (Exception e1) {
                    throw new UncheckedExecutionException(e1);
                }
            });
        } catch (UncheckedExecutionException e) {
            // Errors and Exceptions are rethrown unchanged, so callers see the original type; any
            // other cause is wrapped.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            } else if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw HyracksDataException.create(e);
        }
    }

    @Override
    public IUser authenticate(IServletRequest request) throws Exception {
        // Proxied requests skip the cache lookup here and are never stored by maybeCache.
        User user = isProxyRequest(request) ? null : getIfCached(request);
        if (user != null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("user authenticated from cache as: " + LogRedactionUtil.userData(user.toString()));
            }
            return user;
        }
        // POSTs the caller's own headers to /_cbauth, so ns_server authenticates the original
        // credentials.
        RequestBuilder builder = createRequestBuilder(request, HttpPost.METHOD_NAME, authCheckUrl);
        HttpUriRequest authRequest = builder.build();
        try (CloseableHttpResponse response = httpClient.nonStreaming().execute(authRequest)) {
            // A 401 yields the anonymous user; a body from any other status is parsed as a
            // CbAuthResult.
            if (response.getStatusLine().getStatusCode() == 401) {
                user = User.ANONYMOUS_USER;
            } else {
                user = getUser(EntityUtils.toString(response.getEntity()));
            }
        }
        // Anonymous users skip the second round trip for permissions.
        if (user.getDomain() != IUser.UserDomain.ANONYMOUS) {
            getUserPermissions(request, user);
        }
        maybeCache(user, request);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("user authenticated as: " + LogRedactionUtil.userData(user.toString()));
        }
        return user;
    }

    /**
     * Parses the ns_server JSON into CbAuthResult and converts it to a User.
     */
    private User getUser(String authResultJson) throws IOException {
        CbAuthResult authResult = OBJECT_MAPPER.readValue(authResultJson, CbAuthResult.class);
        return authResult.toUser();
    }

    /**
     * Only the header's presence counts; its value is not examined.
     */
    private boolean isProxyRequest(IServletRequest request) {
        return request.getHeader(CB_ON_BEHALF_OF_HEADER) != null;
    }

    /**
     * Sends the certificate's encoded bytes to extractUserFromCert with admin credentials. A 401
     * gives UNAUTHORIZED_CERTIFICATE_USER and any other non-200 throws. The user is not cached,
     * and loading its permissions costs one request per default permission.
     */
    @Override
    public IUser authenticate(Certificate clientCertificate) throws Exception {
        HttpPost certCredRequest = new HttpPost(extractUserFromCertUrl);
        byte[] encoded = clientCertificate.getEncoded();
        certCredRequest.setEntity(new ByteArrayEntity(encoded, ContentType.DEFAULT_BINARY));
        nsServerHelper.setAdminAuthHeader(certCredRequest);
        String responseEntity;
        try (CloseableHttpResponse response = httpClient.nonStreaming().execute(certCredRequest)) {
            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == 401) {
                return User.UNAUTHORIZED_CERTIFICATE_USER;
            } else if (responseCode != 200) {
                throw new IllegalStateException(
                        "Unexpected response code: " + response.getStatusLine().getStatusCode());
            }
            // The body is read inside the try block while the response is still open.
            responseEntity = EntityUtils.toString(response.getEntity());
        }
        User user = getUser(responseEntity);
        setCertUserPermissions(user);
        return user;
    }

    /**
     * The failure-reporter function needs admin rights and is checked before the reader shortcut,
     * so an analytics reader without admin rights is still rejected. Readers then pass. Otherwise
     * each shadow dataset on the local bucket needs select on its collection, a shadow dataset on
     * a remote link or an external dataset is refused, and any other dataset passes unchecked.
     */
    public void ensureAuthorized(IUser user, ISchedulableClientRequest schedulableRequest)
            throws HyracksDataException {
        CBMetadataProvider mdProvider = (CBMetadataProvider) schedulableRequest.getMetadataProvider();
        Set<FunctionIdentifier> accessedFunctions = mdProvider.getAccessedFunctionsToAuthorize();
        if (accessedFunctions.contains(DcpIngestionFailureReporterRewriter.DCP_INGESTION_FAILURE_REPORTER)) {
            if (!user.isAdmin()) {
                throw new AnalyticsHyracksException(ErrorCode.USER_MISSING_PERMISSION, "cluster.settings!write");
            }
        }
        if (user.isAnalyticsReader()) {
            return;
        }

        for (Dataset dataset : mdProvider.getAccessedDatasets()) {
            if (dataset instanceof ShadowDataset) {
                ShadowDataset shadowDataset = (ShadowDataset) dataset;
                if (Bucket.isLocalBucket(shadowDataset.getBucketLinkName())) {
                    String permission = AuthUtil.getSelectPermissionForCollection(shadowDataset.getBucketName(),
                            shadowDataset.getScopeName(), shadowDataset.getCollectionName());
                    // One ns_server call per local shadow dataset accessed by the query.
                    if (!isUserAllowed(user, permission)) {
                        throw new AnalyticsHyracksException(ErrorCode.USER_MISSING_PERMISSION, permission);
                    }
                } else {
                    throw new AnalyticsHyracksException(ErrorCode.USER_MISSING_PERMISSION, "cluster.analytics!select");
                }
            } else {
                if (dataset.getDatasetType() == DatasetConfig.DatasetType.EXTERNAL) {
                    //only analytics readers can query external datasets
                    throw new AnalyticsHyracksException(ErrorCode.USER_MISSING_PERMISSION, "cluster.analytics!select");
                }
            }
        }
    }

    /**
     * Uses the certificate user when one is given; otherwise it authenticates the request.
     * Authentication must run before dropProxyHeaders, because it forwards the very headers that
     * step removes. Any failure is wrapped in HyracksDataException.
     */
    @Override
    public void prepareToProxy(IServletRequest request, InetSocketAddress proxyToAddress, IUser certificateUser)
            throws HyracksDataException {
        try {
            IUser user = certificateUser != null ? certificateUser : authenticate(request);
            String cbOnBehalfOfHeader = getCbOnBehalfOfHeader(user);
            dropProxyHeaders(request);
            ensureCcProxyAuthHeader(proxyToAddress);
            // headers().set replaces any same-named header already on the request, including a
            // cb-on-behalf-of value sent by the client.
            request.getHttpRequest().headers().set(ccProxyAuthHeader.getName(), ccProxyAuthHeader.getValue());
            request.getHttpRequest().headers().set(CB_ON_BEHALF_OF_HEADER, cbOnBehalfOfHeader);
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
    }

    private void dropProxyHeaders(IServletRequest request) {
        for (String headerName : NS_SERVER_PROXY_DROPPED_HEADERS) {
            request.getHttpRequest().headers().remove(headerName);
        }
    }

    /**
     * Fetched only while the field is null, so the address passed on the first proxied request
     * decides the credentials used for every later one.
     */
    private void ensureCcProxyAuthHeader(InetSocketAddress proxyToAddress) throws Exception {
        if (ccProxyAuthHeader == null) {
            Pair<String, String> httpServiceAuth = getHttpServiceAuth(proxyToAddress);
            ccProxyAuthHeader =
                    CbRemoteLinkHelper.getBasicAuthHeader(httpServiceAuth.getKey(), httpServiceAuth.getValue());
        }
    }

    /**
     * Same request shape as the memcached credential fetch but a different endpoint, no caching,
     * and errors propagate directly instead of being wrapped.
     */
    private Pair<String, String> getHttpServiceAuth(InetSocketAddress nodeAddress) throws Exception {
        String addressStr = NetworkUtil.toHostPort(nodeAddress);
        HttpGet request =
                new HttpGet(new URIBuilder(cbasBaseUri).setPath("/getHTTPServiceAuth/" + addressStr).build());
        nsServerHelper.setAdminAuthHeader(request);
        try (CloseableHttpResponse response = httpClient.nonStreaming().execute(request)) {
            if (response.getStatusLine().getStatusCode() != 200) {
                LOGGER.error("Unexpected response from getHttpServiceAuth: {}", response.getStatusLine());
                throw new AnalyticsHyracksException(ErrorCode.INTERNAL_ERROR);
            }
            String responseEntity = EntityUtils.toString(response.getEntity());
            MemcachedAuthResult authResult = OBJECT_MAPPER.readValue(responseEntity, MemcachedAuthResult.class);
            if (authResult.getError() != null) {
                throw new HyracksDataException(authResult.getError());
            }
            return Pair.of(authResult.getUsername(), authResult.getPassword());
        }
    }

    /**
     * For id "u1" and a domain whose string form is "local", "u1:local" encodes to "dTE6bG9jYWw=".
     */
    private String getCbOnBehalfOfHeader(IUser user) {
        byte[] byteEncodedCred =
                Base64.encodeBase64((user.getId() + ":" + user.getDomain()).getBytes(StandardCharsets.UTF_8));
        return new String(byteEncodedCred, StandardCharsets.UTF_8);
    }

    private void getUserPermissions(IServletRequest request, User user) throws IOException {
        // Forwards the caller's credentials, so ns_server answers for that caller; the certificate
        // path instead uses admin credentials and names the user in the query.
        RequestBuilder builder = createRequestBuilder(request, HttpPost.METHOD_NAME, checkPermissionsUrl);
        builder.setEntity(new StringEntity(DEFAULT_PERMISSIONS_REQUEST_BODY));
        HttpUriRequest permissionsRequest = builder.build();
        String responseEntity;
        try (CloseableHttpResponse response = httpClient.nonStreaming().execute(permissionsRequest)) {
            responseEntity = EntityUtils.toString(response.getEntity());
        }
        JsonNode json = OBJECT_MAPPER.readTree(responseEntity);
        Map<String, Boolean> permissions = new HashMap<>();
        // The response is a JSON object keyed by permission string. Each default permission is
        // read from it as a boolean; a missing key counts as denied.
        for (String permission : DEFAULT_PERMISSIONS_TO_CHECK) {
            permissions.put(permission, json.path(permission).asBoolean());
        }
        user.setPermissions(permissions);
    }

    /**
     * Copies every header whose lowercased name is not in NS_SERVER_AUTH_DROPPED_HEADERS.
     * Lowercasing matters because HTTP header names are case-insensitive and may arrive in any
     * case.
     */
    private RequestBuilder createRequestBuilder(IServletRequest request, String method, URI uri) {
        RequestBuilder builder = RequestBuilder.create(method).setUri(uri);
        request.getHttpRequest().headers().forEach(header -> {
            String headerName = header.getKey();
            if (!NS_SERVER_AUTH_DROPPED_HEADERS.contains(headerName.toLowerCase())) {
                HttpAuthUtil.copyHeader(headerName, builder, request);
            }
        });
        return builder;
    }

    /**
     * Special users are cached permanently even when the TTL is zero; ordinary users only when the
     * TTL is positive. Expired entries are removed only in the sweep here, when an ordinary user
     * is inserted. getIfCached skips them but leaves them in the map.
     */
    private void maybeCache(User user, IServletRequest request) {
        String authorization = request.getHeader("Authorization");
        if (authorization == null || isProxyRequest(request)) {
            // don't cache proxy requests
            return;
        }
        if (User.isSpecialUser(user)) {
            authorizationUserCache.put(authorization, new PermanentCachedUser(user));
        } else {
            if (userCacheTtlNanos <= 0L) {
                return; // caching disabled
            }
            cachedUsers.removeIf(CachedUser::isExpired);
            authorizationUserCache.put(authorization, new TTLCachedUser(user, userCacheTtlNanos));
        }
        LOGGER.debug(() -> "Cached user: " + LogRedactionUtil.userData(user.toString()));
    }

    /**
     * Returns null when there is no Authorization header, no entry for it, or only an expired
     * entry.
     */
    private User getIfCached(IServletRequest request) {
        String authorization = request.getHeader("Authorization");
        if (authorization != null) {
            CachedUser cachedUser = authorizationUserCache.get(authorization);
            if (cachedUser != null && !cachedUser.isExpired()) {
                return cachedUser.getUser();
            }
        }
        return null;
    }

    /**
     * GETs checkPermission with user, domain and permission as query parameters, as in
     * ?user=u1&domain=local&permission=cluster.analytics!select, using admin credentials. Status
     * 200 means allowed; any other status means denied. URI and I/O failures become
     * HyracksDataException.
     */
    public boolean isUserAllowed(IUser user, String permission) throws HyracksDataException {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user", user.getId()));
        params.add(new BasicNameValuePair("domain", user.getDomain().toString()));
        params.add(new BasicNameValuePair("permission", permission));
        try {
            URI uri = new URIBuilder(checkPermissionUrl).addParameters(params).build();
            HttpGet permissionRequest = new HttpGet(uri);
            nsServerHelper.setAdminAuthHeader(permissionRequest);
            try (CloseableHttpResponse response = httpClient.nonStreaming().execute(permissionRequest)) {
                int responseCode = response.getStatusLine().getStatusCode();
                return responseCode == 200;
            }
        } catch (URISyntaxException | IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    public Object2BooleanMap<String> resolvePermissions(IUser user,
            Collection<String> requestedPermissions) throws HyracksDataException {
        throw new UnsupportedOperationException();
    }

    /**
     * Makes one sequential checkPermission call per default permission, eight in all.
     */
    private void setCertUserPermissions(User user) throws IOException {
        Map<String, Boolean> permissions = new HashMap<>();
        for (String permission : DEFAULT_PERMISSIONS_TO_CHECK) {
            permissions.put(permission, isUserAllowed(user, permission));
        }
        user.setPermissions(permissions);
    }

    /**
     * Pairs a cached user with an expiry policy; getIfCached and the sweep in maybeCache rely only
     * on isExpired.
     */
    private abstract static class CachedUser {
        User user;

        CachedUser(User user) {
            this.user = user;
        }

        public User getUser() {
            return user;
        }

        abstract boolean isExpired();
    }

    /**
     * Never expires, so a special user stays until another put for the same Authorization value
     * replaces it.
     */
    private class PermanentCachedUser extends CachedUser {
        PermanentCachedUser(User user) {
            super(user);
        }

        @Override
        boolean isExpired() {
            return false;
        }
    }

    private class TTLCachedUser extends CachedUser {
        private final long creationTime;
        private final long ttlNanos;

        public TTLCachedUser(User user, long ttlNanos) {
            super(user);
            this.ttlNanos = ttlNanos;
            // nanoTime is monotonic, so wall-clock changes do not shorten or extend the TTL.
            this.creationTime = System.nanoTime();
        }

        @Override
        boolean isExpired() {
            // The strict comparison keeps an entry valid at exactly the TTL. With a 300 s TTL, an
            // entry checked 301 s after creation has 301e9 > 300e9 and is expired.
            return System.nanoTime() - creationTime > ttlNanos;
        }
    }

}
