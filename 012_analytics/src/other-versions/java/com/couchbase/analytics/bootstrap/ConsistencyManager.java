/*
 * Makes client requests wait until the sequence numbers ingested for their datasets satisfy a scan
 * consistency condition, up to the request's scan wait time. ensureConsistency builds a
 * ScanConsistencyCondition bound to this manager and returns at once if it already holds.
 * Otherwise it queues the condition, asks each active bucket listener to fetch current bucket
 * sequence numbers, and waits on the condition's own monitor. Nodes report per-dataset sequence
 * numbers through datasetSeqNosUpdated; once every node holding a dataset has reported, a
 * per-vbucket minimum across nodes is kept for getDatasetSeqNos. Listener unregistration, stopped
 * buckets, an unusable cluster and each report wake all waiters to recheck.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.dcp.IBucketSeqNos;
import com.couchbase.analytics.dcp.IConsistencyManager;
import com.couchbase.analytics.dcp.ScanConsistencyCondition;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.BucketEventsListener;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.request.AnalyticsClientRequest;
import com.couchbase.analytics.runtime.BucketSeqNos;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.active.ActivityState;
import org.apache.asterix.active.IActiveEntityEventsListener;
import org.apache.asterix.common.api.IClusterManagementWork;
import org.apache.asterix.common.api.ISchedulableClientRequest;
import org.apache.asterix.common.cluster.IClusterStateManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.util.Span;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConsistencyManager implements IConsistencyManager {

    private static final Logger LOGGER = LogManager.getLogger();
    private final IClusterStateManager clusterStateManager;
    /**
     * Active bucket listeners keyed by the bucket's fully qualified name; validateCondition looks
     * each requested bucket up here.
     */
    private final Map<String, BucketEventsListener> registeredBuckets = new ConcurrentHashMap<>();
    /**
     * Conditions currently blocked in queueAndWait; each one is also the monitor its waiter sleeps
     * on.
     */
    private final Queue<ScanConsistencyCondition> waitingRequests = new ConcurrentLinkedQueue<>();
    /**
     * Per dataset, the element-wise minimum of all nodes' reported sequence numbers. An entry
     * appears only after every node holding the dataset has reported.
     */
    private final Map<String, IBucketSeqNos> aggregatedDatasetState = new ConcurrentHashMap<>();
    /**
     * Dataset name to node name to that node's latest report; each inner HashMap is guarded by
     * synchronizing on itself.
     */
    private final Map<String, Map<String, NcDatasetSeqNos>> datasetNcsSeqNos = new ConcurrentHashMap<>();
    private final ICcApplicationContext appCtx;

    public ConsistencyManager(ICcApplicationContext appCtx) {
        this.appCtx = appCtx;
        clusterStateManager = appCtx.getClusterStateManager();
    }

    @Override
    public void ensureConsistency(ISchedulableClientRequest request) throws HyracksDataException {
        ScanConsistencyCondition consistencyCondition = ScanConsistencyCondition.of(request, this);
        if (consistencyCondition.isSatisfied()) {
            return;
        }
        queueAndWait(request, consistencyCondition);
    }

    @Override
    public void listenerRegistered(IActiveEntityEventsListener listener) {
        BucketEventsListener bucketEventsListener = (BucketEventsListener) listener;
        // A second listener with the same fully qualified name replaces the first.
        registeredBuckets.put(bucketEventsListener.getBucket().getFullyQualifiedName(), bucketEventsListener);
    }

    @Override
    public void listenerUnregistered(IActiveEntityEventsListener listener) {
        BucketEventsListener bucketEventsListener = (BucketEventsListener) listener;
        registeredBuckets.remove(bucketEventsListener.getBucket().getFullyQualifiedName());
        // Waiters are woken so their conditions re-evaluate now that the bucket is gone.
        notifyPendingRequests();
    }

    @Override
    public void listenerStateChanged(IActiveEntityEventsListener listener, ActivityState state) {
        // Dropping both maps' entries means that aggregation for these datasets restarts only
        // after every node reports again.
        if (state == ActivityState.STOPPED || state == ActivityState.TEMPORARILY_FAILED) {
            removeDatasetsState(((BucketEventsListener) listener).getBucket().getFullyQualifiedName());
        }
        // A temporary failure clears state but does not wake waiters; only a stop does.
        if (state == ActivityState.STOPPED) {
            // we need to check if the datasets state have been removed
            notifyPendingRequests();
        }
    }

    @Override
    public void bucketSeqNosFetched(String bucket, IBucketSeqNos seqNos) {
        // Forwards fetched bucket sequence numbers to every queued condition without itself
        // notifying their monitors.
        for (ScanConsistencyCondition waitingRequest : waitingRequests) {
            waitingRequest.bucketSeqNosUpdated(bucket, seqNos);
        }
    }

    @Override
    public void notifyStateChange(IClusterManagementWork.ClusterState newState) {
        if (newState == IClusterManagementWork.ClusterState.UNUSABLE) {
            notifyPendingRequests();
        }
    }

    @Override
    public void datasetSeqNosUpdated(String node, String dataset, IBucketSeqNos seqNos) {
        // update this node's state, then the aggregated dataset state
        final Map<String, NcDatasetSeqNos> ncsDatasetSeqNos =
                datasetNcsSeqNos.computeIfAbsent(dataset, key -> new HashMap<>());
        // Locking the per-dataset map keeps concurrent reports from different nodes from
        // interleaving the store with the min computation.
        synchronized (ncsDatasetSeqNos) {
            // The first report from a node creates its entry; later reports overwrite seqNos on
            // that same entry.
            NcDatasetSeqNos ncDatasetSeqNos = ncsDatasetSeqNos.computeIfAbsent(node,
                    key -> new NcDatasetSeqNos(node, dataset, seqNos));
            ncDatasetSeqNos.seqNos = seqNos;
            updateDatasetState(dataset, ncsDatasetSeqNos);
        }
        // Woken outside the per-dataset lock, so waiters rechecking do not contend with it.
        notifyPendingRequests();
    }

    @Override
    public IBucketSeqNos getDatasetSeqNos(String dataset) {
        // Null until all nodes have reported, and again after the bucket's state is removed.
        return aggregatedDatasetState.get(dataset);
    }

    @Override
    public void ensureBuckets(ScanConsistencyCondition condition) throws AnalyticsHyracksException {
        // Validation only; requestBucketSeqs runs the same checks and also triggers fetches.
        validateCondition(condition, false);
    }

    private void requestBucketSeqs(ScanConsistencyCondition condition) throws AnalyticsHyracksException {
        validateCondition(condition, true);
    }

    private void validateCondition(ScanConsistencyCondition condition, boolean fetchSeqNos)
            throws AnalyticsHyracksException {
        if (!clusterStateManager.isClusterActive()) {
            throw new AnalyticsHyracksException(45);
        }
        // The first bucket without an active registered listener stops the loop with an error
        // naming its bucket, link and dataverse; fetches already triggered for earlier buckets
        // still run. External buckets are rejected.
        for (String bucket : condition.getBuckets()) {
            final BucketEventsListener bucketEventsListener = registeredBuckets.get(bucket);
            if (bucketEventsListener != null && bucketEventsListener.isActive()) {
                if (bucketEventsListener.getBucket().isExternal()) {
                    throw new AnalyticsHyracksException(46);
                }
                if (fetchSeqNos) {
                    bucketEventsListener.fetchBucketSeqNos();
                }
                continue;
            }
            Bucket.BucketFullyQualifiedName bucketFullyQualifiedName =
                    Bucket.BucketFullyQualifiedName.ofFullyQualifiedName(bucket);
            throw new AnalyticsHyracksException(43, new Serializable[] { bucketFullyQualifiedName.getBucket(),
                    bucketFullyQualifiedName.getLink(), bucketFullyQualifiedName.getDataverse() });
        }
    }

    private void queueAndWait(ISchedulableClientRequest request, ScanConsistencyCondition consistencyCondition)
            throws HyracksDataException {
        // The cast supplies the scan wait time that bounds the wait.
        AnalyticsClientRequest clientRequest = (AnalyticsClientRequest) request.getClientRequest();
        try {
            // Queueing before requesting the fetch lets sequence numbers that arrive during the
            // fetch reach this condition. Holding the monitor from the check through wait means a
            // notifyAll cannot land between them and be lost.
            synchronized (consistencyCondition) {
                waitingRequests.add(consistencyCondition);
                requestBucketSeqs(consistencyCondition);
                // Example: with a 5000 ms scan wait and a wake-up at 1200 ms while the condition
                // is still unmet, the loop waits again for about 3800 ms.
                Span scanWaitSpan = Span.start(clientRequest.getScanWaitTime(), TimeUnit.MILLISECONDS);
                while (!scanWaitSpan.elapsed() && !consistencyCondition.isSatisfied()) {
                    try {
                        TimeUnit.NANOSECONDS.timedWait(consistencyCondition,
                                scanWaitSpan.remaining(TimeUnit.NANOSECONDS));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw HyracksDataException.create(e);
                    }
                }
                // Reached on timeout or on satisfaction; only an unmet condition fails.
                if (!consistencyCondition.isSatisfied()) {
                    throw new AnalyticsHyracksException(44);
                }
            }
        } finally {
            // Runs on every exit, including a validation failure in requestBucketSeqs, so no dead
            // condition stays queued.
            waitingRequests.remove(consistencyCondition);
        }
    }

    private void notifyPendingRequests() {
        for (ScanConsistencyCondition waitingRequest : waitingRequests) {
            // notifyAll requires the monitor of each condition.
            synchronized (waitingRequest) {
                waitingRequest.notifyAll();
            }
        }
    }

    /**
     * Uses the listener's dataset list; if the bucket has already been unregistered, nothing is
     * removed.
     */
    private void removeDatasetsState(String bucket) {
        BucketEventsListener bucketEventsListener = registeredBuckets.get(bucket);
        if (bucketEventsListener != null) {
            List<Dataset> datasets = bucketEventsListener.getDatasets();
            for (Dataset dataset : datasets) {
                String fullyQualifiedName = dataset.getFullyQualifiedName();
                aggregatedDatasetState.remove(fullyQualifiedName);
                datasetNcsSeqNos.remove(fullyQualifiedName);
            }
        }
    }

    private void updateDatasetState(String dataset, Map<String, NcDatasetSeqNos> ncDatasetSeqNos) {
        IBucketSeqNos currentState = aggregatedDatasetState.get(dataset);
        // With no aggregate yet, one is created only when the number of reporting nodes matches
        // the metadata node count. From then on every report recomputes the minimum.
        if (currentState == null) {
            /*
             * we need to wait until all NCs reported their seqNos
             */
            if (allNcsReported(dataset, ncDatasetSeqNos)) {
                // The empty state is sized by the vbucket count of one node's report.
                currentState = aggregatedDatasetState.computeIfAbsent(dataset,
                        key -> BucketSeqNos.emptyState(getVBucketsCount(ncDatasetSeqNos)));
            } else {
                return;
            }
        }
        calcDatasetMin(currentState, ncDatasetSeqNos);
    }

    /**
     * A metadata lookup failure is logged and treated as "not all reported", so aggregation waits
     * for the next report.
     */
    private boolean allNcsReported(String datasetFullyQualifiedName, Map<String, NcDatasetSeqNos> ncDatasetSeqNos) {
        try {
            int datasetNodeCount = CBMetadataUtil.getDatasetNodeCount(appCtx, datasetFullyQualifiedName);
            return datasetNodeCount == ncDatasetSeqNos.size();
        } catch (Exception e) {
            LOGGER.error("failed to ensure all NCs reported seqNos for dataset {}", datasetFullyQualifiedName, e);
            return false;
        }
    }

    /**
     * Starts from a copy of one node's numbers, then takes the minimum with every node's,
     * including that one. Example: node A [10, 7] and node B [8, 9] give [8, 7]. The result is
     * written into currentState, so the object held in aggregatedDatasetState stays the same.
     */
    private void calcDatasetMin(IBucketSeqNos currentState, Map<String, NcDatasetSeqNos> ncDatasetSeqNos) {
        BucketSeqNos copy = BucketSeqNos.copy(ncDatasetSeqNos.values().iterator().next().seqNos);
        for (NcDatasetSeqNos ncDatasetSeqNo : ncDatasetSeqNos.values()) {
            copy.min(ncDatasetSeqNo.seqNos);
        }
        currentState.update(copy);
    }

    private static int getVBucketsCount(Map<String, NcDatasetSeqNos> ncDatasetSeqNos) {
        // The map is non-empty here because the reporting node's entry was stored first.
        return ncDatasetSeqNos.values().iterator().next().seqNos.getSeqNos().size();
    }

    /**
     * A node's latest report for one dataset; equality ignores the mutable seqNos.
     */
    private static class NcDatasetSeqNos {
        private final String node;
        private final String dataset;
        private IBucketSeqNos seqNos;

        NcDatasetSeqNos(String node, String dataset, IBucketSeqNos seqNos) {
            this.node = node;
            this.dataset = dataset;
            this.seqNos = seqNos;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            NcDatasetSeqNos that = (NcDatasetSeqNos) o;
            return Objects.equals(node, that.node) && Objects.equals(dataset, that.dataset);
        }

        @Override
        public int hashCode() {
            return Objects.hash(node, dataset);
        }
    }
}
