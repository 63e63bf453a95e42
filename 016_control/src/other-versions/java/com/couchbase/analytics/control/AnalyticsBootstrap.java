package com.couchbase.analytics.control;

import java.security.Security;

/**
 * Bootstraps logging, timezone and security properties.
 */
class AnalyticsBootstrap {
    static {
        // Logging goes first so that TimezoneBootstrap's static logger is created only after the
        // bundled log4j2 configuration is loaded.
        LoggingBootstrap.init();
        TimezoneBootstrap.init();

        System.setProperty("com.couchbase.forceIPv4", "false");

        Security.setProperty("keystore.type", "PKCS12");
        // A JVM system property of the same name overrides these defaults of 10 and 15 seconds.
        Security.setProperty("networkaddress.cache.negative.ttl",
                System.getProperty("networkaddress.cache.negative.ttl", "10"));
        Security.setProperty("networkaddress.cache.ttl",
                System.getProperty("networkaddress.cache.ttl", "15"));
    }

    private AnalyticsBootstrap() {
    }

    static void init() {
        // no-op, safer bootstrap by forcing static loading of the above
    }
}
