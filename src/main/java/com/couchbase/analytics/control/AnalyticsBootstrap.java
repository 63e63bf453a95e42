package com.couchbase.analytics.control;

import java.security.Security;

/**
 * Holds the global bootstrap (static initializer).
 */
class AnalyticsBootstrap {

    static {
        // The default timezone is set before logging starts so that logging sees it. The timezone
        // messages are held back and only emitted by postLoggingInit, once logging is up.
        TimezoneBootstrap.preLoggingInit();
        LoggingBootstrap.init();
        TimezoneBootstrap.postLoggingInit();
        System.setProperty("com.couchbase.forceIPv4", "false");

        Security.setProperty("keystore.type", "PKCS12");

        // ensure we refresh our DNS lookups frequently
        Security.setProperty("networkaddress.cache.negative.ttl", System.getProperty("networkaddress.cache.negative.ttl", "10"));
        Security.setProperty("networkaddress.cache.ttl", System.getProperty("networkaddress.cache.ttl", "15"));
    }

    private AnalyticsBootstrap() {
    }

    /**
     * Main entry point; simply here to trigger class loading.
     */
    static void init() {
        // nothing -- just here to trigger the static initializer
    }
}
