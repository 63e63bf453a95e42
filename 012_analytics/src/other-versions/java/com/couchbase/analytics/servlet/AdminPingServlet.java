/*
 * Answers a GET health probe with a fixed JSON body reporting an ok status, after setting the JSON
 * content type for the request. If writing, setting the status or flushing throws, the error is
 * logged and the status becomes 500, with the exception text appended after anything already
 * written.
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
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdminPingServlet extends AbstractServlet {
    private static final Logger LOGGER = LogManager.getLogger();

    public AdminPingServlet(ConcurrentMap<String, Object> ctx, String... paths) {
        super(ctx, paths);
    }

    @Override
    protected void get(IServletRequest request, IServletResponse response) throws IOException {
        HttpUtil.setContentType(response, "application/json", request);
        PrintWriter responseWriter = response.writer();
        try {
            responseWriter.write("{\"status\": \"ok\"}");
            response.setStatus(HttpResponseStatus.OK);
            responseWriter.flush();
        } catch (Exception e) {
            LOGGER.log(Level.ERROR, "Error answering ping http request", e);
            response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
            responseWriter.write(e.toString());
        }
    }
}
