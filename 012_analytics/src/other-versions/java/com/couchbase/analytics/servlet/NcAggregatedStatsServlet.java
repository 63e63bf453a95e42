/*
 * Exposes on a node controller the shadowing stats aggregated by the primary cluster controller,
 * at the local path "/remaining" only. Each request makes one round trip: register a
 * MessageFuture, send a ShadowingStatsRequest with this node's id and the future id to the primary
 * controller, wait for the reply and write its JSON. The future is deregistered in a finally
 * block.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.messaging.ShadowingStatsRequest;
import com.couchbase.analytics.messaging.ShadowingStatsResponse;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.messaging.api.INCMessageBroker;
import org.apache.asterix.common.messaging.api.MessageFuture;
import org.apache.hyracks.api.application.INCServiceContext;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NcAggregatedStatsServlet extends AbstractServlet {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Two minutes, i.e. 120000 ms, is the longest wait for the controller's reply.
     */
    private static final long STATS_REQUEST_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(2);
    private final INCServiceContext serviceCtx;
    private final INCMessageBroker messageBroker;

    public NcAggregatedStatsServlet(ConcurrentMap<String, Object> ctx, INcApplicationContext appCtx, String... paths) {
        super(ctx, paths);
        this.serviceCtx = appCtx.getServiceContext();
        this.messageBroker = (INCMessageBroker) serviceCtx.getMessageBroker();
    }

    @Override
    protected void get(IServletRequest request, IServletResponse response) throws Exception {
        String path = localPath(request);
        if ("/remaining".equals(path)) {
            handleGetShadowingStats(request, response);
        } else {
            // Any other path gets 404 with no body.
            response.setStatus(HttpResponseStatus.NOT_FOUND);
        }
    }

    private void handleGetShadowingStats(IServletRequest request, IServletResponse response) throws Exception {
        MessageFuture shadowingStatsFuture = messageBroker.registerMessageFuture();
        try {
            final ShadowingStatsRequest statsRequest = new ShadowingStatsRequest(serviceCtx.getNodeId(),
                    shadowingStatsFuture.getFutureId());
            messageBroker.sendMessageToPrimaryCC(statsRequest);
            final ShadowingStatsResponse shadowingStatsResponse = (ShadowingStatsResponse) shadowingStatsFuture
                    .get(STATS_REQUEST_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            if (shadowingStatsResponse.getFailure() != null) {
                // A failure is logged at info level and the client gets 500 with no body, unlike a
                // success, which carries JSON.
                LOGGER.info("failed to get shadowing stats", shadowingStatsResponse.getFailure());
                response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
            } else {
                response.setStatus(HttpResponseStatus.OK);
                HttpUtil.setContentType(response, HttpUtil.ContentType.APPLICATION_JSON, request);
                response.writer().write(shadowingStatsResponse.getShadowingStatsJson());
            }
        } finally {
            // Deregistered on every exit, including a failed or timed-out wait.
            messageBroker.deregisterMessageFuture(shadowingStatsFuture.getFutureId());
        }
    }
}
