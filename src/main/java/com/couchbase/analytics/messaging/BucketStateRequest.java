/*
 * Runs on the CC: it reads the bucket state through CBMetadataUtil, pretty-prints it as JSON and
 * sends it to nodeId in a BucketStateResponse carrying the same reqId. The asking node thus gets
 * either the JSON or the failure that prevented it.
 */
package com.couchbase.analytics.messaging;

import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.messaging.api.ICcAddressedMessage;
import org.apache.asterix.messaging.CCMessageBroker;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BucketStateRequest implements ICcAddressedMessage {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final long serialVersionUID = 1L;
    private final String nodeId;
    /**
     * Copied into the response so the asking node can match it to its waiting future.
     */
    private final long reqId;

    public BucketStateRequest(String nodeId, long reqId) {
        this.nodeId = nodeId;
        this.reqId = reqId;
    }

    /**
     * Any Throwable while reading or printing the state is logged and sent as the response's
     * failure with null JSON. Only errors in getting the broker or sending the response escape,
     * logged and rethrown as HyracksDataException.
     */
    @Override
    public void handle(ICcApplicationContext appCtx) throws HyracksDataException, InterruptedException {
        try {
            BucketStateResponse response;
            try {
                ObjectNode bucketState = CBMetadataUtil.getBucketState(appCtx);
                response = new BucketStateResponse(reqId,
                        OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(bucketState), null);
            } catch (Throwable th) {
                LOGGER.warn("Failed getting bucket state", th);
                response = new BucketStateResponse(reqId, null, th);
            }
            CCMessageBroker messageBroker = (CCMessageBroker) appCtx.getServiceContext().getMessageBroker();
            messageBroker.sendApplicationMessageToNC(response, nodeId);
        } catch (Exception e) {
            LOGGER.warn("Failed to send bucket state to nc", e);
            throw HyracksDataException.create(e);
        }
    }
}
