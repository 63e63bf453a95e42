/*
 * Static helpers for bootstrapping the analytics controllers. When the class loads, it reads the
 * build-properties JSON resource once and keeps it in buildProperties. registerConfig registers
 * the three analytics option enums, moves the default working directory under the temp dir, and
 * builds the version string from those build properties. The other helpers set the package log
 * level, pick an INsServerHelper implementation from the configured address, and reject JVMs whose
 * name matches neither accepted name.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.config.AnalyticsCcProperties;
import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Stream;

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

    private static final String JVM_NAME_PROPERTY = "java.vm.name";
    // JVM names accepted by checkJavaImplementation
    private static final String[] JVM_NAME_EXPECTEDS = { "HotSpot", "OpenJDK" };
    /**
     * Never null after class initialisation: it holds either the parsed JSON tree or the text node
     * "N/A".
     */
    private static final JsonNode buildProperties;
    private static final String BUILD_PROPERTIES_JSON = "build-properties.json";

    static {
        // A local is used because a static final field may be assigned only once, and that single
        // assignment happens in the finally block.
        JsonNode buildPropertiesTmp = null;

        try {
            try (InputStream is = AnalyticsApplicationUtil.class.getClassLoader()
                    .getResourceAsStream(BUILD_PROPERTIES_JSON)) {
                // getResourceAsStream returns null when the resource is absent, so a missing file
                // only logs a warning and the class still loads.
                if (is == null) {
                    LOGGER.log(Level.WARN, "{} not in classpath", BUILD_PROPERTIES_JSON);
                } else {
                    buildPropertiesTmp =
                            new ObjectMapper().readTree(new InputStreamReader(is, StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            // Any failure, including malformed JSON, is logged and swallowed, which leaves
            // buildPropertiesTmp null.
            LOGGER.log(Level.WARN, "Exception loading {}", BUILD_PROPERTIES_JSON, e);
        } finally {
            // Runs on every path, so the field is assigned exactly once whether loading succeeded,
            // found nothing or threw.
            buildProperties = buildPropertiesTmp == null ? TextNode.valueOf("N/A") : buildPropertiesTmp;
        }
    }

    private AnalyticsApplicationUtil() {}

    /**
     * The DEFAULT_DIR change sets the default on a shared static option, so it affects every later
     * reader of that option, not just this configManager.
     */
    static void registerConfig(IConfigManager configManager) {
        configManager.register(AnalyticsCcProperties.Option.class);
        configManager.register(AnalyticsNcProperties.Option.class);
        configManager.register(AnalyticsCommonProperties.Option.class);
        // override the asterix default for default cluster working dir:
        ControllerConfig.Option.DEFAULT_DIR
                .setDefaultValue(FileUtil.joinPath(System.getProperty("java.io.tmpdir"), "analytics"));
        // convertNode may throw IOException, which is rethrown unchecked so that registration
        // fails outright.
        try {
            configManager.setVersionString("Couchbase Server -- Analytics\n"
                    + "Copyright 2016-2018 Couchbase, Inc.\n" + JSONUtil.convertNode(buildProperties));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void configureLoggingLevel(Level level) {
        LOGGER.info(() -> "Setting analytics root log level to " + level);
        Configurator.setLevel("com.couchbase.analytics", level);
    }

    public static INsServerHelper getNSServerHelper(AnalyticsCommonProperties analyticsProperties) {
        // A null address selects FakeNsServerHelper; any non-null address, even an empty one, gets
        // NsServerHelper.
        if (analyticsProperties.getNsServerAddress() == null) {
            return new FakeNsServerHelper();
        }
        return new NsServerHelper(analyticsProperties);
    }

    static void checkJavaImplementation() throws HyracksDataException {
        String javaVersion = System.getProperty("java.version");
        LOGGER.info("Found JRE version " + javaVersion);
        String jvmName = System.getProperty(JVM_NAME_PROPERTY);
        // Matching is by substring, so "OpenJDK 64-Bit Server VM" passes on "OpenJDK". A missing
        // property also fails, and jvmName (possibly null) is passed to the exception.
        if (jvmName == null || Stream.of(JVM_NAME_EXPECTEDS).noneMatch(jvmName::contains)) {
            throw new AnalyticsHyracksException(10, jvmName);
        }
    }

    /**
     * Returns the shared node itself, which is the "N/A" text node if loading failed.
     */
    static JsonNode getBuildProperties() {
        return buildProperties;
    }

}
