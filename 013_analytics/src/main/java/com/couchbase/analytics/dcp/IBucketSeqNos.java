package com.couchbase.analytics.dcp;

import java.io.Serializable;

/**
 * Per-partition sequence numbers for a bucket, serializable so it can be carried inside messages.
 */
public interface IBucketSeqNos extends Serializable {

    void update(IBucketDcpState state);

    void update(IBucketSeqNos seqNos);

    void min(IBucketSeqNos seqNos);

    boolean greaterThanOrEqual(IBucketSeqNos other);

    int getNumPartitions();

    long getTime();

}
