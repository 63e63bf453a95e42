/*
 * Reads and updates the configuration overrides for one scope, which are stored as a JSON document
 * under a key through the ns-server helper. getCurrent first takes the live values of the
 * subclass's options from the application config, then lets any stored values override them.
 * update parses request strings by camel-case name and validates them. Only when every entry
 * succeeds does it merge the changes into the stored document (or create a new versioned one) and
 * emit change events. Subclasses supply the scope, option set, name-to-option map, storage key and
 * audit id. Values are only stored; the log line says a restart is needed before they take effect.
 */
package com.couchbase.analytics.config;

import com.couchbase.analytics.audit.AuditEventId;
import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.eventlog.IEventLogger;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.asterix.common.api.IConfigValidator;
import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.common.exceptions.RuntimeDataException;
import org.apache.commons.lang3.StringUtils;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IFormattedException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractConfigHelper {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String JSON_CONFIG_FIELD = "config";
    protected static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    protected INcApplicationContext appCtx;
    /**
     * Set by update and then read by newVersionedConfig, updateStoredConfig and logPendingChanges,
     * so those methods rely on update having assigned it first.
     */
    protected Map<IOption, Object> pendingChanges;
    private final INsServerHelper nsServerHelper;
    private final IConfigValidator configValidator;

    /**
     * Package-private, so only classes in this package can extend it. The cast means appCtx must
     * also be an IAnalyticsApplicationContext, or construction throws ClassCastException.
     */
    AbstractConfigHelper(INcApplicationContext appCtx) {
        this.appCtx = appCtx;
        this.nsServerHelper = ((IAnalyticsApplicationContext)appCtx).getNsServerHelper();
        this.configValidator = appCtx.getConfigValidator();
    }

    /**
     * Runtime values go in first and putAll runs second, so stored values win. If runtime has X=1
     * and the stored document has X=2, the result holds X=2.
     */
    public Map<IOption, Object> getCurrent() throws HyracksDataException {
        Map<IOption, Object> currentConfig = getRuntimeConfig();
        Optional<Map<IOption, Object>> storedOptions = getStoredOptions();
        storedOptions.ifPresent(currentConfig::putAll);
        return currentConfig;
    }

    /**
     * failures, before and pendingChanges are passed in by the caller and are not copied here.
     */
    public static class UpdateConfigResult {
        private final List<IFormattedException> failures;
        private final Map<IOption, Object> before;
        private final Map<IOption, Object> pendingChanges;

        public UpdateConfigResult(List<IFormattedException> failures, Map<IOption, Object> before,
                Map<IOption, Object> pendingChanges) {
            this.failures = failures;
            this.before = before;
            this.pendingChanges = pendingChanges;
        }

        public List<IFormattedException> getFailures() {
            return failures;
        }

        public Map<IOption, Object> getBefore() {
            return before;
        }

        public Map<IOption, Object> getPendingChanges() {
            return pendingChanges;
        }
    }

    /**
     * The order matters. parse sets pendingChanges, and getCurrent runs before anything is
     * persisted, so before holds the old merged values. With any failure, nothing is stored or
     * logged, yet the valid subset of the changes is still returned. IOException, which includes
     * HyracksDataException and JsonProcessingException, is rethrown as IllegalStateException.
     */
    public UpdateConfigResult update(Map<String, String> newConfig) {
        try {
            List<IFormattedException> failures = new ArrayList<>();
            pendingChanges = parse(newConfig, failures);
            Map<IOption, Object> before = getCurrent();
            if (failures.isEmpty()) {
                // Persisting before logging ensures events are only emitted after the put has
                // returned without an exception.
                upsertPendingChanges();
                logPendingChanges(before);
            }
            return new UpdateConfigResult(failures, before, pendingChanges);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected abstract SettingsChangedLogEvent.Scope getScope();

    /**
     * Produces {"configVersion":1,"config":{...}}, in which each pending value is written under
     * its option's camel-case name by that option's type serializer.
     */
    protected ObjectNode newVersionedConfig() {
        ObjectNode versionedConfig = OBJECT_MAPPER.createObjectNode();
        versionedConfig.put("configVersion", 1);
        ObjectNode configJson = versionedConfig.putObject(JSON_CONFIG_FIELD);
        pendingChanges.forEach((k, v) -> k.type().serializeJSONField(k.camelCase(), v, configJson));
        return versionedConfig;
    }

    public abstract AuditEventId getAuditEventId();

    private void logPendingChanges(Map<IOption, Object> before) {
        LOGGER.info("{} must be restarted for changes to the following options to take effect: {}",
                StringUtils.capitalize(getScope().id()), pendingChanges.keySet());
        IEventLogger eventLogger = nsServerHelper.getEventLogger();
        // before.get(k) gives the merged value from before the update; for an option missing from
        // that map, it gives null.
        pendingChanges.forEach((k, v) -> eventLogger.offer(SettingsChangedLogEvent.of(getScope(), k, before.get(k), v)));
    }

    protected abstract Map<String, IOption> getJsonOptions();

    protected abstract Set<IOption> getOptions();

    protected abstract String getConfigKey();

    /**
     * Empty when nothing is stored under the key; getCurrent then returns the runtime values
     * alone.
     */
    private Optional<Map<IOption, Object>> getStoredOptions() throws HyracksDataException {
        Optional<byte[]> optionalStoredConfig = nsServerHelper.get(getConfigKey());
        return optionalStoredConfig.map(this::extractOptions);
    }

    private void upsertPendingChanges() throws HyracksDataException, JsonProcessingException {
        Optional<byte[]> optionalStoredConfig = nsServerHelper.get(getConfigKey());
        // An existing document is merged in place so its other fields and keys survive; otherwise
        // a new versioned document is built.
        JsonNode newConfig =
                optionalStoredConfig.map(this::updateStoredConfig).orElseGet(this::newVersionedConfig);
        persist(newConfig);
    }

    private void persist(JsonNode config) throws JsonProcessingException, HyracksDataException {
        byte[] serializedConfig = OBJECT_MAPPER.writeValueAsBytes(config);
        nsServerHelper.put(getConfigKey(), serializedConfig);
    }

    /**
     * The document must have a "config" object, since its fields are iterated directly. Field
     * names that are not in getJsonOptions are skipped, and each known field is parsed by its
     * option's type.
     */
    private Map<IOption, Object> extractOptions(byte[] bytes) {
        try {
            JsonNode jsonNode = OBJECT_MAPPER.readTree(bytes);
            JsonNode storedConfig = jsonNode.get(JSON_CONFIG_FIELD);
            Map<IOption, Object> config = new HashMap<>();
            Map<String, IOption> options = getJsonOptions();
            storedConfig.fields().forEachRemaining(field -> {
                IOption option = options.get(field.getKey());
                if (option != null) {
                    config.put(option, option.type().parse(field.getValue()));
                }
            });
            return config;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Overwrites only the pending keys inside the stored "config" object and returns the whole
     * document, keeping the stored configVersion and any other top-level fields.
     */
    private JsonNode updateStoredConfig(byte[] storedConfigBytes) {
        try {
            JsonNode versionedConfig = OBJECT_MAPPER.readTree(storedConfigBytes);
            ObjectNode config = (ObjectNode) versionedConfig.get("config");
            pendingChanges.forEach((k, v) -> k.type().serializeJSONField(k.camelCase(), v, config));
            return versionedConfig;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Collects every problem instead of stopping at the first one, so a single response can report
     * all bad entries. An unknown key adds INVALID_PARAM. A value that fails to parse or validate
     * adds INVALID_REQ_PARAM_VAL and is logged with its cause. Entries that pass still land in the
     * result.
     */
    private Map<IOption, Object> parse(Map<String, String> requestParameters, List<IFormattedException> failures) {
        Map<IOption, Object> parsedConfig = new HashMap<>();
        Map<String, IOption> options = getJsonOptions();
        requestParameters.forEach((key, value) -> {
            IOption option = options.get(key);
            if (option == null) {
                failures.add(new RuntimeDataException(ErrorCode.INVALID_PARAM, key));
            } else {
                try {
                    Object parsedValue = option.type().parse(value);
                    configValidator.validate(option, parsedValue);
                    parsedConfig.put(option, parsedValue);
                } catch (Exception e) { //NOSONAR
                    LOGGER.log(Level.WARN, "exception trying to parse '{}' for option {}", value, option, e);
                    failures.add(new RuntimeDataException(ErrorCode.INVALID_REQ_PARAM_VAL, key, value));
                }
            }
        });
        return parsedConfig;
    }

    /**
     * Covers only the subclass's options and reads the values currently loaded in the application
     * config, not the stored overrides.
     */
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
