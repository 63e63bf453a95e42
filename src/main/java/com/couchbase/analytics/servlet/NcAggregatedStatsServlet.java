/*
 * Answers GET requests on a node by serving shadowing statistics at the "/remaining" sub-path and
 * 404 Not Found at every other path. The service context and message broker are resolved once in
 * the constructor and passed to AggregatedStatsUtil with a fixed request version on each matching
 * call.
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

public class NcAggregatedStatsServlet extends AbstractServlet {

    private final INCServiceContext serviceCtx;
    private final INCMessageBroker messageBroker;

    public NcAggregatedStatsServlet(ConcurrentMap<String, Object> ctx, INcApplicationContext appCtx, String... paths) {
        super(ctx, paths);
        this.serviceCtx = appCtx.getServiceContext();
        // The cast assumes the node's broker is an INCMessageBroker; any other broker type fails
        // here with a ClassCastException when the servlet is built, not on first request.
        this.messageBroker = (INCMessageBroker) serviceCtx.getMessageBroker();
    }

    @Override
    protected void get(IServletRequest request, IServletResponse response) throws Exception {
        String path = localPath(request);
        // The local path must equal "/remaining" exactly, so a trailing slash or an extra segment
        // falls through to the 404 branch.
        if ("/remaining".equals(path)) {
            AggregatedStatsUtil.getShadowingStats(request, response, serviceCtx, messageBroker,
                    ShadowingStatsRequest.Version.MAD_HATTER_COMPAT);
        } else {
            response.setStatus(HttpResponseStatus.NOT_FOUND);
        }
    }
}
