/*
 * Carries one node's storage measurement, or its failure, back to the CC. There, handle passes it
 * to the message broker under its reqId, and the broker calls setResult to fold it into the
 * request's shared result pair. The first successful answer becomes the result, and each later one
 * is merged into that object's map by summing sizes per dataset copy. A failure replaces the
 * result, and once the state is FAILURE, later answers leave it unchanged.
 */
package com.couchbase.analytics.messaging;

import java.util.HashMap;
import java.util.Map;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.messaging.api.ICCMessageBroker;
import org.apache.asterix.common.messaging.api.ICcAddressedMessage;
import org.apache.asterix.common.messaging.api.INcResponse;
import org.apache.asterix.common.storage.DatasetCopyIdentifier;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * One node's answer to a StorageStatsRequest (size in bytes per dataset copy, or the failure). On
 * the CC the answers of all nodes are summed into the first one, which is the request's result.
 */
public class AggregatedStorageStats implements ICcAddressedMessage, INcResponse {
    private static final long serialVersionUID = 1L;
    private final long reqId;
    private final Map<DatasetCopyIdentifier, Long> stats;
    private final Throwable failure;

    public AggregatedStorageStats(long reqId, Map<DatasetCopyIdentifier, Long> stats, Throwable failure) {
        this.reqId = reqId;
        // Copied so that merges made later through add never change the caller's map; a null map,
        // as sent with a failure, stays null.
        this.stats = stats == null ? null : new HashMap<>(stats);
        this.failure = failure;
    }

    @Override
    public void handle(ICcApplicationContext appCtx) {
        ((ICCMessageBroker) appCtx.getServiceContext().getMessageBroker()).respond(reqId, this);
    }

    @Override
    public void setResult(MutablePair<ICCMessageBroker.ResponseState, Object> result) {
        if (failure != null) {
            result.setLeft(ICCMessageBroker.ResponseState.FAILURE);
            result.setRight(failure);
            return;
        }
        switch (result.getKey()) {
            case UNINITIALIZED:
                result.setLeft(ICCMessageBroker.ResponseState.SUCCESS);
                result.setRight(this);
                break;
            case SUCCESS:
                ((AggregatedStorageStats) result.getValue()).add(this);
                break;
            default:
                break;
        }
    }

    /**
     * Sums sizes per copy, e.g. {d1=10} merged with {d1=5, d2=3} gives {d1=15, d2=3}; only this
     * result object is locked, and every successful answer after the first is merged into it.
     */
    private synchronized void add(AggregatedStorageStats other) {
        other.stats.forEach((id, size) -> stats.merge(id, size, Long::sum));
    }

    /**
     * Returns the map itself rather than a copy, so the caller sees any later merges.
     */
    public synchronized Map<DatasetCopyIdentifier, Long> getStats() {
        return stats;
    }

    public synchronized long getTotalSize() {
        return stats.values().stream().mapToLong(Long::longValue).sum();
    }
}
