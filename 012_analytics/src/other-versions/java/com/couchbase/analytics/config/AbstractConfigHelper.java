/*
 * Reads and stores a set of configurable options as versioned JSON under a key kept through an
 * INsServerHelper. getCurrent merges live values from the application config with any stored
 * values. update parses string values into typed option values, and only when every entry parses
 * does it merge them into the stored JSON document and call the subclass's log hook. Subclasses
 * choose the option set, its camelCase name map, the storage key and the audit event. The
 * pendingChanges field carries parsed values from update into the JSON builders and the log hook,
 * so those only have meaning after update has set it.
 */
package com.couchbase.analytics.config;

import com.couchbase.analytics.audit.AuditEventId;
import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractConfigHelper {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String JSON_CONFIG_FIELD = "config";
    protected static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    protected INcApplicationContext appCtx;
    /**
     * Parsed values from the latest update call, keyed by option; replaced on each call and read
     * by the JSON builders and logPendingChanges.
     */
    protected Map<IOption, Object> pendingChanges;
    private final INsServerHelper nsServerHelper;

    AbstractConfigHelper(INcApplicationContext appCtx) {
        this.appCtx = appCtx;
        // The context must be an IAnalyticsApplicationContext; the cast fails otherwise.
        this.nsServerHelper = ((IAnalyticsApplicationContext) appCtx).getNsServerHelper();
    }

    public Map<IOption, Object> getCurrent() throws HyracksDataException {
        Map<IOption, Object> currentConfig = getRuntimeConfig();
        Optional<Map<IOption, Object>> storedOptions = getStoredOptions();
        // Stored values overwrite runtime ones for the same option, so a persisted change shows
        // even when the running value differs.
        storedOptions.ifPresent(currentConfig::putAll);
        return currentConfig;
    }

    public List<String> update(Map<String, String> newConfig) {
        try {
            List<String> failures = new ArrayList<>();
            // Every entry is parsed before anything is written, so one bad key or value leaves the
            // store untouched while all failures are still reported. An empty map yields no
            // failures and still rewrites the stored document.
            pendingChanges = parse(newConfig, failures);
            if (failures.isEmpty()) {
                upsertPendingChanges();
                logPendingChanges();
            }
            return failures;
        } catch (IOException e) {
            // Storage and JSON write errors surface as an unchecked IllegalStateException rather
            // than as a failure entry.
            throw new IllegalStateException(e);
        }
    }

    public abstract AuditEventId getAuditEventId();

    protected ObjectNode newVersionedConfig() {
        ObjectNode versionedConfig = OBJECT_MAPPER.createObjectNode();
        // Example result for one change: {"configVersion":1,"config":{"someOption":value}}, each
        // value written by its option type under its camelCase name.
        versionedConfig.put("configVersion", 1);
        ObjectNode configJson = versionedConfig.putObject(JSON_CONFIG_FIELD);
        pendingChanges.forEach((k, v) -> k.type().serializeJSONField(k.camelCase(), v, configJson));
        return versionedConfig;
    }

    protected abstract void logPendingChanges();

    protected abstract Map<String, IOption> getJsonOptions();

    protected abstract Set<IOption> getOptions();

    protected abstract String getConfigKey();

    private Optional<Map<IOption, Object>> getStoredOptions() throws HyracksDataException {
        Optional<byte[]> optionalStoredConfig = nsServerHelper.get(getConfigKey());
        return optionalStoredConfig.map(this::extractOptions);
    }

    private void upsertPendingChanges() throws HyracksDataException, JsonProcessingException {
        Optional<byte[]> optionalStoredConfig = nsServerHelper.get(getConfigKey());
        // An existing document keeps its other fields and stored options, with pending values
        // overwriting those of the same name; when nothing is stored a new versioned document is
        // built.
        JsonNode newConfig = optionalStoredConfig.map(this::updateStoredConfig).orElseGet(this::newVersionedConfig);
        persist(newConfig);
    }

    private void persist(JsonNode config) throws JsonProcessingException, HyracksDataException {
        byte[] serializedConfig = OBJECT_MAPPER.writeValueAsBytes(config);
        nsServerHelper.put(getConfigKey(), serializedConfig);
    }

    private Map<IOption, Object> extractOptions(byte[] bytes) {
        try {
            JsonNode jsonNode = OBJECT_MAPPER.readTree(bytes);
            JsonNode storedConfig = jsonNode.get(JSON_CONFIG_FIELD);
            Map<IOption, Object> config = new HashMap<>();
            Map<String, IOption> options = getJsonOptions();
            // Fields whose names match no option in getJsonOptions are skipped, and each value is
            // parsed from its text form by the option's type.
            storedConfig.fields().forEachRemaining(field -> {
                IOption option = options.get(field.getKey());
                if (option != null) {
                    config.put(option, option.type().parse(field.getValue().asText()));
                }
            });
            return config;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonNode updateStoredConfig(byte[] storedConfigBytes) {
        try {
            JsonNode versionedConfig = OBJECT_MAPPER.readTree(storedConfigBytes);
            ObjectNode config = (ObjectNode) versionedConfig.get(JSON_CONFIG_FIELD);
            pendingChanges.forEach((k, v) -> k.type().serializeJSONField(k.camelCase(), v, config));
            return versionedConfig;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<IOption, Object> parse(Map<String, String> requestParameters, List<String> failures) {
        Map<IOption, Object> parsedConfig = new HashMap<>();
        Map<String, IOption> options = getJsonOptions();
        // Parsing goes on after a bad entry so the caller gets every failure at once; for example
        // an unknown key "foo" adds "Unknown option: foo".
        requestParameters.forEach((key, value) -> {
            IOption option = options.get(key);
            if (option == null) {
                failures.add("Unknown option: " + key);
            } else {
                try {
                    Object parsedValue = option.type().parse(value);
                    parsedConfig.put(option, parsedValue);
                } catch (Exception e) {
                    LOGGER.log(Level.WARN, "exception trying to parse '{}' for option {}", value, option, e);
                    failures.add("Illegal value '" + value + "' for option " + key);
                }
            }
        });
        return parsedConfig;
    }

    private Map<IOption, Object> getRuntimeConfig() {
        IApplicationConfig appConfig = appCtx.getServiceContext().getAppConfig();
        Map<IOption, Object> config = new HashMap<>();
        Set<IOption> options = getOptions();
        for (IOption option : options) {
            config.put(option, appConfig.get(option));
        }
        return config;
    }
}
