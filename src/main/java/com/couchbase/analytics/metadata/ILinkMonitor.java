/*
 * Monitor over a link's buckets; both methods return an ILinkMonitor, so calls can be chained.
 */
package com.couchbase.analytics.metadata;

import java.util.Collection;

import org.apache.hyracks.api.exceptions.HyracksDataException;

public interface ILinkMonitor {
    ILinkMonitor registerDanglingBucket(String bucketName);

    ILinkMonitor ensureMonitoringBuckets(Collection<String> bucketNames) throws HyracksDataException;
}
