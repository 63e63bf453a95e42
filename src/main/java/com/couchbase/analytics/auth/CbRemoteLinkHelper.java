/*
 * Sends HTTP requests to a remote cluster reached through a link and picks the authentication from
 * the link's encryption level. FULL uses the HTTPS client and adds a Basic header only when no
 * client certificate is set. NONE uses the plain client with a Basic header. HALF hands the
 * request to a SCRAM-SHA-512 exchange. Status codes are mapped to link error codes, and only a 200
 * response reaches the caller's handler. remoteClusterExecution retries an action across the
 * link's active hostnames and saves a new active hostname when a fallback succeeds, while the
 * remaining helpers build host:port strings for a service from the node descriptions.
 */
package com.couchbase.analytics.auth;

import com.couchbase.analytics.bootstrap.HttpClientProvider;
import com.couchbase.analytics.bootstrap.IAlternateAddress;
import com.couchbase.analytics.bootstrap.IAlternateAddresses;
import com.couchbase.analytics.bootstrap.INodeExt;
import com.couchbase.analytics.bootstrap.NodeService;
import com.couchbase.analytics.bootstrap.NsServerHelper;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.external.ICbRemoteLinkDetails;
import com.couchbase.analytics.external.ICbRemoteLinkReference;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.util.HyracksFunction;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.hyracks.util.ThrowingConsumer;
import org.apache.hyracks.util.ThrowingFunction;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CbRemoteLinkHelper {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Throwing here means even a reflective call cannot create an instance of this static-only
     * class.
     */
    private CbRemoteLinkHelper() {
        throw new AssertionError("do not instantiate");
    }

    /**
     * Takes the encryption level from the link's own details, so callers only choose the client
     * mode and the handler.
     */
    public static <R> R execute(ICbRemoteLinkReference linkRef, HttpClientProvider clientProvider, boolean streaming,
            HttpUriRequest request, ThrowingFunction<CloseableHttpResponse, R> responseHandler,
            HttpContext context) throws HyracksDataException {
        return execute(linkRef, clientProvider, streaming, request, responseHandler,
                linkRef.getLinkDetails().getEncryption(), context);
    }

    /**
     * Wraps the consumer as a function so the same switch is reused; the function's result is
     * discarded.
     */
    public static void execute(ICbRemoteLinkReference linkRef, HttpClientProvider clientProvider, boolean streaming,
            HttpUriRequest request, ThrowingConsumer<CloseableHttpResponse> responseHandler,
            ICbRemoteLinkDetails.Encryption encryption, HttpContext context) throws HyracksDataException {
        execute(linkRef, clientProvider, streaming, request, ThrowingConsumer.asFunction(responseHandler), encryption,
                context);
    }

    public static <R> R execute(ICbRemoteLinkReference linkRef, HttpClientProvider clientProvider, boolean streaming,
            HttpUriRequest request, ThrowingFunction<CloseableHttpResponse, R> responseHandler,
            ICbRemoteLinkDetails.Encryption encryption, HttpContext context) throws HyracksDataException {
        ICbRemoteLinkDetails linkDetails = linkRef.getLinkDetails();
        // Each branch mutates the caller's request; setHeader replaces any Authorization header
        // that is already on it.
        switch (encryption) {
            case FULL:
                // With a client certificate configured, no Authorization header is added to the
                // request at all.
                if (linkDetails.getClientCertificate() == null) {
                    // add the basic auth header as we are using a username/password
                    BasicHeader authHeader =
                            getBasicAuthHeader(linkDetails.getUsername(), linkDetails.getPassword());
                    request.setHeader(authHeader);
                }
                return execute(clientProvider.getHttpsClient(linkRef, streaming), linkRef, request, responseHandler,
                        context);
            case NONE:
                BasicHeader authHeader = getBasicAuthHeader(linkDetails.getUsername(), linkDetails.getPassword());
                request.setHeader(authHeader);
                return execute(clientProvider.getClient(streaming), linkRef, request, responseHandler, context);
            case HALF:
                return executeScramSha(clientProvider.getClient(streaming), linkRef, request, responseHandler, context);
            // Any encryption value outside these three cases fails fast instead of sending an
            // unauthenticated request.
            default:
                throw new UnsupportedOperationException("nyi: EncryptionType=" + encryption);
        }
    }

    /**
     * The response is closed by try-with-resources as soon as the handler returns, so the handler
     * must read everything it needs before returning.
     */
    private static <R> R execute(CloseableHttpClient httpClient, ICbRemoteLinkReference linkRef,
            HttpUriRequest request, ThrowingFunction<CloseableHttpResponse, R> handler,
            HttpContext context) throws HyracksDataException {
        try (CloseableHttpResponse response = httpClient.execute(request, context)) {
            StatusLine statusLine = response.getStatusLine();
            switch (statusLine.getStatusCode()) {
                // Only 200 counts as success here; 201 or 202 fall to the default branch and are
                // reported as an authentication failure.
                case 200:
                    return handler.process(response);
                case 401:
                    throw new AnalyticsHyracksException(ErrorCode.LINK_UNAUTHORIZED_USER,
                            linkRef.getFullyQualifiedDisplayName());
                case 403:
                    throw new AnalyticsHyracksException(ErrorCode.FORBIDDEN);
                case 404:
                    LOGGER.debug("not found response on request for {}: {}", request.getURI(), statusLine);
                    throw new AnalyticsHyracksException(ErrorCode.LINK_ENDPOINT_NOT_FOUND, request.getURI(),
                            linkRef.getFullyQualifiedDisplayName());
                default:
                    throw new AnalyticsHyracksException(ErrorCode.LINK_AUTHENTICATION_FAILURE,
                            "unexpected response: " + statusLine);
            }
        } catch (AnalyticsHyracksException e) {
            throw e;
        } catch (IOException e) {
            // Connection problems are reported with the request's host:port, and with the
            // underlying cause when the IOException carries one.
            throw new AnalyticsHyracksException(ErrorCode.LINK_CANNOT_CONNECT_TO_HOST,
                    NetworkUtil.toHostPort(URIUtils.extractHost(request.getURI())),
                    linkRef.getFullyQualifiedDisplayName(),
                    String.valueOf(e.getCause() != null ? e.getCause() : e));
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
    }

    private static <R> R executeScramSha(CloseableHttpClient httpClient, ICbRemoteLinkReference linkRef,
            HttpUriRequest request, ThrowingFunction<CloseableHttpResponse, R> responseHandler,
            HttpContext context) throws HyracksDataException {
        return CbRemoteLinkScramShaClient.executeScramShaRequest(ScramShaClient.Method.SCRAM_SHA_512, httpClient,
                linkRef, request, responseHandler, context);
    }

    /**
     * Encodes "username:password" as UTF-8 and then Base64; for example, username u and password p
     * give "u:p", which is sent as "Basic dTpw". A null username or password becomes the text
     * "null" through string concatenation.
     */
    public static BasicHeader getBasicAuthHeader(String username, String password) {
        byte[] byteEncodedCred = Base64.encodeBase64((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        String encodedCred = new String(byteEncodedCred, StandardCharsets.UTF_8);
        return new BasicHeader("Authorization", "Basic " + encodedCred);
    }

    /**
     * An empty list is treated as a broken state rather than a success, which happens if the link
     * had no active hostnames to try.
     */
    private static HyracksDataException consolidateCbRemoteLinkExceptions(List<HyracksDataException> exceptions) {
        if (exceptions.isEmpty()) {
            throw new IllegalStateException("failed w/o any exceptions");
        }
        HyracksDataException firstEx = null;
        // For [notFound, unauthorized] the unauthorized error is returned at once; for [A, B] the
        // result is A with B attached as suppressed, and suppressed entries added before an
        // unauthorized match stay on the first exception only.
        for (HyracksDataException hde : exceptions) {
            // if any attempt failed due to unauthorized user exception, give that priority as the final exception
            if (hde.matches(ErrorCode.LINK_UNAUTHORIZED_USER)) {
                return hde;
            }
            if (firstEx == null) {
                firstEx = hde;
            } else {
                firstEx.addSuppressed(hde);
            }
        }
        return firstEx;
    }

    /**
     * Tries the action against each active hostname in the order the link details give them and
     * returns the first success. Only HyracksDataException is caught, so any other exception
     * escapes at once without trying the remaining hosts.
     */
    public static <T> T remoteClusterExecution(ICbRemoteLinkReference linkRef,
            HyracksFunction<String, T> action, String description, NsServerHelper nsServerHelper)
            throws HyracksDataException {
        ICbRemoteLinkDetails linkDetails = linkRef.getLinkDetails();
        List<HyracksDataException> exceptions = new ArrayList<>();
        LOGGER.debug("{}: attempting {}", linkRef.getFullyQualifiedDisplayName(), description);
        for (String hostname : linkDetails.getActiveHostnames()) {
            try {
                LOGGER.debug("{}: attempting {} against {})", linkRef.getFullyQualifiedDisplayName(), description,
                        hostname);
                T result = action.process(hostname);
                LOGGER.debug("{}: successfully executed {} against {}", linkRef.getFullyQualifiedDisplayName(),
                        description, hostname);
                // The active hostname is rewritten and persisted only when a fallback host
                // succeeded after an earlier failure. For example, with hosts [a, b], where a
                // fails and b succeeds, b becomes active and is saved; a first-try success saves
                // nothing.
                if (!hostname.equals(linkDetails.getActiveHostname()) && !exceptions.isEmpty()) {
                    LOGGER.info(
                            "{}: updating active hostname to {}, as the previous active hostname ({}) failed with {}",
                            linkRef.getFullyQualifiedDisplayName(), hostname, linkDetails.getActiveHostname(),
                            exceptions.get(0));
                    linkDetails.setActiveHostname(hostname);
                    CBMetadataUtil.saveLinkDetails(linkRef, nsServerHelper);
                }
                return result;
            } catch (HyracksDataException e) {
                LOGGER.debug("{}: failed {} against {}: {}", linkRef.getFullyQualifiedDisplayName(), description,
                        hostname, e.toString());
                exceptions.add(e);
                // An interrupt stops the retries after the current failure, and the errors
                // collected so far still produce the thrown exception.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
            }
        }
        HyracksDataException finalEx = consolidateCbRemoteLinkExceptions(exceptions);
        if (!Thread.currentThread().isInterrupted()) {
            LOGGER.debug("{}: failed to complete {}", linkRef.getFullyQualifiedDisplayName(), description, finalEx);
        } else {
            LOGGER.debug("{}: aborting {} due to interrupt", linkRef.getFullyQualifiedDisplayName(), description,
                    finalEx);
        }
        throw finalEx;
    }

    /**
     * Removes any port from the hostname (-1 when none is given) and compares only the host part
     * against each node's external alternate hostname. It returns true on the first match, and
     * false for an empty node list.
     */
    public static boolean isExternalAddress(String hostname, List<INodeExt> nodes) {
        for (INodeExt nodeExt : nodes) {
            IAlternateAddresses alternateAddresses = nodeExt.getAlternateAddresses();
            if (alternateAddresses != null && alternateAddresses.getExternal() != null) {
                IAlternateAddress external = alternateAddresses.getExternal();
                Pair<String, Integer> hostPort = NetworkUtil.extractHostPort(hostname, -1);
                if (external.getHostname().equals(hostPort.getLeft())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Nodes that lack the service map to null and are filtered out; the set collapses nodes that
     * share the same host:port.
     */
    public static Set<String> collectActiveHostnamesForService(ICbRemoteLinkDetails linkDetails, NodeService service,
            boolean external) {
        return linkDetails.getNodes().stream()
                .map(node -> activeHostnameForService(node, linkDetails, service, external)).filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    private static String activeHostnameForService(INodeExt nodeExt, ICbRemoteLinkDetails linkDetails,
            NodeService service, boolean external) {
        // In external mode a node without an external address, or without a port for the service,
        // yields null; it never falls back to the internal address.
        if (external) {
            IAlternateAddresses alternateAddresses = nodeExt.getAlternateAddresses();
            if (alternateAddresses != null && alternateAddresses.getExternal() != null) {
                Map<NodeService, Integer> altPorts = nodeExt.getAlternateAddresses().getExternal().getPorts();
                String altHostname = nodeExt.getAlternateAddresses().getExternal().getHostname();
                if (altHostname != null && altPorts.containsKey(service)) {
                    return NetworkUtil.toHostPort(altHostname, altPorts.get(service));
                }
            }
        } else if (nodeExt.getServices().containsKey(service)) {
            return NetworkUtil.toHostPort(getEffectiveHostname(nodeExt, linkDetails),
                    nodeExt.getServices().get(service));
        }
        return null;
    }

    /**
     * Falls back to the host part of the bootstrap hostname when the node reports none; for
     * example, "host1:8091" gives "host1".
     */
    private static String getEffectiveHostname(INodeExt nodeExt, ICbRemoteLinkDetails linkDetails) {
        String hostname = nodeExt.getHostname();
        return hostname != null ? hostname
                : NetworkUtil.extractHostPort(linkDetails.getBootstrapHostname(), -1).getLeft();
    }

}
