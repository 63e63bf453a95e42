/*
 * Handles POST requests, accepting only the /tlsConfig local path and answering 404 for any other.
 * For /tlsConfig it parses the config form parameter as JSON into a TlsConfig, passes it to the NC
 * application found in the shared context map, and then answers 200.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.bootstrap.AnalyticsNCApplication;
import com.couchbase.analytics.config.TlsConfig;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.util.concurrent.ConcurrentMap;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CbasServlet extends AbstractServlet {
    private static final Logger LOGGER = LogManager.getLogger();
    private final INcApplicationContext appCtx;

    public CbasServlet(ConcurrentMap<String, Object> ctx, INcApplicationContext appCtx, String... paths) {
        super(ctx, paths);
        this.appCtx = appCtx;
    }

    @Override
    protected void post(IServletRequest request, IServletResponse response) throws Exception {
        String path = localPath(request);
        if ("/tlsConfig".equals(path)) {
            getTlsConfigChange(request, response);
        } else {
            sendError(response, HttpResponseStatus.NOT_FOUND);
        }
    }

    private void getTlsConfigChange(IServletRequest request, IServletResponse response) throws IOException {
        // The new settings arrive as a JSON string in the config parameter; a parse failure or a
        // missing application entry ends as an exception thrown from post, not as an error status
        // set here.
        String tlsConfigJson = request.getParameter("config");
        TlsConfig tlsConfig = TlsConfig.fromJson(tlsConfigJson);
        AnalyticsNCApplication analyticsNCApplication =
                (AnalyticsNCApplication) ctx.get("com.couchbase.analytics.APPLICATION");
        // Status 200 is set only after tlsConfigChanged returns normally.
        analyticsNCApplication.tlsConfigChanged(tlsConfig);
        response.setStatus(HttpResponseStatus.OK);
    }
}
