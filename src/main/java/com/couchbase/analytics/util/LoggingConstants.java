/*
 * Shared names: the bootstrap log-level property read by LoggingBootstrap and the analytics root
 * logger.
 */
package com.couchbase.analytics.util;

public class LoggingConstants {
    public static final String BOOTSTRAP_LOG_LEVEL_PROP = "com.couchbase.analytics.bootstrapLogLevel";
    public static final String ANALYTICS_LOGGER_NAME = "com.couchbase.analytics";

    private LoggingConstants() {
        throw new AssertionError("do not instantiate");
    }
}
