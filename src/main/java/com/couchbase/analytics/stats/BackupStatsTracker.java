/*
 * Counts backup requests and failed backup requests in two AtomicLong counters that start at zero.
 * Callers bump them through the increment methods and read them through the getters without
 * locking.
 */
package com.couchbase.analytics.stats;

import java.util.concurrent.atomic.AtomicLong;

public class BackupStatsTracker implements IBackupStatsTracker {
    private final AtomicLong totalBackupRequests;
    private final AtomicLong totalFailedBackupRequests;

    public BackupStatsTracker() {
        this.totalBackupRequests = new AtomicLong();
        this.totalFailedBackupRequests = new AtomicLong();
    }

    @Override
    public long getTotalBackupRequests() {
        return totalBackupRequests.get();
    }

    @Override
    public long getTotalFailedBackupRequests() {
        return totalFailedBackupRequests.get();
    }

    @Override
    public void incrementTotalBackupRequests() {
        totalBackupRequests.incrementAndGet();
    }

    @Override
    public void incrementTotalFailedBackupRequests() {
        // Only the failed counter moves here; callers bump the total separately.
        totalFailedBackupRequests.incrementAndGet();
    }
}
