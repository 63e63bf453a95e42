/*
 * Static helpers for bootstrapping the analytics service: they register its configuration option
 * sets and defaults, set the level of the DCP client logger, lazily create one shared ns-server
 * helper, and log the JVM's java.* system properties. The only shared state is the cached helper,
 * guarded by a dedicated lock.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsCcProperties;
import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hyracks.api.application.IServiceContext;
import org.apache.hyracks.api.config.IConfigManager;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.control.common.controllers.ControllerConfig;
import org.apache.hyracks.util.JSONUtil;
import org.apache.hyracks.util.file.FileUtil;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class AnalyticsApplicationUtil {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Object NS_SERVER_HELPER_LOCK = new Object();
    /**
     * Created at most once, inside getNSServerHelper while NS_SERVER_HELPER_LOCK is held.
     */
    private static INsServerHelper nsServerHelper;

    private AnalyticsApplicationUtil() {
    }

    static void registerConfig(IConfigManager configManager) {
        configManager.register(AnalyticsCcProperties.Option.class);
        configManager.register(AnalyticsNcProperties.Option.class);
        configManager.register(AnalyticsCommonProperties.Option.class);
        // The default directory becomes the JVM temp directory joined with "analytics", so a temp
        // dir of /tmp gives /tmp/analytics.
        ControllerConfig.Option.DEFAULT_DIR.setDefaultValue(FileUtil.joinPath(System.getProperty("java.io.tmpdir"),
                "analytics"));
        try {
            configManager.setVersionString(
                    "Couchbase Server -- Analytics\nCopyright 2016-2021 Couchbase, Inc.\n"
                            + JSONUtil.convertNode(BuildProperties.getBuildProperties()));
        } catch (IOException e) {
            // A failure while converting the build properties to a version string is rethrown
            // unchecked, so registration fails instead of going on without a version.
            throw new IllegalStateException(e);
        }
    }

    static void configureLoggingLevel(Level level) {
        Configurator.setLevel("com.couchbase.client.dcp", level);
    }

    static INsServerHelper getNSServerHelper(AnalyticsCommonProperties analyticsProperties, IServiceContext serviceCtx) {
        synchronized (NS_SERVER_HELPER_LOCK) {
            // The first caller's arguments build the helper; later calls return that same instance
            // and ignore their own arguments.
            if (nsServerHelper == null) {
                nsServerHelper = new NsServerHelper(analyticsProperties, serviceCtx);
            }
        }
        return nsServerHelper;
    }

    static void checkJavaImplementation() throws HyracksDataException {
        // Only entries whose key starts with "java." are kept, and each key is cast to String.
        final Map<Object, Object> javaProperties = System.getProperties().entrySet().stream().filter(
                entry -> ((String) entry.getKey()).startsWith("java.")).collect(
                Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // sort map based on keys
        final ObjectMapper mapper = new ObjectMapper().configure(
                SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
        try {
            LOGGER.info("JVM properties: {}", mapper.writeValueAsString(javaProperties));
        } catch (JsonProcessingException e) {
            // A serialization failure is wrapped so callers only need to handle
            // HyracksDataException.
            throw HyracksDataException.create(e);
        }
    }
}
