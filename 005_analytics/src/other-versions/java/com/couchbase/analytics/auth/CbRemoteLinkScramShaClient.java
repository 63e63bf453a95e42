/*
 * Runs one HTTP request against a remote link's cluster using a SCRAM-SHA handshake carried in
 * HTTP headers. The same caller-supplied request object is sent up to twice. First it goes out
 * with the client-first message in the Authorization header. If the server answers with a
 * challenge, the header is swapped for the client-final message and the request is sent again. The
 * calls must run in the order prepareStartRequest, executeStartRequest, prepareFinalRequest,
 * executeFinalRequest, because each step relies on handshake state and the startScramHeader field
 * left by the step before it.
 */
package com.couchbase.analytics.auth;

import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.external.ICbRemoteLinkReference;
import com.couchbase.analytics.external.ILinkReference;
import com.couchbase.analytics.util.NullableOptional;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.hyracks.util.ThrowingFunction;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CbRemoteLinkScramShaClient extends ScramShaClient {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String AUTHENTICATION_INFO = "Authentication-Info";
    private final CloseableHttpClient httpClient;
    private final ICbRemoteLinkReference linkRef;
    private final HttpUriRequest request;

    /**
     * Remembered so prepareFinalRequest can remove exactly this header before adding the final
     * one; it is null until prepareStartRequest runs.
     */
    private BasicHeader startScramHeader;

    /**
     * Entry point and the only way to build a client. The handler sees exactly one response: the
     * start response if the server accepted the request without a challenge, otherwise the final
     * response, and only after the handshake checks pass.
     */
    public static <R> R executeScramShaRequest(Method method, CloseableHttpClient httpClient,
            ICbRemoteLinkReference linkRef, HttpUriRequest request,
            ThrowingFunction<CloseableHttpResponse, R> handler, HttpContext context) throws HyracksDataException {
        CbRemoteLinkScramShaClient client = new CbRemoteLinkScramShaClient(method, httpClient, linkRef, request);
        client.prepareStartRequest();
        NullableOptional<R> result = client.executeStartRequest(handler, context);
        // A present result means the start response was 200, 201 or 202, so no second round trip
        // is made.
        if (result.isPresent()) {
            LOGGER.debug("SCRAM-SHA request to {} was serviced w/o authentication", request);
            return result.get();
        }
        // Reached only after handleStartResponse consumed a SCRAM challenge, which the
        // client-final message needs.
        client.prepareFinalRequest();
        return client.executeFinalRequest(handler, context);
    }

    private CbRemoteLinkScramShaClient(Method method, CloseableHttpClient httpClient, ICbRemoteLinkReference linkRef,
            HttpUriRequest request) {
        super(method);
        this.httpClient = httpClient;
        this.linkRef = linkRef;
        this.request = request;
    }

    private void prepareStartRequest() {
        // The client-first message carries only the username; the password is used only in the
        // final round.
        String encodedMessage = encodeMessage(getClientFirstMessage(linkRef.getLinkDetails().getUsername()));
        startScramHeader = new BasicHeader(HttpHeaders.AUTHORIZATION, encodedMessage);
        // setHeader overwrites any Authorization header already on the caller's request.
        request.setHeader(startScramHeader);
    }

    private <R> NullableOptional<R> executeStartRequest(ThrowingFunction<CloseableHttpResponse, R> handler,
            HttpContext context) throws HyracksDataException {
        // The response is closed by try-with-resources once the handler returns, so the handler
        // must read everything it needs inside process.
        try (CloseableHttpResponse response = httpClient.execute(request, context)) {
            if (handleStartResponse(response)) {
                return NullableOptional.of(handler.process(response));
            }
            return NullableOptional.empty();
        } catch (HyracksDataException e) {
            // Rethrown unchanged so the broader Exception clause below does not wrap it a second
            // time.
            throw e;
        } catch (IOException e) {
            // catching for a bare connection error here
            throw new AnalyticsHyracksException(ErrorCode.LINK_CANNOT_CONNECT_TO_HOST,
                    NetworkUtil.toHostPort(URIUtils.extractHost(request.getURI())),
                    linkRef.getFullyQualifiedDisplayName(),
                    String.valueOf(e.getCause() != null ? e.getCause() : e));
        } catch (Exception e) {
            // Any other failure, including one raised by the handler, is wrapped as a
            // HyracksDataException.
            throw HyracksDataException.create(e);
        }
    }

    /**
     * Returns true when the server handled the request outright, and false after a SCRAM challenge
     * has been processed. Every other status ends in an exception.
     */
    private boolean handleStartResponse(HttpResponse response) throws AnalyticsHyracksException {
        StatusLine statusLine = response.getStatusLine();
        switch (statusLine.getStatusCode()) {
            case HttpStatus.SC_UNAUTHORIZED:
                // this is the expected case (server will challenge with SCRAM-SHA "WWW-Authenticate" response header)
                Header[] authHeaders = response.getHeaders(HttpHeaders.WWW_AUTHENTICATE);
                // Exactly one challenge header is required; zero or two or more cannot be turned
                // into a single server-first message.
                if (authHeaders.length != 1) {
                    LOGGER.error("missing (or extra) {} header(s) on SCRAM-SHA start response: {}",
                            HttpHeaders.WWW_AUTHENTICATE, response);
                    throw new AnalyticsHyracksException(ErrorCode.LINK_AUTHENTICATION_FAILURE, "unexpected response");
                }
                String authHeaderValue = authHeaders[0].getValue();
                // A Basic challenge means the server did not offer SCRAM for this user, so it is
                // reported as an unauthorized link user, not a protocol error.
                if (authHeaderValue.startsWith("Basic ")) {
                    // we did not send basic auth to cluster on first challenge
                    throw new AnalyticsHyracksException(ErrorCode.LINK_UNAUTHORIZED_USER,
                            linkRef.getFullyQualifiedDisplayName());
                } else {
                    // Per the SCRAM standard, the server-first message supplies the nonce, salt
                    // and iteration count that the client-final message is computed from.
                    processServerFirstMessage(authHeaderValue);
                    return false;
                }
            case HttpStatus.SC_OK:
            case HttpStatus.SC_ACCEPTED:
            case HttpStatus.SC_CREATED:
                return true;
            // A 404 gets its own error naming the URI, so a wrong endpoint is told apart from an
            // authentication failure.
            case HttpStatus.SC_NOT_FOUND:
                LOGGER.error("unexpected response from SCRAM-SHA start request for {}: {}", request.getURI(),
                        statusLine);
                throw new AnalyticsHyracksException(ErrorCode.LINK_ENDPOINT_NOT_FOUND,
                        request.getURI(), linkRef.getFullyQualifiedDisplayName());
            default:
                LOGGER.error("unexpected response from SCRAM-SHA start request for {}: {}", request.getURI(),
                        statusLine);
                throw new AnalyticsHyracksException(ErrorCode.LINK_AUTHENTICATION_FAILURE,
                        "unexpected response on SCRAM-SHA start request");
        }
    }

    private void prepareFinalRequest() {
        String encodedMessage = encodeMessage(getClientFinalMessage(linkRef.getLinkDetails().getPassword()));
        // Removing the start header before setting the new one leaves exactly one Authorization
        // header on the resent request.
        request.removeHeader(startScramHeader);
        request.setHeader(new BasicHeader(HttpHeaders.AUTHORIZATION, encodedMessage));
    }

    private <R> R executeFinalRequest(ThrowingFunction<CloseableHttpResponse, R> handler, HttpContext context)
            throws HyracksDataException {
        try (CloseableHttpResponse response = httpClient.execute(request, context)) {
            // Throws on any non-200 status or a bad server-final message, so the handler never
            // sees an unverified response.
            handleFinalResponse(response, linkRef);
            return handler.process(response);
        } catch (HyracksDataException e) {
            throw e;
        } catch (IOException e) {
            // catching for a bare connection error here
            throw new AnalyticsHyracksException(ErrorCode.LINK_CANNOT_CONNECT_TO_HOST,
                    NetworkUtil.toHostPort(URIUtils.extractHost(request.getURI())),
                    linkRef.getFullyQualifiedDisplayName(),
                    String.valueOf(e.getCause() != null ? e.getCause() : e));
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
    }

    /**
     * The linkRef parameter shadows the field; the only caller passes the field itself.
     */
    private void handleFinalResponse(HttpResponse response, ILinkReference linkRef) throws HyracksDataException {
        switch (response.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_OK:
                Header[] authInfoHeaders = response.getHeaders(AUTHENTICATION_INFO);
                // Success requires exactly one Authentication-Info header, because that header
                // carries the server-final message.
                if (authInfoHeaders.length != 1) {
                    LOGGER.error("missing (or extra) " + AUTHENTICATION_INFO + " header(s) on SCRAM-SHA final response: "
                            + "{}", response);
                    throw new AnalyticsHyracksException(ErrorCode.LINK_AUTHENTICATION_FAILURE, "unexpected response");
                }
                // Checks the server-final message against the handshake state built in the earlier
                // steps.
                processServerFinalMessage(authInfoHeaders[0].getValue());
                break;
            case HttpStatus.SC_UNAUTHORIZED:
                throw new AnalyticsHyracksException(ErrorCode.LINK_UNAUTHORIZED_USER,
                        linkRef.getFullyQualifiedDisplayName());
            // 401 means the credentials were rejected, while 403 means the user authenticated but
            // lacks access; the two map to different error codes.
            case HttpStatus.SC_FORBIDDEN:
                throw new AnalyticsHyracksException(ErrorCode.FORBIDDEN);
            default:
                throw new AnalyticsHyracksException(ErrorCode.LINK_AUTHENTICATION_FAILURE,
                        "unexpected response on SCRAM-SHA final request: " + response.getStatusLine());
        }
    }
}
