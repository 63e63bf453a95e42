/*
 * Per-node configuration helper. Its options come from OptionClassificationUtil.getNodeOptions,
 * its document is stored under a key that includes this node's id, and each newly created document
 * also records that id.
 */
package com.couchbase.analytics.config;

import com.couchbase.analytics.audit.AuditEventId;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.hyracks.api.config.IOption;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeConfigHelper extends AbstractConfigHelper {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Computed once at class load, shared by every instance and returned as-is by getOptions.
     */
    private static final Set<IOption> NODE_OPTIONS = OptionClassificationUtil.getNodeOptions();
    private static final Map<String, IOption> JSON_OPTIONS = new HashMap<>();
    static {
        // Maps camel-case names to options; it is used both to parse request keys and to read
        // stored JSON field names.
        NODE_OPTIONS.forEach(o -> JSON_OPTIONS.put(o.camelCase(), o));
    }
    private final String nodeId;

    public NodeConfigHelper(INcApplicationContext appCtx) {
        super(appCtx);
        nodeId = appCtx.getServiceContext().getNodeId();
    }

    @Override
    protected SettingsChangedLogEvent.Scope getScope() {
        return SettingsChangedLogEvent.Scope.NODE;
    }

    @Override
    public AuditEventId getAuditEventId() {
        return AuditEventId.NODE_CONFIG_CHANGED;
    }

    @Override
    protected Map<String, IOption> getJsonOptions() {
        return JSON_OPTIONS;
    }

    @Override
    protected Set<IOption> getOptions() {
        return NODE_OPTIONS;
    }

    @Override
    protected String getConfigKey() {
        // One document per node; for example, node id "n1" gives the key "config/node/n1".
        return "config/node/" + nodeId;
    }

    @Override
    protected ObjectNode newVersionedConfig() {
        // Runs only when no document is stored yet; later updates go through updateStoredConfig
        // and keep the nodeId already stored.
        ObjectNode json = super.newVersionedConfig();
        json.put("nodeId", nodeId);
        return json;
    }
}
