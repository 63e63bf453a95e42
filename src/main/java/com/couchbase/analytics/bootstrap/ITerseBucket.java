package com.couchbase.analytics.bootstrap;

/**
 * Additional feature: utilize revisions to detect stream changes
 */
public interface ITerseBucket extends IKvBucket {

    /**
     * Revision and revision epoch, both longs, used to tell stream updates apart.
     */
    long getRev();
    long getRevEpoch();

    /**
     * The master of each vbucket, as its index in the server list of the bucket's vbucket server map.
     */
    int[] getVBucketMasters();

}
