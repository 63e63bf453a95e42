/*
 * Serves and edits a pending copy of the configuration options for one or more config sections.
 * The constructor indexes each section's options by camelCase name, leaving out a fixed exclusion
 * list. GET renders the pending map as JSON. PUT parses a JSON or form-encoded body against that
 * index, merges changed values into the pending map, and pushes the whole map to an external
 * wrapper endpoint. The pending map is created lazily from the application config and kept in the
 * shared servlet context under a key chosen by the subclass. Subclasses also supply the URL path
 * segment and the config source.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import org.apache.asterix.common.api.IApplicationContext;
import org.apache.asterix.common.config.ExternalProperties;
import org.apache.asterix.common.config.ReplicationProperties;
import org.apache.commons.collections4.set.CompositeSet;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.api.config.Section;
import org.apache.hyracks.control.common.controllers.CCConfig;
import org.apache.hyracks.control.common.controllers.ControllerConfig;
import org.apache.hyracks.control.common.controllers.NCConfig;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.hyracks.util.JSONUtil;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Deprecated
public abstract class ConfigServlet extends AbstractServlet {
    private static final Logger LOGGER = LogManager.getLogger(ConfigServlet.class);
    /**
     * Maps each camelCase option name accepted in request bodies to its option. It is filled once
     * in the constructor and only read afterwards.
     */
    private final Map<String, IOption> jsonOptions = new HashMap<>();
    protected final IApplicationContext appCtx;
    private final String configBaseUrl;
    private final Section[] sections;

    /**
     * Options that can never be set through PUT and are left out of GET output and of the payload
     * pushed to the wrapper. getCbasConfigSelector checks against this list.
     */
    private static final List<IOption> PROPERTY_BLACKLIST;

    static {
        List<IOption> blackList = new ArrayList<>();
        Collections.addAll(blackList, ReplicationProperties.Option.values());
        Collections.addAll(blackList, new IOption[] { ExternalProperties.Option.API_PORT,
                ExternalProperties.Option.WEB_PORT, ExternalProperties.Option.ACTIVE_PORT,
                ExternalProperties.Option.WEB_QUERYINTERFACE_PORT, ExternalProperties.Option.NC_API_PORT });
        Collections.addAll(blackList, new IOption[] { CCConfig.Option.JOB_MANAGER_CLASS,
                CCConfig.Option.JOB_QUEUE_CLASS, CCConfig.Option.APP_CLASS, CCConfig.Option.CLUSTER_TOPOLOGY });
        Collections.addAll(blackList, new IOption[] { NCConfig.Option.APP_CLASS, NCConfig.Option.COMMAND });
        Collections.addAll(blackList, new IOption[] { ControllerConfig.Option.CONFIG_FILE,
                ControllerConfig.Option.CONFIG_FILE_URL });
        PROPERTY_BLACKLIST = Collections.unmodifiableList(blackList);
    }

    protected ConfigServlet(ConcurrentMap<String, Object> ctx, IApplicationContext appCtx,
            AnalyticsCommonProperties cbasProperties, String path, Section... sections) {
        super(ctx, path);
        // Push target prefix, completed with the subclass path; for the CC subclass the target is
        // the cbas address plus "/updateConfig/cc".
        configBaseUrl = cbasProperties.getCbasAddress() + "/updateConfig/";
        this.appCtx = appCtx;
        this.sections = sections;
        IApplicationConfig appConfig = appCtx.getServiceContext().getAppConfig();
        for (Section section : sections) {
            // If two sections have options with the same camelCase name, the later section's
            // option replaces the earlier one in the index.
            appConfig.getOptions(section).stream().filter(getCbasConfigSelector())
                    .forEach(o -> jsonOptions.put(o.camelCase(), o));
        }
    }

    @Override
    protected void put(IServletRequest request, IServletResponse response) throws Exception {
        try {
            String requestBody = HttpUtil.getRequestBody(request);
            LOGGER.info("+put request: {}", requestBody);
            // Locks the shared pending map so that the compare-and-merge in parseJsonConfig is not
            // interleaved with other updates. The lock target stays the same object because the
            // map is stored once in the context and then reused.
            synchronized (getPendingConfiguration()) {
                parseJsonConfig(request, response, requestBody);
            }
        } catch (Exception e) {
            // Any failure, including a failed push to the wrapper, is reported as 400 with the
            // exception text.
            sendError(response, HttpResponseStatus.BAD_REQUEST, e.toString());
        }
    }

    @Override
    protected void get(IServletRequest request, IServletResponse response) throws Exception {
        try {
            final Map<IOption, Object> config = getPendingConfiguration();
            ObjectNode json = OBJECT_MAPPER.createObjectNode();
            synchronized (config) {
                // The pending map also holds the excluded options, because it is seeded from every
                // option in the sections, so they are filtered out here.
                config.entrySet().stream().filter(getCbasConfigEntrySelector()).forEach(
                        entry -> entry.getKey().type().serializeJSONField(entry.getKey().camelCase(), entry.getValue(), json));
            }
            response.setStatus(HttpResponseStatus.OK);
            JSONUtil.writeNode(response.writer(), json);
        } catch (Exception e) {
            sendError(response, HttpResponseStatus.BAD_REQUEST, e.toString());
        }
    }

    protected abstract String getConfigUriPath();

    protected abstract IApplicationConfig getApplicationConfig();

    protected abstract String getContextKey();

    /**
     * Works in two phases: the body is first flattened to name-to-string pairs, then each name is
     * looked up and parsed. An unknown name, which includes every excluded option, stops
     * processing at once with 400 and changes nothing. Parse failures are collected so that one
     * 400 lists them all. Changes are merged only when every value parses.
     */
    private void parseJsonConfig(IServletRequest request, IServletResponse response, String requestBody)
            throws IOException, URISyntaxException {
        boolean fail = false;
        List<String> failureMessages = new ArrayList<>();
        Map<IOption, Object> pendingNodeConfig = new HashMap<>();
        String contentType = HttpUtil.getContentTypeOnly(request);
        Map<String, String> parameters;
        if ("application/json".equals(contentType)) {
            JsonNode jsonRequest = OBJECT_MAPPER.readTree(requestBody);
            parameters = new HashMap<>();
            Iterator<Map.Entry<String, JsonNode>> iter = jsonRequest.fields();
            while (iter.hasNext()) {
                Map.Entry<String, JsonNode> field = iter.next();
                // asText turns each JSON value into a string, so 5 and "5" parse the same way. A
                // nested object or array yields empty text.
                parameters.put(field.getKey(), field.getValue().asText());
            }
        } else if ("application/x-www-form-urlencoded".equals(contentType)) {
            parameters = request.getParameters();
        } else {
            sendError(response, HttpResponseStatus.BAD_REQUEST, "unsupported content-type: " + contentType);
            return;
        }
        Map<IOption, Object> config = getPendingConfiguration();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            IOption option = jsonOptions.get(entry.getKey());
            if (option == null) {
                sendError(response, HttpResponseStatus.BAD_REQUEST, "Unknown config option: " + entry.getKey());
                return;
            }
            try {
                Object parsed = option.type().parse(entry.getValue());
                // Values equal to the current pending value are skipped, so only real changes are
                // collected. For example, resending the current value still returns 200, and the
                // hook logs that all changes were applied.
                if (Objects.equals(parsed, config.get(option))) {
                    LOGGER.info("ignoring update of " + option + " as it is already set to " + parsed);
                } else {
                    pendingNodeConfig.put(option, parsed);
                    LOGGER.info("setting " + option + " to " + parsed);
                }
            } catch (Exception e) { // NOSONAR: propagated
                LOGGER.log(Level.WARN, "exception trying to parse '" + entry.getValue() + "' for " + "option " + option,
                        e);
                fail = true;
                failureMessages.add("Illegal value '" + entry.getValue() + "' for option " + option);
            }
        }
        if (fail) {
            sendError(response, HttpResponseStatus.BAD_REQUEST, String.valueOf(failureMessages));
        } else {
            // The order is: merge into the pending map, run the immediate-apply hook, then push
            // the full map. If the push throws, the merged values remain in the pending map while
            // put answers 400.
            config.putAll(pendingNodeConfig);
            applyInstantChanges(pendingNodeConfig);
            pushConfigToWrapper(config);
            response.setStatus(HttpResponseStatus.OK);
        }
    }

    /**
     * The default hook applies nothing live. It only logs which changed options need a restart;
     * subclasses may override it. The map it receives holds only the changed options.
     */
    protected void applyInstantChanges(Map<IOption, Object> pendingNodeConfig) {
        if (!pendingNodeConfig.isEmpty()) {
            LOGGER.info("This node must be restarted for changes to the following options to take effect: "
                    + pendingNodeConfig.keySet());
        } else {
            LOGGER.info("All changes to this node have been applied");
        }
    }

    /**
     * Created on first use per context key and then shared by every request. The cast assumes
     * nothing else has been stored under that key.
     */
    private Map<IOption, Object> getPendingConfiguration() {
        return (Map<IOption, Object>) ctx.computeIfAbsent(getContextKey(), key -> {
            Map<IOption, Object> newMap = new HashMap<>();
            IApplicationConfig cfg = getApplicationConfig();
            CompositeSet<IOption> options = new CompositeSet<>();
            for (Section section : sections) {
                options.addComposited(cfg.getOptions(section));
            }
            for (IOption option : options) {
                newMap.put(option, cfg.get(option));
            }
            return newMap;
        });
    }

    /**
     * Sends the full filtered pending map, not just the latest changes, with the admin auth header
     * set by the NS server helper. Any non-200 reply becomes an IOException. The cast requires the
     * application context to be an analytics application context.
     */
    protected void pushConfigToWrapper(Map<IOption, Object> config) throws IOException, URISyntaxException {
        URI cbauthSvcUrl = new URI(configBaseUrl + getConfigUriPath());
        RequestBuilder builder = RequestBuilder.put(cbauthSvcUrl);
        try (CloseableHttpClient client =
                HttpClients.custom().setRetryHandler(StandardHttpRequestRetryHandler.INSTANCE).build()) {
            ObjectNode json = getConfigJson(config);
            builder.setEntity(new StringEntity(OBJECT_MAPPER.writeValueAsString(json), ContentType.APPLICATION_JSON));
            HttpUriRequest request = builder.build();
            final IAnalyticsApplicationContext analyticsAppCtx = ((IAnalyticsApplicationContext) appCtx);
            analyticsAppCtx.getNsServerHelper().setAdminAuthHeader(request);
            try (CloseableHttpResponse response = client.execute(request)) {
                if (response.getStatusLine().getStatusCode() != 200) {
                    throw new IOException("bad status code from push to wrapper: " + response.getStatusLine());
                }
            }
        }
    }

    /**
     * Builds a payload shaped as {"configVersion":1,"nodeId":1,"config":{camelCaseName: value,
     * ...}}, with excluded options removed.
     */
    protected ObjectNode getConfigJson(Map<IOption, Object> config) {
        ObjectNode json = OBJECT_MAPPER.createObjectNode();
        json.put("configVersion", 1);
        json.put("nodeId", 1);
        ObjectNode configJson = json.putObject("config");
        config.entrySet().stream().filter(getCbasConfigEntrySelector())
                .forEach(entry -> entry.getKey().type().serializeJSONField(entry.getKey().camelCase(),
                        entry.getValue(), configJson));
        return json;
    }

    public static Predicate<IOption> getCbasConfigSelector() {
        return option -> !PROPERTY_BLACKLIST.contains(option);
    }

    /**
     * Adapts the option filter to map entries so that both GET and the push can stream the pending
     * map through it.
     */
    public static Predicate<Map.Entry<IOption, Object>> getCbasConfigEntrySelector() {
        return entry -> getCbasConfigSelector().test(entry.getKey());
    }
}
