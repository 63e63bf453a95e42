package com.couchbase.analytics.dcp;

/**
 * An interface to get a snapshot of the DCP metadata state for a certain bucket
 * Implementations does not have to thread safe
 */
public interface IBucketDcpState {
    /**
     * @param vbucketId partition id
     * @return the sequence number of the vbucket
     */
    long getSeq(short vbucketId);

    /**
     * @return number of partitions this bucket has
     */
    int getNumOfPartitions();
}
