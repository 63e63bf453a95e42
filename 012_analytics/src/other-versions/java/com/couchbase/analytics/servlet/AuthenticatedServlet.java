/*
 * Wraps another servlet and lets a request reach it only when the authenticated user passes a
 * predicate. handle finds the service context in the shared servlet context map, reaches the
 * authorization provider through the analytics application context, authenticates the request and
 * tests the resulting user. An accepted request gets the user, serialized as JSON, in a user
 * header before delegation; a rejected one gets 401 with a prebuilt JSON error body. Paths,
 * context and channel-closed handling all come from the delegate, so the wrapper is registered
 * under the delegate's paths.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.auth.User;
import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsError;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import org.apache.asterix.api.http.server.ResultUtil;
import org.apache.asterix.common.config.GlobalConfig;
import org.apache.hyracks.api.application.IServiceContext;
import org.apache.hyracks.http.api.IChannelClosedHandler;
import org.apache.hyracks.http.api.IServlet;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.HttpServer;
import org.apache.logging.log4j.Level;

public class AuthenticatedServlet implements IServlet {

    /**
     * Each stock predicate rejects a null user, so an authentication that yields null is denied
     * instead of throwing.
     */
    public static final Predicate<IUser> ACCEPT_ADMIN = u -> u != null && u.isAdmin();
    public static final Predicate<IUser> ACCEPT_READ_ONLY_ADMIN = u -> u != null && u.isReadOnlyAdmin();
    public static final Predicate<IUser> ACCEPT_ANALYTICS_READER = u -> u != null && u.isAnalyticsReader();
    public static final Predicate<IUser> ACCEPT_AUTHENTICATED_USER =
            u -> u != null && u.getDomain() != IUser.UserDomain.ANONYMOUS;
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Built once when the class loads and reused for every rejection.
     */
    private static final String UNAUTHORIZED_USER_RESPONSE = getUnauthorizedUserResponse();
    private final IServlet delegate;
    private final Predicate<IUser> accept;

    public AuthenticatedServlet(IServlet delegate, Predicate<IUser> accept) {
        this.delegate = delegate;
        this.accept = accept;
    }

    @Override
    public String[] getPaths() {
        return delegate.getPaths();
    }

    @Override
    public ConcurrentMap<String, Object> ctx() {
        return delegate.ctx();
    }

    @Override
    public void handle(IServletRequest request, IServletResponse response) {
        try {
            IServiceContext serviceContext =
                    (IServiceContext) ctx().get("org.apache.asterix.SERVICE_CONTEXT");
            IAnalyticsApplicationContext appContext =
                    (IAnalyticsApplicationContext) serviceContext.getApplicationContext();
            // The context entry must hold an IServiceContext whose application context is
            // analytics-specific; a missing entry or a wrong type raises an exception that the
            // catch below handles.
            IUser user = appContext.getNsServerHelper().getAuthorizationProvider().authenticate(request);

            if (accept.test(user)) {
                // The header is set before delegation so the delegate can read the caller's
                // identity from the request.
                addUserHeaderToRequest(request, user);
                delegate.handle(request, response);
            } else {
                rejectUnauthorizedUser(response, user);
            }
        } catch (Exception e) { // NOSONAR
            response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
            GlobalConfig.ASTERIX_LOGGER.log(Level.ERROR, "Unhandled exception", e);
        }
    }

    @Override
    public IChannelClosedHandler getChannelClosedHandler(HttpServer server) {
        return delegate.getChannelClosedHandler(server);
    }

    public IServlet getDelegate() {
        return delegate;
    }

    private static String getUnauthorizedUserResponse() {
        StringWriter responseWriter = new StringWriter();
        try (PrintWriter pw = new PrintWriter(responseWriter)) {
            pw.println("{");
            AnalyticsError error = AnalyticsError.of(new AnalyticsHyracksException(21));
            ResultUtil.printError(pw, error.getMessage(), error.getCode(), false);
            pw.println("}");
            return responseWriter.toString();
        }
    }


    private static void rejectUnauthorizedUser(IServletResponse response, IUser user) throws IOException {
        response.setStatus(HttpResponseStatus.UNAUTHORIZED);
        response.writer().print(UNAUTHORIZED_USER_RESPONSE);
        // The Basic challenge is left off only for the unauthorized certificate user, compared by
        // identity; every other rejected user, null included, gets the header.
        if (shouldChallengeUser(user)) {
            response.setHeader(HttpHeaderNames.WWW_AUTHENTICATE, "Basic");
        }
    }

    private static boolean shouldChallengeUser(IUser user) {
        return user != User.UNAUTHORIZED_CERTIFICATE_USER;
    }

    private static void addUserHeaderToRequest(IServletRequest request, IUser user)
            throws JsonProcessingException {
        request.getHttpRequest().headers().set("user", OBJECT_MAPPER.writeValueAsString(user));
    }
}
