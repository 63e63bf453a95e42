/*
 * Answers GET on a node controller by asking the primary cluster controller for bucket states and
 * relaying its reply. It registers a MessageFuture and sends a BucketStateRequest tagged with this
 * node's id and the future id. It then waits up to the NC timeout for the BucketStateResponse and
 * writes either its JSON or its failure text. The future is deregistered on every exit.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.messaging.BucketStateRequest;
import com.couchbase.analytics.messaging.BucketStateResponse;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.app.message.ExecuteStatementRequestMessage;
import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.exceptions.RuntimeDataException;
import org.apache.asterix.common.messaging.api.INCMessageBroker;
import org.apache.asterix.common.messaging.api.MessageFuture;
import org.apache.hyracks.api.application.INCServiceContext;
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
        this.messageBroker = (INCMessageBroker) serviceCtx.getMessageBroker();
    }

    @Override
    protected void get(IServletRequest request, IServletResponse response) throws Exception {
        // The future's id lets the controller's reply be matched to this request.
        MessageFuture bucketStatusFuture = messageBroker.registerMessageFuture();
        try {
            final BucketStateRequest bucketState = new BucketStateRequest(serviceCtx.getNodeId(), bucketStatusFuture
                    .getFutureId());
            messageBroker.sendMessageToPrimaryCC(bucketState);
            final BucketStateResponse bucketStateResponse = (BucketStateResponse) bucketStatusFuture
                    .get(ExecuteStatementRequestMessage.DEFAULT_NC_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            // A RuntimeDataException with error code 32 maps to 503, and every other failure maps
            // to 500; in both cases the failure's toString is sent as plain text.
            if (bucketStateResponse.getFailure() != null) {
                Throwable failure = bucketStateResponse.getFailure();
                if (failure instanceof RuntimeDataException) {
                    RuntimeDataException rde = (RuntimeDataException) failure;
                    if (rde.getErrorCode() == 32) {
                        response.setStatus(HttpResponseStatus.SERVICE_UNAVAILABLE);
                    } else {
                        response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
                    }
                } else {
                    response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
                }
                HttpUtil.setContentType(response, HttpUtil.ContentType.TEXT_PLAIN, request);
                response.writer().write(bucketStateResponse.getFailure().toString());
            } else {
                response.setStatus(HttpResponseStatus.OK);
                HttpUtil.setContentType(response, HttpUtil.ContentType.APPLICATION_JSON, request);
                response.writer().write(bucketStateResponse.getBucketStateAsJson());
            }
        } finally {
            // Runs even when waiting fails or the cast throws, so no future stays registered.
            messageBroker.deregisterMessageFuture(bucketStatusFuture.getFutureId());
        }
    }
}
