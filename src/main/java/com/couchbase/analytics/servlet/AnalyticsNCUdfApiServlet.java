/*
 * Adapts the UDF API servlet to Analytics conventions. It reads the dataverse from a "scope"
 * parameter, takes the system auth header value from the ns-server admin header at init, and, once
 * the base permission check passes, rejects with forbidden any request carrying proxy-forwarding
 * or ns-server-internal headers. Each request also passes the requesting user along as an extra
 * "user" header.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;
import com.couchbase.analytics.request.AnalyticsServletRequest;

import io.netty.handler.codec.http.HttpScheme;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.asterix.api.http.server.NCUdfApiServlet;
import org.apache.asterix.common.api.IApplicationContext;
import org.apache.http.Header;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;

public class AnalyticsNCUdfApiServlet extends NCUdfApiServlet {

    /**
     * The same object as the appCtx constructor argument, cast once so that a context of another
     * type fails at construction.
     */
    private final AnalyticsNcApplicationContext cbasAppCtx;
    private static final String SCOPE_KEY = "scope";


    public AnalyticsNCUdfApiServlet(ConcurrentMap<String, Object> ctx, String[] paths, IApplicationContext
            appCtx, HttpScheme httpServerProtocol, int httpServerPort) {
        super(ctx, paths, appCtx, httpServerProtocol, httpServerPort);
        cbasAppCtx = (AnalyticsNcApplicationContext) appCtx;
    }

    @Override
    public void init() throws IOException {
        // The base init runs first, then auth and storage setup in that order.
        super.init();
        initAuth();
        initStorage();
    }

    protected void initAuth() {
        Header adminHeader = cbasAppCtx.getNsServerHelper().getAdminAuthHeader();
        if (adminHeader != null) {
            sysAuthHeader = adminHeader.getValue();
        } else {
            // With no admin header the auth value is the empty string rather than null.
            sysAuthHeader = "";
        }
    }

    @Override
    protected String getDataverseKey() {
        return SCOPE_KEY;
    }

    protected boolean containsBadHeaders(IServletRequest request) {
        // Disallow the following headers: ns-server-ui, ns-server-auth-token, cb-on-behalf-of, Forwarded, Via,
        // X-Forwarded-*
        List<String> badHeaders = getBadHeaders();
        // Header names match case-insensitively and any single match is enough, so
        // "x-forwarded-for" is rejected just like "X-Forwarded-For".
        for (Map.Entry<String, String> header : request.getHttpRequest().headers()) {
            if (badHeaders.stream().anyMatch(h -> h.equalsIgnoreCase(header.getKey()))) {
                return true;
            }
        }
        return false;
    }

    protected List<String> getBadHeaders() {
        return List.of("ns-server-ui",
                "ns-server-auth-token",
                "cb-on-behalf-of",
                "Forwarded",
                "Via",
                "X-Forwarded-For",
                "X-Forwarded-Host",
                "X-Forwarded-Port",
                "X-Forwarded-Proto");
    }

    @Override
    protected boolean isRequestPermitted(IServletRequest request, IServletResponse response) throws IOException {
        // The base check runs first; if it denies the request, the headers are never inspected.
        if (!super.isRequestPermitted(request, response)) {
            return false;
        }
        if (containsBadHeaders(request)) {
            rejectForbidden(response);
            return false;
        }
        return true;
    }

    @Override
    protected Map<String, String> additionalHttpHeadersFromRequest(IServletRequest request) {
        // The cast assumes every request reaching this servlet is an AnalyticsServletRequest, and
        // the user is sent in its toString form.
        AnalyticsServletRequest req = (AnalyticsServletRequest) request;
        IUser user = req.getUser();
        return Collections.singletonMap("user", user.toString());
    }


}
