/*
 * Configures log4j2 for the Analytics process as soon as the class loads, then provides static
 * helpers to read, serialize, replace and reset logger levels at runtime. Loading the class
 * disables log4j's shutdown hook, installs a redactor, binds the bundled log4j2.xml to this class
 * loader's contexts and routes java.util.logging through log4j; init exists only to trigger that
 * loading. Level changes travel as JSON: loggersFromJson parses them, apply drops loggers missing
 * from the new map and sets the rest, and loggersAsJson reports the outcome. A separate TRACE
 * writer appender, tracked through the static traceLogWriter, sends one named logger to a
 * JSON-array file, and stopTraceAppender tears it down before any redirect or reset.
 */
package com.couchbase.analytics.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.ClassPath;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.asterix.common.api.ICoordinationService;
import org.apache.asterix.common.config.ExternalProperties;
import org.apache.hyracks.api.application.ICCApplication;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.control.common.config.OptionTypes;
import org.apache.hyracks.util.JSONUtil;
import org.apache.hyracks.util.LogRedactionUtil;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.jul.LogManager;

public class LoggingUtil {

    public static final String LOGGER_RESOURCE_PATH = "com/couchbase/analytics/logging/loggers";
    private static final String ANALYTICS_TRACE_LOG = "analytics_trace.json";
    private static final String ANALYTICS_TRACE_LOG_PATTERN = "%msg,%n";
    // the trace appender shields this writer from close, so it is closed when the appender stops
    private static FileWriter traceLogWriter;
    private static final String LOG4J_LEGACY_CONFIG_PROP = "log4j.configurationFile";
    private static final String LOG4J2_CONFIG_PROP = "log4j2.configurationFile";
    private static final String LOG4J_CONFIG_FILE = "com/couchbase/analytics/logging/log4j2.xml";
    private static final String LOG4J2_SHUTDOWN_HOOK_ENABLED_PROP = "log4j2.shutdownHookEnabled";
    private static final String JUL_MANAGER_PROP = "java.util.logging.manager";

    public static class CustomLevel {
        /**
         * In log4j2 a lower intLevel is more severe, so FATAL minus one (99) sits between OFF and
         * FATAL and is emitted at every threshold except OFF.
         */
        public static final Level FORCE_INFO = Level.forName("INFOFATAL", Level.FATAL.intLevel() - 1);
        /**
         * DEBUG minus one ranks just above DEBUG, so these messages show at DEBUG or finer but not
         * at INFO.
         */
        public static final Level DCPDEBUG = Level.forName("DCPDEBUG", Level.DEBUG.intLevel() - 1);

        private CustomLevel() {
        }
    }

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final String LOGGERS_OBJ_NAME = "loggers";
    private static final String LOGGER_NAME_FIELD = "name";
    private static final String LOGGER_LEVEL_FIELD = "level";

    public static final String DCP_INGESTION_FAILURE_LOGGER_NAME = "DcpIngestionFailureLogger";
    public static final String DCP_INGESTION_FAILURE_LOG_FILE_NAME = "analytics_dcp_failed_ingestion.log";
    public static final Level DCP_INGESTION_FAILURE_LOGGING_LEVEL = Level.WARN;

