/*
 * Runs on the NC that asked for bucket state and hands the answer to the future waiting on reqId.
 * BucketStateRequest sets exactly one of bucketStateJson and failure.
 */
package com.couchbase.analytics.messaging;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.messaging.api.INcAddressedMessage;
import org.apache.asterix.common.messaging.api.MessageFuture;
import org.apache.asterix.messaging.NCMessageBroker;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class BucketStateResponse implements INcAddressedMessage {
    private static final long serialVersionUID = 1L;
    private final long reqId;
    private final String bucketStateJson;
    private final Throwable failure;

    public BucketStateResponse(long reqId, String bucketStateJson, Throwable failure) {
        this.reqId = reqId;
        this.bucketStateJson = bucketStateJson;
        this.failure = failure;
    }

    /**
     * Deregistering first means the future is completed at most once; if no future is registered
     * under reqId, the response is dropped.
     */
    @Override
    public void handle(INcApplicationContext appCtx) throws HyracksDataException, InterruptedException {
        NCMessageBroker mb = (NCMessageBroker) appCtx.getServiceContext().getMessageBroker();
        MessageFuture future = mb.deregisterMessageFuture(reqId);
        if (future != null) {
            future.complete(this);
        }
    }

    public String getBucketStateAsJson() {
        return bucketStateJson;
    }

    public Throwable getFailure() {
        return failure;
    }
}
