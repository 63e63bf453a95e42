/*
 * Installs the analytics access logger in each channel pipeline. It passes a filter flag that is
 * on only when the server has no proxy target.
 */
package com.couchbase.analytics.server;

import org.apache.hyracks.http.server.CLFLogger;
import org.apache.hyracks.http.server.HttpServerInitializer;
import org.apache.logging.log4j.Logger;

public class AnalyticsHttpServerInitializer extends HttpServerInitializer {
    private final Logger accessLogger;
    private final boolean filterProxiedRequests;

    public AnalyticsHttpServerInitializer(AnalyticsHttpServer server, Logger accessLogger) {
        super(server);
        this.accessLogger = accessLogger;
        // A server that forwards requests counts every request it receives, including ones that
        // arrive already proxied.
        this.filterProxiedRequests = server.getProxyToAddress() == null;
    }

    @Override
    protected CLFLogger getCLFLogger() {
        return new AnalyticsCLFLogger(accessLogger, filterProxiedRequests);
    }

}
