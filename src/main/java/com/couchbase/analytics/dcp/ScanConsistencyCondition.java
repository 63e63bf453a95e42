/*
 * Decides when a request that is not NOT_BOUNDED may read its shadow datasets. The check is
 * whether each dataset has ingested up to the bucket sequence numbers observed no earlier than the
 * request's creation time. of() groups the accessed shadow datasets by bucket and optional
 * collection id. isSatisfied() asks the ConsistencyManager to track those buckets. Each qualifying
 * bucketSeqNosUpdated() call fixes the required seqnos for one key and removes that key. Once no
 * keys remain, isSatisfied() drops every pending dataset whose current seqnos have caught up.
 * Requests with no shadow datasets share one always-satisfied instance. Both mutating methods
 * synchronize on this object, and bucketSeqNosUpdated() calls notifyAll() on it.
 */
package com.couchbase.analytics.dcp;

import com.couchbase.analytics.bootstrap.ConsistencyManager;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.metadata.BucketFullyQualifiedName;
import com.couchbase.analytics.metadata.CBMetadataProvider;
import com.couchbase.analytics.metadata.ShadowDataset;
import com.couchbase.analytics.request.AnalyticsClientRequest;
import com.couchbase.analytics.request.ScanConsistency;

import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.asterix.common.api.ISchedulableClientRequest;
import org.apache.asterix.common.metadata.DatasetFullyQualifiedName;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

public class ScanConsistencyCondition {

    /**
     * Empty map, so isSatisfied returns true before using the null manager, and
     * bucketSeqNosUpdated finds no key and returns.
     */
    private static final ScanConsistencyCondition NOT_BOUNDED_CONDITION =
            new ScanConsistencyCondition(null, 0L, Collections.emptyMap());

    /**
     * Request creation time; seqnos stamped earlier than this are ignored.
     */
    private final long requestTime;

    private final ConsistencyManager consistencyManager;

    private final Set<BucketFullyQualifiedName> buckets;

    /**
     * Keys are (bucket, collection id), and an empty id means the dataset has no collection id.
     * Entries are removed as seqnos are assigned, so an empty map means every key has its required
     * seqnos.
     */
    private final Map<Pair<BucketFullyQualifiedName, OptionalInt>, List<DatasetConsistencyCondition>> datasetsPerBucket;

    /**
     * Concurrent map of the same condition objects held in datasetsPerBucket, keyed by dataset
     * name; isSatisfied removes entries as they catch up.
     */
    private final Map<DatasetFullyQualifiedName, DatasetConsistencyCondition> pendingDatasetConditions;

