/*
 * Authenticates HTTP requests and X.509 client certificates against the cluster management server,
 * then attaches a map of permission names to booleans to each resulting user. For a request, the
 * provider first checks an in-memory cache keyed by the Authorization header. On a miss it
 * forwards the caller's auth headers to the _cbauth endpoint, maps the reply's domain to a User,
 * and asks checkPermissions about three default permissions. For a certificate, it posts the
 * encoded certificate with admin credentials, then checks the defaults plus two permissions per
 * bucket, one GET each, through isUserAllowed. Every outbound call goes through the single
 * injected nsServerClient.
 */
package com.couchbase.analytics.auth;

import com.couchbase.analytics.bootstrap.IClusterBucket;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.json.CbAuthResult;
import com.couchbase.analytics.json.MemcachedAuthResult;
import com.couchbase.analytics.util.AuthUtil;
import com.couchbase.analytics.util.HttpAuthUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.security.cert.X509Certificate;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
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
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthorizationProvider implements IAuthorizationProvider {
    // analytics query + cluster settings write & read

    private static final List<String> DEFAULT_PERMISSIONS_TO_CHECK = Arrays.asList(
            "cluster.analytics!select", "cluster.settings!write",
            "cluster.settings!read");
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String TOKEN_HEADER = "ns-server-ui";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final String URL_SEP = "/";
    private final URI authCheckUrl;
    private final URI checkPermissionsUrl;
    private final URI checkPermissionUrl;
    private final URI extractUserFromCertUrl;
    private final URI cbasBaseUri;
    private final String nsServerUrl;
    private final INsServerHelper nsServerHelper;
    private final CloseableHttpClient nsServerClient;
    /**
     * Maps a raw Authorization header value to the User first built for it. It is a concurrent
     * map, so simultaneous authenticate calls can read and insert without extra locking. Nothing
     * in this class removes entries, so a cached user keeps the permissions captured on its first
     * login.
     */
    private final Map<String, User> cachedUsers = new ConcurrentHashMap<>();

    /**
     * Derives all fixed endpoint URIs once, from the configured host and port. A
     * URISyntaxException is rethrown as IllegalArgumentException, so a bad address fails
     * construction instead of failing on the first request.
     */
    public AuthorizationProvider(INsServerHelper nsServerHelper, AnalyticsCommonProperties analyticsProperties,
            CloseableHttpClient nsServerClient) {
        try {
            this.nsServerHelper = nsServerHelper;
            this.nsServerClient = nsServerClient;
            HttpHost nsServer =
                    new HttpHost(analyticsProperties.getNsServerAddress(), analyticsProperties.getNsServerPort());
            nsServerUrl = NetworkUtil.toUri(nsServer).toString();
            authCheckUrl = NetworkUtil.toUri(nsServer, "/_cbauth");
            checkPermissionsUrl = NetworkUtil.toUri(nsServer, "/pools/default/checkPermissions");
            // This base comes from the analytics service's own address, not the cluster manager
            // host, and only getMemcachedUsernamePassword uses it.
            cbasBaseUri = NetworkUtil.toUri(analyticsProperties.getCbasAddress());
            extractUserFromCertUrl = NetworkUtil.toUri(nsServer, "/_cbauth/extractUserFromCert");
            checkPermissionUrl = NetworkUtil.toUri(nsServer, "/_cbauth/checkPermission");
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Unable to construct URI (bad ns_server properties?)", e);
        }
    }

    /**
     * Asks the analytics service's /getMemcachedServiceAuth endpoint for one node's credentials,
     * appending the NetworkUtil host-port string to the path and sending admin auth headers. A 401
     * gives null, and an error field in the JSON reply becomes a HyracksDataException.
     */
    public Pair<String, String> getMemcachedUsernamePassword(InetSocketAddress nodeAddress) throws Exception {
        final String addressStr = NetworkUtil.toHostPort(nodeAddress);
        LOGGER.debug("Getting credentials for {}", addressStr);
        final HttpGet request =
                new HttpGet(new URIBuilder(cbasBaseUri).setPath("/getMemcachedServiceAuth/" + addressStr).build());
        nsServerHelper.setAdminAuthHeader(request);
        String responseEntity;
        try (CloseableHttpResponse response = nsServerClient.execute(request)) {
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                return null;
            }
            // The body is read inside the try block because closing the response also closes the
            // entity stream; JSON parsing happens after the close.
            responseEntity = EntityUtils.toString(response.getEntity());
        }
        MemcachedAuthResult authResult = OBJECT_MAPPER.readValue(responseEntity, MemcachedAuthResult.class);
        if (authResult.getError() != null) {
            throw new HyracksDataException(authResult.getError());
        }
        return Pair.of(authResult.getUsername(), authResult.getPassword());
    }

    @Override
    public IUser authenticate(IServletRequest request) throws Exception {
        User user = getIfCached(request);
        if (user != null) {
            LOGGER.trace("user authenticated from cache as: <ud>{}</ud>", user);
            return user;
        }
        // Sends the caller's own token, cookie and Authorization headers, so the cluster manager
        // authenticates the original caller rather than this service.
        final RequestBuilder builder = createRequestBuilder(request, "POST", authCheckUrl);
        final HttpUriRequest authRequest = builder.build();
        String responseEntity;
        try (CloseableHttpResponse response = nsServerClient.execute(authRequest)) {
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                return null;
            }
            responseEntity = EntityUtils.toString(response.getEntity());
        }
        user = getUserDetails(responseEntity);
        if (user.getDomain() != IUser.UserDomain.ANONYMOUS) {
            getUserPermissions(request, user);
        }
        // Caching comes after the permission lookup so that the stored object already carries its
        // permission map. Only users that User.isSpecialUser accepts, and that arrived with an
        // Authorization header, are stored.
        if (isCacheable(user, request)) {
            cache(user, request);
        }
        LOGGER.trace("user authenticated as: <ud>{}</ud>", user);
        return user;
    }

    /**
     * Turns a _cbauth-style JSON reply into a User. ADMIN gets a new User holding only the name,
     * ANONYMOUS returns the shared constant, and LOCAL and EXTERNAL fetch the full record through
     * getUser. Any other domain throws IllegalStateException.
     */
    private User getUserDetails(String authResultJson) throws Exception {
        CbAuthResult authResult = OBJECT_MAPPER.readValue(authResultJson, CbAuthResult.class);
        User user;
        switch (authResult.getDomain()) {
            case ADMIN:
                user = new User(authResult.getUser(), IUser.UserDomain.ADMIN);
                break;
            case ANONYMOUS:
                user = User.ANONYMOUS_USER;
                break;
            case EXTERNAL:
            case LOCAL:
                user = getUser(authResult);
                break;
            default:
                throw new IllegalStateException("Unknown user domain: " + authResult.getDomain());
        }
        return user;
    }

    @Override
    public IUser authenticate(X509Certificate certificate) throws Exception {
        final HttpPost certCredRequest = new HttpPost(extractUserFromCertUrl);
        byte[] encoded = certificate.getEncoded();
        certCredRequest.setEntity(new ByteArrayEntity(encoded, ContentType.DEFAULT_BINARY));
        nsServerHelper.setAdminAuthHeader(certCredRequest);
        String responseEntity;
        try (CloseableHttpResponse response = nsServerClient.execute(certCredRequest)) {
            final int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == HttpStatus.SC_UNAUTHORIZED) {
                return User.UNAUTHORIZED_CERTIFICATE_USER;
            } else if (responseCode != HttpStatus.SC_OK) {
                throw new IllegalStateException(
                        "Unexpected response code: " + response.getStatusLine().getStatusCode());
            }
            responseEntity = EntityUtils.toString(response.getEntity());
        }
        // The extract-user reply has the same shape as the _cbauth reply, so the same domain
        // mapping is reused before the per-permission checks.
        User user = getUserDetails(responseEntity);
        setCertUserPermissions(user);
        return user;
    }

    /**
     * Builds the path by concatenating the base URL with the domain and user name, giving
     * {nsServerUrl}/settings/rbac/users/{domain}/{user}. The body is deserialized straight into
     * User, so its JSON must match User's Jackson mapping.
     */
    private User getUser(CbAuthResult user) throws Exception {
        final HttpGet authRequest =
                new HttpGet(nsServerUrl + "/settings/rbac/users" + URL_SEP + user.getDomain() + URL_SEP + user.getUser());
        nsServerHelper.setAdminAuthHeader(authRequest);
        String responseEntity;
        try (CloseableHttpResponse response = nsServerClient.execute(authRequest)) {
            responseEntity = EntityUtils.toString(response.getEntity());
        }
        return OBJECT_MAPPER.readValue(responseEntity, User.class);
    }

    private void getUserPermissions(IServletRequest request, User user) throws Exception {
        final RequestBuilder builder = createRequestBuilder(request, "POST", checkPermissionsUrl);
        // Produces the comma-separated body
        // "cluster.analytics!select,cluster.settings!write,cluster.settings!read".
        final String permissionsRequestBody =
                DEFAULT_PERMISSIONS_TO_CHECK.stream().collect(Collectors.joining(","));
        builder.setEntity(new StringEntity(permissionsRequestBody));
        final HttpUriRequest permissionsRequest = builder.build();
        String responseEntity;
        try (CloseableHttpResponse response = nsServerClient.execute(permissionsRequest)) {
            // Any status other than 200 marks all three defaults false instead of failing
            // authentication, so the user still gets a complete map.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                final Map<String, Boolean> denied = new HashMap<>();
                DEFAULT_PERMISSIONS_TO_CHECK.forEach(p -> denied.put(p, false));
                user.setPermissions(denied);
                return;
            }
            responseEntity = EntityUtils.toString(response.getEntity());
        }
        final JsonNode json = OBJECT_MAPPER.readTree(responseEntity);
        final Map<String, Boolean> permissions = new HashMap<>();
        // Reads exactly the requested names as keys of the reply object; any other keys in the
        // reply are ignored.
        for (String permission : DEFAULT_PERMISSIONS_TO_CHECK) {
            permissions.put(permission, json.get(permission).asBoolean());
        }
        user.setPermissions(permissions);
    }

    /**
     * Copies the four credential-bearing headers from the incoming servlet request onto the
     * outgoing request, so every remote check acts with the caller's identity.
     */
    private RequestBuilder createRequestBuilder(IServletRequest request, String method, URI uri) {
        final RequestBuilder builder = RequestBuilder.create(method).setUri(uri);
        HttpAuthUtil.copyHeader(TOKEN_HEADER, builder, request);
        HttpAuthUtil.copyHeader("ns-server-auth-token", builder, request);
        HttpAuthUtil.copyHeader("Cookie", builder, request);
        HttpAuthUtil.copyHeader("Authorization", builder, request);
        return builder;
    }

    private boolean isCacheable(User user, IServletRequest request) {
        return request.getHeader("Authorization") != null && User.isSpecialUser(user);
    }

    private void cache(User user, IServletRequest request) {
        String authorization = request.getHeader("Authorization");
        cachedUsers.put(authorization, user);
        LOGGER.debug("Cached user: {}", user);
    }

    /**
     * The null check is needed because ConcurrentHashMap.get throws on a null key; a request with
     * no Authorization header simply misses the cache.
     */
    private User getIfCached(IServletRequest request) {
        String authorization = request.getHeader("Authorization");
        if (authorization != null) {
            return cachedUsers.get(authorization);
        }
        return null;
    }

    /**
     * Starts from the three defaults and adds a data-read and an analytics-manage permission for
     * each bucket, each built from the template and the bucket's name. With two buckets the list
     * has 3 + 2×2 = 7 entries.
     */
    private List<String> getPermissionsToCheck() throws HyracksDataException {
        List<String> permissionsToCheck = new ArrayList<>(DEFAULT_PERMISSIONS_TO_CHECK);
        List<IClusterBucket> clusterBuckets = nsServerHelper.getBuckets();
        for (IClusterBucket cb : clusterBuckets) {
            permissionsToCheck
                    .add(AuthUtil.permissionForBucket("cluster.bucket[.].data.docs!read", cb.getName()));
            permissionsToCheck.add(AuthUtil.permissionForBucket("cluster.bucket[.].analytics!manage", cb.getName()));
        }
        return permissionsToCheck;
    }

    /**
     * Performs the permission check for the user via ns-server
     */
    public boolean isUserAllowed(IUser user, String permission) throws HyracksDataException {
        // Sends the user's id, domain and the permission as query parameters to
        // _cbauth/checkPermission with admin credentials, because the question is about another
        // user. A 200 means allowed and any other status means denied. URI and I/O failures are
        // wrapped in HyracksDataException.
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user", user.getId()));
        params.add(new BasicNameValuePair("domain", user.getDomain().toString()));
        params.add(new BasicNameValuePair("permission", permission));
        try {
            URI uri = new URIBuilder(checkPermissionUrl).addParameters(params).build();
            final HttpGet permissionRequest = new HttpGet(uri);
            nsServerHelper.setAdminAuthHeader(permissionRequest);
            try (CloseableHttpResponse response = nsServerClient.execute(permissionRequest)) {
                final int responseCode = response.getStatusLine().getStatusCode();
                return responseCode == HttpStatus.SC_OK;
            }
        } catch (URISyntaxException | IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    /**
     * Runs one blocking GET per permission, in sequence; with two buckets that is seven round
     * trips per certificate login.
     */
    private void setCertUserPermissions(User user) throws IOException, URISyntaxException {
        final Map<String, Boolean> permissions = new HashMap<>();
        final List<String> permissionsToCheck = getPermissionsToCheck();
        for (String permission : permissionsToCheck) {
            permissions.put(permission, isUserAllowed(user, permission));
        }
        user.setPermissions(permissions);
    }
}
