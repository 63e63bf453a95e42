/*
 * Carries a ShadowingStatsRequest's answer back to the NC: the pretty-printed JSON of remaining
 * mutations per dataset, or the failure, with the other left null.
 */
package com.couchbase.analytics.messaging;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.messaging.api.INcAddressedMessage;
import org.apache.asterix.common.messaging.api.MessageFuture;
import org.apache.asterix.messaging.NCMessageBroker;

public class ShadowingStatsResponse implements INcAddressedMessage {
    private static final long serialVersionUID = 1L;
    private final long reqId;
    private final String shadowingStatsJson;
    private final Throwable failure;

    public ShadowingStatsResponse(long reqId, String shadowingStatsJson, Throwable failure) {
        this.reqId = reqId;
        this.shadowingStatsJson = shadowingStatsJson;
        this.failure = failure;
    }

    /**
     * Removes the future registered under reqId from the broker and completes it with this
     * response; with no future registered the response is ignored.
     */
    @Override
    public void handle(INcApplicationContext appCtx) {
        NCMessageBroker mb = (NCMessageBroker) appCtx.getServiceContext().getMessageBroker();
        MessageFuture future = mb.deregisterMessageFuture(reqId);
        if (future != null) {
            future.complete(this);
        }
    }

    public String getShadowingStatsJson() {
        return shadowingStatsJson;
    }

    public Throwable getFailure() {
        return failure;
    }
}
