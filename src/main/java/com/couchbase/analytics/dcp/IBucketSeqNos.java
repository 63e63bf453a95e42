/*
 * Serializable per-partition sequence numbers of a bucket, keyed by short partition id with atomic
 * counters, supporting update, minimum-merge and comparison.
 */
package com.couchbase.analytics.dcp;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public interface IBucketSeqNos extends Serializable {

    void update(IBucketDcpState state);

    void update(IBucketSeqNos seqNos);

    void min(IBucketSeqNos seqNos);

    boolean greaterThanOrEqual(IBucketSeqNos other);

    int getNumPartitions();

    Map<Short, AtomicLong> getSeqNos();

    long getTime();

}
