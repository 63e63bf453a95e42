/*
 * Decides whether a query asking for bounded scan consistency may run. For each shadow dataset the
 * query reads, it records the bucket sequence numbers taken at or after the request's creation
 * time, then checks that the dataset's checkpointed sequence numbers have reached them. A
 * condition is built once per request by of; isSatisfied asks the consistency manager to ensure
 * the buckets, and bucketSeqNosUpdated hands in each bucket's sequence numbers. Both methods
 * synchronize on the instance, and bucketSeqNosUpdated calls notifyAll, so callers may wait on the
 * condition. The state only shrinks: buckets leave datasetsPerBucket once assigned, and datasets
 * leave the pending map once they have caught up.
 */
package com.couchbase.analytics.dcp;

import com.couchbase.analytics.bootstrap.ConsistencyManager;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.metadata.ShadowDataset;
import com.couchbase.analytics.request.AnalyticsClientRequest;
import com.couchbase.analytics.request.ScanConsistency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.asterix.common.api.ISchedulableClientRequest;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;

public class ScanConsistencyCondition {
    /**
     * Shared by unbounded requests and by requests that touch no shadow dataset. Its empty map
     * yields empty buckets, so isSatisfied returns true at once and never uses the null manager.
     */
    private static final ScanConsistencyCondition NOT_BOUNDED_CONDITION =
            new ScanConsistencyCondition(null, 0L, Collections.emptyMap());

    private final long requestTime;
    private final ConsistencyManager consistencyManager;
    private final Set<String> buckets;
    private final Map<String, List<DatasetConsistencyCondition>> datasetsPerBucket;
    /**
     * Keyed by dataset fully qualified name, so a name that appears under two buckets collapses to
     * one entry, the last one put.
     */
    private Map<String, DatasetConsistencyCondition> pendingDatasetConditions;

    private ScanConsistencyCondition(ConsistencyManager consistencyManager, long requestTime,
            Map<String, List<DatasetConsistencyCondition>> datasetsPerBucket) {
        this.requestTime = requestTime;
        this.consistencyManager = consistencyManager;
        this.datasetsPerBucket = datasetsPerBucket;
        if (datasetsPerBucket.isEmpty()) {
            this.buckets = Collections.emptySet();
            this.pendingDatasetConditions = Collections.emptyMap();
        } else {
            // Copied because datasetsPerBucket shrinks as sequence numbers arrive, while
            // getBuckets must keep reporting every bucket the request needs.
            this.buckets = new HashSet<>(datasetsPerBucket.keySet());
            this.pendingDatasetConditions = new HashMap<>();
            for (List<DatasetConsistencyCondition> datasetConditions : datasetsPerBucket.values()) {
                for (DatasetConsistencyCondition condition : datasetConditions) {
                    pendingDatasetConditions.put(condition.dataset, condition);
                }
            }
        }
    }

    public static ScanConsistencyCondition of(ISchedulableClientRequest request,
            ConsistencyManager consistencyManager) {
        AnalyticsClientRequest clientRequest = (AnalyticsClientRequest) request.getClientRequest();
        if (clientRequest.getScanConsistency() == ScanConsistency.NOT_BOUNDED) {
            return NOT_BOUNDED_CONDITION;
        }
        Map<String, List<DatasetConsistencyCondition>> shadowDatasets = extractDatasets(request);
        if (shadowDatasets.isEmpty()) {
            return NOT_BOUNDED_CONDITION;
        }
        return new ScanConsistencyCondition(consistencyManager, clientRequest.getCreationTime(), shadowDatasets);
    }

    public synchronized boolean isSatisfied() throws AnalyticsHyracksException {
        if (buckets.isEmpty()) {
            return true;
        }

        // Runs on every call, even after all buckets have been assigned.
        consistencyManager.ensureBuckets(this);

        // Ensure that all buckets have been assigned sequence numbers
        if (!areAllBucketsSeqNosAssigned()) {
            return false;
        }

        // we now know the required seqNos for all buckets, remove satisfied datasets from pending
        pendingDatasetConditions.entrySet().removeIf(entry -> isDatasetSatisfied(entry.getValue()));

        // return whether all datasets are satisfied
        return areAllDatasetConditionsSatisfied();
    }

    public Set<String> getBuckets() {
        return buckets;
    }

    public synchronized void bucketSeqNosUpdated(String bucket, IBucketSeqNos seqNos) {
        // Snapshots taken before the request time are ignored, so a query never settles for state
        // older than itself. The remove makes later updates for the same bucket no-ops, so the
        // first qualifying snapshot becomes the requirement.
        if (datasetsPerBucket.containsKey(bucket) && seqNos.getTime() >= requestTime) {
            // bucket request is satisfied for the set of datasets and the request time
            List<DatasetConsistencyCondition> conditions = datasetsPerBucket.remove(bucket);
            for (DatasetConsistencyCondition condition : conditions) {
                condition.requiredSeqNos = seqNos;
            }
            notifyAll();
        } // else, not interested
    }

    private boolean areAllBucketsSeqNosAssigned() {
        return datasetsPerBucket.isEmpty();
    }

    private boolean areAllDatasetConditionsSatisfied() {
        return pendingDatasetConditions.isEmpty();
    }

    private boolean isDatasetSatisfied(DatasetConsistencyCondition condition) {
        IBucketSeqNos datasetState = consistencyManager.getDatasetSeqNos(condition.dataset);
        // A missing state counts as not yet satisfied, and the dataset stays pending for the next
        // call.
        if (datasetState == null) {
            // This dataset has not been checkpointed yet
            return false;
        }
        return datasetState.greaterThanOrEqual(condition.requiredSeqNos);
    }

    private static Map<String, List<DatasetConsistencyCondition>> extractDatasets(ISchedulableClientRequest request) {
        Map<String, List<DatasetConsistencyCondition>> datasetsPerBucket = new HashMap<>();
        MetadataProvider mdProvider = (MetadataProvider) request.getMetadataProvider();
        for (Dataset dataset : mdProvider.getAccessedDatasets()) {
            // Only shadow datasets add a condition; any other accessed dataset imposes none.
            if (dataset instanceof ShadowDataset) {
                String bucket = ((ShadowDataset) dataset).getBucketFullyQualifiedName();
                List<DatasetConsistencyCondition> datasets = datasetsPerBucket.computeIfAbsent(bucket, key -> {
                    return new ArrayList<>();
                });
                datasets.add(new DatasetConsistencyCondition(dataset.getFullyQualifiedName()));
            }
        }
        return datasetsPerBucket;
    }

    private static class DatasetConsistencyCondition {
        final String dataset;
        /**
         * Null until bucketSeqNosUpdated sets it. isDatasetSatisfied runs only after every bucket
         * has been assigned, so it is set by then.
         */
        IBucketSeqNos requiredSeqNos;

        DatasetConsistencyCondition(String dataset) {
            this.dataset = dataset;
        }
    }
}
