/*
 * Applies the shared config logic to per-node options, storing them under a key built from this
 * node's id and logging that a node restart is needed for them.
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
    private static final Set<IOption> NODE_OPTIONS = OptionClassificationUtil.getNodeOptions();
    /**
     * Maps each node option's camelCase name to the option so stored JSON fields and request keys
     * can be looked up by name.
     */
    private static final Map<String, IOption> JSON_OPTIONS = new HashMap<>();
    static {
        NODE_OPTIONS.forEach(option -> JSON_OPTIONS.put(option.camelCase(), option));
    }
    private final String nodeId;

    public NodeConfigHelper(INcApplicationContext appCtx) {
        super(appCtx);
        this.nodeId = appCtx.getServiceContext().getNodeId();
    }

    @Override
    public void logPendingChanges() {
        LOGGER.info("Node must be restarted for changes to the following options to take effect: {}",
                pendingChanges.keySet());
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
        // For a node id "nc1" the key is "config/node/nc1", so each node keeps its own document.
        return "config/node/" + nodeId;
    }

    @Override
    protected ObjectNode newVersionedConfig() {
        // The nodeId field is added only when a document is first created; updating an existing
        // document keeps whatever top-level fields it already has.
        ObjectNode json = super.newVersionedConfig();
        json.put("nodeId", nodeId);
        return json;
    }
}
