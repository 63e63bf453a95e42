/*
 * Reads and changes configuration through GET and PUT on the /service and /node subpaths.
 * routeRequest picks a helper factory by local path, answering 404 for anything else, then
 * dispatches on the method. GET writes every non-hidden current option as a JSON field named by
 * its camelCase form. PUT turns a JSON or form-encoded body into string parameters, applies them
 * through one helper instance, and answers 400 with the failure messages or audits the change and
 * answers 200.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.audit.ConfigChangeEvent;
import com.couchbase.analytics.audit.IAuditor;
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
import java.util.stream.Collectors;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IFormattedException;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.hyracks.util.JSONUtil;
import org.apache.hyracks.util.NetworkUtil;

public class AnalyticsConfigServlet extends AbstractServlet {

    /**
     * Passed to every config helper; auditSuccess additionally casts it to
     * IAnalyticsApplicationContext.
     */
    protected final INcApplicationContext appCtx;

    public AnalyticsConfigServlet(ConcurrentMap<String, Object> ctx, INcApplicationContext appCtx, String path) {
        super(ctx, new String[] { path });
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

    /**
     * A supplier defers building the helper until the path is known to be valid, and each request
     * gets its own helper.
     */
    private void routeRequest(IServletRequest request, IServletResponse response) throws IOException {
        final Supplier<AbstractConfigHelper> helperSupplier;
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
        if (request.getHttpRequest().method() == HttpMethod.GET) {
            getConfig(response, helperSupplier);
        } else if (request.getHttpRequest().method() == HttpMethod.PUT) {
            putConfig(request, response, helperSupplier);
        }
    }

    private void getConfig(IServletResponse response, Supplier<AbstractConfigHelper> optionsHelper)
            throws IOException {
        // Each visible option is serialized by its own type, so the JSON value form follows the
        // option type rather than a shared string format.
        final Map<IOption, Object> currentConfig = optionsHelper.get().getCurrent();
        final ObjectNode jsonResponse = OBJECT_MAPPER.createObjectNode();
        currentConfig.forEach((k, v) -> {
            if (!k.hidden()) {
                k.type().serializeJSONField(k.camelCase(), v, jsonResponse);
            }
        });
        JSONUtil.writeNode(response.writer(), jsonResponse);
        response.setStatus(HttpResponseStatus.OK);
    }

    private void putConfig(IServletRequest request, IServletResponse response,
            Supplier<AbstractConfigHelper> helperSupplier) throws IOException {
        final Map<String, String> requestParameters = getRequestParameters(request);
        // An empty map stands for an unsupported content type, a JSON body with no top-level
        // fields, or no form parameters, and all of these get 400.
        if (requestParameters.isEmpty()) {
            sendError(response, HttpResponseStatus.BAD_REQUEST);
            return;
        }
        // One helper instance serves the before snapshot, the update and the audit, so the audit
        // compares values seen through the same helper.
        final AbstractConfigHelper optionsHelper = helperSupplier.get();
        final Map<IOption, Object> before = optionsHelper.getCurrent();
        // Failure messages are collected in order; String.valueOf then renders them in list form,
        // e.g. two messages a and b become "[a, b]".
        List<String> failures = optionsHelper.update(requestParameters).getFailures().stream()
                .map(IFormattedException::getMessage).collect(Collectors.toList());
        // On any failure the response is 400 and nothing is audited.
        if (!failures.isEmpty()) {
            sendError(response, HttpResponseStatus.BAD_REQUEST, String.valueOf(failures));
            return;
        }
        auditSuccess(request, before, optionsHelper);
        response.setStatus(HttpResponseStatus.OK);
    }

    private Map<String, String> getRequestParameters(IServletRequest request) throws IOException {
        String contentType = HttpUtil.getContentTypeOnly(request);
        // The content type is compared exactly with two media types; any other type, or none,
        // yields an empty map.
        if ("application/json".equals(contentType)) {
            return parseJsonParameters(request);
        } else if ("application/x-www-form-urlencoded".equals(contentType)) {
            return request.getParameters();
        }
        return new HashMap<>();
    }

    private Map<String, String> parseJsonParameters(IServletRequest request) throws IOException {
        final Map<String, String> parameters = new HashMap<>();
        final String requestBody = HttpUtil.getRequestBody(request);
        final JsonNode jsonRequest = OBJECT_MAPPER.readTree(requestBody);
        // Only top-level fields become parameters, each value taken through Jackson asText, so a
        // number 5 becomes "5" while a nested object or array becomes an empty string; a body
        // whose root is an array has no fields and so ends as an empty map.
        for (Iterator<Map.Entry<String, JsonNode>> iter = jsonRequest.fields(); iter.hasNext();) {
            final Map.Entry<String, JsonNode> field = iter.next();
            parameters.put(field.getKey(), field.getValue().asText());
        }
        return parameters;
    }

    private void auditSuccess(IServletRequest request, Map<IOption, Object> before, AbstractConfigHelper configHelper)
            throws HyracksDataException {
        final INsServerHelper nsServerHelper = ((IAnalyticsApplicationContext) appCtx).getNsServerHelper();
        final IAuditor auditor = nsServerHelper.getAuditor();
        final IUser user = AuthUtil.getUser(request);
        // When auditing is off for this user and event id, no addresses or after snapshot are
        // computed.
        if (!auditor.isEnabled(user, configHelper.getAuditEventId())) {
            return;
        }
        // The -1 is the port used when the address text carries none.
        final Pair<String, Integer> localHostPort =
                NetworkUtil.extractHostPort(NetworkUtil.toHostPort(request.getLocalAddress()), -1);
        final Pair<String, Integer> remoteHostPort =
                NetworkUtil.extractHostPort(NetworkUtil.toHostPort(request.getRemoteAddress()), -1);
        // This snapshot is taken after a successful update, so the event records old and new
        // values side by side.
        final Map<IOption, Object> afterChange = configHelper.getCurrent();
        final ConfigChangeEvent event = ConfigChangeEvent.of(configHelper.getAuditEventId(), user, before, afterChange,
                localHostPort, remoteHostPort);
        auditor.offerAuditEvent(event);
    }
}
