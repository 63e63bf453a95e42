/*
 * Serves reading and updating of analytics configuration over HTTP, at two sub-paths that select
 * service-wide or node-level settings. routeRequest maps the local path to a supplier of the
 * matching config helper and passes it to getConfig for GET or putConfig for PUT. GET writes the
 * current non-hidden options as a JSON object. PUT reads name/value pairs from a JSON or form
 * body, applies them through the helper, and answers 400 with the helper's failures if any. After
 * a successful update it may offer an audit event that holds the values before and after the
 * change.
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
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.common.exceptions.RuntimeDataException;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IFormattedException;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.hyracks.util.JSONUtil;
import org.apache.hyracks.util.NetworkUtil;

public class AnalyticsConfigServlet extends AnalyticsServlet {

    /**
     * Used to build the config helpers and, when auditing, cast to IAnalyticsApplicationContext to
     * reach the NS server helper.
     */
    protected final INcApplicationContext appCtx;

    public AnalyticsConfigServlet(ConcurrentMap<String, Object> ctx, INcApplicationContext appCtx, String path) {
        super(ctx, path);
        this.appCtx = appCtx;
    }

    protected void put(IServletRequest request, IServletResponse response) throws Exception {
        routeRequest(request, response);
    }

    protected void get(IServletRequest request, IServletResponse response) throws Exception {
        routeRequest(request, response);
    }

    /**
     * A supplier is chosen here, not a helper, so that a helper is created only once the path is
     * known to be valid.
     */
    private void routeRequest(IServletRequest request, IServletResponse response) throws IOException {
        Supplier<AbstractConfigHelper> helperSupplier;
        // Only "/service" and "/node" are routed; any other local path gets 404 and no helper is
        // created.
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
        // Only GET and PUT lead to a handler; for any other method this method writes nothing.
        if (request.getHttpRequest().method() == HttpMethod.GET) {
            getConfig(response, helperSupplier);
        } else if (request.getHttpRequest().method() == HttpMethod.PUT) {
            putConfig(request, response, helperSupplier);
        }
    }

    private void getConfig(IServletResponse response, Supplier<AbstractConfigHelper> optionsHelper)
            throws IOException {
        // The supplier builds a new helper on each call, so the map reflects the settings at the
        // time of this request.
        Map<IOption, Object> currentConfig = optionsHelper.get().getCurrent();
        ObjectNode jsonResponse = OBJECT_MAPPER.createObjectNode();
        currentConfig.forEach((k, v) -> {
            // Hidden options are left out, and each visible key is written under its camel-case
            // name by its own type's serializer.
            if (!k.hidden()) {
                k.type().serializeJSONField(k.camelCase(), v, jsonResponse);
            }
        });
        JSONUtil.writeNode(response.writer(), jsonResponse);
        response.setStatus(HttpResponseStatus.OK);
    }

    private void putConfig(IServletRequest request, IServletResponse response,
            Supplier<AbstractConfigHelper> helperSupplier) throws IOException {
        Map<String, String> requestParameters = getRequestParameters(request);
        // An empty map can mean no fields, or a content type other than JSON or form-encoded, and
        // both get 400 with a PARAMETERS_REQUIRED error.
        if (requestParameters.isEmpty()) {
            sendError(response, HttpResponseStatus.BAD_REQUEST,
                    new RuntimeDataException(ErrorCode.PARAMETERS_REQUIRED, "to configure (i.e. configName=configValue...)"));
            return;
        }
        AbstractConfigHelper optionsHelper = helperSupplier.get();
        // The helper returns the failures together with the values from before the update; audit
        // uses them as the old state.
        AbstractConfigHelper.UpdateConfigResult result = optionsHelper.update(requestParameters);
        if (!result.getFailures().isEmpty()) {
            // All failures go back in one 400 response and the audit is skipped.
            sendError(response, HttpResponseStatus.BAD_REQUEST, result.getFailures().toArray(IFormattedException[]::new));
            return;
        }
        // The audit runs before the status is set, so a HyracksDataException thrown while auditing
        // stops the method before the 200 status is set.
        auditSuccess(request, result.getBefore(), optionsHelper);
        response.setStatus(HttpResponseStatus.OK);
    }

    private Map<String, String> getRequestParameters(IServletRequest request) throws IOException {
        String contentType = HttpUtil.getContentTypeOnly(request);
        if (HttpUtil.ContentType.APPLICATION_JSON.equals(contentType)) {
            return parseJsonParameters(request);
        } else if (HttpUtil.ContentType.APPLICATION_X_WWW_FORM_URLENCODED.equals(contentType)) {
            return request.getParameters();
        }
        // Any other content type gives an empty map, which putConfig rejects.
        return new HashMap<>();
    }

    private Map<String, String> parseJsonParameters(IServletRequest request) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        String requestBody = HttpUtil.getRequestBody(request);
        JsonNode jsonRequest = OBJECT_MAPPER.readTree(requestBody);
        Iterator<Map.Entry<String, JsonNode>> iter = jsonRequest.fields();
        while (iter.hasNext()) {
            Map.Entry<String, JsonNode> field = iter.next();
            // asText turns each value into text, so a JSON number such as 8 is stored as "8" for
            // the helper to parse.
            parameters.put(field.getKey(), field.getValue().asText());
        }
        return parameters;
    }

    private void auditSuccess(IServletRequest request, Map<IOption, Object> before,
            AbstractConfigHelper configHelper) throws HyracksDataException {
        INsServerHelper nsServerHelper =
                ((IAnalyticsApplicationContext) appCtx).getNsServerHelper();
        IAuditor auditor = nsServerHelper.getAuditor();
        IUser user = AuthUtil.getUser(request);
        // Nothing is logged when auditing is off for this user and this helper's event id.
        if (!auditor.isEnabled(user, configHelper.getAuditEventId())) {
            return;
        }
        Pair<String, Integer> localHostPort =
                NetworkUtil.extractHostPort(NetworkUtil.toHostPort(request.getLocalAddress()), -1);
        Pair<String, Integer> remoteHostPort =
                NetworkUtil.extractHostPort(NetworkUtil.toHostPort(request.getRemoteAddress()), -1);
        // The current values are read again after the update, so the event compares the stored
        // before snapshot with the settings now in effect.
        Map<IOption, Object> afterChange = configHelper.getCurrent();
        ConfigChangeEvent event = ConfigChangeEvent.of(configHelper.getAuditEventId(), user, before, afterChange, localHostPort,
                remoteHostPort);
        auditor.offerAuditEvent(event);
    }
}
