/*
 * A log4j PropertySource that wraps SystemPropertiesPropertySource and forwards every lookup to
 * it. It changes only the priority, so that when enabled, system properties are consulted ahead of
 * other sources. Whether it is enabled is read once, at class initialization, from
 * CONTROL_PROPERTY, which defaults to true. The nested Bootstrap class records whether that
 * initialization ran and any exception it hit. postLoggingBootstrap reports both later through a
 * logger, once logging is usable.
 */
package com.couchbase.analytics.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.BiConsumer;
import org.apache.logging.log4j.util.PropertySource;
import org.apache.logging.log4j.util.SystemPropertiesPropertySource;

/**
 * Ensures log4j looks for variables *first* in system-properties, *then* via environment variables.
 */
public class PreferSystemPropertiesPropertySource implements PropertySource {

    public static final String CONTROL_PROPERTY = "couchbase.analytics.log4j.preferSystemProperties";
    static final boolean ENABLED;
    static {
        boolean enabledTmp = true;
        try {
            // parseBoolean is true only for "true" in any letter case; any other value, such as
            // "yes", turns the preference off.
            enabledTmp = Boolean.parseBoolean(System.getProperty(CONTROL_PROPERTY, "true"));
        } catch (Exception e) {
            // we can't log, yet (since this is tied to the logging bootstrap)
            Bootstrap.bootstrapException = e;
        }
        ENABLED = enabledTmp;
        // Set last, so postLoggingBootstrap can tell that this initializer ran to completion.
        Bootstrap.bootstrapped = true;
    }

    private final PropertySource delegate = new SystemPropertiesPropertySource();

    @Override
    public int getPriority() {
        // negative priority gives system properties precedence
        return ENABLED ? -1000 : delegate.getPriority();
    }

    @Override
    public void forEach(BiConsumer<String, String> action) {
        delegate.forEach(action);
    }

    @Override
    public CharSequence getNormalForm(Iterable<? extends CharSequence> tokens) {
        return delegate.getNormalForm(tokens);
    }

    @Override
    public String getProperty(String key) {
        return delegate.getProperty(key);
    }

    @Override
    public boolean containsProperty(String key) {
        return delegate.containsProperty(key);
    }

    @SuppressWarnings("StaticVariableMayNotBeInitialized")
    public static class Bootstrap {

        static boolean bootstrapped = false;
        static Exception bootstrapException = null;

        /**
         * The bootstrapped check comes before the final warning reads ENABLED. Reading ENABLED
         * initializes the outer class if log4j had not already done so, so the last line always
         * reports the parsed value. CONTROL_PROPERTY is a compile-time constant, and reading it
         * triggers no initialization.
         */
        public static void postLoggingBootstrap() {
            if (!bootstrapped) {
                LoggerHolder.LOGGER.warn("PreferSystemPropertiesPropertySource was not loaded by log4j!");
            } else if (bootstrapException != null) {
                LoggerHolder.LOGGER.error(
                        "Failed to parse malformed boolean system property '" + CONTROL_PROPERTY + "' " +
                                "value of: '{}'; defaulting to true",
                        System.getProperty(CONTROL_PROPERTY), bootstrapException);
            }
            LoggerHolder.LOGGER.warn("System properties {} the preferred source of log4j properties",
                    ENABLED ? "is" : "*IS NOT*");
        }

        private Bootstrap() {
        }

        static class LoggerHolder {
            /**
             * Kept in its own nested class so the logger is created only on first use here.
             * Otherwise it would be created when the outer class's initializer touches Bootstrap,
             * which happens while log4j may still be loading this source.
             */
            static final Logger LOGGER =
                    LogManager.getLogger(PreferSystemPropertiesPropertySource.class.getName());

            private LoggerHolder() {
            }
        }
    }

}
