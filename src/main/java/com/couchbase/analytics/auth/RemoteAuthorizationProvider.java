/*
 * Answers permission questions by asking a remote cluster, reached through a link reference, over
 * HTTP. resolvePermissions joins the requested permission names into a comma-separated POST body
 * for the remote /pools/default/checkPermissions endpoint. It hands a request-building lambda to
 * CbRemoteLinkHelper.remoteClusterExecution along with the NsServerHelper, and each request the
 * lambda builds is sent through executeRemoteClusterRequest with the shared remote HTTP client.
 * The JSON object that comes back is flattened into a name-to-boolean map, and isUserAllowed
 * narrows that map to a single permission. The authentication, header, proxy, authorization and
 * memcached-credential methods all throw UnsupportedOperationException.
 */
package com.couchbase.analytics.auth;

import com.couchbase.analytics.bootstrap.HttpClientProvider;
import com.couchbase.analytics.bootstrap.NsServerHelper;
import com.couchbase.analytics.external.ICbRemoteLinkDetails;
import com.couchbase.analytics.external.ICbRemoteLinkReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.unimi.dsi.fastutil.objects.Object2BooleanMap;
import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Collections;

import org.apache.asterix.common.api.ISchedulableClientRequest;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.util.ThrowingFunction;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoteAuthorizationProvider implements IAuthorizationProvider {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Identifies the remote link: it supplies the link details, such as whether to use HTTPS, and
     * the display name used in debug logs, and it is passed to every CbRemoteLinkHelper call.
     */
    private final ICbRemoteLinkReference linkRef;
    /**
     * Client provider for every request this class sends; only executeRemoteClusterRequest reads
     * it.
     */
    private final HttpClientProvider remoteHttpClient;
    /**
     * Passed through to remoteClusterExecution and not otherwise used here.
     */
    private final NsServerHelper nsServerHelper;

    public RemoteAuthorizationProvider(ICbRemoteLinkReference linkRef, HttpClientProvider remoteHttpClient,
            NsServerHelper nsServerHelper) {
        this.linkRef = linkRef;
        this.remoteHttpClient = remoteHttpClient;
        this.nsServerHelper = nsServerHelper;
    }

    public Pair<String, String> getMemcachedUsernamePassword(InetSocketAddress nodeAddress) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public IUser authenticate(IServletRequest request) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public IUser authenticate(Certificate certificate) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public IUser authenticate(Header header) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Header getHttpServiceAuthHeader(String hostPort) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void ensureAuthorized(IUser user, ISchedulableClientRequest schedulableRequest)
            throws HyracksDataException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void prepareToProxy(IServletRequest request, InetSocketAddress proxyToAddress) throws HyracksDataException {
        throw new UnsupportedOperationException();
    }

    /**
     * Resolves one permission through resolvePermissions. A missing key means the remote reply
     * never mentioned the permission, and that is raised as an error rather than read as a denial;
     * a key mapped to false returns false.
     */
    public boolean isUserAllowed(IUser user, String permission) throws HyracksDataException {
        Object2BooleanMap<String> result = resolvePermissions(user, Collections.singleton(permission));
        if (!result.containsKey(permission)) {
            throw new IllegalStateException("response did not contain requested permission!");
        }
        return result.getBoolean(permission);
    }

    /**
     * Returns one entry per top-level field of the remote JSON reply, so names the remote side
     * omits are absent and extra names it returns are included. The link details are read once,
     * before the lambda, so every request built below uses the same HTTPS setting.
     */
    public Object2BooleanMap<String> resolvePermissions(IUser user, Collection<String> permissions)
            throws HyracksDataException {
        LOGGER.debug("checking {} for permission(s) {}", linkRef.getFullyQualifiedDisplayName(), permissions);
        ICbRemoteLinkDetails linkDetails = linkRef.getLinkDetails();
        final StringEntity requestBody;
        try {
            // Example: permissions ["a.read", "b.write"] give the body "a.read,b.write", and an
            // empty collection gives an empty body; the constructor's checked encoding exception
            // is rethrown unchecked.
            requestBody = new StringEntity(String.join(",", permissions));
        } catch (UnsupportedEncodingException e) {
            // unlikely
            throw new IllegalArgumentException(e);
        }
        // The lambda receives a hostname from remoteClusterExecution, then builds and sends the
        // check for that host; its JsonNode result becomes jsonResult, and "check permission" is
        // the operation label passed along.
        final JsonNode jsonResult = CbRemoteLinkHelper.remoteClusterExecution(linkRef,
                hostname -> {
                    URI uri = NsServerHelper.toUriSafe(hostname, "/pools/default/checkPermissions",
                            linkDetails.isHttps(), Collections.emptyList());
                    RequestBuilder builder = RequestBuilder.create("POST").setUri(uri);
                    // The one prebuilt entity is attached to each built request; StringEntity is
                    // repeatable, so it can be sent again if the lambda runs more than once.
                    builder.setEntity(requestBody);
                    HttpUriRequest permissionCheckRequest = builder.build();
                    // Reads the whole body as a string so it can be both logged and parsed;
                    // readTree throws if the body is not JSON.
                    ThrowingFunction<CloseableHttpResponse, JsonNode> responseProcessor = response -> {
                        String stringResponse = EntityUtils.toString(response.getEntity());
                        LOGGER.debug("response for {} check for permission {}: {}",
                                linkRef.getFullyQualifiedDisplayName(), permissions, stringResponse);
                        return OBJECT_MAPPER.readTree(stringResponse);
                    };
                    return executeRemoteClusterRequest(linkRef, permissionCheckRequest, responseProcessor);
                },
                "check permission", nsServerHelper);
        Object2BooleanMap<String> result = new Object2BooleanOpenHashMap<>();
        // asBoolean converts values that are not JSON booleans, so {"x": "true"} yields true,
        // while a null or object value yields false.
        jsonResult.fields().forEachRemaining(entry -> result.put(entry.getKey(), entry.getValue().asBoolean()));
        return result;
    }

    private <V> V executeRemoteClusterRequest(ICbRemoteLinkReference linkRef, HttpUriRequest request,
            ThrowingFunction<CloseableHttpResponse, V> responseProcessor) throws HyracksDataException {
        // Sends the request through the shared remote client with no HTTP context, and
        // responseProcessor turns the response into V.
        return CbRemoteLinkHelper.execute(linkRef, remoteHttpClient, false, request, responseProcessor, (HttpContext) null);
    }
}
