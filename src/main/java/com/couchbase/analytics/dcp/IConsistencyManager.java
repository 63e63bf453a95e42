/*
 * Receives cluster events, active-listener lifecycle changes and sequence-number reports for
 * buckets and datasets, and checks client requests against them through ensureConsistency.
 */
package com.couchbase.analytics.dcp;

import com.couchbase.analytics.common.metadata.BucketFullyQualifiedName;

import org.apache.asterix.active.ActivityState;
import org.apache.asterix.active.IActiveEntityEventsListener;
import org.apache.asterix.common.api.IClusterEventsSubscriber;
import org.apache.asterix.common.api.ISchedulableClientRequest;
import org.apache.asterix.common.metadata.DatasetFullyQualifiedName;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public interface IConsistencyManager extends IClusterEventsSubscriber {
    void ensureConsistency(ISchedulableClientRequest req) throws HyracksDataException;

    void listenerRegistered(IActiveEntityEventsListener listener);

    void listenerUnregistered(IActiveEntityEventsListener listener);

    void listenerStateChanged(IActiveEntityEventsListener listener, ActivityState newState);

    void bucketSeqNosFetched(BucketFullyQualifiedName bucket, IBucketSeqNos seqNos, int numPartitions);

    /**
     * StorageDcpStateResponse calls this once per dataset it carries, passing the id of the node
     * that reported it.
     */
    void datasetSeqNosUpdated(String ncId, DatasetFullyQualifiedName dataset, IBucketSeqNos seqNos);

    IBucketSeqNos getDatasetSeqNos(DatasetFullyQualifiedName dataset);

    /**
     * Signals that the dataset's tracked sequence numbers no longer apply.
     */
    void datasetDropped(DatasetFullyQualifiedName dataset);
}
