/*
 * Extends the Asterix UDF API servlet with request-permission rules for this server. init runs the
 * parent setup, takes the system auth header from the NS server helper, then sets up storage.
 * isRequestPermitted layers three checks in order: the parent's check, a rejection of requests
 * carrying proxy or internal auth headers, and a query-service permission check for the request's
 * user. A failed permission check is mapped to a 401, a 403 or a 500 response, based on its error
 * code.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.auth.User;
import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.request.AnalyticsServletRequest;
import com.couchbase.analytics.util.AuthUtil;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpScheme;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.asterix.api.http.server.NCUdfApiServlet;
import org.apache.asterix.common.api.IApplicationContext;
import org.apache.http.Header;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IFormattedException;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;

public class AnalyticsNCUdfApiServlet extends NCUdfApiServlet {

    /**
     * The same object as the context given to the parent, cast once to reach the NS server helper.
     */
    private final AnalyticsNcApplicationContext cbasAppCtx;
    private static final String SCOPE_KEY = "scope";

    public AnalyticsNCUdfApiServlet(ConcurrentMap<String, Object> ctx, String[] paths, IApplicationContext appCtx,
            HttpScheme httpServerProtocol, int httpServerPort) {
        super(ctx, paths, appCtx, httpServerProtocol, httpServerPort);
        this.cbasAppCtx = (AnalyticsNcApplicationContext) appCtx;
    }

    @Override
    public void init() throws IOException {
        super.init();
        // Auth is set up after super.init() and before initStorage(), so sysAuthHeader is set
        // before storage setup runs.
        initAuth();
        initStorage();
    }

    /**
     * With no admin header the value is an empty string instead of null.
     */
    protected void initAuth() {
        Header adminHeader = cbasAppCtx.getNsServerHelper().getAdminAuthHeader();
        if (adminHeader != null) {
            sysAuthHeader = adminHeader.getValue();
        } else {
            sysAuthHeader = "";
        }
    }

    /**
     * Dataverse names are read from the "scope" parameter.
     */
    protected String getDataverseKey() {
        return SCOPE_KEY;
    }

    /**
     * Header names are compared without case, so "x-forwarded-for" matches "X-Forwarded-For"; the
     * first match returns true.
     */
    protected boolean containsBadHeaders(IServletRequest request) {
        List<String> badHeaders = getBadHeaders();
        for (Map.Entry<String, String> header : request.getHttpRequest().headers()) {
            if (badHeaders.stream().anyMatch(h -> h.equalsIgnoreCase(header.getKey()))) {
                return true;
            }
        }
        return false;
    }

    protected List<String> getBadHeaders() {
        return List.of("ns-server-ui", "ns-server-auth-token", "cb-on-behalf-of", "Forwarded", "Via", "X-Forwarded-For",
                "X-Forwarded-Host", "X-Forwarded-Port", "X-Forwarded-Proto");
    }

    /**
     * Each check runs only if the one before passed, and every rejection has already written its
     * response before false is returned.
     */
    @Override
    protected boolean isRequestPermitted(IServletRequest request, IServletResponse response) throws IOException {
        if (!super.isRequestPermitted(request, response)) {
            return false;
        }
        if (containsBadHeaders(request)) {
            rejectForbidden(response);
            return false;
        }
        Map<String, String> additionalParameters = additionalHttpHeadersFromRequest(request);
        // A null result means the user holds the permission.
        HyracksDataException e = ensurePermissions(additionalParameters);
        if (e != null) {
            try {
                User user = AuthUtil.getUser(additionalParameters);
                // UNAUTHORIZED_USER yields a 401 for that user; missing-permission or FORBIDDEN
                // errors yield 403; any other error, or a failure while reading the user, yields
                // 500.
                if (IFormattedException.matches(e, ErrorCode.UNAUTHORIZED_USER)) {
                    AuthenticatedServlet.rejectUnauthorizedUser(response, user);
                } else if (IFormattedException.matchesAny(e, ErrorCode.USER_MISSING_PERMISSION, ErrorCode.FORBIDDEN)) {
                    AuthenticatedServlet.rejectForbiddenUser(response);
                } else {
                    AuthenticatedServlet.sendInternalError(response);
                }
            } catch (Exception ex) {
                AuthenticatedServlet.sendInternalError(response);
            }
            return false;
        }
        return true;
    }

    /**
     * The exception is returned instead of thrown, so the caller can pick a response status from
     * its error code.
     */
    private HyracksDataException ensurePermissions(Map<String, String> additionalParameters) {
        try {
            AuthUtil.ensureQueryServicePermission(
                    cbasAppCtx.getNsServerHelper().getAuthorizationProvider(), additionalParameters);
        } catch (HyracksDataException e) {
            return e;
        }
        return null;
    }

    protected Map<String, String> additionalHttpHeadersFromRequest(IServletRequest request) {
        // the request's user is passed on for the permission check
        AnalyticsServletRequest req = (AnalyticsServletRequest) request;
        // The cast requires every request reaching this servlet to be an AnalyticsServletRequest.
        IUser user = req.getUser();
        return Collections.singletonMap("user", user.toString());
    }

    protected void rejectForbidden(IServletResponse response) throws IOException {
        // The forbidden-header case answers with the UNAUTHORIZED_USER error body, sent as JSON
        // with status 403.
        sendError(response, "application/json", HttpResponseStatus.FORBIDDEN,
                ServletUtil.toResponse(ErrorCode.UNAUTHORIZED_USER));
    }
}
