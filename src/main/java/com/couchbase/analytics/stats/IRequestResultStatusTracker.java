/*
 * Declares counters for timed-out requests and, separately, requests timed out waiting for scan
 * consistency.
 */
package com.couchbase.analytics.stats;

public interface IRequestResultStatusTracker {

    void incrementTotalTimedOutRequests();

    long getTotalTimedOutRequests();

    void incrementTotalScanConsistencyTimedOutRequests();

    long getTotalScanConsistencyTimedOutRequests();
}
