/*
 * Runtime control of the Log4j 2 configuration. Logger levels are exported and imported as JSON of
 * the form {"loggers":[{"name":...,"level":...}]}. apply takes that JSON directly or from the
 * coordination service entry, removes loggers missing from the list and sets the listed levels. A
 * trace logger can be pointed at analytics_trace.json through an appender named "TRACE".
 * stopTraceAppender detaches that appender, stops it and closes its writer; it runs before each
 * redirect and before restoreDefaults reconfigures, so the previous trace file is closed before
 * anything new is set up.
 */
package com.couchbase.analytics.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.asterix.common.api.ICoordinationService;
import org.apache.asterix.common.config.ExternalProperties;
import org.apache.hyracks.api.application.ICCApplication;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.control.common.config.OptionTypes;
import org.apache.hyracks.util.JSONUtil;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class LoggingUtil {

    private static final Logger LOGGER = LogManager.getLogger();
    public static final String LOGGER_RESOURCE_PATH = "com/couchbase/analytics/logging/loggers";

    private static final String ANALYTICS_TRACE_LOG = "analytics_trace.json";
    /**
     * Each message is followed by a comma and a newline, so entries line up as array elements
     * after the "[" written when the file is new.
     */
    private static final String ANALYTICS_TRACE_LOG_PATTERN = "%msg,%n";
    // the trace appender shields this writer from close, so it is closed when the appender stops
    private static FileWriter traceLogWriter;

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final String LOGGERS_OBJ_NAME = "loggers";
    private static final String LOGGER_NAME_FIELD = "name";
    private static final String LOGGER_LEVEL_FIELD = "level";

    public static final String DCP_INGESTION_FAILURE_LOGGER_NAME = "DcpIngestionFailureLogger";
    public static final String DCP_INGESTION_FAILURE_LOG_FILE_NAME = "analytics_dcp_failed_ingestion.log";
    public static final String PERIODIC_DUMP_LOGGER_NAME = "PeriodicDumpLogger";
    public static final Level DCP_INGESTION_FAILURE_LOGGING_LEVEL = Level.WARN;

    private LoggingUtil() {
    }

    public static class CustomLevel {
        /**
         * Log4j treats a lower intLevel as more severe, so FATAL minus one is logged wherever
         * FATAL is enabled.
         */
        public static final Level FORCE_INFO = Level.forName("INFOFATAL", Level.FATAL.intLevel() - 1);
        /**
         * DEBUG minus one sits between INFO and DEBUG: it appears when a logger is at DEBUG or
         * finer, but not at INFO.
         */
        public static final Level DCPDEBUG = Level.forName("DEBUGDCP", Level.DEBUG.intLevel() - 1);

        private CustomLevel() {
        }
    }

    public static Map<String, LoggerConfig> getLoggers() {
        LoggerContext logContext = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = logContext.getConfiguration();
        return configuration.getLoggers();
    }

    /**
     * Example: a map holding "org.x" at INFO gives {"loggers":[{"name":"org.x","level":"INFO"}]}.
     * Jackson failures are rethrown as HyracksDataException.
     */
    public static String loggersAsJson(Map<String, LoggerConfig> loggers) throws HyracksDataException {
        try {
            ObjectNode resultObject = OBJECT_MAPPER.createObjectNode();
            // loggers
            ArrayNode loggersArray = OBJECT_MAPPER.createArrayNode();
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

    public static Map<String, Level> loggersFromJson(String json) throws IOException {
        JsonNode object = OBJECT_MAPPER.readTree(json);
        JsonNode loggers = object.get(LOGGERS_OBJ_NAME);
        // A missing or non-array "loggers" member is rejected here; an entry lacking a name or
        // level fails later, on the null returned by get.
        if (loggers == null || !loggers.isArray()) {
            throw new IllegalArgumentException();
        }
        Map<String, Level> loggersMap = new HashMap<>();
        for (JsonNode logger : loggers) {
            String name = logger.get(LOGGER_NAME_FIELD).asText();
            // Level text is parsed by OptionTypes.LEVEL; when a name repeats, the last entry's
            // level is kept.
            Level level = (Level) OptionTypes.LEVEL.parse(logger.get(LOGGER_LEVEL_FIELD).asText());
            loggersMap.put(name, level);
        }
        return loggersMap;
    }

    public static void removeLogger(String name) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = ctx.getConfiguration();
        configuration.removeLogger(name);
        // updateLoggers makes existing Logger instances drop the removed config and fall back to
        // their nearest remaining ancestor.
        ctx.updateLoggers();
    }

    public static void restoreDefaults(ICCApplication app, IApplicationConfig appConfig) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        // The trace appender is stopped and its writer closed before reconfigure discards the
        // configuration that referenced it; afterwards the LOG_LEVEL setting is applied again
        // through the application.
        stopTraceAppender(ctx.getConfiguration());
        ctx.reconfigure();
        Level loggingLevel = appConfig.getLoggingLevel(ExternalProperties.Option.LOG_LEVEL);
        app.configureLoggingLevel(loggingLevel);
    }

    public static void applyStoredConfig(ICoordinationService cs) throws IOException {
        // Nothing changes when the key is absent; the bytes are decoded with the platform default
        // charset.
        Optional<byte[]> loggingConfig = cs.get("config/service/logging");
        if (loggingConfig.isPresent()) {
            apply(new String(loggingConfig.get()));
        }
    }

    public static void apply(String config) throws IOException {
        Map<String, Level> newConfig = loggersFromJson(config);
        // remove loggers not in config
        final Map<String, LoggerConfig> currentConfig = getLoggers();
        // Removal happens before setLevel, so listed loggers are created or updated rather than
        // removed, and unlisted ones fall back to their parents.
        currentConfig.keySet().stream().filter(logger -> !newConfig.containsKey(logger))
                .forEach(LoggingUtil::removeLogger);
        // merge config
        Configurator.setLevel(newConfig);
        LOGGER.info("Updated logging configuration to\n {}", loggersAsJson(getLoggers()));
    }

    public static Level getLevel(String name) {
        LoggerContext logContext = (LoggerContext) LogManager.getContext(false);
        // getLoggerConfig returns the nearest ancestor's config when the name has none of its own,
        // so the level returned may be inherited.
        return logContext.getConfiguration().getLoggerConfig(name).getLevel();
    }

    public static void redirectTraceLog(String logDir, String traceLoggerName) throws IOException {
        LoggerContext context = LoggerContext.getContext(false);
        Configuration config = context.getConfiguration();
        stopTraceAppender(config);
        PatternLayout layout = PatternLayout.newBuilder().withPattern(ANALYTICS_TRACE_LOG_PATTERN).build();
        File traceLogFile = new File(logDir, ANALYTICS_TRACE_LOG);
        // Checked before opening because FileWriter creates the file; only a brand-new file gets
        // the opening "[" line, and append mode keeps earlier entries across redirects.
        boolean logFileExists = traceLogFile.exists();
        traceLogFile.getParentFile().mkdirs();
        FileWriter fw = new FileWriter(traceLogFile, true);
        if (!logFileExists) {
            fw.append("[\n");
            fw.flush();
        }
        traceLogWriter = fw;
        // Named "TRACE", the name stopTraceAppender searches for; write errors are ignored rather
        // than thrown to the logging caller.
        Appender appender = WriterAppender.createAppender(layout, null, fw, "TRACE", false, true);
        appender.start();

        // create logger configuration
        LoggerConfig traceLoggerConfig = new LoggerConfig(traceLoggerName, Level.INFO, false);
        config.addLogger(traceLoggerName, traceLoggerConfig);

        traceLoggerConfig.addAppender(appender, null, null);
        // Without updateLoggers, loggers already obtained would keep writing through their old
        // config.
        context.updateLoggers();
    }

    private static void stopTraceAppender(Configuration config) {
        // Every logger's WriterAppender named "TRACE" is detached and stopped, not only the
        // current trace logger's.
        for (LoggerConfig loggerConfig : config.getLoggers().values()) {
            Appender previous = loggerConfig.getAppenders().get("TRACE");
            if (previous instanceof WriterAppender) {
                loggerConfig.removeAppender("TRACE");
                previous.stop();
            }
        }
        // Closing the writer and clearing the field make repeated calls harmless; a close failure
        // is only logged at debug.
        if (traceLogWriter != null) {
            try {
                traceLogWriter.close();
            } catch (IOException e) {
                LOGGER.debug("ignoring exception closing the trace log", e);
            }
            traceLogWriter = null;
        }
    }
}
