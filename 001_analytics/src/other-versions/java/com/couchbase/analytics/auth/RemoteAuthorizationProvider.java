/*
 * Checks a user's permissions against a remote cluster by POSTing a comma-joined list of
 * permission names to its /pools/default/checkPermissions endpoint and reading back a JSON object
 * that maps each permission to a boolean. Only isUserAllowed and resolvePermissions do work; the
 * authentication, proxy-preparation, credential and ensureAuthorized entry points all throw
 * UnsupportedOperationException. resolvePermissions builds the body once, then hands
 * CbRemoteLinkHelper.remoteClusterExecution a function that builds a request for whichever
 * hostname the helper chooses. Each request is sent through executeRemoteClusterRequest using the
 * shared remote HTTP client.
 */
package com.couchbase.analytics.auth;

import com.couchbase.analytics.bootstrap.NsServerHelper;
import com.couchbase.analytics.bootstrap.RemoteHttpClientProvider;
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
     * The link being checked; it supplies the display name for logs, the HTTPS setting and the
     * target for remote execution.
     */
    private final ICbRemoteLinkReference linkRef;
    /**
     * HTTP client used for every request this provider sends.
     */
    private final RemoteHttpClientProvider remoteHttpClient;
    private final NsServerHelper nsServerHelper;

    public RemoteAuthorizationProvider(ICbRemoteLinkReference linkRef, RemoteHttpClientProvider remoteHttpClient,
            NsServerHelper nsServerHelper) {
        this.linkRef = linkRef;
        this.remoteHttpClient = remoteHttpClient;
        this.nsServerHelper = nsServerHelper;
    }

    public Pair<String, String> getMemcachedUsernamePassword(InetSocketAddress nodeAddress) throws Exception {
        // should never be called
        throw new UnsupportedOperationException();
    }

    @Override
    public IUser authenticate(IServletRequest request) throws Exception {
        // should never be called
        throw new UnsupportedOperationException();
    }

    @Override
    public IUser authenticate(Certificate clientCertificate) throws Exception {
        // should never be called
        throw new UnsupportedOperationException();
    }

    public void ensureAuthorized(IUser user, ISchedulableClientRequest schedulableRequest)
            throws HyracksDataException {
        // not supported; permissions are checked via isUserAllowed
        throw new UnsupportedOperationException();
    }

    @Override
    public void prepareToProxy(IServletRequest request, InetSocketAddress proxyToAddress, IUser certificateUser)
            throws HyracksDataException {
        // should never be called
        throw new UnsupportedOperationException();
    }

    /**
     * Asks about one permission. For example, isUserAllowed(u, "p") sends body "p"; a reply of
     * {"p": true} returns true, and a reply without "p" throws IllegalStateException.
     */
    public boolean isUserAllowed(IUser user, String permission) throws HyracksDataException {
        Object2BooleanMap<String> result = resolvePermissions(user, Collections.singleton(permission));
        if (!result.containsKey(permission)) {
            throw new IllegalStateException("response did not contain requested permission!");
        }
        return result.getBoolean(permission);
    }

    /**
     * Returns one entry per field in the remote reply, so permissions the reply leaves out are
     * absent from the map rather than false.
     */
    public Object2BooleanMap<String> resolvePermissions(IUser user, Collection<String> permissions)
            throws HyracksDataException {
        LOGGER.debug("checking {} for permission(s) {}", linkRef.getFullyQualifiedDisplayName(), permissions);
        ICbRemoteLinkDetails linkDetails = linkRef.getLinkDetails();
        StringEntity requestBody;
        try {
            // A collection ["a", "b"] becomes the body "a,b"; an empty collection gives an empty
            // body.
            requestBody = new StringEntity(String.join(",", permissions));
        } catch (UnsupportedEncodingException e) {
            // The encoding error from StringEntity is rethrown unchecked, so it does not become a
            // HyracksDataException.
            throw new IllegalArgumentException(e);
        }
        // The lambda runs once per host the helper tries, so the URI and request are rebuilt for
        // each hostname.
        JsonNode jsonResult = CbRemoteLinkHelper.remoteClusterExecution(linkRef, hostname -> {
            // The scheme follows the link's HTTPS setting, and no query parameters are added.
            URI uri = NsServerHelper.toUriSafe(hostname, "/pools/default/checkPermissions", linkDetails.isHttps(),
                    Collections.emptyList());
            RequestBuilder builder = RequestBuilder.create("POST").setUri(uri);
            // Every attempt reuses the same body entity; a StringEntity is repeatable, so a retry
            // can send it again.
            builder.setEntity(requestBody);
            HttpUriRequest permissionCheckRequest = builder.build();
            // Reads the whole response body into a string, logs it, then parses it as a JSON tree.
            ThrowingFunction<CloseableHttpResponse, JsonNode> responseProcessor = response -> {
                String stringResponse = EntityUtils.toString(response.getEntity());
                LOGGER.debug("response for {} check for permission {}: {}",
                        linkRef.getFullyQualifiedDisplayName(), permissions, stringResponse);
                return OBJECT_MAPPER.readTree(stringResponse);
            };
            return executeRemoteClusterRequest(linkRef, permissionCheckRequest, responseProcessor);
        }, "check permission", nsServerHelper);
        Object2BooleanMap<String> result = new Object2BooleanOpenHashMap<>();
        // Each field of the reply is copied with asBoolean. If the reply is not a JSON object it
        // has no fields, the map stays empty and isUserAllowed then throws.
        jsonResult.fields().forEachRemaining(field -> result.put(field.getKey(), field.getValue().asBoolean()));
        return result;
    }

    /**
     * Sends a request with this provider's HTTP client and no HTTP context, and returns whatever
     * the response processor builds.
     */
    private <V> V executeRemoteClusterRequest(ICbRemoteLinkReference linkRef, HttpUriRequest request,
            ThrowingFunction<CloseableHttpResponse, V> responseProcessor) throws HyracksDataException {
        return CbRemoteLinkHelper.execute(linkRef, remoteHttpClient, false, request, responseProcessor,
                (HttpContext) null);
    }
}
