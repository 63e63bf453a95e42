package com.couchbase.analytics.util;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hyracks.util.LogRedactionUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Loading this class installs the bundled log4j2 configuration. It must be loaded before anything
 * else creates a logger, or that logger is built against another configuration.
 */
public class LoggingBootstrap {
    private static final String LOG4J_LEGACY_CONFIG_PROP = "log4j.configurationFile";
    private static final String LOG4J2_CONFIG_PROP = "log4j2.configurationFile";
    private static final String LOG4J_CONFIG_FILE = "com/couchbase/analytics/logging/log4j2.xml";
    private static final String LOG4J2_SHUTDOWN_HOOK_ENABLED_PROP = "log4j2.shutdownHookEnabled";
    private static final String JUL_MANAGER_PROP = "java.util.logging.manager";

    //collect just for diag
    private static final Map<String, String> ignoredProperties = new TreeMap<>();

    static {
        // disable the log4j2 shutdown hook
        processBlacklistProperty(LOG4J2_SHUTDOWN_HOOK_ENABLED_PROP, Boolean.FALSE.toString());
        // route jul (java loggers) through log4j2
        processBlacklistProperty(JUL_MANAGER_PROP, "org.apache.logging.log4j.jul.LogManager");
        // clear any legacy config property that might be interpreted by log4j2
        processBlacklistProperty(LOG4J_LEGACY_CONFIG_PROP, null);
        // clear any config property that might be interpreted by log4j2
        processBlacklistProperty(LOG4J2_CONFIG_PROP, null);
        // The properties above are set or cleared before any logger context exists, since log4j2
        // and java.util.logging read them when they initialize.
        try {
            URL log4jConfigFile = LoggingBootstrap.class.getClassLoader().getResource(LOG4J_CONFIG_FILE);
            if (log4jConfigFile == null) {
                throw new IllegalStateException("Cannot find " + LOG4J_CONFIG_FILE);
            }
            // initialize the logger contexts with our bundled configuration
            LoggerContext.getContext(LoggingBootstrap.class.getClassLoader(), true, log4jConfigFile.toURI());
            // Both the current-context and the non-current context for this class loader are
            // started with the bundled file, so lookups of either kind see it.
            LoggerContext.getContext(LoggingBootstrap.class.getClassLoader(), false, log4jConfigFile.toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        //use the analytics log redactor
        LogRedactionUtil.setRedactor(AnalyticsLogRedactor.INSTANCE);
        // Runs last, after configuration and redactor are in place. LoggerHolder therefore creates
        // its logger against the bundled configuration.
        warnBlacklistedProperties();
    }

    /**
     * Any value the caller had set is kept only for the warning. The override always wins, and a
     * null override removes the property.
     */
    private static void processBlacklistProperty(String property, String override) {
        String ignoredValue = System.getProperty(property);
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
        ignoredProperties.forEach(
                (name, value) -> LoggerHolder.LOGGER.warn("ignoring specified '{}': {}", name, value));
    }

    private LoggingBootstrap() {
    }

    /**
     * Calling this only forces the static initializer to run, once per class loader.
     */
    public static void init() {
        // no-op
    }

    // holds the logger so it is created only after the configuration is installed
    static class LoggerHolder {
        static final Logger LOGGER = LogManager.getLogger(LoggingBootstrap.class);

        private LoggerHolder() {
        }
    }
}
