package com.couchbase.analytics.control;

import com.couchbase.analytics.util.PreferSystemPropertiesPropertySource;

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

    // formatMsgNoLookups disables '${...}' lookups in log messages.
    private static final String LOG4J2_FORMAT_MSG_NO_LOOKUPS_PROP = "log4j2.formatMsgNoLookups";

    // Disable the JNDI features as well.
    private static final String LOG4J2_ENABLE_JNDI_PROP = "log4j2.enableJndi";
    private static final String LOG4J2_ENABLE_JNDI_LOOKUP_PROP = "log4j2.enableJndiLookup";
    private static final String LOG4J2_ENABLE_JNDI_JMS_PROP = "log4j2.enableJndiJms";
    private static final String LOG4J2_ENABLE_JNDI_CONTEXT_SELECTOR_PROP = "log4j2.enableJndiContextSelector";

    // Holder so the logger is only created once logging has been configured
    static class LoggerHolder {
        /**
         * Nested holder so the logger is created on first use, after the static block below has
         * configured logging, never at class load.
         */
        static final Logger LOGGER = LogManager.getLogger(LoggingBootstrap.class);

        private LoggerHolder() {
        }
    }

    /**
     * Sorted by property name, so the ignored-property warnings are always logged in a stable
     * order.
     */
    private static final Map<String, String> ignoredProperties = new TreeMap<>();

    public static final String PROP_VALUE_FALSE = "false";
    public static final String PROP_VALUE_TRUE = "true";

    static {
        // these must be set before the log manager is loaded
        processBlacklistProperty(LOG4J2_SHUTDOWN_HOOK_ENABLED_PROP, PROP_VALUE_FALSE);
        processBlacklistProperty(JUL_MANAGER_PROP, "org.apache.logging.log4j.jul.LogManager");
        // Config-file properties are cleared so only the bundled file found below is used; any
        // user value is reported as ignored.
        processBlacklistProperty(LOG4J_LEGACY_CONFIG_PROP, null);
        processBlacklistProperty(LOG4J2_CONFIG_PROP, null);

        processBlacklistProperty(LOG4J2_ENABLE_JNDI_PROP, PROP_VALUE_FALSE);
        processBlacklistProperty(LOG4J2_ENABLE_JNDI_LOOKUP_PROP, PROP_VALUE_FALSE);
        processBlacklistProperty(LOG4J2_ENABLE_JNDI_JMS_PROP, PROP_VALUE_FALSE);
        processBlacklistProperty(LOG4J2_ENABLE_JNDI_CONTEXT_SELECTOR_PROP, PROP_VALUE_FALSE);
        processBlacklistProperty(LOG4J2_FORMAT_MSG_NO_LOOKUPS_PROP, "true");
        try {
            final URL log4jConfigFile = LoggingBootstrap.class.getClassLoader().getResource(LOG4J_CONFIG_FILE);
            if (log4jConfigFile == null) {
                throw new IllegalStateException("Cannot find "+LOG4J_CONFIG_FILE);
            }
            // Created for both currentContext values so either lookup gets a context using the
            // bundled configuration.
            LoggerContext.getContext(LoggingBootstrap.class.getClassLoader(), true, log4jConfigFile.toURI());
            LoggerContext.getContext(LoggingBootstrap.class.getClassLoader(), false, log4jConfigFile.toURI());

            // When set, the property must name a valid level; any exception here escapes the static block
            // and fails class initialization.
            final String logLevelName = System.getProperty("com.couchbase.analytics.bootstrapLogLevel");
            if (logLevelName != null) {
                final Level logLevel = Level.valueOf(logLevelName);
                Configurator.setLevel("org.apache.hyracks", logLevel);
                Configurator.setLevel("org.apache.asterix", logLevel);
                Configurator.setLevel("com.couchbase.analytics", logLevel);

                LoggerHolder.LOGGER.debug("bootstrapped logging level to {}", logLevel);
            }
        } catch (final URISyntaxException e) {
            // Only the toURI conversion is caught; it is rethrown unchecked because a static
            // initializer cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
        // Warned only now, so the warnings go through the configured logger.
        warnBlacklistedProperties();
        PreferSystemPropertiesPropertySource.Bootstrap.postLoggingBootstrap();
    }

    /**
     * Records any user-specified value of the property, then replaces it with the override,
     * or clears it when the override is null.
     */
    private static void processBlacklistProperty(final String property, final String override) {
        // Any user value is recorded, even one equal to the override, so it is still warned about.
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
        ignoredProperties.forEach((name, value) -> {
            LoggerHolder.LOGGER.warn("ignoring specified '{}': {}", name, value);
        });
    }

    // can't instantiate this: explicit
    private LoggingBootstrap() {
    }

    // we need a method (explicit/explicable) that can be called to run the static block
    // for example, when trying to debug issues loading this class
    public static void init() {
        // no-op; triggers the static initializer
    }
}
