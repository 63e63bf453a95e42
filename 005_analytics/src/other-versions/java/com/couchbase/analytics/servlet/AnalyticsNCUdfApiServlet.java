/*
 * Adapts the UDF API servlet to analytics. The system auth header is read from the node's admin
 * header, and "scope" serves as the dataverse key. Every request passes three gates in order: the
 * parent's check, a ban on proxy, UI and on-behalf-of headers, and a query-service permission
 * check. The permission check uses the user attached by the analytics request wrapper. Permission
 * failures turn into specific HTTP error responses chosen by error code.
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
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IFormattedException;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;

public class AnalyticsNCUdfApiServlet extends NCUdfApiServlet {
    private final AnalyticsNcApplicationContext cbasAppCtx;
    private static final String SCOPE_KEY = "scope";

    public AnalyticsNCUdfApiServlet(ConcurrentMap<String, Object> ctx, String[] paths, IApplicationContext appCtx,
            HttpScheme httpServerProtocol, int httpServerPort) {
        super(ctx, paths, appCtx, httpServerProtocol, httpServerPort);
        cbasAppCtx = (AnalyticsNcApplicationContext) appCtx;
    }

    protected void initAuth() {
        // intentionally empty; the system auth header comes from the app context in getSysAuthHeader
    }

    protected String getSysAuthHeader() {
        // Read on each call rather than cached, so it reflects the helper's current admin header.
        return cbasAppCtx.getNsServerHelper().getAdminAuthHeader().getValue();
    }

    protected String getDataverseKey() {
        return SCOPE_KEY;
    }

    protected boolean containsBadHeaders(IServletRequest request) {
        List<String> badHeaders = getBadHeaders();
        // Compares each request header name with every banned name, ignoring case, so
        // "x-forwarded-for" matches "X-Forwarded-For". It returns at the first match, and a
        // request with no headers returns false.
        for (Map.Entry<String, String> header : request.getHttpRequest().headers()) {
            if (badHeaders.stream().anyMatch(h -> h.equalsIgnoreCase(header.getKey()))) {
                return true;
            }
        }
        return false;
    }

    // headers that mark a request as coming from the UI, made on behalf of another user, or proxied
    protected List<String> getBadHeaders() {
        // An immutable list built on each call. Subclasses can override it to change the banned
        // set.
        return List.of("ns-server-ui",
                "ns-server-auth-token",
                "cb-on-behalf-of", "cb-on-behalf-extras", "Forwarded",
                "Via",
                "X-Forwarded-For",
                "X-Forwarded-Host",
                "X-Forwarded-Port",
                "X-Forwarded-Proto"
        );
    }

    @Override
    protected boolean isRequestPermitted(IServletRequest request, IServletResponse response) throws IOException {
        // The parent's rejection wins and is returned as is, before any header or permission
        // check.
        if (!super.isRequestPermitted(request, response)) {
            return false;
        }
        if (containsBadHeaders(request)) {
            // A banned header yields 400 with the LOCAL_API_NOT_FROM_LOOPBACK error body.
            rejectForbidden(response);
            return false;
        }
        Map<String, String> additionalParameters = additionalHttpHeadersFromRequest(request);
        HyracksDataException e = ensurePermissions(additionalParameters);
        // A non-null exception means the check failed. UNAUTHORIZED_USER gets an unauthorized
        // reply naming the user parsed from the same map. USER_MISSING_PERMISSION or FORBIDDEN
        // gets a forbidden reply, and any other code gets an internal error. If parsing the user
        // or sending a reply throws, the fallback is also an internal error.
        if (e != null) {
            try {
                User user = AuthUtil.getUser(additionalParameters);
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
     * Turns the thrown HyracksDataException into a return value. Null means permitted.
     */
    private HyracksDataException ensurePermissions(Map<String, String> additionalParameters) {
        try {
            AuthUtil.ensureQueryServicePermission(cbasAppCtx.getNsServerHelper().getAuthorizationProvider(),
                    additionalParameters);
            return null;
        } catch (HyracksDataException e) {
            return e;
        }
    }

    protected Map<String, String> additionalHttpHeadersFromRequest(IServletRequest request) {
        // The request must be an AnalyticsServletRequest; any other type fails this cast.
        AnalyticsServletRequest req = (AnalyticsServletRequest) request;
        IUser user = req.getUser();
        // Yields a single-entry map whose "user" key holds the user's string form. AuthUtil reads
        // this same map for both the permission check and the user lookup.
        return Collections.singletonMap("user", user.toString());
    }

    protected void rejectForbidden(IServletResponse response) throws IOException {
        sendError(response, "application/json", HttpResponseStatus.BAD_REQUEST,
                ServletUtil.toResponse(ErrorCode.LOCAL_API_NOT_FROM_LOOPBACK));
    }
}
