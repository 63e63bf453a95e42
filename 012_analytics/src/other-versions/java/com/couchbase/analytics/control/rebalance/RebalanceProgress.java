package com.couchbase.analytics.control.rebalance;

import org.apache.asterix.metadata.entities.Dataset;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * Reports rebalance progress as a fraction from 0 to 1. Between dataset completions, get() keeps
 * adding fake increments so callers see movement. Only complete() sets exactly 1.0, because data
 * progress is capped at 0.99.
 */
public class RebalanceProgress {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final double REBALANCE_COMPLETION_PROGRESS = 1d;
    private static final double PRE_COMPLETION_MAX_DATA_PROGRESS = 0.99d;
    private static final double FAKE_PROGRESS_INCREMENT = 0.0000000000000001d;

    private double overallProgress;
    private double datasetProgressPercentage = 0;
    /**
     * -1 until startingDataRebalance runs. The pre-data phase is detected by
     * datasetProgressPercentage still being 0, not by this field.
     */
    private int remainingDatasets = -1;
    private int rebalancedDatasets = 0;
    private DataRebalanceProgress dataRebalanceProgress;

    public RebalanceProgress() {
        overallProgress = 0d;
    }

    public synchronized void startingDataRebalance(int datasetCount) {
        if (datasetCount <= 0) {
            throw new IllegalArgumentException("Dataset count must be greater than zero");
        }
        remainingDatasets = datasetCount;
        // implies 100 / datasetCount percent for datasets evenly
        datasetProgressPercentage = 1d / (double) datasetCount;
        dataRebalanceProgress = new DataRebalanceProgress();
        dataRebalanceProgress.nextDataset();
    }

    public synchronized void datasetRebalanced(Dataset dataset) {
        rebalancedDatasets++;
        remainingDatasets--;
        /*
         * Make sure we don't already report 1.00. will come after all of the data has been moved, and will indicate it
         * is complete
         */
        overallProgress = Math.min(PRE_COMPLETION_MAX_DATA_PROGRESS, rebalancedDatasets * datasetProgressPercentage);
        if (remainingDatasets > 0) {
            /*
             * don't do it for the last dataset as it might reset the overallProgress value to incorrect value due to
             * per tick percentage decrease causing events where it will be (max - ϵ) - (max - n0 - ... - nz), such that
             * nx + n2 + ... + nz = ϵ, while reset will set the value to be max where n0 < n1 < ... < nz and ϵ > nz +
             * FAKE_PROGRESS_INCREMENT
             */
            dataRebalanceProgress.nextDataset();
        }
        LOGGER.info("dataset {} rebalanced. Rebalance progress now is {}. Remaining datasets: {}",
                new Supplier[] { dataset::getFullyQualifiedName, () -> overallProgress, () -> remainingDatasets });
    }

    public synchronized double get() {
        if (rebalanceCompleted()) {
            return REBALANCE_COMPLETION_PROGRESS;
        }
        // Before data rebalance starts, dataRebalanceProgress is still null. After the last
        // dataset there is no current dataset to tick. Both phases add only the tiny constant.
        double progress = preDataRebalance() || postDataRebalance() ? FAKE_PROGRESS_INCREMENT
                : dataRebalanceProgress.tick();
        overallProgress += progress;
        return overallProgress;
    }

    public synchronized void complete() {
        LOGGER.info("rebalance completed");
        overallProgress = REBALANCE_COMPLETION_PROGRESS;
    }

    public synchronized boolean rebalanceCompleted() {
        return Double.compare(overallProgress, REBALANCE_COMPLETION_PROGRESS) == 0;
    }

    private synchronized boolean preDataRebalance() {
        return Double.doubleToLongBits(datasetProgressPercentage) == Double.doubleToLongBits(0d);
    }

    private synchronized boolean postDataRebalance() {
        return remainingDatasets == 0;
    }

    private class DataRebalanceProgress {
        private static final double PER_TICK_FAKE_INCREMENT_PERCENTAGE = 0.05d;
        private double incrementalProgressLimit;
        private double datasetRemaining;

        void nextDataset() {
            int nextDataset = rebalancedDatasets + 1;
            datasetRemaining = datasetProgressPercentage;
            // The cap sits 0.05 below the end of this dataset's share. Example with 4 datasets,
            // second dataset: 2 * 0.25 - 0.05 = 0.45.
            incrementalProgressLimit = getDatasetMaxProgress(nextDataset) - PER_TICK_FAKE_INCREMENT_PERCENTAGE;
        }

        double tick() {
            // Each tick is 5% of what is left of the share, so ticks shrink: 0.0125, then
            // 0.011875, and so on.
            double tick = datasetRemaining * PER_TICK_FAKE_INCREMENT_PERCENTAGE;
            // Once a tick would reach the cap, only the negligible increment is returned. Progress
            // then stays below the real boundary until datasetRebalanced sets it.
            if (overallProgress + tick >= incrementalProgressLimit) {
                return FAKE_PROGRESS_INCREMENT;
            }
            datasetRemaining -= tick;
            return tick;
        }

        double getDatasetMaxProgress(int datasetNumber) {
            return datasetNumber * datasetProgressPercentage;
        }
    }
}
