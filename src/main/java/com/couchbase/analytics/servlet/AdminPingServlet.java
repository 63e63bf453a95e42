/*
 * Answers GET requests with a fixed JSON body {"status": "ok"} and status 200, so callers can
 * check that the HTTP server responds. Any exception while writing is logged as a warning and
 * turned into a 500 response.
 */
package com.couchbase.analytics.servlet;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.ConcurrentMap;

import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdminPingServlet extends AbstractServlet {
    private static final Logger LOGGER = LogManager.getLogger();

    public AdminPingServlet(ConcurrentMap<String, Object> ctx, String... paths) {
        super(ctx, paths);
    }

    protected void get(IServletRequest request, IServletResponse response) throws IOException {
        try {
            // The content type is set before the body is written.
            HttpUtil.setContentType(response, "application/json", request);
            PrintWriter responseWriter = response.writer();
            responseWriter.write("{\"status\": \"ok\"}");
            response.setStatus(HttpResponseStatus.OK);
        } catch (Exception e) {
            LOGGER.warn("Error answering ping http request", e);
            // Also reached if writing the body fails after part of it was written.
            sendError(response, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        }
    }
}
