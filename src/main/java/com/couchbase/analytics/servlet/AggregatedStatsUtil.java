/*
 * Fetches shadowing statistics from the primary cluster controller over the message broker and
 * either returns them or writes them into an HTTP response. The servlet-facing overload calls the
 * lower-level overload with the fixed wait from ShadowingStatsRequest, then answers 500 when the
 * reply carries a failure and otherwise 200 with the JSON body. The lower-level overload registers
 * a future, sends a request tagged with this node's id and that future's id, blocks for the reply
 * up to the timeout, and always deregisters the future.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.messaging.ShadowingStatsRequest;
import com.couchbase.analytics.messaging.ShadowingStatsResponse;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.concurrent.TimeUnit;

import org.apache.asterix.common.messaging.api.INCMessageBroker;
import org.apache.asterix.common.messaging.api.MessageFuture;
import org.apache.hyracks.api.application.INCServiceContext;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AggregatedStatsUtil {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Throwing here keeps the class static-only, even against reflective construction.
     */
    private AggregatedStatsUtil() {
        throw new AssertionError();
    }

    public static void getShadowingStats(IServletRequest request, IServletResponse response,
            INCServiceContext serviceCtx, INCMessageBroker messageBroker, ShadowingStatsRequest.Version version)
            throws Exception {
        ShadowingStatsResponse shadowingStatsResponse = getShadowingStats(serviceCtx, messageBroker, version,
                ShadowingStatsRequest.WAIT_FOR_STATS_SECONDS, TimeUnit.SECONDS);
        // A failed reply gets a 500 with no body, and the failure is only logged at info level.
        if (shadowingStatsResponse.getFailure() != null) {
            LOGGER.info("failed to get shadowing stats", shadowingStatsResponse.getFailure());
            response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
        } else {
            response.setStatus(HttpResponseStatus.OK);
            HttpUtil.setContentType(response, "application/json", request);
            response.writer().write(shadowingStatsResponse.getShadowingStatsJson());
        }
    }

    public static ShadowingStatsResponse getShadowingStats(INCServiceContext serviceCtx, INCMessageBroker messageBroker,
            ShadowingStatsRequest.Version version, long timeout, TimeUnit timeoutUnit) throws Exception {
        // The future is registered before the request is built so that its id can travel in the
        // message and the controller's reply can be matched back to it.
        MessageFuture shadowingStatsFuture = messageBroker.registerMessageFuture();
        try {
            ShadowingStatsRequest statsRequest =
                    new ShadowingStatsRequest(serviceCtx.getNodeId(), shadowingStatsFuture.getFutureId(), version);
            messageBroker.sendRealTimeMessageToPrimaryCC(statsRequest);
            // The cast assumes that whatever completes this future is a ShadowingStatsResponse.
            return (ShadowingStatsResponse) shadowingStatsFuture.get(timeout, timeoutUnit);
        } finally {
            // Deregistering in finally removes the future even when sending fails or the wait ends
            // early.
            messageBroker.deregisterMessageFuture(shadowingStatsFuture.getFutureId());
        }
    }
}
