/*
 * Applies the shared config logic to cluster-wide options, storing them under one fixed key and
 * logging that a cluster restart is needed for the changed options.
 */
package com.couchbase.analytics.config;

import com.couchbase.analytics.audit.AuditEventId;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.hyracks.api.config.IOption;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceConfigHelper extends AbstractConfigHelper {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Set<IOption> SERVICE_OPTIONS = OptionClassificationUtil.getServiceOptions();
    /**
     * Name-to-option map built once from SERVICE_OPTIONS; two options with the same camelCase name
     * would leave only the last one added.
     */
    private static final Map<String, IOption> JSON_OPTIONS = new HashMap<>();
    static {
        SERVICE_OPTIONS.forEach(option -> JSON_OPTIONS.put(option.camelCase(), option));
    }

    public ServiceConfigHelper(INcApplicationContext appCtx) {
        super(appCtx);
    }

    @Override
    public void logPendingChanges() {
        LOGGER.info("Cluster must be restarted for changes to the following options to take effect: {}",
                pendingChanges.keySet());
    }

    @Override
    public AuditEventId getAuditEventId() {
        return AuditEventId.SERVICE_CONFIG_CHANGED;
    }

    @Override
    protected Map<String, IOption> getJsonOptions() {
        return JSON_OPTIONS;
    }

    @Override
    protected Set<IOption> getOptions() {
        return SERVICE_OPTIONS;
    }

    @Override
    protected String getConfigKey() {
        // One key for the whole cluster, unlike the per-node keys of the node helper.
        return "config/service/parameters";
    }
}
