/*
 * Authenticates callers by passing their credentials to the cluster manager's auth endpoints, then
 * resolves a fixed list of permissions for the user that comes back. A servlet request has most of
 * its headers copied onto a POST to /_cbauth and, for a non-anonymous user, onto one batch
 * checkPermissions call. Certificate and single-header users instead get one checkPermission call
 * per permission. Users found through an Authorization header are cached by that header's value,
 * and memcached service credentials are cached per host:port until a metakv watcher reports a
 * topology change or a disconnect. ensureAuthorized and prepareToProxy build on these calls to
 * gate dataset access and to rewrite requests before they are proxied.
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
import com.couchbase.analytics.metakv.IKvEntry;
import com.couchbase.analytics.metakv.IMetaKvService;
import com.couchbase.analytics.util.AuthUtil;
import com.couchbase.analytics.util.HttpAuthUtil;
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

import org.apache.asterix.common.api.ISchedulableClientRequest;
import org.apache.asterix.common.config.DatasetConfig;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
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
     * The fixed set of permissions resolved for each authenticated user; the map stored on the
     * user has exactly these eight keys, so a permission outside this list is never looked up
     * here.
     */
    private static final List<String> DEFAULT_PERMISSIONS_TO_CHECK = Arrays.asList(
            "cluster.analytics!select",
            "cluster.settings!write",
            "cluster.settings!read",
            "cluster.analytics!backup",
            "cluster.collection[.:.:.].analytics!select",
            "cluster.analytics!manage",
            "cluster.admin.internal.stats!read",
            "cluster.admin.diag!write");
    /**
     * Body of the batch checkPermissions POST; for example, the first two entries give
     * "cluster.analytics!select,cluster.settings!write".
     */
    private static final String DEFAULT_PERMISSIONS_REQUEST_BODY =
            String.join(",", DEFAULT_PERMISSIONS_TO_CHECK);
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * A request is treated as proxied when it carries this header at all; its value is built by
     * getCbOnBehalfOfHeader.
     */
    private static final String CB_ON_BEHALF_OF_HEADER = "cb-on-behalf-of";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    // Headers that are not copied from the incoming request to the requests sent to ns_server.
    private static final Set<String> NS_SERVER_AUTH_DROPPED_HEADERS = new HashSet<>();
    /**
     * Removed from a request that prepareToProxy rewrites, and only when that request arrived
     * without an Authorization header.
     */
    private static final Set<String> NS_SERVER_PROXY_DROPPED_HEADERS = new HashSet<>();

    static {
        // Entries are lower-case because createRequestBuilder lower-cases each incoming name
        // before the lookup; Content-Length is dropped so the incoming body size is not carried
        // onto a request whose body differs (none for /_cbauth, the permission list for
        // checkPermissions).
        NS_SERVER_AUTH_DROPPED_HEADERS.add(HttpHeaders.CONTENT_LENGTH.toLowerCase());
        NS_SERVER_AUTH_DROPPED_HEADERS.add("menelaus-auth-user");
        NS_SERVER_AUTH_DROPPED_HEADERS.add("menelaus-auth-domain");
        NS_SERVER_AUTH_DROPPED_HEADERS.add("menelaus-auth-token");
        NS_SERVER_AUTH_DROPPED_HEADERS.add(HttpHeaders.USER_AGENT.toLowerCase());
        NS_SERVER_PROXY_DROPPED_HEADERS.add("ns-server-ui");
        NS_SERVER_PROXY_DROPPED_HEADERS.add("ns-server-auth-token");
    }

    /**
     * The endpoint URIs are built once from the configured cluster manager host and port and
     * reused for every call.
     */
    private final URI authCheckUrl;
    private final URI checkPermissionsUrl;
    private final URI checkPermissionUrl;
    private final URI extractUserFromCertUrl;
    private final URI cbasBaseUri;
    private final INsServerHelper nsServerHelper;
    private final HttpClientProvider httpClient;
    /**
     * Keyed by the raw Authorization header value; entries are only added or replaced, never
     * removed.
     */
    private final Map<String, User> cachedUsers = new ConcurrentHashMap<>();
    /**
     * Built lazily on the first successful proxy and then reused for every later proxy target,
     * whatever its address.
     */
    private volatile BasicHeader ccProxyAuthHeader;
    /**
     * Keyed by a host:port string; holds username and password pairs from getMemcachedServiceAuth.
     */
    private final Map<String, Pair<String, String>> memcachedCredentialCache = new ConcurrentHashMap<>();

    public AuthorizationProvider(INsServerHelper nsServerHelper, IMetaKvService metaKvService,
            AnalyticsCommonProperties analyticsProperties, HttpClientProvider httpClient) {
        // Only URI construction can throw URISyntaxException here; it is rethrown as
        // IllegalArgumentException so a bad address or port fails construction.
        try {
            this.nsServerHelper = nsServerHelper;
            this.httpClient = httpClient;
            HttpHost nsServer = new HttpHost(analyticsProperties.getNsServerAddress(),
                    analyticsProperties.getNsServerPort());
            this.authCheckUrl = NetworkUtil.toUri(nsServer, "/_cbauth");
            this.checkPermissionsUrl = NetworkUtil.toUri(nsServer, "/pools/default/checkPermissions");
            this.cbasBaseUri = NetworkUtil.toUri(analyticsProperties.getCbasAddress());
            this.extractUserFromCertUrl = NetworkUtil.toUri(nsServer, "/_cbauth/extractUserFromCert");
            this.checkPermissionUrl = NetworkUtil.toUri(nsServer, "/_cbauth/checkPermission");

            // The watcher sees every child of /cbas/, but only a change at /cbas/topology clears
            // the credential cache; the error callback also clears it so that credentials are
            // fetched afresh after contact is lost.
            Future<Throwable> metaKvWatcher = metaKvService.runObserveChildrenUntilCancelled("/cbas/", given -> {
                final IKvEntry entry = (IKvEntry) given;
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

            // On shutdown the observing future is cancelled with interruption, which ends the
            // watch started above.
            ExitUtil.registerShutdownHook(new Thread(() -> {
                LOGGER.debug("shutting down observe on metakv");
                metaKvWatcher.cancel(true);
            }));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Unable to construct URI (bad ns_server properties?)", e);
        }
    }

    /**
     * Returns cached credentials for the node, fetching them at most once per address while the
     * entry exists; because computeIfAbsent records no mapping when the function throws, a failed
     * fetch is retried on the next call.
     */
    public Pair<String, String> getMemcachedUsernamePassword(InetSocketAddress nodeAddress) throws Exception {
        final String addressStr = NetworkUtil.toHostPort(nodeAddress);
        try {
            return memcachedCredentialCache.computeIfAbsent(addressStr, key -> {
                LOGGER.debug("Getting credentials for {}", addressStr);
                final HttpGet request;
                try {
                    // The address becomes the last path segment, so a node given as host:port is
                    // looked up at /getMemcachedServiceAuth/host:port under the analytics base
                    // URI.
                    request = new HttpGet(new URIBuilder(cbasBaseUri).setPath("/getMemcachedServiceAuth/" + addressStr)
                            .build());
                } catch (URISyntaxException e) {
                    // Checked exceptions cannot leave the lambda, so they travel wrapped and are
                    // unwrapped in the catch below.
                    throw new UncheckedExecutionException(e);
                }
                nsServerHelper.setAdminAuthHeader(request);
                try (CloseableHttpResponse response = httpClient.nonStreaming().execute(request)) {
                    // Any status other than 200 fails, and nothing is cached for this address.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        LOGGER.error("Unexpected response from getMemcachedServiceAuth: {}", response.getStatusLine());
                        throw new AnalyticsHyracksException(ErrorCode.INTERNAL_ERROR);
                    }
                    final String responseEntity = EntityUtils.toString(response.getEntity());
                    final MemcachedAuthResult authResult =
                            OBJECT_MAPPER.readValue(responseEntity, MemcachedAuthResult.class);
                    // A 200 response whose JSON still holds an error field is also a failure.
                    if (authResult.getError() != null) {
                        throw new HyracksDataException(authResult.getError());
                    }
                    return Pair.of(authResult.getUsername(), authResult.getPassword());
                } catch (Exception e) {
                    throw new UncheckedExecutionException(e);
                }
            });
        } catch (UncheckedExecutionException e) {
            // Unwrapping restores the original Error or Exception for the caller; only a cause of
            // another Throwable type is wrapped as HyracksDataException.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            } else {
                throw HyracksDataException.create(e);
            }
        }
    }

    /**
     * Returns a cached user when possible; otherwise asks /_cbauth with the request's own headers,
     * loads permissions for non-anonymous users and caches the result when isCacheable allows.
     */
    @Override
    public IUser authenticate(IServletRequest request) throws Exception {
        // A request carrying cb-on-behalf-of is never answered from the cache, since the cache key
        // is only the Authorization value.
        User user = isProxyRequest(request) ? null : getIfCached(request);
        if (user != null) {
            User cachedUser = user;
            LOGGER.trace(() -> "user authenticated from cache as: " + LogRedactionUtil.userData(cachedUser.toString()));
            return user;
        }
        RequestBuilder builder = createRequestBuilder(request, HttpPost.METHOD_NAME, authCheckUrl);
        HttpUriRequest authRequest = builder.build();
        String responseEntity;
        try (CloseableHttpResponse response = httpClient.nonStreaming().execute(authRequest)) {
            // A 401 yields the anonymous user with no permission lookup; any other status falls
            // through to parsing the body.
            if (response.getStatusLine().getStatusCode() == 401) {
                // authentication failed; treat the request as anonymous
                return User.ANONYMOUS_USER;
            }
            responseEntity = EntityUtils.toString(response.getEntity());
        }
        user = getUser(responseEntity);
        if (user.getDomain() != IUser.UserDomain.ANONYMOUS) {
            // we don't need user's permissions when request is anonymous.
            getUserPermissions(request, user);
        }
        // Checked after the permissions are loaded, so a cached user already carries its
        // permission map.
        if (isCacheable(user, request)) {
            cache(user, request);
        }
        User authenticatedUser = user;
        LOGGER.trace(() -> "user authenticated as: " + LogRedactionUtil.userData(authenticatedUser.toString()));
        return user;
    }

    /**
     * A body that is not valid JSON for CbAuthResult raises the mapper's IOException to the
     * caller.
     */
    private User getUser(String authResultJson) throws IOException {
        final CbAuthResult authResult = OBJECT_MAPPER.readValue(authResultJson, CbAuthResult.class);
        return authResult.toUser(null);
    }

    /**
     * Only presence is tested; the header's value is not examined here.
     */
    private boolean isProxyRequest(IServletRequest request) {
        return request.getHeader(CB_ON_BEHALF_OF_HEADER) != null;
    }

    /**
     * Sends the certificate's encoded bytes as a binary body with admin credentials; 401 maps to
     * UNAUTHORIZED_CERTIFICATE_USER, any other non-200 status throws, and a resolved user gets
     * eight separate permission checks.
     */
    @Override
    public IUser authenticate(Certificate certificate) throws Exception {
        HttpPost certCredRequest = new HttpPost(extractUserFromCertUrl);
        byte[] encoded = certificate.getEncoded();
        certCredRequest.setEntity(new ByteArrayEntity(encoded, ContentType.DEFAULT_BINARY));
        nsServerHelper.setAdminAuthHeader(certCredRequest);
        String responseEntity;
        try (CloseableHttpResponse response = httpClient.nonStreaming().execute(certCredRequest)) {
            final int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == 401) {
                return User.UNAUTHORIZED_CERTIFICATE_USER;
            }
            if (responseCode != 200) {
                throw new IllegalStateException("Unexpected response code: " + response.getStatusLine().getStatusCode());
            }
            responseEntity = EntityUtils.toString(response.getEntity());
        }
        User user = getUser(responseEntity);
        setCertUserPermissions(user);
        return user;
    }

    /**
     * Authenticates the credentials of one Authorization header (the CC/NC socket handshake); the
     * user's permissions are then checked one by one, as for a certificate user.
     */
    @Override
    public IUser authenticate(Header header) throws Exception {
        // Only the given header is sent and no admin auth is added, so /_cbauth judges exactly the
        // credentials in that header.
        HttpPost authRequest = new HttpPost(authCheckUrl);
        authRequest.setHeader(header);
        String responseEntity;
        try (CloseableHttpResponse response = httpClient.nonStreaming().execute(authRequest)) {
            if (response.getStatusLine().getStatusCode() == 401) {
                return User.ANONYMOUS_USER;
            }
            responseEntity = EntityUtils.toString(response.getEntity());
        }
        User user = getUser(responseEntity);
        // Anonymous users skip the eight per-permission calls and keep whatever permissions User
        // assigns by default.
        if (user.getDomain() != IUser.UserDomain.ANONYMOUS) {
            setCertUserPermissions(user);
        }
        return user;
    }

    /**
     * Throws on the first missing permission: an admin check for the ingestion failure reporter
     * function comes first, then an analytics reader is let through, and otherwise each accessed
     * dataset is checked in turn.
     */
    public void ensureAuthorized(IUser user, ISchedulableClientRequest schedulableRequest)
            throws HyracksDataException {
        CBMetadataProvider mdProvider = (CBMetadataProvider) schedulableRequest.getMetadataProvider();
        Set<FunctionIdentifier> accessedFunctions = mdProvider.getAccessedFunctionsToAuthorize();
        // This check runs before the reader shortcut, so even an analytics reader must be an admin
        // to use this function.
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
                // A shadow dataset on a local bucket needs select on its own collection, costing
                // one checkPermission call per such dataset.
                if (Bucket.isLocalBucket(shadowDataset.getBucketLinkName())) {
                    String permission = AuthUtil.getSelectPermissionForCollection(
                            shadowDataset.getBucketName(),
                            shadowDataset.getScopeName(),
                            shadowDataset.getCollectionName());
                    if (!isUserAllowed(user, permission)) {
                        throw new AnalyticsHyracksException(ErrorCode.USER_MISSING_PERMISSION, permission);
                    }
                } else {
                    // A shadow dataset on any non-local link is refused outright, reported as
                    // missing cluster.analytics!select without a per-collection check.
                    throw new AnalyticsHyracksException(ErrorCode.USER_MISSING_PERMISSION,
                            "cluster.analytics!select");
                }
            } else if (dataset.getDatasetType() == DatasetConfig.DatasetType.EXTERNAL) {
                throw new AnalyticsHyracksException(ErrorCode.USER_MISSING_PERMISSION, "cluster.analytics!select");
            }
        }
    }

    /**
     * Requests that already carry an Authorization header pass through unchanged; otherwise a
     * non-anonymous caller's request is stripped of the proxy-dropped headers and given the proxy
     * credentials plus cb-on-behalf-of, while an anonymous caller's request is left as it is.
     */
    @Override
    public void prepareToProxy(IServletRequest request, InetSocketAddress proxyToAddress)
            throws HyracksDataException {
        if (request.getHeader(HttpHeaders.AUTHORIZATION) == null) {
            // no authorization header present. we need to try doing a cbauth request
            try {
                // With no Authorization header present, getIfCached returns null, so this always
                // queries /_cbauth.
                IUser user = authenticate(request);
                String cbOnBehalfOfHeader = getCbOnBehalfOfHeader(user);
                if (cbOnBehalfOfHeader != null) {
                    // we successfully authenticated this user with cbauth
                    // the request had no authorization header originally, so it should be stripped of some headers
                    dropProxyHeaders(request);

                    // add the "cb-*" headers to the request
                    ensureCcProxyAuthHeader(proxyToAddress);
                    request.getHttpRequest().headers().set(ccProxyAuthHeader.getName(), ccProxyAuthHeader.getValue());
                    request.getHttpRequest().headers().set(CB_ON_BEHALF_OF_HEADER, cbOnBehalfOfHeader);
                }
            } catch (Exception e) {
                // Any failure, including from authentication or the credential fetch, surfaces as
                // HyracksDataException.
                throw HyracksDataException.create(e);
            }
        }
    }

    private void dropProxyHeaders(IServletRequest request) {
        for (String headerName : NS_SERVER_PROXY_DROPPED_HEADERS) {
            request.getHttpRequest().headers().remove(headerName);
        }
    }

    /**
     * The first proxy target's address decides which HTTP service credentials the header holds.
     */
    private void ensureCcProxyAuthHeader(InetSocketAddress proxyToAddress) throws Exception {
        if (ccProxyAuthHeader == null) {
            Pair<String, String> httpServiceAuth = getHttpServiceAuth(proxyToAddress);
            ccProxyAuthHeader =
                    CbRemoteLinkHelper.getBasicAuthHeader(httpServiceAuth.getKey(), httpServiceAuth.getValue());
        }
    }

    /**
     * Unlike the proxy header, this fetches fresh credentials on every call with no caching.
     */
    @Override
    public Header getHttpServiceAuthHeader(String hostPort) throws Exception {
        Pair<String, String> httpServiceAuth = getHttpServiceAuth(hostPort);
        return CbRemoteLinkHelper.getBasicAuthHeader(httpServiceAuth.getKey(), httpServiceAuth.getValue());
    }

    private Pair<String, String> getHttpServiceAuth(InetSocketAddress proxyToAddress) throws Exception {
        return getHttpServiceAuth(NetworkUtil.toHostPort(proxyToAddress));
    }

    /**
     * Fetches with admin auth from /getHTTPServiceAuth/host:port; a 401 is logged and reported as
     * an internal error, any other status has its body parsed, and an error field in that body
     * throws HyracksDataException.
     */
    private Pair<String, String> getHttpServiceAuth(String addressStr) throws Exception {
        HttpGet request = new HttpGet(new URIBuilder(cbasBaseUri)
                .setPath("/getHTTPServiceAuth/" + addressStr)
                .build());
        nsServerHelper.setAdminAuthHeader(request);
        String responseEntity;
        try (CloseableHttpResponse response = httpClient.nonStreaming().execute(request)) {
            if (response.getStatusLine().getStatusCode() == 401) {
                LOGGER.error("Unexpected response from getHTTPServiceAuth: {}", response.getStatusLine());
                throw new AnalyticsHyracksException(ErrorCode.INTERNAL_ERROR);
            }
            responseEntity = EntityUtils.toString(response.getEntity());
        }
        // The response uses the same username, password and error shape as the memcached
        // credential endpoint.
        final MemcachedAuthResult authResult = OBJECT_MAPPER.readValue(responseEntity, MemcachedAuthResult.class);
        if (authResult.getError() != null) {
            throw new HyracksDataException(authResult.getError());
        }
        return Pair.of(authResult.getUsername(), authResult.getPassword());
    }

    /**
     * Base64 of the UTF-8 string "id:domain"; for example, "admin:local" encodes to
     * "YWRtaW46bG9jYWw=". Anonymous users get null, which prepareToProxy takes as "leave the
     * request unchanged".
     */
    private String getCbOnBehalfOfHeader(IUser user) {
        if (user.getDomain() != IUser.UserDomain.ANONYMOUS) {
            byte[] byteEncodedCred =
                    Base64.encodeBase64((user.getId() + ":" + user.getDomain()).getBytes(StandardCharsets.UTF_8));
            return new String(byteEncodedCred, StandardCharsets.UTF_8);
        }
        return null;
    }

    /**
     * Sends the caller's own headers, so the checks apply to the requesting user, and reads a JSON
     * object keyed by permission name.
     */
    private void getUserPermissions(IServletRequest request, User user) throws IOException {
        RequestBuilder builder = createRequestBuilder(request, HttpPost.METHOD_NAME, checkPermissionsUrl);
        builder.setEntity(new StringEntity(DEFAULT_PERMISSIONS_REQUEST_BODY));
        HttpUriRequest permissionsRequest = builder.build();
        String responseEntity;
        try (CloseableHttpResponse response = httpClient.nonStreaming().execute(permissionsRequest)) {
            responseEntity = EntityUtils.toString(response.getEntity());
        }
        JsonNode json = OBJECT_MAPPER.readTree(responseEntity);
        Map<String, Boolean> permissions = new HashMap<>();
        for (String permission : DEFAULT_PERMISSIONS_TO_CHECK) {
            // path returns a missing node for an absent key, and asBoolean gives false for that or
            // for any non-boolean value, so every listed permission gets an entry.
            permissions.put(permission, json.path(permission).asBoolean());
        }
        user.setPermissions(permissions);
    }

    /**
     * Copies every incoming header except those in NS_SERVER_AUTH_DROPPED_HEADERS, matched
     * case-insensitively; for example, "Content-Length" lower-cases to "content-length" and is
     * skipped.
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
     * Both conditions must hold: requests without an Authorization header are never cached, and
     * neither are users that are not special.
     */
    private boolean isCacheable(User user, IServletRequest request) {
        return request.getHeader(HttpHeaders.AUTHORIZATION) != null && User.isSpecialUser(user);
    }

    private void cache(User user, IServletRequest request) {
        final String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
        // A repeated Authorization value replaces the earlier entry.
        cachedUsers.put(authorization, user);
        LOGGER.debug(() -> "Cached user: " + LogRedactionUtil.userData(user.toString()));
    }

    /**
     * Returns null when the header is absent or unseen, which makes authenticate go to /_cbauth.
     */
    private User getIfCached(IServletRequest request) {
        String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (authorization != null) {
            return cachedUsers.get(authorization);
        }
        return null;
    }

    /**
     * Asks checkPermission with user, domain and permission as query parameters and admin
     * credentials; only a 200 means allowed, so every other status gives false, while URI or I/O
     * failures throw.
     */
    public boolean isUserAllowed(IUser user, String permission) throws HyracksDataException {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user", user.getId()));
        params.add(new BasicNameValuePair("domain", user.getDomain().toString()));
        params.add(new BasicNameValuePair("permission", permission));
        try {
            URI uri =
                    new URIBuilder(checkPermissionUrl).addParameters(params).build();

            // Use the helper's method to set the auth header in the request.
            HttpGet permissionRequest = new HttpGet(uri);
            nsServerHelper.setAdminAuthHeader(permissionRequest);

            try (CloseableHttpResponse response = httpClient.nonStreaming().execute(permissionRequest)) {
                final int responseCode = response.getStatusLine().getStatusCode();
                return responseCode == 200;
            }
        } catch (URISyntaxException | IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    public Object2BooleanMap<String> resolvePermissions(IUser user, Collection<String> permissions)
            throws HyracksDataException {
        throw new UnsupportedOperationException();
    }

    // checks each default permission individually for a certificate or socket-handshake user
    private void setCertUserPermissions(User user) throws IOException {
        Map<String, Boolean> permissions = new HashMap<>();
        for (String permission : AuthorizationProvider.DEFAULT_PERMISSIONS_TO_CHECK) {
            permissions.put(permission, isUserAllowed(user, permission));
        }
        user.setPermissions(permissions);
    }
}