    private ScanConsistencyCondition(ConsistencyManager consistencyManager, long requestTime,
            Map<Pair<BucketFullyQualifiedName, OptionalInt>, List<DatasetConsistencyCondition>> datasetsPerBucket) {
        this.requestTime = requestTime;
        this.consistencyManager = consistencyManager;
        this.datasetsPerBucket = datasetsPerBucket;
        if (datasetsPerBucket.isEmpty()) {
            buckets = Collections.emptySet();
            pendingDatasetConditions = Collections.emptyMap();
        } else {
            // Collection ids are dropped, so the keys (b1, 8), (b1, 9) and (b2, empty) give {b1,
            // b2}.
            buckets = datasetsPerBucket.keySet().stream().map(Pair::getLeft).collect(Collectors.toSet());
            pendingDatasetConditions = new ConcurrentHashMap<>();
            for (List<DatasetConsistencyCondition> datasetConditions : datasetsPerBucket.values()) {
                for (DatasetConsistencyCondition condition : datasetConditions) {
                    // The same objects are shared between both maps, so required seqnos set
                    // through datasetsPerBucket are visible here.
                    pendingDatasetConditions.put(condition.datasetName, condition);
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

        Map<Pair<BucketFullyQualifiedName, OptionalInt>, List<DatasetConsistencyCondition>> shadowDatasets =
                extractDatasets(request);
        if (shadowDatasets.isEmpty()) {
            // No need to wait
            return NOT_BOUNDED_CONDITION;
        }

        // The creation time becomes the lower bound for accepted seqnos.
        return new ScanConsistencyCondition(consistencyManager, clientRequest.getCreationTime(), shadowDatasets);
    }

    public synchronized boolean isSatisfied() throws AnalyticsHyracksException {
        if (buckets.isEmpty()) {
            return true;
        }

        // Runs on every check before anything else, so the manager learns of this condition's
        // buckets.
        consistencyManager.ensureBuckets(this);

        // Check first if all buckets have assigned requiredSeqNos
        if (!areAllBucketsSeqNosAssigned()) {
            // Dataset states are not compared until every key has received its required seqnos.
            return false;
        }

        // Check whether a pending dataset condition is satisfied
        pendingDatasetConditions.entrySet().removeIf(entry -> isDatasetSatisfied(entry.getValue()));
        return areAllDatasetConditionsSatisfied();
    }

    public Set<BucketFullyQualifiedName> getBuckets() {
        return buckets;
    }

    /**
     * Returns only present ids for the bucket. Keys (b1, 8), (b1, empty) and (b2, 9) give {8} for
     * b1.
     */
    public IntSet getCollectionIds(BucketFullyQualifiedName bucket) {
        return datasetsPerBucket.keySet().stream().filter(k -> k.getLeft().equals(bucket)).map(Pair::getRight)
                .filter(OptionalInt::isPresent).mapToInt(OptionalInt::getAsInt).collect(IntOpenHashSet::new,
                        IntCollection::add, IntCollection::addAll);
    }

    /**
     * Datasets grouped under the bucket's empty collection id, as (dataset, scope, collection)
     * triples.
     */
    public Stream<Triple<DatasetFullyQualifiedName, String, String>> getDanglingDatasets(
            BucketFullyQualifiedName bucket) {
        return datasetsPerBucket.getOrDefault(Pair.of(bucket, OptionalInt.empty()), Collections.emptyList()).stream()
                .map(c -> Triple.of(c.datasetName, c.scopeName, c.collectionName));
    }

    public Set<DatasetFullyQualifiedName> getPendingDatasets() {
        return Collections.unmodifiableSet(pendingDatasetConditions.keySet());
    }

    /**
     * Only the first update stamped at or after requestTime counts. An equal time is accepted, and
     * after the key is removed later updates for it are ignored.
     */
    public synchronized void bucketSeqNosUpdated(BucketFullyQualifiedName bucket, IBucketSeqNos seqNos,
            int collectionID) {
        Pair<BucketFullyQualifiedName, OptionalInt> key = Pair.of(bucket, OptionalInt.of(collectionID));

        // If the key does not exist, it means that this condition is already satisfied
        if (!datasetsPerBucket.containsKey(key) || seqNos.getTime() < requestTime) {
            // This seq nos is to old for this request
            return;
        }

        // Removing the key is what marks these seqnos as assigned.
        List<DatasetConsistencyCondition> conditions = datasetsPerBucket.remove(key);
        for (DatasetConsistencyCondition condition : conditions) {
            condition.requiredSeqNos = seqNos;
        }

        // notify all threads as at least one of the requiredSeqNos have been set
        this.notifyAll();
    }

    private boolean areAllBucketsSeqNosAssigned() {
        return datasetsPerBucket.isEmpty();
    }

    private boolean areAllDatasetConditionsSatisfied() {
        return pendingDatasetConditions.isEmpty();
    }

    private boolean isDatasetSatisfied(DatasetConsistencyCondition condition) {
        // No known state for the dataset yet means it stays pending.
        IBucketSeqNos datasetState = consistencyManager.getDatasetSeqNos(condition.datasetName);
        if (datasetState == null) {
            return false;
        }

        return datasetState.greaterThanOrEqual(condition.requiredSeqNos);
    }

    private static Map<Pair<BucketFullyQualifiedName, OptionalInt>, List<DatasetConsistencyCondition>> extractDatasets(
            ISchedulableClientRequest request) {
        Map<Pair<BucketFullyQualifiedName, OptionalInt>, List<DatasetConsistencyCondition>> datasetsPerBucket =
                new HashMap<>();
        CBMetadataProvider mdProvider = (CBMetadataProvider) request.getMetadataProvider();
        // Only ShadowDataset instances produce conditions; other datasets add nothing.
        for (Dataset dataset : mdProvider.getAccessedDatasets()) {
            if (dataset instanceof ShadowDataset) {
                ShadowDataset shadow = (ShadowDataset) dataset;
                BucketFullyQualifiedName bucket = shadow.getBucketFullyQualifiedName();
                List<DatasetConsistencyCondition> datasets =
                        datasetsPerBucket.computeIfAbsent(Pair.of(bucket, shadow.getCollectionId()),
                                key -> new ArrayList<>());
                datasets.add(new DatasetConsistencyCondition(dataset.getDatasetFullyQualifiedName(),
                        shadow.getScopeName(), shadow.getCollectionName()));
            }
        }

        return datasetsPerBucket;
    }

    private static class DatasetConsistencyCondition {
        final DatasetFullyQualifiedName datasetName;
        final String scopeName;
        final String collectionName;
        /**
         * Null until bucketSeqNosUpdated assigns the first qualifying seqnos for this dataset's
         * key.
         */
        IBucketSeqNos requiredSeqNos;

        DatasetConsistencyCondition(DatasetFullyQualifiedName datasetName, String scopeName, String collectionName) {
            this.datasetName = datasetName;
            this.scopeName = scopeName;
            this.collectionName = collectionName;
        }
    }
}
