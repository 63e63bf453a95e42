/*
 * Carries one node's shadow-state result back to the cluster controller and merges it into the
 * single reply that the broker holds for the request. handle passes the message to the broker
 * under reqId. The broker then calls setResult, which either records the failure or folds the
 * mins, max and start points into one AggregatedShadowState. That aggregate is created from the
 * first successful reply and extended by later ones. toString gives a short JSON-like summary used
 * in debug logging.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.analytics.runtime.AggregatedShadowState;
import com.couchbase.analytics.runtime.BucketStartStreamingPoints;
import com.couchbase.analytics.runtime.DcpBucketState;
import com.couchbase.analytics.util.DcpUtil;

import java.util.List;
import java.util.Map;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.messaging.api.ICCMessageBroker;
import org.apache.asterix.common.messaging.api.ICcAddressedMessage;
import org.apache.asterix.common.messaging.api.INcResponse;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.hyracks.algebricks.common.utils.Pair;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class ShadowStatesResponse implements ICcAddressedMessage, INcResponse {

    private static final long serialVersionUID = 1L;
    private final Long reqId;
    private final Map<Dataset, DcpBucketState> mins;
    private final DcpBucketState max;
    private final BucketStartStreamingPoints ssp;
    private final Throwable failure;

    public ShadowStatesResponse(Long reqId, Map<Dataset, DcpBucketState> mins, DcpBucketState max,
            BucketStartStreamingPoints ssp, Throwable failure) {
        // Sanity check mins and max are not the same object as this would cause wrong results
        if (mins != null) {
            for (DcpBucketState min : mins.values()) {
                if (min == max) {
                    throw new IllegalStateException("min and max can't point to the same object");
                }
            }
        }
        this.reqId = reqId;
        this.mins = mins;
        this.max = max;
        this.ssp = ssp;
        this.failure = failure;
    }

    @Override
    public void handle(ICcApplicationContext appCtx) throws HyracksDataException, InterruptedException {
        ICCMessageBroker broker = (ICCMessageBroker) appCtx.getServiceContext().getMessageBroker();
        broker.respond(reqId, this);
    }

    @Override
    public void setResult(MutablePair<ICCMessageBroker.ResponseState, Object> result) {
        // A failure overwrites whatever result state earlier replies left.
        if (failure != null) {
            result.setLeft(ICCMessageBroker.ResponseState.FAILURE);
            result.setRight(failure);
        } else {
            setResponse(result);
        }
    }

    private void setResponse(MutablePair<ICCMessageBroker.ResponseState, Object> result) {
        switch (result.getKey()) {
            // An earlier node already created the aggregate, so this reply is merged into it.
            case SUCCESS:
                AggregatedShadowState aggregate = (AggregatedShadowState) result.getValue();
                aggregate.aggregate(this);
                break;
            // First reply for the request: this reply becomes the initial aggregate and the state
            // moves to SUCCESS.
            case UNINITIALIZED:
                result.setLeft(ICCMessageBroker.ResponseState.SUCCESS);
                result.setValue(new AggregatedShadowState(getMins(), getStartStreamingPoints(), max));
                break;
            // Any other state, such as an earlier failure, is left as is and this reply is
            // dropped.
            default:
                break;
        }
    }

    public Map<Dataset, DcpBucketState> getMins() {
        return mins;
    }

    public DcpBucketState getMax() {
        return max;
    }

    public BucketStartStreamingPoints getStartStreamingPoints() {
        return ssp;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("{\"class\":\"").append(getClass().getSimpleName()).append("\"");
        if (failure != null) {
            str.append(",\"failure\":\"").append(failure).append("\"");
        }
        if (max != null) {
            str.append(",\"max\":").append(truncate(max));
        }
        if (mins != null) {
            str.append(",\"mins\":{");
            List<Pair<Dataset, DcpBucketState>> minList = DcpUtil.convertDatasetMapToOrderedList(mins);
            DcpUtil.appendDatasetStats(str, minList, k -> truncate(minList.get(k).getSecond()));
            str.append('}');
        }
        str.append("}");
        return str.toString();
    }

    private String truncate(DcpBucketState state) {
        String serializedState = String.valueOf(state);
        // Caps each state at 100 characters. For example, a 250-character state logs as its first
        // 100 characters followed by "...".
        return serializedState.length() > 100 ? serializedState.substring(0, 100) + "..." : serializedState;
    }
}
