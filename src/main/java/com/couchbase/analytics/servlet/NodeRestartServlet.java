/*
 * Handles a POST request by writing an accepted status reply and then ending the JVM process with
 * exit status 0. On a node with an embedded cluster controller, the cluster state is marked as
 * shutting down first.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.PrintWriter;
import java.util.concurrent.ConcurrentMap;

import org.apache.asterix.common.api.IClusterManagementWork;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.hyracks.util.ExitUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shuts down this node controller entirely.
 */
public class NodeRestartServlet extends AbstractServlet {
    private static final Logger LOGGER = LogManager.getLogger();

    private final AnalyticsNcApplicationContext appCtx;

    public NodeRestartServlet(AnalyticsNcApplicationContext appCtx, ConcurrentMap<String, Object> ctx,
            String... paths) {
        super(ctx, paths);
        this.appCtx = appCtx;
    }

    @Override
    protected void post(IServletRequest request, IServletResponse response) throws Exception {
        try {
            LOGGER.info("Request to restart node received; initiating restart");
            AnalyticsCcApplicationContext embeddedCcAppCtx = appCtx.getEmbeddedCcApplicationContext();
            // The shutting-down state is set before the reply is written and the process exits.
            if (embeddedCcAppCtx != null) {
                embeddedCcAppCtx.getClusterStateManager().setState(IClusterManagementWork.ClusterState.SHUTTING_DOWN);
            }

            final PrintWriter responseWriter = response.writer();
            responseWriter.write("{\"status\": \"restarting node\"}");
            response.setStatus(HttpResponseStatus.ACCEPTED);
            // The reply is flushed before the exit, so the client receives it before the process
            // ends.
            responseWriter.flush();
            ExitUtil.exit(0);
        } catch (Exception e) {
            // Errors raised before the exit, such as a failure to write the reply, are returned as
            // a 500 with the exception's text.
            sendError(response, HttpResponseStatus.INTERNAL_SERVER_ERROR, e.toString());
        }
    }
}
