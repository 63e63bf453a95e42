/*
 * Serves the analytics configuration for a single node, using NC and common sections from that
 * node's effective configuration under the path node/<nodeId>. Pending changes are kept under a
 * context key that ends in the node id, so each node has its own set. When changes are applied
 * instantly, log level and trace categories go straight to their runtime hooks, and every other
 * option is handed to the parent servlet.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.bootstrap.AnalyticsNCApplication;
import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiConsumer;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.config.ExternalProperties;
import org.apache.hyracks.api.application.INCServiceContext;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.api.config.Section;
import org.apache.hyracks.control.common.controllers.NCConfig;
import org.apache.logging.log4j.Level;

@Deprecated
public class NcConfigServlet extends ConfigServlet {
    public static final String PENDING_CONFIG_NODE = "com.couchbase.analytics.PENDING_CONFIG_NODE";

    /**
     * Options whose new value can be pushed into the running node directly. Each handler casts the
     * value, so a log level must be a Level and trace categories a String array.
     */
    private final Map<IOption, BiConsumer<IOption, Object>> configAppliers = new HashMap<>();
    private final String nodeId;

    public NcConfigServlet(ConcurrentMap<String, Object> ctx, INcApplicationContext appCtx,
            AnalyticsCommonProperties cbasProperties, String path) {
        super(ctx, appCtx, cbasProperties, path, Section.NC, Section.COMMON);
        nodeId = appCtx.getServiceContext().getNodeId();
        configAppliers((AnalyticsNCApplication) ctx.get("com.couchbase.analytics.APPLICATION"),
                appCtx.getServiceContext());
    }

    private void configAppliers(AnalyticsNCApplication ncApplication, INCServiceContext ncServiceContext) {
        configAppliers.put(ExternalProperties.Option.LOG_LEVEL,
                (o, v) -> ncApplication.configureLoggingLevel((Level) v));
        configAppliers.put(NCConfig.Option.TRACE_CATEGORIES,
                (o, v) -> ncServiceContext.getTracer().setCategories((String[]) v));
    }

    @Override
    protected String getConfigUriPath() {
        return "node/" + nodeId;
    }

    @Override
    protected IApplicationConfig getApplicationConfig() {
        return appCtx.getServiceContext().getAppConfig().getNCEffectiveConfig(nodeId);
    }

    @Override
    protected String getContextKey() {
        return PENDING_CONFIG_NODE + "/" + nodeId;
    }

    @Override
    protected void applyInstantChanges(Map<IOption, Object> pendingNodeConfig) {
        Map<IOption, Object> remainingConfig = new HashMap<>();
        // Options with a handler are applied here, and the rest are collected for the parent. For
        // example, pending {LOG_LEVEL=DEBUG, X=v} sets DEBUG on logging and passes only {X=v} to
        // super.
        pendingNodeConfig.forEach((option, value) -> configAppliers
                .getOrDefault(option, (o, v) -> remainingConfig.put(o, v)).accept(option, value));
        super.applyInstantChanges(remainingConfig);
    }

    @Override
    protected ObjectNode getConfigJson(Map<IOption, Object> config) {
        ObjectNode configJson = super.getConfigJson(config);
        // Adds the node id so the response shows which node the configuration belongs to.
        configJson.put("nodeId", nodeId);
        return configJson;
    }
}
