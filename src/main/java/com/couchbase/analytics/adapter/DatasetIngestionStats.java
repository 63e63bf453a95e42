package com.couchbase.analytics.adapter;

import com.couchbase.analytics.common.metadata.BucketFullyQualifiedName;
import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.metadata.ShadowDataset;
import com.couchbase.client.dcp.util.MathUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.concurrent.TimeUnit;

import org.apache.asterix.common.metadata.DatasetFullyQualifiedName;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds ingestion statistics for one dataset. Each partition's reading goes through
 * aggregatePartition, then readings are summed into a copy made with the copy constructor via
 * aggregate, and appendToJson finalizes the sum in place.
 */
public class DatasetIngestionStats {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static final String SEQNO_LAG_FIELD = "seqnoLag";
    private static final String SEQNO_ADVANCES_FIELD = "seqnoAdvances";
    private static final String MUTATION_COUNT_FIELD = "mutationCount";
    private static final String DELETION_COUNT_FIELD = "deletionCount";
    private static final String OSO_TARGET_ITEM_COUNT = "osoTargetItemCount";
    private static final String OSO_LAST_NANOS_ELAPSED_FIELD = "lastNanosElapsed";
    private static final String OSO_LAST_ITEM_DELTA_FIELD = "osoLastItemDelta";
    private static final String LAST_SEQNO_DELTA_FIELD = "lastSeqnoDelta";
    private static final String OSO_FIELD = "oso";
    private static final String TIMESTAMP_FIELD = "timestamp";
    private static final String PROGRESS_FIELD = "progress";
    private static final String TIME_LAG_FIELD = "timeLag";
    private static final String LINK_FIELD = "link";
    private static final String TOTAL_ITEM_COUNT_FIELD = "totalItemCount";
    private static final String CONNECTOR_NET_MUTATIONS_COUNT_FIELD = "connectorNetMutations";
    private static final String NANOS_SINCE_LAST_CONNECT_FIELD = "nanosSinceLastConnect";
    private static final String ITEMS_PROCESSED_FIELD = "itemsProcessed";

    private BucketFullyQualifiedName bucketName;
    private final DatasetFullyQualifiedName datasetName;
    private long seqnoLag;
    private long lastSeqnoDelta;
    private long osoTargetItemCount;
    private long osoLastItemDelta;
    private long lastNanosElapsed;
    private boolean oso;
    private long timestamp;
    private final long lastConnectTimeNanos; // supplied by builder; not part of JSON
    private double progress;
    private long timeLag;
    private int progressCount;
    private long mutationCount;
    private long deletionCount;
    private long nanoTime;
    private long seqnoAdvances;
    private long totalItemCount;
    private long connectorNetMutations;
    private long nanosSinceLastConnect;
    private long maxDatasetSeqNo;

    private DatasetIngestionStats(Builder builder) {
        this.osoTargetItemCount = builder.getOsoTargetItemCount();
        this.timestamp = builder.getTimestamp();
        this.nanoTime = builder.getNanoTime();
        this.lastConnectTimeNanos = builder.getLastConnectTimeNanos();
        this.bucketName = builder.getBucketName();
        this.datasetName = builder.getDataset().getDatasetFullyQualifiedName();
        // -1 marks the lag as unknown; addSeqnoLag replaces this value instead of adding to it, so
        // the marker never enters a sum.
        this.seqnoLag = -1; // "unknown"
        // If no connect time was supplied (0), this equals the raw nanoTime.
        this.nanosSinceLastConnect = nanoTime - lastConnectTimeNanos;
    }

    // For cloning and starting a new round of aggregation
    public DatasetIngestionStats(DatasetIngestionStats initial) {
        this.osoTargetItemCount = initial.osoTargetItemCount;
        this.bucketName = initial.bucketName;
        this.datasetName = initial.datasetName;
        // Counters start at zero here, seqnoLag included, so addSeqnoLag sums partition lags from
        // 0 rather than replacing the -1 marker.
        this.lastConnectTimeNanos = 0L;
        this.timestamp = initial.timestamp;
        this.nanosSinceLastConnect = initial.nanoTime - initial.lastConnectTimeNanos;
    }

