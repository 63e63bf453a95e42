/*
 * Declares counters for total and failed backup requests, each with an increment and a read.
 */
package com.couchbase.analytics.stats;

public interface IBackupStatsTracker {

    long getTotalBackupRequests();

    long getTotalFailedBackupRequests();

    void incrementTotalBackupRequests();

    void incrementTotalFailedBackupRequests();
}
