/*
 * Answers GET requests for ingestion status. Both "/ingestion" and "/ingestion/v2" return
 * version-2 shadowing stats, gathered through the node's message broker; any other path gets 404.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.messaging.ShadowingStatsRequest;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.concurrent.ConcurrentMap;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.messaging.api.INCMessageBroker;
import org.apache.hyracks.api.application.INCServiceContext;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;

public class AnalyticsStatusServlet extends AbstractServlet {
    private final INCServiceContext serviceCtx;
    private final INCMessageBroker messageBroker;

    public AnalyticsStatusServlet(ConcurrentMap<String, Object> ctx, INcApplicationContext appCtx, String... paths) {
        super(ctx, paths);
        this.serviceCtx = appCtx.getServiceContext();
        // The broker is cast to the node-side interface that AggregatedStatsUtil needs to collect
        // stats across nodes.
        this.messageBroker = (INCMessageBroker) this.serviceCtx.getMessageBroker();
    }

    @Override
    protected void get(IServletRequest request, IServletResponse response) throws Exception {
        String path = localPath(request);
        switch (path) {
            case "/ingestion":
            case "/ingestion/v2":
                AggregatedStatsUtil.getShadowingStats(request, response, serviceCtx, messageBroker,
                        ShadowingStatsRequest.Version.V2);
                break;
            default:
                response.setStatus(HttpResponseStatus.NOT_FOUND);
                break;
        }
    }
}
