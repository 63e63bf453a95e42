/*
 * Reads and updates configuration over HTTP for two scopes chosen by the local path: /service and
 * /node each map to a config helper built from the application context. GET and PUT both go
 * through routeRequest, which picks a helper factory and then either serializes the helper's
 * current option map to JSON or applies the request parameters to it. A successful PUT snapshots
 * the options before the update, re-reads them afterwards, and records the pair as an audit event
 * in the log and through the ns server helper. Any other path gets 404 before a helper is created.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.audit.ConfigChangeEvent;
import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.config.AbstractConfigHelper;
import com.couchbase.analytics.config.NodeConfigHelper;
import com.couchbase.analytics.config.ServiceConfigHelper;
import com.couchbase.analytics.util.AuthUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.hyracks.util.JSONUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsConfigServlet extends AbstractServlet {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Declared as the NC context, but auditSuccess casts it to IAnalyticsApplicationContext, so
     * the object passed in must implement both.
     */
    protected final INcApplicationContext appCtx;

    public AnalyticsConfigServlet(ConcurrentMap<String, Object> ctx, INcApplicationContext appCtx, String path) {
        super(ctx, path);
        this.appCtx = appCtx;
    }

    @Override
    protected void put(IServletRequest request, IServletResponse response) throws Exception {
        routeRequest(request, response);
    }

    @Override
    protected void get(IServletRequest request, IServletResponse response) throws Exception {
        routeRequest(request, response);
    }

    private void routeRequest(IServletRequest request, IServletResponse response) throws IOException {
        // A supplier rather than an instance, so no helper is built for a path that ends in 404;
        // getConfig and putConfig each call get() exactly once.
        Supplier<AbstractConfigHelper> helperSupplier;
        switch (localPath(request)) {
            case "/service":
                helperSupplier = () -> new ServiceConfigHelper(appCtx);
                break;
            case "/node":
                helperSupplier = () -> new NodeConfigHelper(appCtx);
                break;
            default:
                sendError(response, HttpResponseStatus.NOT_FOUND);
                return;
        }

        // Only get and put are overridden, so these two branches cover every request that reaches
        // this method.
        if (request.getHttpRequest().method() == HttpMethod.GET) {
            getConfig(response, helperSupplier);
        } else if (request.getHttpRequest().method() == HttpMethod.PUT) {
            putConfig(request, response, helperSupplier);
        }
    }

    private void getConfig(IServletResponse response, Supplier<AbstractConfigHelper> optionsHelper) throws IOException {
        Map<IOption, Object> currentConfig = optionsHelper.get().getCurrent();

        ObjectNode jsonResponse = OBJECT_MAPPER.createObjectNode();

        // Each option writes itself under its camelCase name using its own type's JSON serializer,
        // so value formatting is decided by the option type, not by this servlet.
        currentConfig.forEach((k, v) -> k.type().serializeJSONField(k.camelCase(), v, jsonResponse));
        JSONUtil.writeNode(response.writer(), jsonResponse);
        response.setStatus(HttpResponseStatus.OK);
    }

    private void putConfig(IServletRequest request, IServletResponse response,
            Supplier<AbstractConfigHelper> helperSupplier) throws IOException {
        Map<String, String> requestParameters = getRequestParameters(request);
        // An empty map comes from a body with no fields or from an unsupported content type, since
        // getRequestParameters then returns an empty map; either way the answer is 400 and the
        // config is left untouched.
        if (requestParameters.isEmpty()) {
            sendError(response, HttpResponseStatus.BAD_REQUEST);
            return;
        }
        AbstractConfigHelper optionsHelper = helperSupplier.get();
        // Captured before the update so the audit event can show the old values beside the new
        // ones.
        Map<IOption, Object> before = optionsHelper.getCurrent();
        List<String> failures = optionsHelper.update(requestParameters);
        // Any reported failure gives 400 with the failure list as the message, and the audit step
        // is skipped.
        if (!failures.isEmpty()) {
            sendError(response, HttpResponseStatus.BAD_REQUEST, String.valueOf(failures));
            return;
        }
        auditSuccess(request, before, optionsHelper);
        response.setStatus(HttpResponseStatus.OK);
    }

    private Map<String, String> getRequestParameters(IServletRequest request) throws IOException {
        String contentType = HttpUtil.getContentTypeOnly(request);
        // JSON bodies and form-encoded parameters both end up as the same flat name-to-string map
        // that the helper's update accepts.
        if ("application/json".equals(contentType)) {
            return parseJsonParameters(request);
        } else if ("application/x-www-form-urlencoded".equals(contentType)) {
            return request.getParameters();
        } else {
            return new HashMap<>();
        }
    }

    private Map<String, String> parseJsonParameters(IServletRequest request) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        String requestBody = HttpUtil.getRequestBody(request);
        JsonNode jsonRequest = OBJECT_MAPPER.readTree(requestBody);
        Iterator<Map.Entry<String, JsonNode>> iter = jsonRequest.fields();

        while (iter.hasNext()) {
            Map.Entry<String, JsonNode> field = iter.next();
            // asText flattens each top-level value to a string, so a body of {"a": 5} becomes a=5;
            // nested objects or arrays are not expanded into separate entries.
            parameters.put(field.getKey(), field.getValue().asText());
        }

        return parameters;
    }

    private void auditSuccess(IServletRequest request, Map<IOption, Object> before,
            AbstractConfigHelper configHelper) throws HyracksDataException {
        IUser user = AuthUtil.getUser(request);
        // Re-reading the helper after the update gives the new values, which are paired with the
        // earlier snapshot to form the event.
        Map<IOption, Object> afterChange = configHelper.getCurrent();
        ConfigChangeEvent event =
                ConfigChangeEvent.of(configHelper.getAuditEventId(), user, before, afterChange);
        // The method reference defers toJson until the logger actually emits at warn level.
        LOGGER.warn("Successful config change request: {}", event::toJson);
        INsServerHelper nsServerHelper = ((IAnalyticsApplicationContext) appCtx).getNsServerHelper();
        nsServerHelper.logAuditEvent(event);
    }
}
