/*
 * Wraps another servlet in authentication and authorization. handle resolves the request's user,
 * tests it against the accept predicate, and either forwards to the delegate with the user
 * attached or writes a 401 or 403 JSON error. All other servlet methods pass straight through to
 * the delegate. The public predicates are ready-made access policies, and the two error bodies are
 * built once when the class loads.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.auth.User;
import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsError;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.request.AnalyticsServletRequest;
import com.couchbase.analytics.util.AuthUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import org.apache.asterix.app.result.fields.ErrorsPrinter;
import org.apache.asterix.common.config.GlobalConfig;
import org.apache.hyracks.api.application.IServiceContext;
import org.apache.hyracks.http.api.IChannelClosedHandler;
import org.apache.hyracks.http.api.IServlet;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.HttpServer;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.hyracks.util.JSONUtil;
import org.apache.logging.log4j.Level;

public class AuthenticatedServlet implements IServlet {
    /**
     * Each predicate rejects null, so a request without a resolved user never passes.
     */
    public static final Predicate<IUser> ACCEPT_ADMIN = u -> u != null && u.isAdmin();
    public static final Predicate<IUser> ACCEPT_READ_ONLY_ADMIN_OR_ANALYTICS_ADMIN =
            u -> u != null && (u.isReadOnlyAdmin() || u.isAnalyticsAdmin());
    public static final Predicate<IUser> ACCEPT_ANALYTICS_ADMIN = u -> u != null && u.isAnalyticsAdmin();
    public static final Predicate<IUser> ACCEPT_ANALYTICS_ADMIN_OR_SELECT =
            u -> u != null && (u.isAnalyticsAdmin() || u.hasAnyAnalyticsSelect());
    public static final Predicate<IUser> ACCEPT_ANALYTICS_BACKUP_MANAGER = u -> u != null && u.isAnalyticsBackupManager();
    public static final Predicate<IUser> ACCEPT_ANY_USER = Objects::nonNull;
    public static final Predicate<IUser> ACCEPT_STATS_READER =
            u -> u != null && u.hasPermission("cluster.admin.internal.stats!read");
    public static final Predicate<IUser> ACCEPT_FULL_ADMIN =
            u -> u != null && u.hasPermission("cluster.admin.diag!write");

    /**
     * Built during class initialization; a JSON failure in toResponse surfaces as
     * IllegalStateException at that point.
     */
    private static final String UNAUTHORIZED_USER_RESPONSE = toResponse(ErrorCode.UNAUTHORIZED_USER);
    private static final String FORBIDDEN_USER_RESPONSE = toResponse(ErrorCode.FORBIDDEN);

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
    public void init() throws IOException {
        delegate.init();
    }

    @Override
    public boolean ignoresQueryParameters(HttpMethod method) {
        return delegate.ignoresQueryParameters(method);
    }

    @Override
    public void handle(IServletRequest request, IServletResponse response) {
        try {
            // The service context is read from the shared servlet context map under this key, and
            // its application context gives access to the authorization provider.
            IServiceContext serviceContext =
                    (IServiceContext) ctx().get("org.apache.asterix.SERVICE_CONTEXT");
            IAnalyticsApplicationContext appContext =
                    (IAnalyticsApplicationContext) serviceContext.getApplicationContext();
            // A user already attached to the request is used first; only if there is none does the
            // authorization provider authenticate the request.
            IUser user = AuthUtil.getUser(request);
            if (user == null) {
                user = appContext.getNsServerHelper().getAuthorizationProvider().authenticate(request);
            }
            // A null user here means authentication failed, so the 401 gets a challenge header,
            // since null is not the certificate user.
            if (user == null) {
                rejectUnauthorizedUser(response, null);
            } else if (accept.test(user)) {
                // The request must be an AnalyticsServletRequest; the user is attached so the
                // delegate can read it.
                AnalyticsServletRequest analyticsServletRequest = (AnalyticsServletRequest) request;
                analyticsServletRequest.setUser(user);
                delegate.handle(request, response);
            } else if (user.getDomain() == IUser.UserDomain.ANONYMOUS) {
                // on the path to challenge
                rejectUnauthorizedUser(response, user);
            } else {
                // authenticated user, but not authorized for resource
                rejectForbiddenUser(response);
            }
        } catch (IOException e) {
            // I/O failures while authenticating give 503, and any other exception gives 500.
            GlobalConfig.ASTERIX_LOGGER.log(Level.ERROR, "I/O exception authenticating user", e);
            sendError(response, HttpResponseStatus.SERVICE_UNAVAILABLE);
        } catch (Exception e) {
            sendError(response, HttpResponseStatus.INTERNAL_SERVER_ERROR);
            GlobalConfig.ASTERIX_LOGGER.log(Level.ERROR, "Unhandled exception authenticating user", e);
        }
    }

    /**
     * Writes the given status as a plain text error response.
     *
     * @param response given response
     * @param status status to send
     */
    protected void sendError(IServletResponse response, HttpResponseStatus status) {
        try {
            // A failure to set the content type is ignored, so the status and body are still
            // written.
            HttpUtil.setContentType(response, "text/plain", StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Ignore... we can't do anything about this problem at this point
        }
        // The body is the status text itself, for example "503 Service Unavailable".
        String message = status.toString();
        response.setStatus(status);
        response.writer().print(message);
    }

    @Override
    public IChannelClosedHandler getChannelClosedHandler(HttpServer server) {
        return delegate.getChannelClosedHandler(server);
    }

    public IServlet getDelegate() {
        return delegate;
    }

    /**
     * user is null when no user could be resolved; maybeChallengeUser then still adds the
     * challenge header.
     */
    private static void rejectUnauthorizedUser(IServletResponse response, IUser user) throws IOException {
        response.setStatus(HttpResponseStatus.UNAUTHORIZED);
        response.writer().print(UNAUTHORIZED_USER_RESPONSE);
        maybeChallengeUser(user, response);
    }

    private static void rejectForbiddenUser(IServletResponse response) {
        response.setStatus(HttpResponseStatus.FORBIDDEN);
        response.writer().print(FORBIDDEN_USER_RESPONSE);
    }

    public static void maybeChallengeUser(IUser user, IServletResponse response) throws IOException {
        if (user != User.UNAUTHORIZED_CERTIFICATE_USER) {
            // no basic auth challenge for a rejected certificate user
            response.setHeader(HttpHeaderNames.WWW_AUTHENTICATE, "Basic realm=\"Couchbase Server Admin / REST\"");
        }
    }

    /**
     * Wraps the errors field from ErrorsPrinter in braces to form an object. It then parses that
     * text with Jackson and reformats it through JSONUtil, so the cached body is normalized JSON.
     * A parse failure becomes IllegalStateException.
     */
    private static String toResponse(ErrorCode errorCode) {
        StringWriter responseWriter = new StringWriter();
        try (PrintWriter pw = new PrintWriter(responseWriter)) {
            pw.print("{ ");
            AnalyticsError error = AnalyticsError.of(new AnalyticsHyracksException(errorCode));
            new ErrorsPrinter(Collections.singletonList(error)).print(pw);
            pw.print(" }");
            return JSONUtil.convertNode(new ObjectMapper().readTree(responseWriter.toString()));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Shows only the delegate's class name, not the delegate's own state.
        return "AuthenticatedServlet{" + "delegate=" + delegate.getClass().getName() + '}';
    }
}
