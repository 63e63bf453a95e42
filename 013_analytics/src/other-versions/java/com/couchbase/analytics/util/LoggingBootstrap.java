/*
 * Static initialization rewrites selected system properties, binds Log4j to the bundled classpath
 * configuration, optionally applies a bootstrap level, then warns about each property it overrode
 * or cleared; init() exists only to make that run. processBlacklistProperty fills
 * ignoredProperties before warnBlacklistedProperties reads it, and the logger in LoggerHolder is
 * created only after the contexts are configured.
 */
package com.couchbase.analytics.util;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;

public class LoggingBootstrap {
    private static final String LOG4J_LEGACY_CONFIG_PROP = "log4j.configurationFile";
    private static final String LOG4J2_CONFIG_PROP = "log4j2.configurationFile";
    private static final String LOG4J_CONFIG_FILE = "com/couchbase/analytics/logging/log4j2.xml";
    private static final String LOG4J2_SHUTDOWN_HOOK_ENABLED_PROP = "log4j2.shutdownHookEnabled";
    private static final String JUL_MANAGER_PROP = "java.util.logging.manager";
    /**
     * Sorted by property name, so the warnings come out in name order.
     */
    private static final Map<String, String> ignoredProperties = new TreeMap<>();

    static {
        //force Log4j to not use a shutdown hook
        processBlacklistProperty(LOG4J2_SHUTDOWN_HOOK_ENABLED_PROP, "false");
        // set the Log4j JUL bridge as system default
        processBlacklistProperty(JUL_MANAGER_PROP, "org.apache.logging.log4j.jul.LogManager");
        // drop any externally specified Log4j configuration file
        processBlacklistProperty(LOG4J_LEGACY_CONFIG_PROP, null);
        processBlacklistProperty(LOG4J2_CONFIG_PROP, null);
        try {
            final URL log4jConfigFile = LoggingBootstrap.class.getClassLoader().getResource(LOG4J_CONFIG_FILE);
            // A missing resource aborts class initialization.
            if (log4jConfigFile == null) {
                throw new IllegalStateException("Cannot find " + LOG4J_CONFIG_FILE);
            }
            // Builds the context for both values of the currentContext flag, so either lookup
            // style finds the bundled configuration.
            LoggerContext.getContext(LoggingBootstrap.class.getClassLoader(), true, log4jConfigFile.toURI());
            LoggerContext.getContext(LoggingBootstrap.class.getClassLoader(), false, log4jConfigFile.toURI());
            // When set, the bootstrap level property must hold a Log4j level name; Level.valueOf
            // rejects anything else.
            final String logLevelName = System.getProperty(LoggingConstants.BOOTSTRAP_LOG_LEVEL_PROP);
            // Without the property, levels come only from the bundled file.
            if (logLevelName != null) {
                final Level logLevel = Level.valueOf(logLevelName);
                // control backend log levels
                Configurator.setLevel("org.apache.hyracks", logLevel);
                Configurator.setLevel("org.apache.asterix", logLevel);
                Configurator.setLevel(LoggingConstants.ANALYTICS_LOGGER_NAME, logLevel);
                LoggerHolder.LOGGER.debug("bootstrapped logging level to {}", logLevel);
            }
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        warnBlacklistedProperties();
    }

    /**
     * Remembers any existing value, then clears the property when override is null or sets it
     * otherwise. Example: started with -Dlog4j2.configurationFile=/x.xml, the value is recorded
     * and cleared, later yielding "ignoring specified 'log4j2.configurationFile': /x.xml"; a user
     * value equal to the override is still recorded and warned.
     */
    private static void processBlacklistProperty(String property, String override) {
        final String ignoredValue = System.getProperty(property);
        if (ignoredValue != null) {
            ignoredProperties.put(property, ignoredValue);
        }
        if (override == null) {
            System.clearProperty(property);
        } else {
            System.setProperty(property, override);
        }
    }

    private static void warnBlacklistedProperties() {
        ignoredProperties.forEach((name, value) -> LoggerHolder.LOGGER.warn("ignoring specified '{}': {}", name, value));
    }

    private LoggingBootstrap() {
    }

    /**
     * No-op; merely a hook that can be called to ensure that bootstrap static block is executed.
     */
    public static void init() {
    }

    /**
     * Holder class: the logger is created on first access, which the static block makes only after
     * the contexts exist.
     */
    static class LoggerHolder {
        static final Logger LOGGER = LogManager.getLogger(LoggingBootstrap.class);

        private LoggerHolder() {
        }
    }
}
