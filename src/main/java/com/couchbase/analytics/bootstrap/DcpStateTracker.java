/*
 * Tracks, on one node, the sequence numbers stored in each dataset partition and reports
 * per-dataset minimums to the primary controller. Partitions register through stateInitialized and
 * change through stateUpdated; each change stamps lastUpdate and wakes a background aggregator.
 * The aggregator merges each dataset by min once every partition of this node is registered, at
 * most once per second. sendStorageDcpState answers controller requests from the merged map, and
 * resourceRegLock and the mergedDatasetState monitor keep these threads apart.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.dcp.IBucketDcpState;
import com.couchbase.analytics.dcp.IBucketSeqNos;
import com.couchbase.analytics.dcp.IDcpStateTracker;
import com.couchbase.analytics.dcp.StorageDcpStateResponse;
import com.couchbase.analytics.runtime.BucketSeqNos;
import com.couchbase.analytics.runtime.DcpBucketState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.messaging.api.INCMessageBroker;
import org.apache.asterix.common.metadata.DatasetFullyQualifiedName;
import org.apache.asterix.common.storage.ResourceReference;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DcpStateTracker implements IDcpStateTracker {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Pause after each merge, so updates arriving within a second are folded into the next single
     * merge.
     */
    private static final long MINIMUM_WAIT_BETWEEN_SENDS_MILLS = TimeUnit.SECONDS.toMillis(1L);
    private final Object resourceRegLock = new Object();
    // resources
    private final Map<ResourceReference, IBucketSeqNos> resMap = new ConcurrentHashMap<>();
    /**
     * Guarded by its own monitor, shared by the aggregator and the request path.
     */
    private final Map<DatasetFullyQualifiedName, IBucketSeqNos> mergedDatasetState = new HashMap<>();
    private final Map<DatasetFullyQualifiedName, IBucketSeqNos> requestedDatasetsState = new HashMap<>();
    /**
     * Each list holds the same objects as resMap, so in-place updates are seen by the aggregator.
     */
    private final Map<DatasetFullyQualifiedName, List<IBucketSeqNos>> datasetPartitions = new HashMap<>();
    private final DcpStateAggregator dcpStateAggregator;
    private final INCMessageBroker messageBroker;
    /**
     * Both stamps start equal, so the aggregator sleeps until the first change.
     */
    private volatile long lastUpdate = System.nanoTime();
    private volatile long lastAggregation = lastUpdate;
    /**
     * Expected partition count per dataset, taken as the number of IO devices.
     */
    private final int ncPartitions;
    /**
     * Built once over requestedDatasetsState, which sendStorageDcpState refills before each send.
     */
    private final StorageDcpStateResponse storageDcpStateResponse;

    public DcpStateTracker(INcApplicationContext appCtx) {
        this.messageBroker = (INCMessageBroker) appCtx.getServiceContext().getMessageBroker();
        ncPartitions = appCtx.getServiceContext().getIoManager().getIODevices().size();
        storageDcpStateResponse =
                new StorageDcpStateResponse(appCtx.getServiceContext().getNodeId(), requestedDatasetsState);
        dcpStateAggregator = new DcpStateAggregator();
        appCtx.getServiceContext().getControllerService().getExecutor().submit(dcpStateAggregator);
    }

    @Override
    public void stateInitialized(DatasetFullyQualifiedName dataset, ResourceReference reference,
            IBucketDcpState state) {
        BucketSeqNos bucketSequences = BucketSeqNos.of(state);
        synchronized (resourceRegLock) {
            resMap.put(reference, bucketSequences);
            List<IBucketSeqNos> partitions = datasetPartitions.computeIfAbsent(dataset, key -> new ArrayList<>());
            partitions.add(bucketSequences);
        }
        notifyAggregator();
    }

    @Override
    public void stateUpdated(DatasetFullyQualifiedName dataset, ResourceReference reference, IBucketDcpState state) {
        DcpBucketState dcpBucketState = (DcpBucketState) state;
        // Expects stateInitialized to have registered the reference first, since the lookup would
        // otherwise return null. The update mutates the object shared with datasetPartitions.
        resMap.get(reference).update(dcpBucketState);
        notifyAggregator();
    }

    @Override
    public void ingestionStopped(DatasetFullyQualifiedName dataset, ResourceReference reference) {
        synchronized (resourceRegLock) {
            resMap.remove(reference);
            // Drops the whole dataset's partition list, not only this reference's entry.
            datasetPartitions.remove(dataset);
        }
        synchronized (mergedDatasetState) {
            mergedDatasetState.remove(dataset);
        }
        notifyAggregator();
    }

    @Override
    public void sendStorageDcpState(Set<DatasetFullyQualifiedName> datasets) throws Exception {
        // Filling the requested map and sending happen under the merged-state monitor, so a merge
        // cannot alter it mid-send. Datasets not yet merged are left out of the response.
        synchronized (mergedDatasetState) {
            requestedDatasetsState.clear();
            datasets.forEach(dataset -> {
                if (mergedDatasetState.containsKey(dataset)) {
                    requestedDatasetsState.put(dataset, mergedDatasetState.get(dataset));
                }
            });
            messageBroker.sendMessageToPrimaryCC(storageDcpStateResponse);
        }
    }

    private void notifyAggregator() {
        // The stamp is set under the aggregator's monitor, matching the monitor its wait test runs
        // under.
        synchronized (dcpStateAggregator) {
            lastUpdate = System.nanoTime();
            dcpStateAggregator.notifyAll();
        }
    }

    private class DcpStateAggregator implements Runnable {

        @Override
        public void run() {
            Thread.currentThread().setName("storage dcp state aggregator");
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Comparing the difference rather than the raw values keeps the test correct
                    // across nanoTime wraparound. The aggregator waits until an update is newer
                    // than the last aggregation. The test runs under the monitor that updates
                    // notify, so an update between the test and the wait is not missed.
                    synchronized (this) {
                        while ((lastAggregation - lastUpdate) >= 0) {
                            wait();
                        }
                    }
                    // Stamped before merging, so an update arriving during the merge triggers
                    // another round.
                    lastAggregation = System.nanoTime();
                    mergeDatasetState();
                    completeWaitCycle();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    LOGGER.info("DCP state aggregator interrupted. exiting..");
                } catch (Exception e) {
                    LOGGER.error("failed to aggregate storage dcp state", e);
                }
            }
        }

        private void mergeDatasetState() {
            synchronized (resourceRegLock) {
                datasetPartitions.forEach((dataset, partitions) -> {
                    // Datasets whose partitions have not all registered on this node are skipped
                    // until the count matches.
                    if (partitions.size() != ncPartitions) {
                        return;
                    }
                    calcPartitionsMin(dataset, partitions);
                });
            }
        }

        private void calcPartitionsMin(DatasetFullyQualifiedName dataset, List<IBucketSeqNos> partitions) {
            synchronized (mergedDatasetState) {
                // The first partition overwrites the merged state and the rest are folded in by
                // min, so the result can move forward instead of only ever shrinking. Example:
                // partitions [p0,p1] give update(p0), then min(p1).
                IBucketSeqNos datasetState = mergedDatasetState.computeIfAbsent(dataset,
                        key -> BucketSeqNos.emptyState(partitions.get(0).getNumPartitions()));
                for (int i = 0; i < partitions.size(); i++) {
                    if (i == 0) {
                        datasetState.update(partitions.get(i));
                    } else {
                        datasetState.min(partitions.get(i));
                    }
                }
            }
        }

        private void completeWaitCycle() throws InterruptedException {
            TimeUnit.MILLISECONDS.sleep(MINIMUM_WAIT_BETWEEN_SENDS_MILLS);
        }

    }

}