    // For creating an object from JSON.
    private DatasetIngestionStats(JsonNode json, String bucket, DatasetFullyQualifiedName datasetName)
            throws AlgebricksException {
        // Every field read below must be present, because json.get returns null for a missing
        // field. The two connector fields read last are the only optional ones.
        ObjectNode link = (ObjectNode) json.get(LINK_FIELD);
        this.datasetName = datasetName;

        // Note that only the "link" part of the link will be in the bucketName.
        this.bucketName = new BucketFullyQualifiedName(DataverseName.createFromCanonicalForm(link.get("scope").asText()),
                link.get("name").asText(), bucket);

        this.timestamp = json.get(TIMESTAMP_FIELD).asLong();
        this.progress = json.get(PROGRESS_FIELD).asDouble();
        this.lastConnectTimeNanos = 0; // n/a
        this.timeLag = json.get(TIME_LAG_FIELD).asLong();
        this.mutationCount = json.get(MUTATION_COUNT_FIELD).asLong();
        this.deletionCount = json.get(DELETION_COUNT_FIELD).asLong();
        this.osoTargetItemCount = json.get(OSO_TARGET_ITEM_COUNT).asLong();
        this.oso = json.get(OSO_FIELD).asBoolean();
        this.seqnoAdvances = json.get(SEQNO_ADVANCES_FIELD).asLong();
        this.lastNanosElapsed = json.get(OSO_LAST_NANOS_ELAPSED_FIELD).asLong();
        this.osoLastItemDelta = json.get(OSO_LAST_ITEM_DELTA_FIELD).asLong();
        this.lastSeqnoDelta = json.get(LAST_SEQNO_DELTA_FIELD).asLong();
        this.seqnoLag = json.get(SEQNO_LAG_FIELD).asLong();
        this.totalItemCount = json.get(TOTAL_ITEM_COUNT_FIELD).asLong();
        // The connector fields travel as a pair. If connectorNetMutations is present,
        // nanosSinceLastConnect must be too; if it is absent, both stay 0.
        JsonNode connectorNetMutationsCountNode = json.get(CONNECTOR_NET_MUTATIONS_COUNT_FIELD);
        if (connectorNetMutationsCountNode != null) {
            this.connectorNetMutations = connectorNetMutationsCountNode.asLong();
            this.nanosSinceLastConnect = json.get(NANOS_SINCE_LAST_CONNECT_FIELD).asLong();
        }
    }

    public long getSeqnoLag() {
        return seqnoLag;
    }

    @JsonProperty(OSO_FIELD)
    public boolean includesOso() {
        return oso;
    }

    public void addSeqnoLag(long lag) {
        if (seqnoLag == -1) {
            seqnoLag = lag;
        } else {
            seqnoLag += lag; // NOTE: the code below aggregates by adding these values, so adding is done by design.
        }
    }

    /**
     * Latches oso to true once any caller passes true. Returns the earlier value so aggregate can
     * detect the first false-to-true change.
     */
    public boolean setIncludesOso(boolean oso) {
        boolean orig = this.oso;
        this.oso |= oso;
        return orig;
    }

    public void addMutations(long mutations) {
        mutationCount += mutations;
    }

    public void addDeletions(long deletions) {
        deletionCount += deletions;
    }

    public long getNetMutations() {
        return mutationCount - deletionCount;
    }

    public long getMutationCount() {
        return mutationCount;
    }

    public long getDeletionCount() {
        return deletionCount;
    }

    public long getSeqnoAdvances() {
        return seqnoAdvances;
    }

