/*
 * Serves a fixed PNG image from the classpath in answer to GET. The stream is opened for each
 * request and closed by try-with-resources. A missing resource gives 500 with no body, and any
 * error while copying is logged and answered with 500 plus the exception text.
 */
package com.couchbase.analytics.servlet;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.InputStream;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.IOUtils;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet returning the favicon image from the classpath.
 */

public class FaviconServlet extends AbstractServlet {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String FAVICON_RESOURCE_PATH = "com/couchbase/analytics/images/favicon-32x32.png";

    public FaviconServlet(ConcurrentMap<String, Object> ctx, String... paths) {
        super(ctx, paths);
    }

    @Override
    protected void get(IServletRequest request, IServletResponse response) {
        try (InputStream resource = FaviconServlet.class.getClassLoader().getResourceAsStream(FAVICON_RESOURCE_PATH)) {
            // getResourceAsStream returns null when the resource is not on the classpath.
            if (resource == null) {
                response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
                return;
            }
            // The status and content type are set before any byte is copied to the response.
            response.setStatus(HttpResponseStatus.OK);
            HttpUtil.setContentType(response, "image/png");
            IOUtils.copy(resource, response.outputStream());
        } catch (Exception e) {
            LOGGER.error("Error answering favicon request", e);
            response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
            response.writer().write(e.toString());
        }
    }
}
