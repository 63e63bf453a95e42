/*
 * Estimates rebalance progress as a fraction from 0 to 1 for a caller that polls get().
 * startingDataRebalance asks every participant node for the stored size of each dataset and gives
 * each dataset a share of the range in list order, with cumulative ceilings capped at 0.99. A
 * background fetcher, started by beforeRebalance and cancelled by afterRebalance, polls the size
 * of the copy being written for the current dataset, and get() turns growth of that size into
 * increments kept below the dataset's ceiling. datasetRebalanced jumps to the ceiling and advances
 * to the next tracker, and complete() sets the value to 1.0.
 */
package com.couchbase.analytics.control.rebalance;

import com.couchbase.analytics.bootstrap.IAnalyticsCcApplicationContext;
import com.couchbase.analytics.messaging.AggregatedStorageStats;
import com.couchbase.analytics.messaging.StorageStatsRequest;
import com.couchbase.analytics.util.NsServerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.storage.DatasetCopyIdentifier;
import org.apache.asterix.messaging.CCMessageBroker;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.metadata.utils.DatasetUtil;
import org.apache.hyracks.api.util.ExceptionUtils;
import org.apache.hyracks.util.StorageUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RebalanceProgress {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final double REBALANCE_COMPLETION_PROGRESS = 1.0D;
    private static final double PRE_COMPLETION_MAX_DATA_PROGRESS = 0.99D;
    /**
     * Tiny increment returned when no real growth can be counted, so get() never returns a smaller
     * value than before.
     */
    private static final double FAKE_PROGRESS_INCREMENT = 1.0E-16D;
    private final ICcApplicationContext appCtx;
    private double overallProgress;
    /**
     * -1 means the data phase has not started and 0 means every dataset is done; preDataRebalance
     * and postDataRebalance test exactly these two values.
     */
    private int remainingDatasets = -1;
    private int rebalancedDatasets = 0;
    private DataRebalanceProgress dataRebalanceProgress;
    private volatile RebalanceProgress.DatasetRebalanceTracker currentDatasetRebalanceTracker;
    /**
     * Trackers are kept in the order of the list given to startingDataRebalance; the n-th call to
     * datasetRebalanced advances to index n, whichever dataset it names.
     */
    private List<RebalanceProgress.DatasetRebalanceTracker> datasetRebalanceTrackers = new ArrayList();
    /**
     * Hands each tracker to the fetcher thread; nextDataset enqueues a tracker once when it
     * becomes current.
     */
    private final LinkedBlockingQueue<RebalanceProgress.DatasetRebalanceTracker> fetcherQueue = new LinkedBlockingQueue();
    private Future<?> datasetSizeFetcher;

    public RebalanceProgress(ICcApplicationContext appCtx) {
        this.appCtx = appCtx;
        this.overallProgress = 0.0D;
    }

    /**
     * Must precede datasetRebalanced and the data phase of get(), which dereference the tracker
     * and dataRebalanceProgress created here; stats are fetched first, so a failure leaves
     * remainingDatasets at -1.
     */
    public synchronized void startingDataRebalance(List<Dataset> datasets) throws Exception {
        int datasetCount = datasets.size();
        if (datasetCount <= 0) {
            throw new IllegalArgumentException("Analytics collection count must be greater than zero");
        } else {
            this.getStorageStats(datasets);
            this.remainingDatasets = datasetCount;
            this.dataRebalanceProgress = new RebalanceProgress.DataRebalanceProgress();
            // remainingDatasets must be set before this call, because nextDataset selects no
            // tracker when it is 0.
            this.dataRebalanceProgress.nextDataset();
        }
    }

    /**
     * The dataset argument is only used in the log message; which tracker is finished is decided
     * by the counters.
     */
    public synchronized void datasetRebalanced(Dataset dataset) {
        ++this.rebalancedDatasets;
        --this.remainingDatasets;
        // Jumps to the finished dataset's ceiling, absorbing whatever tick() held back; max keeps
        // the value from moving down.
        this.overallProgress = Math.max(this.overallProgress, this.currentDatasetRebalanceTracker.datasetMaxProgress);
        this.dataRebalanceProgress.nextDataset();
        MetadataProvider md = MetadataProvider.create(this.appCtx, null);
        NsServerUtil.logInfo(md, LOGGER, "Analytics collection {} rebalanced. Rebalance progress now is {}. Remaining analytics collections: {}/{}",
                new Object[] { DatasetUtil.getFullyQualifiedDisplayName(dataset), this.overallProgress,
                        this.remainingDatasets, this.remainingDatasets + this.rebalancedDatasets });
    }

    public synchronized double get() {
        if (this.rebalanceCompleted()) {
            return 1.0D;
        } else {
            // Before the first dataset and after the last one only the tiny increment is added,
            // since there is no current tracker to measure.
            double tick = !this.preDataRebalance() && !this.postDataRebalance() ? this.dataRebalanceProgress.tick() : 1.0E-16D;
            this.overallProgress += tick;
            return this.overallProgress;
        }
    }

    public synchronized void complete() {
        LOGGER.info("rebalance completed");
        this.overallProgress = 1.0D;
    }

    public synchronized boolean rebalanceCompleted() {
        // complete() assigns exactly 1.0, so an exact comparison detects it.
        return Double.compare(this.overallProgress, 1.0D) == 0;
    }

    public void beforeRebalance() {
        IAnalyticsCcApplicationContext analyticsAppCtx = (IAnalyticsCcApplicationContext)this.appCtx;
        long pullDatasetSizeFrequency = analyticsAppCtx.getCcProperties().getRebalancePullDatasetSizeFrequency();
        // The fetcher runs on the controller's executor; afterRebalance needs this Future, so
        // beforeRebalance must run first.
        this.datasetSizeFetcher = this.appCtx.getServiceContext().getControllerService().getExecutor()
                .submit(new DatasetSizeFetcher(pullDatasetSizeFrequency));
    }

    public void afterRebalance() {
        // cancel(true) interrupts the fetcher, ending a blocking take or sleep and its loop.
        this.datasetSizeFetcher.cancel(true);
    }

    private synchronized boolean preDataRebalance() {
        return this.remainingDatasets == -1;
    }

    private synchronized boolean postDataRebalance() {
        return this.remainingDatasets == 0;
    }

    private void getStorageStats(List<Dataset> datasets) throws Exception {
        try {
            List<DatasetCopyIdentifier> identifiers = new ArrayList();

            for (Dataset dataset : datasets) {
                // The current rebalance count names the existing copy, whose size sets each
                // dataset's share.
                identifiers.add(DatasetCopyIdentifier.of(dataset.getDataverseName(), dataset.getDatasetName(),
                        String.valueOf(dataset.getRebalanceCount())));
            }

            AggregatedStorageStats aggStorageStats = this.getAggregatedStorageStats(identifiers);
            this.buildRebalanceProgressPlan(datasets, aggStorageStats);
        } catch (Exception e) {
            LOGGER.error("failed to get storage stats", e);
            throw e;
        }
    }

    private AggregatedStorageStats getAggregatedStorageStats(List<DatasetCopyIdentifier> identifiers) throws Exception {
        // Sends the same request to every participant node under one request id and waits for one
        // merged AggregatedStorageStats; the configured timeout is in seconds and converted to
        // milliseconds.
        List<String> ncs = new ArrayList(this.appCtx.getClusterStateManager().getParticipantNodes());
        CCMessageBroker messageBroker = (CCMessageBroker)this.appCtx.getServiceContext().getMessageBroker();
        long reqId = messageBroker.newRequestId();
        List<StorageStatsRequest> requests = new ArrayList();

        for (int i = 0; i < ncs.size(); ++i) {
            requests.add(new StorageStatsRequest(reqId, identifiers));
        }

        IAnalyticsCcApplicationContext analyticsAppCtx = (IAnalyticsCcApplicationContext) this.appCtx;
        return (AggregatedStorageStats) messageBroker.sendSyncRequestToNCs(reqId, ncs, requests,
                TimeUnit.SECONDS.toMillis(analyticsAppCtx.getCcProperties().getCollectDcpStateFromNodesTimeout()),
                true);
    }

    private void buildRebalanceProgressPlan(List<Dataset> datasets, AggregatedStorageStats aggStats) {
        long totalSizeInBytes = aggStats.getTotalSize();
        double totalDataRebalanceProgress = 0.0D;

        for (Dataset ds : datasets) {
            DatasetCopyIdentifier srcDsIdentifier = DatasetCopyIdentifier.of(ds.getDataverseName(), ds.getDatasetName(),
                    String.valueOf(ds.getRebalanceCount()));
            // The target dataset's rebalance count names the copy being written, which the fetcher
            // measures.
            long nextRebalanceCount = ds.getTargetDatasetForRebalance((String) null).getRebalanceCount();
            RebalanceProgress.DatasetRebalanceTracker tracker = new RebalanceProgress.DatasetRebalanceTracker();
            tracker.rebalanceCopyIdentifer = DatasetCopyIdentifier.of(ds.getDataverseName(), ds.getDatasetName(),
                    String.valueOf(nextRebalanceCount));
            Long srcDsSize = (Long) aggStats.getStats().get(srcDsIdentifier);
            tracker.totalSize = srcDsSize;
            if (totalSizeInBytes > 0L) {
                tracker.rebalancePercentage = Math.min(0.99D, (double) srcDsSize / (double) totalSizeInBytes);
            } else {
                // With a total of 0 every share and ceiling is 0, and getDatasetProgress then
                // reports 0 without dividing by the zero size.
                tracker.rebalancePercentage = 0.0D;
            }

            // Example: sizes 300 and 700 of 1000 give shares 0.3 and 0.7 and ceilings 0.3 and
            // min(0.99, 1.0) = 0.99, so data progress never reaches 1.0.
            tracker.datasetMaxProgress = Math.min(0.99D, totalDataRebalanceProgress + tracker.rebalancePercentage);
            totalDataRebalanceProgress = tracker.datasetMaxProgress;
            this.datasetRebalanceTrackers.add(tracker);
        }

        this.printRebalanceProgressPlan();
    }

    private void printRebalanceProgressPlan() {
        LOGGER.info("rebalance progress plan");

        for (RebalanceProgress.DatasetRebalanceTracker tracker : this.datasetRebalanceTrackers) {
            LOGGER.info(tracker);
        }

    }

    private class DatasetSizeFetcher implements Runnable {
        private final long pullDatasetSizeSecs;

        DatasetSizeFetcher(long pullDatasetSizeSecs) {
            this.pullDatasetSizeSecs = pullDatasetSizeSecs;
        }

        public void run() {
            // Handles trackers one at a time in queue order, blocking while the queue is empty.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    RebalanceProgress.DatasetRebalanceTracker tracker = RebalanceProgress.this.fetcherQueue
                            .take();
                    List<DatasetCopyIdentifier> identifiers = Collections
                            .singletonList(tracker.rebalanceCopyIdentifer);
                    this.updateDatasetSize(tracker, identifiers);
                } catch (InterruptedException e) {
                    RebalanceProgress.LOGGER.info("dataset size fetcher interrupted");
                    Thread.currentThread().interrupt();
                }
            }

        }

        private void updateDatasetSize(RebalanceProgress.DatasetRebalanceTracker tracker,
                List<DatasetCopyIdentifier> identifiers) throws InterruptedException {
            // Polls until nextDataset marks the tracker completed or the whole rebalance
            // completes, then returns to take the next tracker.
            while (!tracker.completed && !RebalanceProgress.this.rebalanceCompleted()) {
                try {
                    AggregatedStorageStats aggregatedStorageStats = RebalanceProgress.this
                            .getAggregatedStorageStats(identifiers);
                    tracker.setCurrentSize(aggregatedStorageStats.getTotalSize());
                } catch (Exception e) {
                    // An interrupt is rethrown so run() restores the flag and leaves its loop; any
                    // other failure is logged and retried after the sleep.
                    if (ExceptionUtils.causedByInterrupt(e)) {
                        throw new InterruptedException();
                    }

                    RebalanceProgress.LOGGER.info("failed to get dataset stats; will retry", e);
                }

                TimeUnit.SECONDS.sleep(this.pullDatasetSizeSecs);
            }

        }
    }

    private class DatasetRebalanceTracker {
        DatasetCopyIdentifier rebalanceCopyIdentifer;
        double rebalancePercentage;
        double datasetMaxProgress;
        double totalSize;
        volatile double currentSize;
        volatile boolean completed;

        /**
         * Fraction of the copy written times the dataset's share: 150 of 300 bytes with share 0.3
         * gives 0.15.
         */
        double getDatasetProgress() {
            return Double.compare(this.rebalancePercentage, 0.0D) == 0 ? 0.0D
                    : this.currentSize / this.totalSize * this.rebalancePercentage;
        }

        void setCurrentSize(long size) {
            // Clamping to the source size keeps progress at or below rebalancePercentage even if
            // the new copy grows larger.
            this.currentSize = Math.min(this.totalSize, (double) size);
        }

        public String toString() {
            return "DatasetRebalanceTracker{rebalanceCopyIdentifer=" + this.rebalanceCopyIdentifer
                    + ", rebalancePercentage=" + this.rebalancePercentage + ", datasetMaxProgress="
                    + this.datasetMaxProgress + ", totalSize="
                    + StorageUtil.toHumanReadableSize((long) this.totalSize) + "}";
        }
    }

    private class DataRebalanceProgress {
        /**
         * Part of the current dataset's share already added to overallProgress; reset to the tiny
         * increment for each new dataset.
         */
        private double datasetOverallProgress;

        synchronized void nextDataset() {
            // Marking the previous tracker completed ends the fetcher's polling of it.
            if (RebalanceProgress.this.currentDatasetRebalanceTracker != null) {
                RebalanceProgress.this.currentDatasetRebalanceTracker.completed = true;
            }

            if (RebalanceProgress.this.remainingDatasets != 0) {
                int nextDataset = RebalanceProgress.this.rebalancedDatasets + 1;
                RebalanceProgress.this.currentDatasetRebalanceTracker = RebalanceProgress.this.datasetRebalanceTrackers
                        .get(nextDataset - 1);
                RebalanceProgress.this.fetcherQueue.add(RebalanceProgress.this.currentDatasetRebalanceTracker);
                this.datasetOverallProgress = 1.0E-16D;
            }
        }

        synchronized double tick() {
            double currentDatasetProgress = RebalanceProgress.this.currentDatasetRebalanceTracker
                    .getDatasetProgress();
            double tick;
            // A measurement below what was already counted yields only the tiny increment, so a
            // tick is never negative.
            if (currentDatasetProgress < this.datasetOverallProgress) {
                tick = 1.0E-16D;
            } else {
                tick = currentDatasetProgress - this.datasetOverallProgress;
            }

            // never reach the current dataset's ceiling before it is reported as rebalanced
            if (RebalanceProgress.this.overallProgress
                    + tick >= RebalanceProgress.this.currentDatasetRebalanceTracker.datasetMaxProgress) {
                // A held-back tick is not added to datasetOverallProgress, so a later poll
                // measures its delta from the last accepted value.
                return 1.0E-16D;
            } else {
                this.datasetOverallProgress += tick;
                return tick;
            }
        }
    }
}
