/*
 * Answers permission questions for a remote link by asking the remote cluster's checkPermissions
 * endpoint. Permission checks are the only supported operations; every other member throws
 * UnsupportedOperationException. resolvePermissions builds the request body, hands a per-host
 * request builder to CbRemoteLinkHelper.remoteClusterExecution, and turns the JSON object it gets
 * back into a permission-to-boolean map. isUserAllowed is a single-permission wrapper over it.
 */
package com.couchbase.analytics.auth;

import com.couchbase.analytics.bootstrap.NsServerHelper;
import com.couchbase.analytics.bootstrap.RemoteHttpClientProvider;
import com.couchbase.analytics.external.ICbRemoteLinkDetails;
import com.couchbase.analytics.external.ICbRemoteLinkReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpRequest;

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
import org.apache.hyracks.util.ThrowingFunction;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoteAuthorizationProvider implements IAuthorizationProvider {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private final ICbRemoteLinkReference linkRef;
    private final RemoteHttpClientProvider remoteHttpClient;
    private final NsServerHelper nsServerHelper;

    public RemoteAuthorizationProvider(ICbRemoteLinkReference linkRef, RemoteHttpClientProvider remoteHttpClient,
            NsServerHelper nsServerHelper) {
        this.linkRef = linkRef;
        this.remoteHttpClient = remoteHttpClient;
        this.nsServerHelper = nsServerHelper;
    }

    /**
     * Like every member of this class other than the two permission checks, this fails with
     * UnsupportedOperationException.
     */
    public Pair<String, String> getMemcachedUsernamePassword(InetSocketAddress nodeAddress) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public IUser authenticate(HttpRequest request) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public IUser authenticate(Header authorizationHeader) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Header getHttpServiceAuthHeader(String nodeAddress) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public IUser authenticate(Certificate clientCertificate) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void ensureAuthorized(IUser user, ISchedulableClientRequest schedulableRequest)
            throws HyracksDataException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void prepareToProxy(Channel channel, HttpRequest request, InetSocketAddress proxyToAddress,
            IUser certificateUser) throws HyracksDataException {
        throw new UnsupportedOperationException();
    }

    public void applyCredentialUpdate(CredentialUpdate cred) {
        throw new UnsupportedOperationException();
    }

    /**
     * Asks for one permission and requires the response to name it. A response without that key
     * raises IllegalStateException, not false.
     */
    public boolean isUserAllowed(IUser user, String permission) throws HyracksDataException {
        Object2BooleanMap<String> result = resolvePermissions(user, Collections.singleton(permission));
        if (!result.containsKey(permission)) {
            throw new IllegalStateException("response did not contain requested permission!");
        }
        return result.getBoolean(permission);
    }

    public Object2BooleanMap<String> resolvePermissions(IUser user, Collection<String> permissions)
            throws HyracksDataException {
        LOGGER.debug("checking {} for permission(s) {}", linkRef.getFullyQualifiedDisplayName(), permissions);
        ICbRemoteLinkDetails linkDetails = this.linkRef.getLinkDetails();
        StringEntity requestBody;
        try {
            // The body is the comma-joined permission list; for example, ["a", "b"] is sent as
            // "a,b". It is built once, outside the lambda, so every call of the lambda reuses the
            // same entity.
            requestBody = new StringEntity(String.join(",", permissions));
        } catch (UnsupportedEncodingException e) {
            //Should never happen
            throw new IllegalArgumentException(e);
        }
        // The lambda receives a hostname chosen by the helper and builds the full request for that
        // host. The "check permission" label and nsServerHelper are passed through to the helper.
        JsonNode jsonResult = CbRemoteLinkHelper.remoteClusterExecution(this.linkRef, hostname -> {
            // The scheme follows the link's HTTPS setting; no query parameters are added.
            URI uri = NsServerHelper.toUriSafe(hostname, "/pools/default/checkPermissions", linkDetails.isHttps(),
                    Collections.emptyList());
            RequestBuilder builder = RequestBuilder.create("POST").setUri(uri);
            builder.setEntity(requestBody);
            HttpUriRequest permissionCheckRequest = builder.build();
            // The response body is logged at debug level and then parsed into a JSON tree; it is
            // expected to be an object keyed by permission.
            ThrowingFunction<CloseableHttpResponse, JsonNode> responseProcessor = response -> {
                String stringResponse = EntityUtils.toString(response.getEntity());
                LOGGER.debug("response for {} check for permission {}: {}", this.linkRef.getFullyQualifiedDisplayName(),
                        permissions, stringResponse);
                return OBJECT_MAPPER.readTree(stringResponse);
            };
            return executeRemoteClusterRequest(linkRef, permissionCheckRequest, responseProcessor);
        }, "check permission", nsServerHelper);
        Object2BooleanMap<String> result = new Object2BooleanOpenHashMap<>();
        // Each JSON field becomes one map entry through Jackson's asBoolean. A response of
        // {"a":true,"b":false} gives a→true and b→false, and a non-boolean value such as null
        // becomes false. Keys present in the response but not requested are kept as well.
        jsonResult.fields().forEachRemaining(
                e -> result.put(e.getKey(), e.getValue().asBoolean()));
        return result;
    }

    private <V> V executeRemoteClusterRequest(ICbRemoteLinkReference linkRef, HttpUriRequest request,
            ThrowingFunction<CloseableHttpResponse, V> responseProcessor) throws HyracksDataException {
        // Runs the request through the link's shared HTTP client provider, with a false flag and
        // no HttpContext.
        return CbRemoteLinkHelper.execute(linkRef, remoteHttpClient, false, request, responseProcessor,
                (HttpContext) null);
    }
}
