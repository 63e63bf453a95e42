/*
 * Sends HTTP requests to a remote cluster on behalf of a link and turns the outcome into either a
 * handler result or an analytics exception. It also helps choose and probe the link's hosts. Every
 * public execute overload funnels into the encryption-based dispatcher. The dispatcher adds basic
 * auth where needed, picks a plain or HTTPS client, and hands off to the private executor, which
 * passes only status 200 to the caller's handler. remoteClusterExecution tries the link's active
 * hostnames in order and persists a new active hostname after failing over. Reachability probes,
 * working-hostname selection and per-service host:port collection all read the node and hostname
 * lists held in the same link details.
 */
package com.couchbase.analytics.auth;

import com.couchbase.analytics.bootstrap.IAlternateAddress;
import com.couchbase.analytics.bootstrap.IAlternateAddresses;
import com.couchbase.analytics.bootstrap.INodeExt;
import com.couchbase.analytics.bootstrap.NodeService;
import com.couchbase.analytics.bootstrap.NsServerHelper;
import com.couchbase.analytics.bootstrap.RemoteHttpClientProvider;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.eventlog.RemoteLinkTrustedCAsUpdatedEvent;
import com.couchbase.analytics.external.ICbRemoteLinkDetails;
import com.couchbase.analytics.external.ICbRemoteLinkDetails.Encryption;
import com.couchbase.analytics.external.ICbRemoteLinkReference;
import com.couchbase.analytics.external.IRemoteResponse;
import com.couchbase.analytics.external.RemoteResponse;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.util.HyracksFunction;
import com.fasterxml.jackson.core.JacksonException;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.RedirectException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IFormattedException;
import org.apache.hyracks.api.exceptions.IWarningCollector;
import org.apache.hyracks.api.exceptions.Warning;
import org.apache.hyracks.api.util.ExceptionUtils;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.hyracks.util.ThrowingConsumer;
import org.apache.hyracks.util.ThrowingFunction;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CbRemoteLinkHelper {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Response check used by the reachability probe: any status other than 200 becomes
     * LINK_AUTHENTICATION_FAILURE carrying the status line; it returns null only to satisfy the
     * Void result type.
     */
    private static final ThrowingFunction<IRemoteResponse, Void> SUCCESS_STATUS_RESPONSE_PROCESSOR = remoteResponse -> {
        StatusLine statusLine = remoteResponse.getResponse().getStatusLine();
        if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
            throw new AnalyticsHyracksException(ErrorCode.LINK_AUTHENTICATION_FAILURE,
                    "unexpected response: " + statusLine);
        }
        return null;
    };

    /**
     * All members are static; the constructor throws so that even a reflective instantiation
     * fails.
     */
    private CbRemoteLinkHelper() {
        throw new AssertionError("do not instantiate");
    }

    /**
     * Adapts a processor written against the raw HTTP response by casting getResponse(); if the
     * wrapped response is not a CloseableHttpResponse, the cast throws ClassCastException.
     */
    public static <V> ThrowingFunction<IRemoteResponse, V> fromResponseProcessor(
            ThrowingFunction<CloseableHttpResponse, V> responseProcessor) {
        return remoteResponse -> responseProcessor.process((CloseableHttpResponse) remoteResponse.getResponse());
    }

    /**
     * Uses the encryption configured on the link itself; the overloads below let callers override
     * it.
     */
    public static <R> R execute(ICbRemoteLinkReference linkRef, RemoteHttpClientProvider clientProvider,
            boolean streaming, HttpUriRequest request, ThrowingFunction<IRemoteResponse, R> responseHandler,
            HttpContext context) throws HyracksDataException {
        return execute(linkRef, clientProvider, streaming, request, responseHandler,
                linkRef.getLinkDetails().getEncryption(), context);
    }

    /**
     * Consumer variant: the consumer is wrapped as a function and then adapted to IRemoteResponse,
     * and the returned value is discarded.
     */
    public static void execute(ICbRemoteLinkReference linkRef, RemoteHttpClientProvider clientProvider,
            boolean streaming, HttpUriRequest request, ThrowingConsumer<CloseableHttpResponse> responseHandler,
            Encryption encryption, HttpContext context) throws HyracksDataException {
        execute(linkRef, clientProvider, streaming, request,
                fromResponseProcessor(ThrowingConsumer.asFunction(responseHandler)), encryption, context);
    }

    /**
     * Chooses the authentication style from the encryption mode: FULL goes over HTTPS, NONE over
     * the plain client with basic auth, and HALF through the SCRAM-SHA-512 exchange without a
     * basic auth header.
     */
    public static <R> R execute(ICbRemoteLinkReference linkRef, RemoteHttpClientProvider clientProvider,
            boolean streaming, HttpUriRequest request, ThrowingFunction<IRemoteResponse, R> responseHandler,
            Encryption encryption, HttpContext context) throws HyracksDataException {
        ICbRemoteLinkDetails linkDetails = linkRef.getLinkDetails();
        switch (encryption) {
            case FULL:
                // With a client certificate configured, no Authorization header is set, so
                // credentials come only from how the HTTPS client for this link is built.
                if (linkDetails.getClientCertificate() == null) {
                    Header authHeader = AuthorizationProvider.getBasicAuthHeader(linkDetails.getUsername(),
                            linkDetails.getPassword());
                    request.setHeader(authHeader);
                }
                return execute(clientProvider.getHttpsClient(linkRef, streaming), linkRef, request, responseHandler,
                        context);
            case NONE:
                // NONE always sets basic auth; setHeader replaces any existing Authorization
                // header on a reused request instead of adding a second one.
                Header authHeader = AuthorizationProvider.getBasicAuthHeader(linkDetails.getUsername(),
                        linkDetails.getPassword());
                request.setHeader(authHeader);
                return execute(clientProvider.getClient(streaming), linkRef, request, responseHandler, context);
            case HALF:
                return executeScramSha(clientProvider.getClient(streaming), linkRef, request, responseHandler, context);
            default:
                // Reached only by an Encryption constant not handled by the three cases above.
                throw new UnsupportedOperationException("nyi: EncryptionType=" + encryption);
        }
    }

    /**
     * Runs the request and maps the status code to an outcome: 200 calls the handler, 401 is an
     * unauthorized link user, 403 is forbidden, 404 is a missing endpoint, and any other status is
     * an authentication failure that carries the status line.
     */
    private static <R> R execute(CloseableHttpClient httpClient, ICbRemoteLinkReference linkRef,
            HttpUriRequest request, ThrowingFunction<IRemoteResponse, R> handler, HttpContext context)
            throws HyracksDataException {
        try {
            // The try-with-resources closes the response once the handler returns, so a handler
            // must read everything it needs from the body inside process.
            try (CloseableHttpResponse response = httpClient.execute(request, context)) {
                StatusLine statusLine = response.getStatusLine();
                switch (statusLine.getStatusCode()) {
                    case HttpStatus.SC_OK:
                        // Anything the handler throws passes through the catch chain below and may
                        // be re-coded there.
                        return handler.process(new RemoteResponse(request, response));
                    case HttpStatus.SC_UNAUTHORIZED:
                        throw new AnalyticsHyracksException(ErrorCode.LINK_UNAUTHORIZED_USER,
                                linkRef.getFullyQualifiedDisplayName());
                    case HttpStatus.SC_FORBIDDEN:
                        throw new AnalyticsHyracksException(ErrorCode.FORBIDDEN);
                    case HttpStatus.SC_NOT_FOUND:
                        LOGGER.debug("not found response on request for {}: {}", request.getURI(), statusLine);
                        throw new AnalyticsHyracksException(ErrorCode.LINK_ENDPOINT_NOT_FOUND, request.getURI(),
                                linkRef.getFullyQualifiedDisplayName());
                    default:
                        throw new AnalyticsHyracksException(ErrorCode.LINK_AUTHENTICATION_FAILURE,
                                "unexpected response: " + statusLine);
                }
            }
        } catch (InterruptedException e) {
            throw HyracksDataException.create(e);
        } catch (AnalyticsHyracksException e) {
            // Rethrown unchanged so that the status-based errors above are not re-wrapped by the
            // general Exception catch at the end.
            throw e;
        } catch (JacksonException e) {
            // JSON parsing failures inside the handler are reported as a malformed response with
            // the request path. This catch must come before the IOException catch, because Jackson
            // exceptions are IOExceptions.
            throw new AnalyticsHyracksException(ErrorCode.MALFORMED_REMOTE_RESPONSE, e,
                    linkRef.getFullyQualifiedDisplayName(), request.getURI().getPath());
        } catch (IOException e) {
            // When a redirect failure is at the root, its own message is reported; for any other
            // I/O error the immediate cause is reported, or the exception itself when it has no
            // cause.
            if (ExceptionUtils.getRootCause(e) instanceof RedirectException rde) {
                throw new AnalyticsHyracksException(ErrorCode.LINK_CANNOT_CONNECT_TO_HOST, rde,
                        NetworkUtil.toHostPort(URIUtils.extractHost(request.getURI())),
                        linkRef.getFullyQualifiedDisplayName(), rde.getMessage());
            }
            throw new AnalyticsHyracksException(ErrorCode.LINK_CANNOT_CONNECT_TO_HOST, e,
                    NetworkUtil.toHostPort(URIUtils.extractHost(request.getURI())),
                    linkRef.getFullyQualifiedDisplayName(),
                    String.valueOf(e.getCause() != null ? e.getCause() : e));
        } catch (Exception e) {
            // Any remaining exception, for example a runtime exception from the handler, is
            // reported as an authentication failure using its message.
            throw new AnalyticsHyracksException(ErrorCode.LINK_AUTHENTICATION_FAILURE, e,
                    ExceptionUtils.getMessageOrToString(e));
        }
    }

    /**
     * Used for HALF encryption; the SCRAM-SHA-512 exchange and the status handling are done by
     * CbRemoteLinkScramShaClient.
     */
    private static <R> R executeScramSha(CloseableHttpClient httpClient, ICbRemoteLinkReference linkRef,
            HttpUriRequest request, ThrowingFunction<IRemoteResponse, R> handler, HttpContext context)
            throws HyracksDataException {
        return CbRemoteLinkScramShaClient.executeScramShaRequest(ScramShaClient.Method.SCRAM_SHA_512, httpClient,
                linkRef, request, handler, context);
    }

    /**
     * Picks one exception to report. A LINK_UNAUTHORIZED_USER anywhere in the list wins and is
     * returned as is; otherwise the first exception is returned with all later ones attached as
     * suppressed. For example, [connect error, unauthorized] returns the unauthorized exception
     * alone, while [A, B, C] returns A with B and C suppressed. Note that this mutates A.
     */
    public static HyracksDataException consolidateCbRemoteLinkExceptions(List<HyracksDataException> exceptions) {
        if (exceptions.isEmpty()) {
            // An empty list means no attempt failed, which is a caller bug rather than a link
            // failure.
            throw new IllegalStateException("failed w/o any exceptions");
        }
        HyracksDataException firstEx = null;
        for (HyracksDataException hde : exceptions) {
            if (hde.matches(ErrorCode.LINK_UNAUTHORIZED_USER)) {
                return hde;
            } else if (firstEx == null) {
                firstEx = hde;
            } else {
                firstEx.addSuppressed(hde);
            }
        }
        return firstEx;
    }

    /**
     * Runs the action against each active hostname until one succeeds. A HyracksDataException from
     * one host moves on to the next, unless its code is non-retryable or the thread is
     * interrupted. When every attempt fails, the consolidated exception is thrown. If there are no
     * active hostnames, consolidation throws IllegalStateException. Other runtime exceptions from
     * the action are not caught here.
     */
    public static <T> T remoteClusterExecution(ICbRemoteLinkReference linkRef, HyracksFunction<String, T> action,
            String description, NsServerHelper nsServerHelper) throws HyracksDataException {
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
                // The active hostname is changed only when an earlier host failed first. Example:
                // the active host is h1 and the list is [h1, h2]; h1 fails and h2 succeeds, so h2
                // is stored and saved. If h2 succeeded without any prior failure, nothing would
                // change.
                if (!hostname.equals(linkDetails.getActiveHostname()) && !exceptions.isEmpty()) {
                    LOGGER.info(
                            "{}: updating active hostname to {}, as the previous active hostname ({}) failed with {}",
                            linkRef.getFullyQualifiedDisplayName(), hostname, linkDetails.getActiveHostname(),
                            String.valueOf(exceptions.get(0)));
                    linkDetails.setActiveHostname(hostname);
                    // Persists the changed link details so that later uses of this link start from
                    // the working host.
                    CBMetadataUtil.saveLinkDetails(linkRef, nsServerHelper);
                }
                return result;
            } catch (HyracksDataException e) {
                // These codes mean another host would give the same answer (auth, a missing
                // bucket, inconsistent link state, a missing endpoint), so the loop stops instead
                // of trying the rest.
                boolean nonRetryable = IFormattedException.matchesAny(e, ErrorCode.FORBIDDEN,
                        ErrorCode.UNAUTHORIZED_USER, ErrorCode.LINK_UNAUTHORIZED_USER,
                        ErrorCode.CB_BUCKET_DOES_NOT_EXIST, ErrorCode.INCONSISTENT_LINK_STATE,
                        ErrorCode.LINK_ENDPOINT_NOT_FOUND);
                LOGGER.warn("{}: failed {} against {}{}: {}", linkRef.getFullyQualifiedDisplayName(), description,
                        hostname, nonRetryable ? " (nonRetryable)" : "", e.toString());
                exceptions.add(e);
                // An interrupted thread also stops the failover loop, so a cancelled operation
                // doesn't keep contacting more hosts.
                if (nonRetryable || Thread.currentThread().isInterrupted()) {
                    break;
                }
            }
        }
        HyracksDataException finalEx = consolidateCbRemoteLinkExceptions(exceptions);
        // A real failure is logged as a warning with the consolidated exception; an
        // interrupt-driven abort is logged only at debug level.
        if (!Thread.currentThread().isInterrupted()) {
            LOGGER.warn("{}: failed to complete {}", linkRef.getFullyQualifiedDisplayName(), description, finalEx);
        } else {
            LOGGER.debug("{}: aborting {} due to interrupt", linkRef.getFullyQualifiedDisplayName(), description,
                    finalEx);
        }
        throw finalEx;
    }

    /**
     * Single-attempt variant for callers that fan out over hosts themselves. It never throws for
     * an Exception: on failure it appends a HyracksDataException to the caller's list, optionally
     * warns with the root cause message, and returns empty. On success it returns the hostname
     * paired with the result, so the caller knows which host answered.
     */
    public static <V> Optional<Pair<String, V>> remoteClusterSingleHostExecution(ICbRemoteLinkReference linkRef,
            HyracksFunction<String, V> action, String description, String hostname,
            List<HyracksDataException> exceptions, IWarningCollector warningCollector) {
        try {
            LOGGER.debug("{}: attempting {} against {})", linkRef.getFullyQualifiedDisplayName(), description, hostname);
            V result = action.process(hostname);
            LOGGER.debug("{}: successfully executed {} against {}", linkRef.getFullyQualifiedDisplayName(), description,
                    hostname);
            return Optional.of(Pair.of(hostname, result));
        } catch (Exception e) {
            LOGGER.warn("{}: failed {} against {}: {}", linkRef.getFullyQualifiedDisplayName(), description, hostname,
                    e.toString());
            exceptions.add(HyracksDataException.create(e));
            if (warningCollector.shouldWarn()) {
                Throwable root = ExceptionUtils.getRootCause(e);
                warningCollector
                        .warn(Warning.of(null, ErrorCode.LINK_CANNOT_CONNECT_TO_REMOTE_LINK_SERVICE, hostname,
                                linkRef.getFullyQualifiedDisplayName(), ExceptionUtils.getMessageOrToString(root)));
            }
            return Optional.empty();
        }
    }

    /**
     * Probes every management hostname concurrently on the given executor and returns those whose
     * probe failed. Each probe catches its own exception, so its future yields either empty
     * (reachable) or the hostname. Results are gathered in the same order as the hostnames.
     */
    public static List<String> getNonReachableHostnames(ICbRemoteLinkReference linkRef,
            RemoteHttpClientProvider clientProvider, ExecutorService executor) {
        ICbRemoteLinkDetails linkDetails = linkRef.getLinkDetails();
        // HTTPS links use the SSL management port list and other links use the plain one.
        NodeService nodeService = linkDetails.isHttps() ? NodeService.MGMT_SSL : NodeService.MGMT;
        List<String> nonReachableHostnames = new ArrayList<>();
        // collect(toList()) submits every probe before the first get(), so the probes run in
        // parallel instead of one after another.
        for (Future<Optional<String>> future : linkDetails.getActiveHostnamesForService(nodeService).stream()
                .map(hostname -> executor.submit(() -> {
                    try {
                        assertHostnameReachable(linkRef, hostname, clientProvider);
                        // reachable
                        return Optional.empty();
                    } catch (Exception e1) {
                        // unreachable
                        return Optional.of(hostname);
                    }
                })).collect(Collectors.toList())) {
            try {
                future.get().ifPresent(nonReachableHostnames::add);
            } catch (Exception e) {
                // Because each probe handles its own failures, get() fails only through
                // interruption or an unexpected task error, and that is rethrown unchecked.
                throw new IllegalStateException("Unexpected exception", e);
            }
        }
        return nonReachableHostnames;
    }

    /**
     * Declares a host reachable when a GET of the node services endpoint returns 200 under the
     * link's encryption mode; any failure is logged and rethrown to the caller.
     */
    private static void assertHostnameReachable(ICbRemoteLinkReference linkRef, String hostname,
            RemoteHttpClientProvider clientProvider) throws HyracksDataException {
        LOGGER.debug("{}: checking if {} is reachable on node services", linkRef.getFullyQualifiedDisplayName(),
                hostname);
        String path = "/pools/default/nodeServices";
        Encryption encryption = linkRef.getLinkDetails().getEncryption();
        // The URI scheme is HTTPS only for FULL encryption; HALF and NONE use plain HTTP.
        URI uri = NsServerHelper.toUriSafe(hostname, path, encryption == Encryption.FULL, Collections.emptyList());
        try {
            HttpGet request = new HttpGet(uri);
            // Non-streaming client, no HTTP context, and a handler that only checks the status.
            execute(linkRef, clientProvider, false, request, SUCCESS_STATUS_RESPONSE_PROCESSOR, encryption, null);
        } catch (HyracksDataException e) {
            LOGGER.warn("{}: failed to reach hostname {} on node services. Encountered: {}",
                    linkRef.getFullyQualifiedDisplayName(), hostname, e.toString());
            throw e;
        }
    }

    /**
     * Returns the first management hostname, in iteration order, that is not in the unreachable
     * list. Example: hostnames [a, b, c] with [a] unreachable returns b. An empty hostname list
     * and a fully unreachable list each fail with LINK_AUTHENTICATION_FAILURE, with different
     * messages.
     */
    public static String getWorkingHostName(ICbRemoteLinkReference linkRef, List<String> nonReachableHostnames)
            throws HyracksDataException {
        ICbRemoteLinkDetails linkDetails = linkRef.getLinkDetails();
        NodeService nodeService = linkDetails.isHttps() ? NodeService.MGMT_SSL : NodeService.MGMT;

        Iterator<String> newHostnamesIterator = linkDetails.getActiveHostnamesForService(nodeService).iterator();

        if (newHostnamesIterator.hasNext()) {
            // Fetch the first hostname
            String newActiveHostname = newHostnamesIterator.next();

            // Find a reachable hostname
            while (nonReachableHostnames.contains(newActiveHostname)) {
                if (newHostnamesIterator.hasNext()) {
                    newActiveHostname = newHostnamesIterator.next();
                } else {
                    // No reachable hostname was found
                    throw new AnalyticsHyracksException(ErrorCode.LINK_AUTHENTICATION_FAILURE,
                            "no reachable hostnames");
                }
            }
            return newActiveHostname;
        } else {
            // No hostname was found
            throw new AnalyticsHyracksException(ErrorCode.LINK_AUTHENTICATION_FAILURE, "no hostnames found");
        }
    }

    // true if the host part of the given hostname matches the external alternate address of any node
    public static boolean isExternalAddress(String hostname, List<INodeExt> nodes) {
        // Nodes with no alternate addresses, or with no external entry, are skipped rather than
        // treated as non-matching errors.
        for (INodeExt nodeExt : nodes) {
            IAlternateAddresses alternateAddresses = nodeExt.getAlternateAddresses();
            if (alternateAddresses != null && alternateAddresses.getExternal() != null) {
                IAlternateAddress external = alternateAddresses.getExternal();
                // The port is stripped from the given hostname (default -1 when it has none), so
                // only the host part is compared; "host:8091" matches an external hostname "host".
                Pair<String, Integer> hostPort = NetworkUtil.extractHostPort(hostname, -1);
                // The comparison is exact and case-sensitive string equality.
                if (external.getHostname().equals(hostPort.getLeft())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the host:port set for one service, taking either the external alternate addresses or
     * the regular node addresses. Nodes that do not offer the service give null and are dropped,
     * and the set removes duplicates; when no node qualifies, the result is empty.
     */
    public static Set<String> collectActiveHostnamesForService(ICbRemoteLinkDetails linkDetails, NodeService service,
            boolean external) {
        return linkDetails.getNodes().stream()
                .map(node -> activeHostnameForService(node, linkDetails, service, external)).filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * In external mode there is no fallback to the internal address. A node without an external
     * hostname or without an external port for this service gives null. Example: an external host
     * "e1" with port 18091 for the service gives "e1:18091".
     */
    private static String activeHostnameForService(INodeExt nodeExt, ICbRemoteLinkDetails linkDetails,
            NodeService service, boolean external) {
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
            // Internal mode takes the service port from the node's services map and uses the node
            // hostname, or the bootstrap host when the node reports no hostname.
            return NetworkUtil.toHostPort(getEffectiveHostname(nodeExt, linkDetails), nodeExt.getServices().get(service));
        }
        return null;
    }

    // falls back to the host of the bootstrap hostname when the node reports no hostname
    private static String getEffectiveHostname(INodeExt nodeExt, ICbRemoteLinkDetails linkDetails) {
        String hostname = nodeExt.getHostname();
        // Only the host part of the bootstrap hostname is kept; the extracted port (default -1) is
        // discarded.
        return hostname != null ? hostname : NetworkUtil.extractHostPort(linkDetails.getBootstrapHostname(), -1).getLeft();
    }

    /**
     * Records the trusted-CAs version from the "v" query parameter of the URI. A null URI, a
     * non-HTTPS link, or a missing parameter all store -1. A non-numeric value makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static void processTrustedCAsURI(String trustedCAsURI, ICbRemoteLinkReference linkRef,
            NsServerHelper nsServerHelper) {
        String versionStr = trustedCAsURI != null && linkRef.getLinkDetails().isHttps()
                ? HttpUtil.extractQueryParameter(trustedCAsURI, "v").orElse(null) : null;
        int version = versionStr == null ? -1 : Integer.parseInt(versionStr);
        // setTrustedCAsURIVersion returns the previous version, which is what decides whether an
        // event is logged.
        int oldVersion = linkRef.getLinkDetails().setTrustedCAsURIVersion(version);
        // No event when the old version was -1 (unknown), so the first recording stays silent.
        // Example: an old version of 2 and "...?v=3" logs an update from 2 to 3, and going from 3
        // to -1 also logs one.
        if (oldVersion != -1 && oldVersion != version) {
            // the trusted CAs version changed; record an event
            nsServerHelper.getEventLogger().offer(RemoteLinkTrustedCAsUpdatedEvent.of(linkRef.getDataverseName(),
                    linkRef.getLinkName(), oldVersion, version));
        }
    }
}
