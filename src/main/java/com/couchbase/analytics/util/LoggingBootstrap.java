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

/**
 * Bootstraps logging in Log4j2
 */
public class LoggingBootstrap {
    // disables log4j's own shutdown hook
    private static final String LOG4J2_SHUTDOWN_HOOK_ENABLED_PROP = "log4j2.shutdownHookEnabled";
    // routes java.util.logging through log4j
    private static final String JUL_MANAGER_PROP = "java.util.logging.manager";
    // properties used to disable message lookups and JNDI in log4j
    private static final String LOG4J2_FORMAT_MSG_NO_LOOKUPS_PROP = "log4j2.formatMsgNoLookups";
    private static final String LOG4J2_ENABLE_JNDI_PROP = "log4j2.enableJndi";
    private static final String LOG4J2_ENABLE_JNDI_LOOKUP_PROP = "log4j2.enableJndiLookup";
    private static final String LOG4J2_ENABLE_JNDI_JMS_PROP = "log4j2.enableJndiJms";
    private static final String LOG4J2_ENABLE_JNDI_CONTEXT_SELECTOR_PROP = "log4j2.enableJndiContextSelector";
    // legacy configuration-file property; cleared during bootstrap
    private static final String LOG4J_LEGACY_CONFIG_PROP = "log4j.configurationFile";
    // configuration-file property; cleared during bootstrap
    private static final String LOG4J2_CONFIG_PROP = "log4j2.configurationFile";
    // bootstrap log4j2 configuration resource
    private static final String LOG4J_CONFIG_FILE = "com/couchbase/analytics/logging/log4j2.xml";
    // mapping of variables that may be specified by users but are overridden by us
    private static final Map<String, String> ignoredProperties;

    static {
        // A TreeMap makes the later warnings come out in property-name order.
        ignoredProperties = new TreeMap<>();

        // All overrides run before bootstrapLogLevel and before any LOGGER is touched, so log4j
        // starts with them already in place.
        processBlacklistProperty(LOG4J2_SHUTDOWN_HOOK_ENABLED_PROP, "false");
        processBlacklistProperty(JUL_MANAGER_PROP, "org.apache.logging.log4j.jul.LogManager");
        // clear any user-provided configuration-file properties
        processBlacklistProperty(LOG4J_LEGACY_CONFIG_PROP, null);
        processBlacklistProperty(LOG4J2_CONFIG_PROP, null);
        processBlacklistProperty(LOG4J2_ENABLE_JNDI_PROP, "false");
        processBlacklistProperty(LOG4J2_ENABLE_JNDI_LOOKUP_PROP, "false");
        processBlacklistProperty(LOG4J2_ENABLE_JNDI_JMS_PROP, "false");
        processBlacklistProperty(LOG4J2_ENABLE_JNDI_CONTEXT_SELECTOR_PROP, "false");
        processBlacklistProperty(LOG4J2_FORMAT_MSG_NO_LOOKUPS_PROP, "true");

        // apply the bootstrap log configuration once the properties are set
        bootstrapLogLevel(LOG4J_CONFIG_FILE);

        // print out warnings about our overriding of system configurations
        warnBlacklistedProperties();

        // report how log4j property sources were bootstrapped
        PreferSystemPropertiesPropertySource.Bootstrap.postLoggingBootstrap();
    }

    /**
     * Keeps any user-set value so it can be warned about once logging works, then forces the
     * override. A null override clears the property instead of setting it.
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

    private static void bootstrapLogLevel(String resourceName) {
        try {
            // The resource is resolved through this class's class loader. A missing resource fails
            // class initialization.
            URL log4jConfigFile = LoggingBootstrap.class.getClassLoader().getResource(resourceName);
            if (log4jConfigFile == null) {
                throw new IllegalStateException("Cannot find " + resourceName);
            }
            // force reconfiguration to have our specified configuration applied
            LoggerContext.getContext(LoggingBootstrap.class.getClassLoader(),
                    true, log4jConfigFile.toURI());
            // also apply the configuration to the non-current context
            LoggerContext.getContext(LoggingBootstrap.class.getClassLoader(),
                    false, log4jConfigFile.toURI());


            // When set, the property must name a valid Level; if it is unknown, valueOf throws and
            // class initialization fails.
            String logLevelName = System.getProperty("com.couchbase.analytics.bootstrapLogLevel");
            if (logLevelName == null) {
                return;
            }
            Level logLevel = Level.valueOf(logLevelName);
            Configurator.setLevel("org.apache.hyracks", logLevel);
            Configurator.setLevel("org.apache.asterix", logLevel);
            Configurator.setLevel("com.couchbase.analytics", logLevel);
            LoggerHolder.LOGGER.debug("bootstrapped logging level to {}", logLevel);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void warnBlacklistedProperties() {
        // Values are printed as the user originally gave them, before any override.
        ignoredProperties.forEach((n, v) -> LoggerHolder.LOGGER.warn("ignoring specified '{}': {}", n, v));
    }

    private LoggingBootstrap() {
    }

    public static void init() {
        // no-op, to ensure class of this object is initialized.
        // all other work is done in the static initializer
    }

    public static final String PROP_VALUE_FALSE = "false";
    public static final String PROP_VALUE_TRUE = "true";

    /**
     * Lazy holder: the logger is created on first use, which comes after the static initializer
     * has set the properties and loaded the configuration.
     */
    static class LoggerHolder {
        static final Logger LOGGER = LogManager.getLogger(LoggingBootstrap.class);

        private LoggerHolder() {
        }
    }
}