    public long getOsoTargetItemCount() {
        return osoTargetItemCount;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setNanoTime(long nanoTime) {
        this.nanoTime = nanoTime;
    }

    public long getNanoTime() {
        return nanoTime;
    }

    public double getProgress() {
        return progress;
    }

    public long getTimeLag() {
        return timeLag;
    }

    public long getLastNanosElapsed() {
        return lastNanosElapsed;
    }

    public long getOsoLastItemDelta() {
        return osoLastItemDelta;
    }

    public long getLastSeqnoDelta() {
        return lastSeqnoDelta;
    }

    public long getTotalItemCount() {
        return totalItemCount;
    }

    public long getConnectorNetMutations() {
        return connectorNetMutations;
    }

    public long getNanosSinceLastConnect() {
        return nanosSinceLastConnect;
    }

    @JsonProperty(LINK_FIELD)
    public LinkFullyQualifiedName getLink() {
        return bucketName.getLink();
    }

    @JsonIgnore
    public BucketFullyQualifiedName getBucketName() {
        return bucketName;
    }

    @JsonIgnore
    public DatasetFullyQualifiedName getDatasetName() {
        return datasetName;
    }

    public void addSeqnoProgress(double progress) {
        this.progress += progress;
        this.progressCount++;
    }

    public void addSeqnoAdvances(long seqnoAdvances) {
        this.seqnoAdvances += seqnoAdvances;
    }

    public void setConnectorNetMutations(long connectorNetMutations) {
        this.connectorNetMutations = connectorNetMutations;
    }

    public void setTotalItemCount(long totalItemCount) {
        this.totalItemCount = totalItemCount;
    }

    public void setDatasetSeqNo(short vbid, long dsSeq) {
        // Sequence numbers are compared as unsigned 64-bit values. A maxDatasetSeqNo of 0 means
        // none was seen, and finalizePostAggregation then falls back to item counts.
        maxDatasetSeqNo = MathUtil.maxUnsigned(dsSeq, maxDatasetSeqNo);
    }

    /*
     * Compute per-partition stats that depend on partition-level knowledge
     */
    public void aggregatePartition(DatasetIngestionStats previousStats) {
        // A seqnoLag of 0 means caught up. An unknown lag (-1) is handled like any other nonzero
        // lag.
        if (seqnoLag == 0) {
            // this partition is up-to-date, so we can safely continue to show 1.0 as its progress.
            progress = 1.0;
            timeLag = 0L;
        } else {
            if (oso) {
                aggregatePartitionOso(previousStats);
            } else {
                aggregatePartitionNonOso(previousStats);
            }
        }
        // Reset so the averaging in aggregatePartitionNonOso is not repeated if this object is
        // aggregated again.
        progressCount = 0;
    }

    protected void aggregatePartitionOso(DatasetIngestionStats previousStats) {
        raiseOsoTargetItemCount();

        long netMutations = getNetMutations();
        progress = calcOsoProgress(netMutations, osoTargetItemCount);

        if (previousStats != null) {
            // Item rate comes out as osoLastItemDelta over lastNanosElapsed.
            osoLastItemDelta = netMutations - previousStats.getNetMutations(); // number of items processed since then
            lastNanosElapsed = nanoTime - previousStats.getNanoTime(); // number of nanos actually elapsed for that...

            // Roll the time window back while nothing arrives, so the rate decays. For example,
            // 500 items over 2s followed by 0 items over 1s gives 500 items over 3s.
            if (osoLastItemDelta == 0) {
                // we didn't process any data between the points,
                // so let's keep looking back until we find one that did.
                lastNanosElapsed += previousStats.getLastNanosElapsed(); // keep looking back further
                osoLastItemDelta = previousStats.osoLastItemDelta; // and if nothing, use whatever the previous had...
            }
        } else {
            // this packet is the first of a sequence
            if ((timeLag == 0) && (lastConnectTimeNanos != 0) && (netMutations != 0)) {
                lastNanosElapsed = nanoTime - lastConnectTimeNanos;
                osoLastItemDelta = netMutations;
            }
        }
    }

    // Raise the target item count a little above the net mutations if they have exceeded it.
    private void raiseOsoTargetItemCount() {
        long netMutations = getNetMutations();
        if (netMutations > osoTargetItemCount) {
            // The target is truncated to a long: 1200 net mutations with a target of 1000 give a
            // target of 1320. A target at or above the net mutations is left as it is.
            osoTargetItemCount = (long) (netMutations * 1.1);
        }
    }

    /**
     * Capped just below 1.0 so that only a seqnoLag of 0 reports 1.0. Zero or negative net
     * mutations give 0. Both callers run raiseOsoTargetItemCount first, so the ratio does not exceed the
     * cap by much.
     */
    private static double calcOsoProgress(long netMutations, long osoTargetItemCount) {
        return (netMutations > 0) ? Math.min(0.999999 /* gotta leave room for 1.0 */, ((double) netMutations)
                / ((double) osoTargetItemCount)) : 0;
    }

    protected void aggregatePartitionNonOso(DatasetIngestionStats previousStats) {
        // combine all the partial values of progress we got into one
        if (progressCount > 0) {
            // Averages the values summed by addSeqnoProgress: 0.4 and 0.6 give 0.5.
            progress /= progressCount;
        }

        // compute the seqnoDelta since the last reading
        if (previousStats != null) {
            long nanosThisSnapshot = nanoTime - previousStats.getNanoTime();
            lastSeqnoDelta = seqnoAdvances - previousStats.seqnoAdvances;
            // The same rollback of the window as the OSO case, using seqno advances in place of
            // items.
            if (lastSeqnoDelta == 0) {
                // we didn't process any data between the points,
                // so let's keep looking back until we find one that did.
                lastNanosElapsed = nanosThisSnapshot + previousStats.getLastNanosElapsed(); // "rollup" the elapsed
                                                                                            // nanos
                lastSeqnoDelta = previousStats.lastSeqnoDelta; // allows previous packet to still be useful.
            } else {
                lastNanosElapsed = nanosThisSnapshot;
            }
        } else {
            // this is the first reading in possibly multiple readings, by definition there is no delta.
            lastNanosElapsed = nanoTime - lastConnectTimeNanos;
            lastSeqnoDelta = seqnoAdvances;
        }
    }

    /*
     * Compute aggregate values (time lag) that depend on all the partition-level data
     */
    protected void finalizePostAggregation() {
        LOGGER.debug("+finalizePostAggregation[{}]:{}", bucketName, this);
        long netMutations = getNetMutations();
        // The branches depend on progressCount, which counts the aggregated partitions.
        if (seqnoLag == 0) {
            // this shard is up-to-date, so be nice and REALLY show 1.0, as there is no progress to be made.
            progress = 1.0;
            timeLag = 0L;
        } else if (progressCount <= 1 && !oso) {
            LOGGER.debug("no results to aggregate: {}", this);
        } else if (oso || (maxDatasetSeqNo == 0)) {
            // no dataset seqnos available, fall back to item-count based progress

            // recompute osoTargetItemCount to be a little bigger than the actual net mutations
            raiseOsoTargetItemCount();

            // recalculate progress (might have changed due to target item count fixup)
            progress = calcOsoProgress(netMutations, osoTargetItemCount);

            // Example: 1000 connector mutations over 2e9 ns is 5e-7 items/ns. A gap of 500 then
            // takes 1e9 ns, so timeLag is 1000 ms.
            long totalItemGap = totalItemCount - connectorNetMutations; // gap == what we have yet to receive

            if (nanosSinceLastConnect > 0) {
                double ingestionRateNanos = (double) (connectorNetMutations) / nanosSinceLastConnect;
                timeLag = TimeUnit.NANOSECONDS.toMillis((long) (totalItemGap / ingestionRateNanos));
            } else {
                timeLag = 0;
            }
        } else {
            // average the aggregated progress
            progress /= progressCount;
        }
        // Makes repeated calls, such as repeated appendToJson calls, leave progress untouched.
        progressCount = 1; // since we know we have a good value, don't further mutate it.
        LOGGER.debug("-finalizePostAggregation[{}]:{}", bucketName, this);
    }

    /*
     * Aggregate this instance with a new dataset level item.
     */
    public void aggregate(DatasetIngestionStats newStats) {
        // Because oso stays latched, finalizePostAggregation later recomputes progress from item
        // counts anyway.
        if (newStats.oso) {
            // don't show progress if at least one partition uses OSO;
            // instead just show item count
            progress = 0;
        } else {
            this.progress += newStats.progress;
        }
        this.progressCount++;
        if (newStats.seqnoLag == -1 || this.seqnoLag == -1) {
            this.seqnoLag = -1; // an unknown partition lag leaves the total unknown
        } else {
            this.addSeqnoLag(newStats.seqnoLag);
        }
        this.addMutations(newStats.mutationCount);
        this.addDeletions(newStats.deletionCount);
        this.seqnoAdvances += newStats.seqnoAdvances;
        lastNanosElapsed += newStats.lastNanosElapsed;
        osoLastItemDelta += newStats.osoLastItemDelta;
        lastSeqnoDelta += newStats.lastSeqnoDelta;
        timeLag += newStats.timeLag; // will be finalized after all partitions are summed.

        boolean newIncludesOso = newStats.includesOso();
        // Only the first OSO partition sets the target; later OSO partitions do not overwrite it.
        if (!setIncludesOso(newIncludesOso) && newIncludesOso) {
            // make sure that we set the osoTargetItemCount if any partition requires OSO!
            osoTargetItemCount = newStats.getOsoTargetItemCount();
        }

        if ((totalItemCount != 0) && (totalItemCount != newStats.totalItemCount)) {
            LOGGER.trace("differing total item counts (was:{} now:{})", totalItemCount, newStats.totalItemCount);
        }
        // Partitions are expected to report the same total, so the last one wins and differences
        // are only traced.
        totalItemCount = newStats.totalItemCount;

        // Mutations are summed but the window is the longest one, so the rate is total items over
        // the longest connection time.
        nanosSinceLastConnect = Math.max(nanosSinceLastConnect, newStats.nanosSinceLastConnect);
        this.connectorNetMutations += newStats.connectorNetMutations;
    }

    /*
     * Convert to a JSON string.
     */
    public String asJson() {
        try {
            // Jackson names JSON fields after the getters, except where @JsonProperty or
            // @JsonIgnore applies. Renaming a getter therefore changes the field that fromJson
            // reads back.
            return OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /*
     * Create from a JSON node.
     */
    public static DatasetIngestionStats fromJson(JsonNode json, String bucket, DatasetFullyQualifiedName datasetName)
            throws AlgebricksException {
        return new DatasetIngestionStats(json, bucket, datasetName);
    }

    /*
     * Add metadata about this instance to a JSON ObjectNode. Allows for additional data to be added later.
     */
    public void appendToJson(ObjectNode jsonNode) {
        // Finalizes this object in place before writing.
        finalizePostAggregation();
        jsonNode.put(TIMESTAMP_FIELD, timestamp);
        jsonNode.put(PROGRESS_FIELD, progress);
        // Item and seqno counters are written only while ingestion is incomplete.
        if (progress < 1) {
            jsonNode.put(ITEMS_PROCESSED_FIELD, mutationCount + deletionCount);
            jsonNode.put(SEQNO_ADVANCES_FIELD, seqnoAdvances);
        }
    }

    @Override
    public String toString() {
        return "DatasetIngestionStats{" + "dataset=" + datasetName + ", progress=" + progress + ", timeLag=" + timeLag
                + ", seqnoLag=" + seqnoLag + ", lastSeqnoDelta=" + lastSeqnoDelta + ", osoTargetItemCount="
                + osoTargetItemCount + ", osoLastItemDelta=" + osoLastItemDelta + ", lastNanosElapsed="
                + lastNanosElapsed + ", oso=" + oso + ", timestamp=" + timestamp + ", lastConnectTimeNanos="
                + lastConnectTimeNanos + ", progressCount=" + progressCount + ", mutationCount=" + mutationCount
                + ", deletionCount=" + deletionCount + ", nanoTime=" + nanoTime + ", seqnoAdvances=" + seqnoAdvances
                + ", connectorNetMutations=" + connectorNetMutations + ", totalItemCount=" + totalItemCount + "}";
    }

    /*
     * Builder for constructing a DatasetIngestionStats instance.
     */
    public static class Builder {
        private long osoTargetItemCount;
        private long timestamp;
        private long nanoTime;
        private long lastConnectTimeNanos;
        private BucketFullyQualifiedName bucketName;
        private ShadowDataset dataset;

        public long getOsoTargetItemCount() {
            return osoTargetItemCount;
        }

        public Builder setOsoTargetItemCount(long osoTargetItemCount) {
            this.osoTargetItemCount = osoTargetItemCount;
            return this;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public long getNanoTime() {
            return nanoTime;
        }

        public Builder setNanoTime(long nanoTime) {
            this.nanoTime = nanoTime;
            return this;
        }

        public long getLastConnectTimeNanos() {
            return lastConnectTimeNanos;
        }

        public Builder setLastConnectTimeNanos(long lastConnectTimeNanos) {
            this.lastConnectTimeNanos = lastConnectTimeNanos;
            return this;
        }

        public BucketFullyQualifiedName getBucketName() {
            return bucketName;
        }

        public Builder setBucketName(BucketFullyQualifiedName bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public ShadowDataset getDataset() {
            return dataset;
        }

        public Builder setDataset(ShadowDataset dataset) {
            this.dataset = dataset;
            return this;
        }

        /**
         * A dataset must be set before calling this, because the constructor reads its name from
         * it.
         */
        public DatasetIngestionStats build() {
            return new DatasetIngestionStats(this);
        }
    }
}
