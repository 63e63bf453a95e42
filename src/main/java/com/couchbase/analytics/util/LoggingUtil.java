/*
 * Reads and rewrites the live log4j2 configuration of the current LoggerContext. Logger levels
 * round-trip as JSON shaped {"loggers":[{"name":...,"level":...}]}. loggersAsJson produces this
 * JSON and loggersFromJson parses it. apply uses the parsed map to drop unlisted loggers and set
 * levels, and applyStoredConfig feeds it from the coordination service. A separate path attaches a
 * file appender named TRACE to one logger; redirectTraceLog and restoreDefaults both call
 * stopTraceAppender first, so the old appender and writer are released before a new one is added
 * or the configuration reloads.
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

    private LoggingUtil() {
    }

    public static class CustomLevel {
        /**
         * FATAL has intLevel 100, so this level is 99; a logger set to FATAL still passes it
         * because 99 is not above 100, so these messages print even when everything but fatal is
         * filtered.
         */
        public static final Level FORCE_INFO = Level.forName("INFOFATAL", Level.FATAL.intLevel() - 1);
        /**
         * DEBUG is 500, so this is 499: the level shows when a logger is at DEBUG or finer and
         * stays hidden at INFO (400).
         */
        public static final Level DCPDEBUG = Level.forName("DEBUGDCP", Level.DEBUG.intLevel() - 1);

        private CustomLevel() {
        }
    }

    private static final String ANALYTICS_TRACE_LOG = "analytics_trace.json";
    private static final String ANALYTICS_TRACE_LOG_PATTERN = "%msg,%n";
    // the trace appender shields this writer from close, so it is closed when the appender stops
    private static FileWriter traceLogWriter;
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final String LOGGERS_OBJ_NAME = "loggers";
    private static final String LOGGER_NAME_FIELD = "name";
    private static final String LOGGER_LEVEL_FIELD = "level";
    public static final String DCP_INGESTION_FAILURE_LOGGER_NAME = "DcpIngestionFailureLogger";
    public static final String DCP_INGESTION_FAILURE_LOG_FILE_NAME = "analytics_dcp_failed_ingestion.log";
    public static final Level DCP_INGESTION_FAILURE_LOGGING_LEVEL = Level.WARN;

    public static Map<String, LoggerConfig> getLoggers() {
        // Returns the configured LoggerConfig map keyed by logger name, not every Logger instance
        // that has been created.
        LoggerContext logContext = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = logContext.getConfiguration();
        return configuration.getLoggers();
    }

    public static String loggersAsJson(Map<String, LoggerConfig> loggers) throws HyracksDataException {
        try {
            ObjectNode resultObject = OBJECT_MAPPER.createObjectNode();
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
        // JSON without a loggers array is rejected; if a name appears twice, the last entry wins
        // because put overwrites.
        if (loggers == null || !loggers.isArray()) {
            throw new IllegalArgumentException();
        }
        Map<String, Level> loggersMap = new HashMap<>();
        for (JsonNode logger : loggers) {
            String name = logger.get(LOGGER_NAME_FIELD).asText();
            // Level text is parsed by the LEVEL option type, which returns Object, hence the cast.
            Level level = (Level) OptionTypes.LEVEL.parse(logger.get(LOGGER_LEVEL_FIELD).asText());
            loggersMap.put(name, level);
        }
        return loggersMap;
    }

    public static void removeLogger(String name) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = ctx.getConfiguration();
        configuration.removeLogger(name);
        // updateLoggers makes existing Logger instances pick up the removed config.
        ctx.updateLoggers();
    }

    public static void restoreDefaults(ICCApplication app, IApplicationConfig appConfig) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        // The trace writer is closed before reconfigure reloads the configuration file, and the
        // level from the LOG_LEVEL option is then applied on top.
        stopTraceAppender(ctx.getConfiguration());
        ctx.reconfigure();
        Level loggingLevel = appConfig.getLoggingLevel(ExternalProperties.Option.LOG_LEVEL);
        app.configureLoggingLevel(loggingLevel);
    }

    public static Level getLevel(String name) {
        LoggerContext logContext = (LoggerContext) LogManager.getContext(false);
        // getLoggerConfig falls back to the nearest configured ancestor, so the level returned may
        // belong to a parent logger or to root.
        return logContext.getConfiguration().getLoggerConfig(name).getLevel();
    }

    public static void applyStoredConfig(ICoordinationService cs) throws IOException {
        // An absent key leaves the current configuration untouched; present bytes are decoded with
        // the platform default charset.
        Optional<byte[]> loggingConfig = cs.get("config/service/logging");
        if (loggingConfig.isPresent()) {
            apply(new String(loggingConfig.get()));
        }
    }

    public static void apply(String config) throws IOException {
        Map<String, Level> newConfig = loggersFromJson(config);
        Map<String, LoggerConfig> currentConfig = getLoggers();
        // Example: with configured loggers x and y and JSON naming only y, x is removed first and
        // y then receives the level from the JSON.
        currentConfig.keySet().stream().filter(logger -> !newConfig.containsKey(logger))
                .forEach(LoggingUtil::removeLogger);
        Configurator.setLevel(newConfig);
        LOGGER.info("Updated logging configuration to\n {}", loggersAsJson(LoggingUtil.getLoggers()));
    }

    public static void redirectTraceLog(String logDir, String traceLoggerName) throws IOException {
        LoggerContext context = LoggerContext.getContext(false);
        Configuration config = context.getConfiguration();
        stopTraceAppender(config);
        PatternLayout layout = PatternLayout.newBuilder().withPattern(ANALYTICS_TRACE_LOG_PATTERN).build();
        File traceLogFile = new File(logDir, ANALYTICS_TRACE_LOG);
        // Existence is checked before FileWriter opens in append mode, because opening creates the
        // file. Only a new file gets the opening bracket, and each record, written by the pattern
        // as message plus comma and newline, becomes an element of that JSON array.
        boolean logFileExists = traceLogFile.exists();
        traceLogFile.getParentFile().mkdirs();
        FileWriter fw = new FileWriter(traceLogFile, true);
        if (!logFileExists) {
            fw.append("[\n");
            fw.flush();
        }
        // The appender owns the writer, which stays open. Additivity is false on the logger
        // config, so trace records reach only this file. Calling this again stops the previous
        // appender and closes its writer.
        traceLogWriter = fw;
        Appender appender = WriterAppender.createAppender(layout, null, fw, "TRACE", false, true);
        appender.start();
        // With level INFO, only events at INFO or more severe reach the trace file.
        LoggerConfig traceLoggerConfig = new LoggerConfig(traceLoggerName, Level.INFO, false);
        config.addLogger(traceLoggerName, traceLoggerConfig);
        traceLoggerConfig.addAppender(appender, null, null);
        context.updateLoggers();
    }

    private static void stopTraceAppender(Configuration config) {
        for (LoggerConfig loggerConfig : config.getLoggers().values()) {
            // Every configured logger is scanned, and only a WriterAppender named TRACE is removed
            // and stopped, so one left by any earlier call is cleared.
            Appender previous = loggerConfig.getAppenders().get("TRACE");
            if (previous instanceof WriterAppender) {
                loggerConfig.removeAppender("TRACE");
                previous.stop();
            }
        }
        // Nulling the field makes a later call skip the close; an IOException on close is logged
        // at debug and otherwise ignored.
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
