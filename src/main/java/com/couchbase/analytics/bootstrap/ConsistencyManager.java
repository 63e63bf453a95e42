/*
 * Makes client requests wait until the datasets they scan have caught up to their buckets'
 * sequence numbers, failing fast when the cluster or a bucket is unavailable. Bucket listeners
 * register their buckets in registeredBuckets, and nodes report per-dataset sequence numbers
 * through datasetSeqNosUpdated. Those reports are combined by min into aggregatedDatasetState once
 * every hosting node has reported. A request that is not satisfied on arrival is queued in
 * waitingRequests and sleeps on its own condition monitor. A background puller keeps asking
 * participant nodes for storage state while anything is queued, and every state change wakes the
 * queued requests so they recheck.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.common.metadata.BucketFullyQualifiedName;
import com.couchbase.analytics.dcp.IBucketSeqNos;
import com.couchbase.analytics.dcp.IConsistencyManager;
import com.couchbase.analytics.dcp.ScanConsistencyCondition;
import com.couchbase.analytics.dcp.StorageDcpStateRequest;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.BucketEventsListener;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.request.AnalyticsClientRequest;
import com.couchbase.analytics.runtime.BucketSeqNos;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.asterix.active.ActivityState;
import org.apache.asterix.active.IActiveEntityEventsListener;
import org.apache.asterix.common.api.IClusterManagementWork;
import org.apache.asterix.common.api.ISchedulableClientRequest;
import org.apache.asterix.common.cluster.IClusterStateManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.messaging.api.ICCMessageBroker;
import org.apache.asterix.common.metadata.DatasetFullyQualifiedName;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.util.Span;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConsistencyManager implements IConsistencyManager {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Minimum pause between two rounds of storage-state requests, so nodes are polled at most once
     * every 5 seconds while requests wait.
     */
    private static final long MINIMUM_WAIT_BETWEEN_PULLS_MILLS = TimeUnit.SECONDS.toMillis(5L);

    private final IClusterStateManager clusterStateManager;

    // Internal and Global State
    private final Map<BucketFullyQualifiedName, BucketEventsListener> registeredBuckets = new ConcurrentHashMap<>();
    /**
     * Conditions currently blocked in queueAndWait; sequence-number callbacks and wake-ups reach a
     * request only while it is in this queue.
     */
    private final Queue<ScanConsistencyCondition> waitingRequests = new ConcurrentLinkedQueue<>();
    /**
     * One combined state per dataset, built only after all hosting nodes have reported, then
     * updated in place.
     */
    private final Map<DatasetFullyQualifiedName, IBucketSeqNos> aggregatedDatasetState = new ConcurrentHashMap<>();
    /**
     * Latest report per node for each dataset; the inner maps are plain HashMaps, so all access to
     * them synchronizes on the inner map.
     */
    private final Map<DatasetFullyQualifiedName, Map<String, NcDatasetSeqNos>> datasetNcsSeqNos = new ConcurrentHashMap<>();
    private final ICcApplicationContext appCtx;
    private final ICCMessageBroker msgBroker;
    private final StorageDcpStatePuller storageDcpStatePuller;

    /**
     * Starts the storage-state puller on the controller executor as soon as the manager is built.
     */
    public ConsistencyManager(ICcApplicationContext appCtx) {
        this.appCtx = appCtx;
        clusterStateManager = appCtx.getClusterStateManager();
        msgBroker = (ICCMessageBroker) appCtx.getServiceContext().getMessageBroker();
        storageDcpStatePuller = new StorageDcpStatePuller();
        appCtx.getServiceContext().getControllerService().getExecutor().submit(storageDcpStatePuller);
    }

    /**
     * Fast path: a condition already satisfied returns at once, without queueing or contacting any
     * node.
     */
    @Override
    public void ensureConsistency(ISchedulableClientRequest request) throws HyracksDataException {
        ScanConsistencyCondition consistencyCondition = ScanConsistencyCondition.of(request, this);
        if (consistencyCondition.isSatisfied()) {
            return;
        }
        queueAndWait(request, consistencyCondition);
    }

    //-------------------------------------------------------------------------
    // IConsistencyManager
    //-------------------------------------------------------------------------
    @Override
    public void listenerRegistered(IActiveEntityEventsListener listener) {
        // Every bucket of the listener is mapped to it, replacing any earlier owner of the same
        // bucket name.
        BucketEventsListener bucketEventsListener = (BucketEventsListener) listener;
        synchronized (registeredBuckets) {
            bucketEventsListener.getBuckets()
                    .forEach(b -> registeredBuckets.put(b.getFullyQualifiedName(), bucketEventsListener));
        }
    }

    @Override
    public void listenerUnregistered(IActiveEntityEventsListener listener) {
        // After removing the buckets, waiting requests are woken so they can recheck their
        // conditions against the shrunken registry.
        BucketEventsListener bucketEventsListener = (BucketEventsListener) listener;
        synchronized (registeredBuckets) {
            bucketEventsListener.getBuckets().forEach(b -> registeredBuckets.remove(b.getFullyQualifiedName()));
        }
        notifyPendingRequests();
    }

    @Override
    public void listenerStateChanged(IActiveEntityEventsListener listener, ActivityState state) {
        // A stopped or temporarily failed listener drops the aggregated and per-node dataset state
        // of its buckets. Any other state reconciles the registry with the listener's current
        // bucket list.
        BucketEventsListener bucketEventsListener = (BucketEventsListener) listener;
        if (state == ActivityState.STOPPED || state == ActivityState.TEMPORARILY_FAILED) {
            bucketEventsListener.getBuckets().forEach(b -> removeDatasetsState(b.getFullyQualifiedName()));
        } else {
            synchronized (registeredBuckets) {
                Set<BucketFullyQualifiedName> prevRegistered = new HashSet<>(registeredBuckets.keySet());
                // prevRegistered::remove returns true for buckets already known, so the filter
                // keeps only new buckets and strips known ones from prevRegistered. Example:
                // registry {A,B,C} with C owned elsewhere and the listener now holding {B,D}: D is
                // added, and prevRegistered ends as {A,C}.
                List<BucketFullyQualifiedName> added = bucketEventsListener.getBuckets().stream()
                        .map(Bucket::getFullyQualifiedName).filter(Predicate.not(prevRegistered::remove))
                        .peek(b -> registeredBuckets.put(b, bucketEventsListener)).collect(Collectors.toList());
                if (!added.isEmpty()) {
                    LOGGER.debug("on state change, registering new buckets {}", added);
                }
                // Keeps only buckets this listener still owns; in the example C is dropped,
                // leaving A to be deregistered.
                prevRegistered.removeIf(b -> !bucketEventsListener.equals(registeredBuckets.get(b)));
                if (!prevRegistered.isEmpty()) {
                    LOGGER.debug("on state change, deregistering removed buckets {}", prevRegistered);
                    prevRegistered.forEach(registeredBuckets::remove);
                    notifyPendingRequests();
                }
            }
        }
        // Only STOPPED wakes waiters here; TEMPORARILY_FAILED removes dataset state without waking
        // them.
        if (state == ActivityState.STOPPED) {
            notifyPendingRequests();
        }
    }

    /**
     * Hands freshly fetched bucket sequence numbers to every queued condition, with no locking,
     * since the queue is concurrent.
     */
    public void bucketSeqNosFetched(BucketFullyQualifiedName bucket, IBucketSeqNos seqNos, int collectionId) {
        LOGGER.debug("bucketSeqNosFetched bucket {} cid {}", bucket, collectionId);
        for (ScanConsistencyCondition waitingRequest : waitingRequests) {
            waitingRequest.bucketSeqNosUpdated(bucket, seqNos, collectionId);
        }
    }

    @Override
    public void notifyStateChange(IClusterManagementWork.ClusterState newState) {
        // An unusable cluster wakes every waiter so it can recheck its condition instead of
        // sleeping out its scan wait.
        if (newState == IClusterManagementWork.ClusterState.UNUSABLE) {
            notifyPendingRequests();
        }
    }

    @Override
    public void datasetSeqNosUpdated(String node, DatasetFullyQualifiedName dataset, IBucketSeqNos seqNos) {
        // computeIfAbsent creates the node map for a dataset; the sequence numbers are then
        // overwritten so an existing entry for the node also takes the new report.
        Map<String, NcDatasetSeqNos> ncsDatasetSeqNos = datasetNcsSeqNos.computeIfAbsent(dataset, key -> new HashMap<>());
        synchronized (ncsDatasetSeqNos) {
            NcDatasetSeqNos ncDatasetSeqNos = ncsDatasetSeqNos.computeIfAbsent(node, key -> new NcDatasetSeqNos(node, dataset, seqNos));
            ncDatasetSeqNos.seqNos = seqNos;
            updateDatasetState(dataset, ncsDatasetSeqNos);
        }
        // Waiters are woken after the lock is released, so they recheck against the newly
        // aggregated state.
        notifyPendingRequests();
    }

    @Override
    public IBucketSeqNos getDatasetSeqNos(DatasetFullyQualifiedName dataset) {
        return aggregatedDatasetState.get(dataset);
    }

    @Override
    public void datasetDropped(DatasetFullyQualifiedName datasetFullyQualifiedName) {
        // Both maps are cleared so a later dataset with the same name starts without stale
        // reports.
        aggregatedDatasetState.remove(datasetFullyQualifiedName);
        datasetNcsSeqNos.remove(datasetFullyQualifiedName);
    }

    //-------------------------------------------------------------------------
    // Internal API
    //-------------------------------------------------------------------------

    /**
     * Ensures that all buckets in the scope are available
     *
     * @param condition desired scope condition
     */
    public void ensureBuckets(ScanConsistencyCondition condition) throws AnalyticsHyracksException {
        validateCondition(condition, false);
    }

    /**
     * fetch the desired scan-consistency-level for the scope from all participants
     *
     * @param condition desired scope condition
     */
    private void requestBucketSeqs(ScanConsistencyCondition condition) throws AnalyticsHyracksException {
        validateCondition(condition, true);
    }

    /**
     * Checks, in order: that the cluster is active, then for each bucket that it is registered and
     * active and has no dangling dataset. The first failure throws. Sequence numbers are fetched
     * only when fetchSeqNos is set, and only for buckets processed before any failure.
     */
    private void validateCondition(ScanConsistencyCondition condition, boolean fetchSeqNos)
            throws AnalyticsHyracksException {
        if (!clusterStateManager.isClusterActive()) {
            throw new AnalyticsHyracksException(ErrorCode.ANALYTICS_TEMPORARILY_UNAVAILABLE);
        }
        for (BucketFullyQualifiedName bucket : condition.getBuckets()) {
            BucketEventsListener bucketEventsListener = registeredBuckets.get(bucket);
            if (bucketEventsListener == null || !bucketEventsListener.isActive()) {
                throw new AnalyticsHyracksException(ErrorCode.BUCKET_NOT_CONNECTED, bucket.getBucket(),
                        bucket.getLink());
            }
            Optional<Triple<DatasetFullyQualifiedName, String, String>> danglingDataset =
                    condition.getDanglingDatasets(bucket).findAny();
            if (danglingDataset.isPresent()) {
                Triple<DatasetFullyQualifiedName, String, String> ds = danglingDataset.get();
                // For the aggregated local link the message reads "local" and omits the link; any
                // other link is appended as " on link ...".
                boolean aggLocalLink = bucket.getLink().getDataverse().equals(Link.AGGREGATED_LOCAL_LINK_DATAVERSE);
                throw new AnalyticsHyracksException(ErrorCode.DATASET_DANGLING, ds.getLeft(),
                        aggLocalLink ? "local " : "", bucket.getBucket(), ds.getMiddle(), ds.getRight(),
                        aggLocalLink ? "" : " on link " + bucket.getLink());
            }
            if (fetchSeqNos) {
                bucketEventsListener.fetchBucketSeqNos(condition.getCollectionIds(bucket));
            }
        }
    }

    /**
     * queues the condition and waits until it is satisfied or the scan wait time elapses
     */
    private void queueAndWait(ISchedulableClientRequest request, ScanConsistencyCondition consistencyCondition)
            throws HyracksDataException {
        // The cast expects the client request to be an AnalyticsClientRequest, whose scan wait
        // time bounds the wait.
        AnalyticsClientRequest clientRequest = (AnalyticsClientRequest) request.getClientRequest();
        try {
            // Holding the condition's monitor from the enqueue through the wait means a notifyAll
            // from notifyPendingRequests cannot slip in between the isSatisfied test and
            // timedWait.
            synchronized (consistencyCondition) {
                // Queued before the fetch is requested, so the fetch's bucketSeqNosFetched
                // callback finds this condition.
                waitingRequests.add(consistencyCondition);
                requestBucketSeqs(consistencyCondition);
                // Wakes the puller, which sleeps while the queue is empty.
                synchronized (storageDcpStatePuller) {
                    storageDcpStatePuller.notifyAll();
                }
                Span scanWaitSpan = Span.start(clientRequest.getScanWaitTime(), TimeUnit.MILLISECONDS);
                // Loops because a wake-up may come from any state change; each pass waits only for
                // the time left in the span.
                while (!scanWaitSpan.elapsed() && !consistencyCondition.isSatisfied()) {
                    try {
                        TimeUnit.NANOSECONDS.timedWait(consistencyCondition, scanWaitSpan.remaining(TimeUnit.NANOSECONDS));
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before turning the interruption into a
                        // HyracksDataException.
                        Thread.currentThread().interrupt();
                        throw HyracksDataException.create(e);
                    }
                }
                if (!consistencyCondition.isSatisfied()) {
                    throw new AnalyticsHyracksException(ErrorCode.SCAN_WAIT_TIMEOUT);
                }
            }
        } finally {
            // Runs on success, timeout, interruption and validation failure alike, so no finished
            // request stays queued.
            waitingRequests.remove(consistencyCondition);
        }
    }

    /**
     * Each waiter is notified under its own monitor, as Object.notifyAll requires.
     */
    private void notifyPendingRequests() {
        for (ScanConsistencyCondition waitingRequest : waitingRequests) {
            synchronized (waitingRequest) {
                waitingRequest.notifyAll();
            }
        }
    }

    private void removeDatasetsState(BucketFullyQualifiedName bucket) {
        // Buckets not in the registry have no listener to list datasets from, so nothing is
        // removed for them.
        BucketEventsListener bucketEventsListener = registeredBuckets.get(bucket);
        if (bucketEventsListener != null) {
            Collection<Dataset> datasets = bucketEventsListener.getDatasets();
            for (Dataset dataset : datasets) {
                DatasetFullyQualifiedName datasetFullyQualifiedName = dataset.getDatasetFullyQualifiedName();
                aggregatedDatasetState.remove(datasetFullyQualifiedName);
                datasetNcsSeqNos.remove(datasetFullyQualifiedName);
            }
        }
    }

    /**
     * The node-count check gates only the first creation of a dataset's aggregate; after that,
     * every report recomputes the min over whichever nodes have reported. Example: a dataset on 3
     * nodes gets no aggregate after two reports, and the third report creates one.
     */
    private void updateDatasetState(DatasetFullyQualifiedName dataset, Map<String, NcDatasetSeqNos> ncDatasetSeqNos) {
        IBucketSeqNos currentState = aggregatedDatasetState.get(dataset);
        if (currentState == null) {
            if (!allNcsReported(dataset, ncDatasetSeqNos)) {
                return;
            }
            currentState = aggregatedDatasetState.computeIfAbsent(dataset,
                    key -> BucketSeqNos.emptyState(getVBucketsCount(ncDatasetSeqNos)));
        }
        calcDatasetMin(currentState, ncDatasetSeqNos);
    }

    /**
     * Compares the dataset's node count from metadata with the number of nodes that reported; a
     * failed metadata lookup is logged and counts as not reported.
     */
    private boolean allNcsReported(DatasetFullyQualifiedName datasetFullyQualifiedName,
            Map<String, NcDatasetSeqNos> ncDatasetSeqNos) {
        try {
            int datasetNodeCount = CBMetadataUtil.getDatasetNodeCount(appCtx,
                    datasetFullyQualifiedName.getDataverseName(), datasetFullyQualifiedName.getDatasetName());
            return datasetNodeCount == ncDatasetSeqNos.size();
        } catch (Exception e) {
            LOGGER.error("failed to ensure all NCs reported seqNos for dataset {}", datasetFullyQualifiedName, e);
            return false;
        }
    }

    /**
     * Starts from a copy of one node's report so min never mutates a stored report, folds in every
     * node's numbers, then updates the existing aggregate in place so the same object stays in the
     * map. The map always holds at least the calling node's entry.
     */
    private void calcDatasetMin(IBucketSeqNos currentState, Map<String, NcDatasetSeqNos> ncDatasetSeqNos) {
        BucketSeqNos copy = BucketSeqNos.copy(ncDatasetSeqNos.values().iterator().next().seqNos);
        for (NcDatasetSeqNos ncDatasetSeqNo : ncDatasetSeqNos.values()) {
            copy.min(ncDatasetSeqNo.seqNos);
        }
        currentState.update(copy);
    }

    /**
     * Sizes a new empty aggregate from the partition count of the first reported entry.
     */
    private static int getVBucketsCount(Map<String, NcDatasetSeqNos> ncDatasetSeqNos) {
        return ncDatasetSeqNos.values().iterator().next().seqNos.getNumPartitions();
    }

    /**
     * Runs for the manager's lifetime: it sleeps while no request waits, then repeatedly gathers
     * the datasets still pending across all queued conditions and asks every participant node for
     * their storage state.
     */
    private class StorageDcpStatePuller implements Runnable {
        /**
         * Refilled on each round; the request object below is built once from this set.
         */
        private final Set<DatasetFullyQualifiedName> pendingDatasets = new HashSet<>();
        private final StorageDcpStateRequest storageDcpStateRequest = new StorageDcpStateRequest(pendingDatasets);

        @Override
        public void run() {
            Thread.currentThread().setName("storage dcp state puller");
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    synchronized (this) {
                        // Checked under this monitor, which queueAndWait also takes to notify, so
                        // a new request cannot be missed between the test and wait.
                        while (waitingRequests.isEmpty()) {
                            wait();
                        }
                    }
                    collectPendingDatasets();
                    // Nothing is sent and no pause is taken when no queued condition has pending
                    // datasets.
                    if (!pendingDatasets.isEmpty()) {
                        sendRequestToNcs();
                        completeWaitCycle();
                    }
                } catch (InterruptedException e) {
                    // Setting the flag again ends the outer loop; any other exception is logged
                    // and the loop retries.
                    Thread.currentThread().interrupt();
                    LOGGER.info("DCP state puller interrupted. exiting..");
                } catch (Exception e) {
                    LOGGER.error("failed to pull storage dcp state. re-trying", e);
                }
            }
        }

        private void sendRequestToNcs() {
            Set<String> ncs = clusterStateManager.getParticipantNodes(false);
            // A send failure to one node is logged and skipped so the remaining nodes still get
            // the request.
            for (String nodeId : ncs) {
                try {
                    msgBroker.sendApplicationMessageToNC(storageDcpStateRequest, nodeId);
                } catch (Exception e) {
                    LOGGER.info("failed to send storage dcp request to node {}", nodeId);
                }
            }
        }

        private void completeWaitCycle() throws InterruptedException {
            TimeUnit.MILLISECONDS.sleep(MINIMUM_WAIT_BETWEEN_PULLS_MILLS);
        }

        private void collectPendingDatasets() {
            pendingDatasets.clear();
            waitingRequests.forEach(condition -> pendingDatasets.addAll(condition.getPendingDatasets()));
        }
    }

    /**
     * Equality and hash use only node and dataset; the sequence numbers are mutable and excluded.
     */
    private static class NcDatasetSeqNos {
        private final String node;
        private final DatasetFullyQualifiedName datasetName;
        private IBucketSeqNos seqNos;

        NcDatasetSeqNos(String node, DatasetFullyQualifiedName datasetName, IBucketSeqNos seqNos) {
            this.node = node;
            this.datasetName = datasetName;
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
            return Objects.equals(node, that.node) && Objects.equals(datasetName, that.datasetName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(node, datasetName);
        }
    }
}
