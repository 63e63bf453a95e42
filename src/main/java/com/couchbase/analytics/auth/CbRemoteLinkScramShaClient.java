/*
 * Runs one HTTP request through a two-round SCRAM-SHA exchange for a remote link. The request is
 * first sent with the client-first message built from the username. A 2xx reply returns the
 * handler's result at once, while a 401 carrying a SCRAM challenge is fed to
 * processServerFirstMessage. The same request object then has its header swapped for the
 * client-final message built from the password and is sent again. A final 200 must carry exactly
 * one Authentication-Info header, which is checked before the handler runs, so the prepare and
 * execute steps must run in that order on one instance.
 */
package com.couchbase.analytics.auth;

import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.external.ICbRemoteLinkReference;
import com.couchbase.analytics.external.ILinkReference;
import com.couchbase.analytics.util.NullableOptional;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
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
     * Kept so prepareFinalRequest can remove this exact header instance before it adds the final
     * one.
     */
    private BasicHeader startScramHeader;

    /**
     * NullableOptional separates "served without authentication" from a handler that legitimately
     * returned null, so a null result does not trigger a second round.
     */
    public static <R> R executeScramShaRequest(ScramShaClient.Method method, CloseableHttpClient httpClient,
            ICbRemoteLinkReference linkRef, HttpUriRequest request,
            ThrowingFunction<CloseableHttpResponse, R> handler, HttpContext context)
            throws HyracksDataException {
        // Each call builds a new instance, so the first and final messages of one exchange are
        // produced on the same object.
        CbRemoteLinkScramShaClient client = new CbRemoteLinkScramShaClient(method, httpClient, linkRef, request);
        client.prepareStartRequest();
        NullableOptional<R> result = client.executeStartRequest(handler, context);
        if (result.isPresent()) {
            LOGGER.debug("SCRAM-SHA request to {} was serviced w/o authentication", request);
            return result.get();
        }
        client.prepareFinalRequest();
        return client.executeFinalRequest(handler, context);
    }

    private CbRemoteLinkScramShaClient(ScramShaClient.Method method, CloseableHttpClient httpClient,
            ICbRemoteLinkReference linkRef, HttpUriRequest request) {
        super(method);
        this.httpClient = httpClient;
        this.linkRef = linkRef;
        this.request = request;
    }

    private void prepareStartRequest() {
        // The first round sends only the username; the password is used only for the final
        // message.
        String encodedMessage = encodeMessage(getClientFirstMessage(linkRef.getLinkDetails().getUsername()));
        this.startScramHeader = new BasicHeader("Authorization", encodedMessage);
        request.setHeader(startScramHeader);
    }

    /**
     * The handler runs only when the start response is already a success; the response is closed
     * afterwards in every case.
     */
    private <R> NullableOptional<R> executeStartRequest(
            ThrowingFunction<CloseableHttpResponse, R> handler,
            HttpContext context) throws HyracksDataException {
        try (CloseableHttpResponse response = httpClient.execute(request, context)) {
            if (handleStartResponse(response)) {
                return NullableOptional.of(handler.process(response));
            }
            return NullableOptional.empty();
        } catch (HyracksDataException e) {
            throw e;
        } catch (IOException e) {
            // An IOException is mapped to the same cannot-connect error that CbRemoteLinkHelper
            // uses, reporting the cause when one exists.
            throw new AnalyticsHyracksException(ErrorCode.LINK_CANNOT_CONNECT_TO_HOST,
                    NetworkUtil.toHostPort(URIUtils.extractHost(request.getURI())),
                    linkRef.getFullyQualifiedDisplayName(),
                    String.valueOf(e.getCause() != null ? e.getCause() : e));
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
    }

    private boolean handleStartResponse(HttpResponse response) throws AnalyticsHyracksException {
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        switch (statusCode) {
            // request succeeded outright - no auth necessary
            case 200:
            // 201 and 202 are also accepted here, unlike the final request, which needs exactly
            // 200.
            case 201:
            case 202:
                return true;
            case 401:
                Header[] headers = response.getHeaders("WWW-Authenticate");
                // Exactly one challenge header is required; none or several cannot be matched to
                // the SCRAM state.
                if (headers.length != 1) {
                    // broken server
                    LOGGER.error("missing (or extra) WWW-Authenticate header(s) on SCRAM-SHA start response: {}",
                            response);
                    throw new AnalyticsHyracksException(ErrorCode.LINK_AUTHENTICATION_FAILURE,
                            "unexpected response");
                }
                String authHeaderValue = headers[0].getValue();
                // A Basic challenge in reply to a SCRAM request is treated as a credential
                // rejection and reported as an unauthorized user.
                if (authHeaderValue.startsWith("Basic ")) {
                    // server doesn't like us
                    throw new AnalyticsHyracksException(ErrorCode.LINK_UNAUTHORIZED_USER,
                            linkRef.getFullyQualifiedDisplayName());
                }
                // Returning false tells the caller to build and send the final round.
                processServerFirstMessage(authHeaderValue);
                return false;
            case 404:
                LOGGER.error("unexpected response from SCRAM-SHA start request for {}: {}", request.getURI(),
                        statusLine);
                throw new AnalyticsHyracksException(ErrorCode.LINK_ENDPOINT_NOT_FOUND, request.getURI(),
                        linkRef.getFullyQualifiedDisplayName());
            default:
                LOGGER.error("unexpected response from SCRAM-SHA start request for {}: {}", request.getURI(), statusLine);
                throw new AnalyticsHyracksException(ErrorCode.LINK_AUTHENTICATION_FAILURE,
                        "unexpected response on SCRAM-SHA start request");
        }
    }

    private void prepareFinalRequest() {
        String encodedMessage = encodeMessage(getClientFinalMessage(linkRef.getLinkDetails().getPassword()));
        // Removes the start header before setting the new one, so the request carries only the
        // final message.
        request.removeHeader(startScramHeader);
        request.setHeader(new BasicHeader("Authorization", encodedMessage));
    }

    private <R> R executeFinalRequest(ThrowingFunction<CloseableHttpResponse, R> handler, HttpContext context)
            throws HyracksDataException {
        try (CloseableHttpResponse response = httpClient.execute(request, context)) {
            // The server's final message is verified before the handler sees the response, so a
            // bad signature never reaches the caller's handler.
            handleFinalResponse(response, linkRef);
            return handler.process(response);
        } catch (HyracksDataException e) {
            throw e;
        } catch (IOException e) {
            throw new AnalyticsHyracksException(ErrorCode.LINK_CANNOT_CONNECT_TO_HOST,
                    NetworkUtil.toHostPort(URIUtils.extractHost(request.getURI())),
                    linkRef.getFullyQualifiedDisplayName(),
                    String.valueOf(e.getCause() != null ? e.getCause() : e));
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
    }

    /**
     * The linkRef parameter shadows the field; both refer to the same link when called from
     * executeFinalRequest.
     */
    private void handleFinalResponse(HttpResponse response, ILinkReference linkRef) throws HyracksDataException {
        switch (response.getStatusLine().getStatusCode()) {
            case 200:
                Header[] authenticationInfoHeaders = response.getHeaders(AUTHENTICATION_INFO);
                if (authenticationInfoHeaders.length != 1) {
                    LOGGER.error("missing (or extra) Authentication-Info header(s) on SCRAM-SHA final response: {}",
                            response);
                    throw new AnalyticsHyracksException(ErrorCode.LINK_AUTHENTICATION_FAILURE,
                            "unexpected response");
                }
                processServerFinalMessage(authenticationInfoHeaders[0].getValue());
                return;
            case 401:
                throw new AnalyticsHyracksException(ErrorCode.LINK_UNAUTHORIZED_USER,
                        linkRef.getFullyQualifiedDisplayName());
            case 403:
                throw new AnalyticsHyracksException(ErrorCode.FORBIDDEN);
            default:
                throw new AnalyticsHyracksException(ErrorCode.LINK_AUTHENTICATION_FAILURE,
                        "unexpected response on SCRAM-SHA final request: " + response.getStatusLine());

        }
    }
}
