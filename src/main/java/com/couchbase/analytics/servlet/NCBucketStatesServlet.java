/*
 * Serves HTTP GET requests on a node by asking the primary cluster controller for bucket state and
 * relaying its reply. Each request registers a message future with the node's broker, sends a
 * request tagged with this node's id and that future's id, then blocks on the future for the
 * reply. A successful reply is written as JSON with status 200. A failed reply is written as plain
 * text, with status 503 for a bad-cluster-state rejection and 500 otherwise.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.messaging.BucketStateRequest;
import com.couchbase.analytics.messaging.BucketStateResponse;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.app.message.ExecuteStatementRequestMessage;
import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.common.messaging.api.INCMessageBroker;
import org.apache.asterix.common.messaging.api.MessageFuture;
import org.apache.hyracks.api.application.INCServiceContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.hyracks.http.server.utils.HttpUtil;

public class NCBucketStatesServlet extends AbstractServlet {
    private final INCServiceContext serviceCtx;
    private final INCMessageBroker messageBroker;

    public NCBucketStatesServlet(ConcurrentMap<String, Object> ctx, INcApplicationContext appCtx, String... paths) {
        super(ctx, paths);
        this.serviceCtx = appCtx.getServiceContext();
        // The cast requires the service context to hold a node-side message broker.
        this.messageBroker = (INCMessageBroker) serviceCtx.getMessageBroker();
    }

    @Override
    protected void get(IServletRequest request, IServletResponse response) throws Exception {
        // The future is registered before sending so that its id already exists when the reply
        // arrives.
        MessageFuture bucketStatusFuture = messageBroker.registerMessageFuture();
        try {
            BucketStateRequest bucketState = new BucketStateRequest(serviceCtx.getNodeId(), bucketStatusFuture.getFutureId());
            messageBroker.sendMessageToPrimaryCC(bucketState);
            // Waits at most the default node timeout; anything thrown here leaves the method after
            // the finally block runs.
            BucketStateResponse bucketStateResponse = (BucketStateResponse) bucketStatusFuture.get(ExecuteStatementRequestMessage.DEFAULT_NC_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            if (bucketStateResponse.getFailure() != null) {
                Throwable failure = bucketStateResponse.getFailure();
                if (failure instanceof HyracksDataException) {
                    HyracksDataException hde = (HyracksDataException)failure;
                    // Only a REJECT_BAD_CLUSTER_STATE error maps to 503; every other failure,
                    // including non-Hyracks throwables, becomes 500.
                    if (hde.matches(ErrorCode.REJECT_BAD_CLUSTER_STATE)) {
                        response.setStatus(HttpResponseStatus.SERVICE_UNAVAILABLE);
                    } else {
                        response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
                    }
                } else {
                    response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
                }
                HttpUtil.setContentType(response, HttpUtil.ContentType.TEXT_PLAIN, request);
                // The body is the failure's toString, not a structured error.
                response.writer().write(bucketStateResponse.getFailure().toString());
            } else {
                response.setStatus(HttpResponseStatus.OK);
                HttpUtil.setContentType(response, HttpUtil.ContentType.APPLICATION_JSON, request);
                response.writer().write(bucketStateResponse.getBucketStateAsJson());
            }
        } finally {
            // Deregistering in finally releases the future's id even when sending or waiting
            // throws.
            messageBroker.deregisterMessageFuture(bucketStatusFuture.getFutureId());
        }
    }
}
