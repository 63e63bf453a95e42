/*
 * Tracks, on one node, the DCP sequence numbers of each storage partition and sends their
 * per-dataset minimum to the primary cluster controller. Storage calls stateInitialized,
 * stateUpdated and ingestionStopped; each stamps lastUpdate and wakes a background sender
 * submitted to the controller executor at construction. The sender waits for an update newer than
 * its last send and merges datasets whose registered partition count equals the node's IO device
 * count into mergedDatasetState. It then sends the message built over that map and sleeps one
 * second, so successful sends are at least a second apart. resourceRegLock guards the registration
 * maps; the monitor of mergedDatasetState guards the merged map, including during the send.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.dcp.IBucketDcpState;
import com.couchbase.analytics.dcp.IBucketSeqNos;
import com.couchbase.analytics.dcp.IDcpStateTracker;
import com.couchbase.analytics.dcp.StorageDcpStateMessage;
import com.couchbase.analytics.runtime.BucketSeqNos;
import com.couchbase.analytics.runtime.DcpBucketState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.messaging.api.INCMessageBroker;
import org.apache.asterix.common.storage.ResourceReference;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DcpStateTracker implements IDcpStateTracker {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final long MINIMUM_WAIT_BETWEEN_SENDS_MILLS = TimeUnit.SECONDS.toMillis(1);
    private final Object resourceRegLock = new Object();
    /**
     * Per-resource sequence numbers; the same objects are listed in datasetPartitions, so in-place
     * updates show up in the next merge.
     */
    private final Map<ResourceReference, IBucketSeqNos> resMap = new ConcurrentHashMap<>();
    private final Map<String, IBucketSeqNos> mergedDatasetState = new HashMap<>();
    private final Map<String, List<IBucketSeqNos>> datasetPartitions = new HashMap<>();
    private final DcpStateSender dcpStateSender;
    private final INCMessageBroker messageBroker;
    /**
     * lastSend starts equal to lastUpdate, so the sender waits until the first state change.
     */
    private volatile long lastUpdate = System.nanoTime();
    private volatile long lastSend = lastUpdate;
    /**
     * The number of IO devices serves as the expected partition count for each dataset.
     */
    private final int ncPartitions;

    public DcpStateTracker(INcApplicationContext appCtx) {
        this.messageBroker = (INCMessageBroker) appCtx.getServiceContext().getMessageBroker();
        this.ncPartitions = appCtx.getServiceContext().getIoManager().getIODevices().size();
        dcpStateSender = new DcpStateSender(appCtx.getServiceContext().getNodeId());
        appCtx.getServiceContext().getControllerService().getExecutor().submit(dcpStateSender);
    }

    @Override
    public void stateInitialized(ResourceReference reference, IBucketDcpState state) {
        BucketSeqNos bucketSequences = BucketSeqNos.of(state);
        synchronized (resourceRegLock) {
            resMap.put(reference, bucketSequences);
            String dataset = reference.getDatasetFullyQualifiedName();
            List<IBucketSeqNos> partitions = datasetPartitions.computeIfAbsent(dataset, key -> new ArrayList<>());
            partitions.add(bucketSequences);
        }
        notifySender();
    }

    @Override
    public void stateUpdated(ResourceReference reference, IBucketDcpState state) {
        DcpBucketState dcpBucketState = (DcpBucketState) state;
        // Updates in place without taking resourceRegLock.
        resMap.get(reference).update(dcpBucketState);
        notifySender();
    }

    @Override
    public void ingestionStopped(ResourceReference reference) {
        String dataset = reference.getDatasetFullyQualifiedName();
        synchronized (resourceRegLock) {
            resMap.remove(reference);
            // Stopping any one resource drops the whole partition list for its dataset.
            datasetPartitions.remove(dataset);
        }
        synchronized (mergedDatasetState) {
            mergedDatasetState.remove(dataset);
        }
        notifySender();
    }

    private void notifySender() {
        // Stamping before notifying ensures the woken sender sees lastSend - lastUpdate below
        // zero.
        lastUpdate = System.nanoTime();
        synchronized (dcpStateSender) {
            dcpStateSender.notifyAll();
        }
    }

    private class DcpStateSender implements Runnable {
        private final StorageDcpStateMessage storageDcpStateMessage;

        DcpStateSender(String nodeId) {
            this.storageDcpStateMessage = new StorageDcpStateMessage(nodeId, mergedDatasetState);
        }

        @Override
        public void run() {
            boolean failed = false;
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Compares nanoTime values by their difference so that wrap-around does not
                    // matter. After a failed send the wait is skipped and the send is retried at
                    // once. The test runs under the monitor that updates notify, so an update
                    // between the test and the wait is not missed.
                    synchronized (this) {
                        while (!failed && lastSend - lastUpdate >= 0) {
                            wait();
                        }
                    }
                    // Stamped before merging, so an update during the merge or send leaves
                    // lastUpdate newer and forces another cycle.
                    lastSend = System.nanoTime();
                    mergeDatasetState();
                    // The map is locked while sending so no merge or removal changes it mid-send.
                    synchronized (mergedDatasetState) {
                        messageBroker.sendMessageToPrimaryCC(storageDcpStateMessage);
                    }
                    failed = false;
                    // Only a successful send pauses; a failure skips the pause.
                    completeWaitCycle();
                } catch (InterruptedException e) {
                    // Restoring the flag ends the outer loop.
                    Thread.currentThread().interrupt();
                    LOGGER.info("DCP state sender interrupted. exiting..");
                } catch (Exception e) {
                    LOGGER.error("failed to send storage dcp state; will retry", e);
                    failed = true;
                }
            }
        }

        private void mergeDatasetState() {
            synchronized (resourceRegLock) {
                datasetPartitions.forEach((dataset, partitions) -> {
                    // Datasets whose registered partition count differs from ncPartitions are
                    // skipped and keep their previous merged value.
                    if (partitions.size() != ncPartitions) {
                        return;
                    }
                    calcPartitionsMin(dataset, partitions);
                });
            }
        }

        private void calcPartitionsMin(String dataset, List<IBucketSeqNos> partitions) {
            synchronized (mergedDatasetState) {
                // The first partition overwrites the state, and the rest lower it element-wise.
                // Example: partitions [5, 9] and [7, 3] give [5, 3].
                IBucketSeqNos datasetState = mergedDatasetState.computeIfAbsent(dataset,
                        key -> BucketSeqNos.emptyState(partitions.get(0).getSeqNos().size()));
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
