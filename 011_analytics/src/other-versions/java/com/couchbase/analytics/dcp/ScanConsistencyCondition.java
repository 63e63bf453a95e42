/*
 * Decides whether a query request may run under its scan consistency by tracking the shadow
 * datasets it reads. of() groups those datasets by bucket and collection id. bucketSeqNosUpdated
 * supplies required sequence numbers for a group, but only if they were taken at or after the
 * request's creation time. isSatisfied then compares each dataset's current sequence numbers from
 * the ConsistencyManager against them. Both mutating methods synchronize on this object, and
 * bucketSeqNosUpdated calls notifyAll so that threads waiting on the monitor can recheck.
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
     * Shared by all requests that need no waiting; its null manager is never reached, because the
     * empty bucket set makes isSatisfied return true first.
     */
    private final static ScanConsistencyCondition NOT_BOUNDED_CONDITION =
            new ScanConsistencyCondition(null, 0L, Collections.emptyMap());
    private final long requestTime;
    private final ConsistencyManager consistencyManager;
    private final Set<BucketFullyQualifiedName> buckets;
    /**
     * Keyed by bucket plus an optional collection id; a key is removed once its sequence numbers
     * arrive, so an empty map means every group has been assigned.
     */
    private final Map<Pair<BucketFullyQualifiedName, OptionalInt>, List<DatasetConsistencyCondition>> datasetsPerBucket;
    /**
     * Datasets not yet caught up, keyed by dataset name; getPendingDatasets exposes a read-only
     * live view of these keys that shrinks as isSatisfied removes entries.
     */
    private final Map<DatasetFullyQualifiedName, DatasetConsistencyCondition> pendingDatasetConditions;

    private ScanConsistencyCondition(ConsistencyManager consistencyManager, long requestTime,
            Map<Pair<BucketFullyQualifiedName, OptionalInt>, List<DatasetConsistencyCondition>> datasetsPerBucket) {
        this.requestTime = requestTime;
        this.consistencyManager = consistencyManager;
        this.datasetsPerBucket = datasetsPerBucket;
        // Without any groups, immutable empties are used and nothing is ever pending.
        if (datasetsPerBucket.isEmpty()) {
            buckets = Collections.emptySet();
            pendingDatasetConditions = Collections.emptyMap();
        } else {
            // Collection ids collapse here: keys (b,1) and (b,2) yield the single bucket b.
            buckets = datasetsPerBucket.keySet().stream().map(Pair::getLeft).collect(Collectors.toSet());
            pendingDatasetConditions = new ConcurrentHashMap<>();
            for (List<DatasetConsistencyCondition> datasetConditions : datasetsPerBucket.values()) {
                for (DatasetConsistencyCondition condition : datasetConditions) {
                    // A dataset name that appears twice keeps only the condition put last.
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
            return NOT_BOUNDED_CONDITION;
        }
        // The creation time becomes the threshold below which incoming sequence numbers are
        // ignored.
        return new ScanConsistencyCondition(consistencyManager, clientRequest.getCreationTime(), shadowDatasets);
    }

    public synchronized boolean isSatisfied() throws AnalyticsHyracksException {
        if (buckets.isEmpty()) {
            return true;
        }
        // Lets the manager act on this condition's buckets before the checks below, which read
        // only state set by bucketSeqNosUpdated and the manager's dataset sequence numbers.
        consistencyManager.ensureBuckets(this);
        // Datasets cannot be compared until every group has its required sequence numbers.
        if (!areAllBucketsSeqNosAssigned()) {
            return false;
        }
        // Satisfied datasets are dropped for good, so later calls recheck only the rest; a dataset
        // with no known state stays pending.
        pendingDatasetConditions.entrySet().removeIf(entry -> isDatasetSatisfied(entry.getValue()));
        return areAllDatasetConditionsSatisfied();
    }

    public Set<BucketFullyQualifiedName> getBuckets() {
        return buckets;
    }

    /**
     * Reads only keys still waiting, skipping any without an id: with keys (b,1), (b,empty) and
     * (c,2) the result for b is {1}.
     */
    public IntSet getCollectionIds(BucketFullyQualifiedName bucket) {
        return datasetsPerBucket.keySet().stream().filter(k -> k.getLeft().equals(bucket)).map(Pair::getRight)
                .filter(OptionalInt::isPresent).mapToInt(OptionalInt::getAsInt).collect(IntOpenHashSet::new,
                        IntCollection::add, IntCollection::addAll);
    }

    /**
     * Lists the bucket's datasets grouped under an absent collection id as (dataset, scope,
     * collection) triples, or an empty stream if there are none.
     */
    public Stream<Triple<DatasetFullyQualifiedName, String, String>> getDanglingDatasets(
            BucketFullyQualifiedName bucket) {
        return datasetsPerBucket.getOrDefault(Pair.of(bucket, OptionalInt.empty()), Collections.emptyList()).stream()
                .map(c -> Triple.of(c.datasetName, c.scopeName, c.collectionName));
    }

    public Set<DatasetFullyQualifiedName> getPendingDatasets() {
        return Collections.unmodifiableSet(pendingDatasetConditions.keySet());
    }

    public synchronized void bucketSeqNosUpdated(BucketFullyQualifiedName bucket, IBucketSeqNos seqNos,
            int collectionId) {
        // The key always carries a present id, so it only matches groups whose collection id is
        // known.
        Pair<BucketFullyQualifiedName, OptionalInt> key = Pair.of(bucket, OptionalInt.of(collectionId));
        // With requestTime 1000, sequence numbers timed 999 are ignored, while 1000 is accepted.
        if (!datasetsPerBucket.containsKey(key) || seqNos.getTime() < requestTime) {
            // either that's not a bucket we care about, or it is too old for us to consider
            return;
        }
        // Removing the key assigns each group once; a later update for the same key fails the
        // containsKey check and is ignored.
        List<DatasetConsistencyCondition> conditions = datasetsPerBucket.remove(key);
        for (DatasetConsistencyCondition condition : conditions) {
            condition.requiredSeqNos = seqNos;
        }
        notifyAll();
    }

    private boolean areAllBucketsSeqNosAssigned() {
        // we have assigned all the buckets
        return datasetsPerBucket.isEmpty();
    }

    private boolean areAllDatasetConditionsSatisfied() {
        // check if all the datasets are satisfied
        return pendingDatasetConditions.isEmpty();
    }

    /**
     * Unknown dataset state counts as not yet caught up; otherwise the current numbers must be
     * greater than or equal to the required ones.
     */
    private boolean isDatasetSatisfied(DatasetConsistencyCondition condition) {
        IBucketSeqNos datasetState = consistencyManager.getDatasetSeqNos(condition.datasetName);
        if (datasetState == null) {
            return false;
        }
        return datasetState.greaterThanOrEqual(condition.requiredSeqNos);
    }

    /**
     * Only ShadowDataset instances are kept; datasets sharing a bucket and collection id share one
     * list.
     */
    private static Map<Pair<BucketFullyQualifiedName, OptionalInt>, List<DatasetConsistencyCondition>> extractDatasets(
            ISchedulableClientRequest request) {
        Map<Pair<BucketFullyQualifiedName, OptionalInt>, List<DatasetConsistencyCondition>> datasetsPerBucket =
                new HashMap<>();
        CBMetadataProvider mdProvider =
                (CBMetadataProvider) request.getMetadataProvider();
        for (Dataset dataset : mdProvider.getAccessedDatasets()) {
            if (dataset instanceof ShadowDataset) {
                ShadowDataset shadow = (ShadowDataset) dataset;
                BucketFullyQualifiedName bucket = shadow.getBucketFullyQualifiedName();
                List<DatasetConsistencyCondition> datasets = datasetsPerBucket.computeIfAbsent(
                        Pair.of(bucket, shadow.getCollectionId()), key -> new ArrayList<>());
                datasets.add(new DatasetConsistencyCondition(dataset.getDatasetFullyQualifiedName(),
                        shadow.getScopeName(), shadow.getCollectionName()));
            }
        }
        return datasetsPerBucket;
    }

    /**
     * One dataset's requirement; requiredSeqNos stays null until bucketSeqNosUpdated assigns its
     * group, always under the outer object's lock.
     */
    private static class DatasetConsistencyCondition {
        final DatasetFullyQualifiedName datasetName;
        final String scopeName;
        final String collectionName;
        IBucketSeqNos requiredSeqNos;

        DatasetConsistencyCondition(DatasetFullyQualifiedName datasetName, String scopeName, String collectionName) {
            this.datasetName = datasetName;
            this.scopeName = scopeName;
            this.collectionName = collectionName;
        }
    }
}
