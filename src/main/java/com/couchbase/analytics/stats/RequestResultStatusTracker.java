/*
 * Counts timed-out requests and, separately, requests that timed out on scan consistency. Each
 * count is an AtomicLong starting at zero that callers bump and read without locking.
 */
package com.couchbase.analytics.stats;

import java.util.concurrent.atomic.AtomicLong;

public class RequestResultStatusTracker implements IRequestResultStatusTracker {

    private final AtomicLong totalTimedOutRequests;
    private final AtomicLong totalScanConsistencyTimedOutRequests;

    public RequestResultStatusTracker() {
        this.totalTimedOutRequests = new AtomicLong();
        this.totalScanConsistencyTimedOutRequests = new AtomicLong();
    }

    @Override
    public void incrementTotalTimedOutRequests() {
        totalTimedOutRequests.incrementAndGet();
    }

    @Override
    public long getTotalTimedOutRequests() {
        return totalTimedOutRequests.get();
    }

    @Override
    public void incrementTotalScanConsistencyTimedOutRequests() {
        // This counter moves on its own; it does not also bump the general timed-out total.
        totalScanConsistencyTimedOutRequests.incrementAndGet();
    }

    @Override
    public long getTotalScanConsistencyTimedOutRequests() {
        return totalScanConsistencyTimedOutRequests.get();
    }
}