    static {
        // alter log4j2 configuration *before* we reference LoggerHolder.LOGGER
        // and keep log4j from registering its own shutdown hook
        System.setProperty(LOG4J2_SHUTDOWN_HOOK_ENABLED_PROP, "false");
        LogRedactionUtil.setRedactor(AnalyticsLogRedactor.INSTANCE);
        // load our own log4j2.xml early, regardless of the configuration file system properties
        try {
            final URL log4jConfigFile = LoggingUtil.class.getClassLoader().getResource(LOG4J_CONFIG_FILE);
            if (log4jConfigFile != null) {
                // Both calls bind the same bundled URI, one with the current-context flag true and
                // one with it false, so later lookups through this class loader resolve to the
                // bundled configuration.
                LoggerContext.getContext(LoggingUtil.class.getClassLoader(), true, log4jConfigFile.toURI());
                LoggerContext.getContext(LoggingUtil.class.getClassLoader(), false, log4jConfigFile.toURI());
            } else {
                // Throwing here fails class initialization, so every later use of LoggingUtil
                // fails too.
                throw new IllegalStateException("Cannot find " + LOG4J_CONFIG_FILE);
            }
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        // This is the first reference to LoggerHolder, which happens after the contexts are
        // configured, so the logger is created under the bundled settings.
        warnIfSpecified(JUL_MANAGER_PROP);
        warnIfSpecified(LOG4J_LEGACY_CONFIG_PROP);
        warnIfSpecified(LOG4J2_CONFIG_PROP);
        // Set after the check so a user-supplied manager is reported first and then overwritten.
        System.setProperty(JUL_MANAGER_PROP, LogManager.class.getName());

    }

    /**
     * Holding the logger in a nested class defers its creation until first use rather than when
     * LoggingUtil itself is initialized.
     */
    static class LoggerHolder {
        static final Logger LOGGER = org.apache.logging.log4j.LogManager.getLogger(LoggingUtil.class);

        private LoggerHolder() {
        }
    }

    private static void warnIfSpecified(String ignoredProperty) {
        final String ignoredValue = System.getProperty(ignoredProperty);
        if (ignoredValue != null) {
            // the admin needs to know the system property is being ignored
            LoggerHolder.LOGGER.warn("ignoring specified '{}': {}", ignoredProperty, ignoredValue);
        }
    }

    private LoggingUtil() {
    }

    /**
     * Calling any static member forces the static initializer above to run exactly once.
     */
    public static void init() {
        // no-op to initialize class
    }

    public static Map<String, LoggerConfig> getLoggers() {
        // Uses the non-current context, the same one removeLogger, getLevel and restoreDefaults
        // change.
        final LoggerContext logContext = (LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
        final Configuration configuration = logContext.getConfiguration();
        return configuration.getLoggers();
    }

    /**
     * Produces {"loggers":[{"name":...,"level":...}]}, with the array ordered by the map's
     * iteration order.
     */
    public static String loggersAsJson(final Map<String, LoggerConfig> loggers) throws HyracksDataException {
        try {
            final ObjectNode resultObject = OBJECT_MAPPER.createObjectNode();
            final ArrayNode loggersArray = OBJECT_MAPPER.createArrayNode();
            loggers.forEach((name, config) -> {
                ObjectNode loggerObject = OBJECT_MAPPER.createObjectNode();
                loggerObject.put(LOGGER_NAME_FIELD, name);
                loggerObject.put(LOGGER_LEVEL_FIELD, config.getLevel().name());
                loggersArray.add(loggerObject);
            });
            resultObject.set(LOGGERS_OBJ_NAME, loggersArray);
            return JSONUtil.convertNode(resultObject);
        } catch (JsonProcessingException e) {
            throw HyracksDataException.create(e);
        }
    }

    /**
     * For {"loggers":[{"name":"a.b","level":"DEBUG"}]} this returns a.b mapped to DEBUG; a later
     * duplicate name overwrites an earlier one, and a missing or non-array "loggers" field throws
     * IllegalArgumentException.
     */
    public static Map<String, Level> loggersFromJson(final String json) throws IOException {
        final JsonNode object = OBJECT_MAPPER.readTree(json);
        final JsonNode loggers = object.get(LOGGERS_OBJ_NAME);
        if (loggers != null && loggers.isArray()) {
            final Map<String, Level> loggersMap = new HashMap<>();
            for (final JsonNode logger : loggers) {
                final String name = logger.get(LOGGER_NAME_FIELD).asText();
                final Level level = (Level) OptionTypes.LEVEL.parse(logger.get(LOGGER_LEVEL_FIELD).asText());
                loggersMap.put(name, level);
            }
            return loggersMap;
        }
        throw new IllegalArgumentException();
    }

    public static void removeLogger(String name) {
        final LoggerContext ctx = (LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
        final Configuration configuration = ctx.getConfiguration();
        configuration.removeLogger(name);
        // Without updateLoggers, existing Logger instances would keep the removed config instead
        // of falling back to an ancestor.
        ctx.updateLoggers();
    }

    public static void restoreDefaults(ICCApplication app, IApplicationConfig appConfig) {
        final LoggerContext ctx = (LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
        // Stopping the trace appender first closes its file, because reconfigure reloads the
        // configuration file and drops loggers added at runtime.
        stopTraceAppender(ctx.getConfiguration());
        ctx.reconfigure();
        // restore CC level
        final Level loggingLevel = appConfig.getLoggingLevel(ExternalProperties.Option.LOG_LEVEL);
        // The reload restores file defaults, so the CC level from the application config has to be
        // reapplied on top of them.
        app.configureLoggingLevel(loggingLevel);
    }

    public static Level getLevel(String name) {
        final LoggerContext logContext = (LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
        // getLoggerConfig falls back to the nearest ancestor, so a name without its own config
        // reports the inherited level.
        return logContext.getConfiguration().getLoggerConfig(name).getLevel();
    }

    public static void applyStoredConfig(ICoordinationService cs) throws IOException {
        final Optional<byte[]> loggingConfig = cs.get(NsServerUtil.LOGGING_CONFIG_KEY);
        if (loggingConfig.isPresent()) {
            // Bytes are decoded with the platform default charset; when no stored config exists,
            // logging is left unchanged.
            apply(new String(loggingConfig.get()));
        }
    }

    public static void apply(String config) throws IOException {
        final Map<String, Level> newConfig = loggersFromJson(config);
        final Map<String, LoggerConfig> currentConfig = getLoggers();
        // With current loggers {a,b} and new config {a,c}, b is removed and then a and c are set;
        // removal runs before setLevel so that a and c are left in place.
        currentConfig.keySet().stream().filter(logger -> !newConfig.containsKey(logger))
                .forEach(LoggingUtil::removeLogger);
        // Configurator.setLevel creates configs for names that have none, such as c in the example
        // above.
        Configurator.setLevel(newConfig);
        // Logging after the update means this INFO message is subject to the new levels.
        LoggerHolder.LOGGER.info("Updated logging configuration to\n {}", loggersAsJson(getLoggers()));
    }

    public static List<String> getAvaibaleLoggers() throws IOException {
        // @formatter:off
        List<String> allLoggers = new ArrayList<>();
        allLoggers.addAll(getPackageLoggers("com.couchbase"));
        allLoggers.addAll(getPackageLoggers("org.apache.hyracks"));
        allLoggers.addAll(getPackageLoggers("org.apache.asterix"));
        allLoggers.sort(Comparator.naturalOrder());
        return allLoggers;
        // @formatter:on
    }

    private static List<String> getPackageLoggers(String packageName) throws IOException {
        // Scans only what the system class loader can see, recursively under the package.
        ImmutableSet<ClassPath.ClassInfo> topLevelClasses =
                ClassPath.from(ClassLoader.getSystemClassLoader()).getTopLevelClassesRecursive(packageName);
        List<String> classesWithLogger = new ArrayList<>();
        for (ClassPath.ClassInfo info : topLevelClasses) {
            try {
                Class<?> clazz = info.load();
                // Counts a class only if it declares its own field whose type is exactly Logger;
                // inherited fields and other logger types are not matched.
                if (Stream.of(clazz.getDeclaredFields()).anyMatch(field -> field.getType() == Logger.class)) {
                    classesWithLogger.add(clazz.getName());
                }
            } catch (Throwable t) { // NOSONAR: ignore any error loading classes
                LoggerHolder.LOGGER.warn(() -> "Skipping class: " + info.getName(), t);
            }
        }
        return classesWithLogger;
    }

    /**
     * Redirects trace log messages to another trace log file dedicated to Analytics
     */
    public static void redirectTraceLog(String logDir, String traceLoggerName) throws IOException {
        LoggerContext context = LoggerContext.getContext(false);
        Configuration config = context.getConfiguration();
        // Stopping first closes any earlier writer before a new one is opened, so two writers
        // never append to the file at once.
        stopTraceAppender(config);
        PatternLayout layout = PatternLayout.newBuilder().withPattern(ANALYTICS_TRACE_LOG_PATTERN).build();
        File traceLogFile = new File(logDir, ANALYTICS_TRACE_LOG);
        final boolean logFileExists = traceLogFile.exists();
        traceLogFile.getParentFile().mkdirs();
        FileWriter fw = new FileWriter(traceLogFile, true);
        // The opening bracket is written only for a new file; since each message ends with a
        // comma, appending across restarts keeps building one JSON array.
        if (!logFileExists) {
            fw.append("[\n");
            fw.flush();
        }
        traceLogWriter = fw;
        // The name "TRACE" is the key stopTraceAppender searches for.
        Appender appender = WriterAppender.createAppender(layout, null, fw, "TRACE", false, true);
        appender.start();
        // Additivity false keeps trace messages out of ancestor appenders, so they go only to this
        // file, at INFO or more severe.
        LoggerConfig traceLoggerConfig = new LoggerConfig(traceLoggerName, Level.INFO, false);
        config.addLogger(traceLoggerName, traceLoggerConfig);
        traceLoggerConfig.addAppender(appender, null, null);
        // updateLoggers makes existing Logger instances pick up the new config and appender.
        context.updateLoggers();
    }

    private static void stopTraceAppender(Configuration config) {
        for (LoggerConfig loggerConfig : config.getLoggers().values()) {
            Appender previous = loggerConfig.getAppenders().get("TRACE");
            // Only a WriterAppender under this name is removed, so an appender called TRACE of
            // another type stays in place.
            if (previous instanceof WriterAppender) {
                loggerConfig.removeAppender("TRACE");
                previous.stop();
            }
        }
        if (traceLogWriter != null) {
            try {
                traceLogWriter.close();
            } catch (IOException e) {
                LoggerHolder.LOGGER.debug("ignoring exception closing the trace log", e);
            }
            // Clearing the field makes a repeated call skip the close.
            traceLogWriter = null;
        }
    }
}
