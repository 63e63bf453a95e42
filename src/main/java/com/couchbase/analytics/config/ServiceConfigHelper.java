/*
 * Supplies the service-scope pieces that the shared config helper logic needs. These are the set
 * of changeable options, a lookup from each option's camel-case name to the option, the scope and
 * audit event for changes, and the key the settings are stored under.
 */
package com.couchbase.analytics.config;

import com.couchbase.analytics.audit.AuditEventId;
import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.hyracks.api.config.IOption;

public class ServiceConfigHelper extends AbstractConfigHelper {
    private final Set<IOption> serviceOptions = new HashSet<>();
    private final Map<String, IOption> jsonOptions = new HashMap<>();

    public ServiceConfigHelper(INcApplicationContext appCtx) {
        super(appCtx);
        serviceOptions.addAll(OptionClassificationUtil.getServiceOptions());
        // The cast throws ClassCastException if the context is not an analytics NC context. The
        // developer preview options must be added before the name map is built below, or their
        // names would not resolve.
        if (((AnalyticsNcApplicationContext) appCtx).getNcProperties().isDeveloperPreview()) {
            serviceOptions.addAll(OptionClassificationUtil.getDeveloperPreviewServiceOptions());
        }
        // If two options shared a camel-case name, the one visited later in the unordered set
        // would replace the other in the map.
        serviceOptions.forEach(option -> jsonOptions.put(option.camelCase(), option));
    }

    @Override
    protected SettingsChangedLogEvent.Scope getScope() {
        return SettingsChangedLogEvent.Scope.SERVICE;
    }

    @Override
    public AuditEventId getAuditEventId() {
        return AuditEventId.SERVICE_CONFIG_CHANGED;
    }

    @Override
    protected Map<String, IOption> getJsonOptions() {
        return jsonOptions;
    }

    @Override
    protected Set<IOption> getOptions() {
        return serviceOptions;
    }

    @Override
    protected String getConfigKey() {
        // Storage key under which the service-scope parameters are kept.
        return "config/service/parameters";
    }
}
