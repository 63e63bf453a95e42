/*
 * Supplies AbstractConfigHelper with the service-scope option set. The constructor gathers the
 * service options, adds the developer-preview ones when the node properties enable that mode, and
 * indexes every collected option by its camel-case name so that JSON keys can be resolved to
 * options. The overrides then return these two collections, the SERVICE scope, the matching audit
 * event and the "config/service/parameters" key.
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceConfigHelper extends AbstractConfigHelper {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Set<IOption> serviceOptions = new HashSet<>();
    private final Map<String, IOption> jsonOptions = new HashMap<>();

    public ServiceConfigHelper(final INcApplicationContext appCtx) {
        super(appCtx);
        serviceOptions.addAll(OptionClassificationUtil.getServiceOptions());
        // The constructor assumes appCtx is an AnalyticsNcApplicationContext; any other context
        // type fails here with a ClassCastException.
        if (((AnalyticsNcApplicationContext) appCtx).getNcProperties().isDeveloperPreview()) {
            serviceOptions.addAll(OptionClassificationUtil.getDeveloperPreviewServiceOptions());
        }
        // If two options share a camel-case name, whichever the set yields last replaces the
        // earlier one in the map.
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
        return "config/service/parameters";
    }
}
