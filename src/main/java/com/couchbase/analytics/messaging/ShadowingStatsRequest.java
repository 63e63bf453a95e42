/*
 * Cluster-controller handler for a shadowing-progress request. handle gathers stats from every
 * active-entity listener and folds them into per-link, per-dataset ingestion summaries. It then
 * sends the JSON back to the requesting node as a ShadowingStatsResponse. getAllStats builds one
 * object keyed by listener display name and refreshes a listener's stats when they are older than
 * the expiry period; collectDatasetRemaining reads the partitions' "remaining" figures into an
 * IngestionStatus, which renders either the flat legacy shape or the V2 links shape. Failures
 * while gathering go back inside the response, and only a failure to send the reply is thrown.
 */
package com.couchbase.analytics.messaging;

import com.couchbase.analytics.adapter.DatasetIngestionStats;
import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.metadata.BucketEventsListener;
import com.couchbase.analytics.runtime.BucketStatsSubscriber;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.active.ActivityState;
import org.apache.asterix.active.IActiveEntityEventsListener;
import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.exceptions.AsterixException;
import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.common.exceptions.RuntimeDataException;
import org.apache.asterix.common.messaging.api.ICcAddressedMessage;
import org.apache.asterix.common.metadata.DatasetFullyQualifiedName;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.messaging.CCMessageBroker;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.util.JSONUtil;
import org.apache.hyracks.util.Span;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShadowingStatsRequest implements ICcAddressedMessage {
    private static final long serialVersionUID = 3L;
    private final String nodeId;
    private final long reqId;
    /**
     * Chooses the output shape in IngestionStatus.toJson: V2 gives the links layout and
     * MAD_HATTER_COMPAT the flat dataverse-to-dataset map.
     */
    private final Version version;
    private final ScopeFormat scopeFormat;
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Stats refreshed less than 2500 ms (2,500,000,000 ns) ago are reused as they are.
     */
    private static final long STATS_EXPIRY_PERIOD = TimeUnit.MILLISECONDS.toNanos(2500);
    /**
     * 299 s, that is 299,000 ms, is passed to the listener as its refresh timeout.
     */
    private static final long STATS_REFRESH_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(299);
    /**
     * 299,000 ms is 299 s, plus 1 gives 300 s, so the wait for fresh stats outlasts the listener's
     * own refresh timeout by one second.
     */
    public static final long WAIT_FOR_STATS_SECONDS = TimeUnit.MILLISECONDS.toSeconds(STATS_REFRESH_TIMEOUT_MILLIS) + 1;
    private static final String FIELD_STATUS = "status";
    private static final String FIELD_COLLECTIONS = "collections";
    private static final String FIELD_SCOPES = "scopes";
    private static final String FIELD_STATE = "state";
    private static final String FIELD_SCOPE = "scope";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_LINKS = "links";

    public ShadowingStatsRequest(String nodeId, long reqId, Version version) {
        this.nodeId = nodeId;
        this.reqId = reqId;
        this.version = version;
        // The constructor never takes a format, so V2 output always writes scopes in canonical
        // form.
        scopeFormat = ScopeFormat.CANONICAL;
    }

    @Override
    public void handle(ICcApplicationContext appCtx) throws HyracksDataException, InterruptedException {
        // The outer try only sees errors from locating the handler or broker and from sending;
        // these are logged and rethrown as HyracksDataException.
        try {
            ActiveNotificationHandler activeNotificationHandler =
                    (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
            ShadowingStatsResponse response;
            try {
                JsonNode shadowingProgress = getShadowingProgress(activeNotificationHandler);
                response = new ShadowingStatsResponse(reqId, OBJECT_MAPPER.writeValueAsString(shadowingProgress), null);
            } catch (Throwable th) {
                LOGGER.debug("Failed to get shadowing stats", th);
                response = new ShadowingStatsResponse(reqId, null, th);
            }

            CCMessageBroker messageBroker = (CCMessageBroker) appCtx.getServiceContext().getMessageBroker();
            messageBroker.sendRealTimeApplicationMessageToNC(response, nodeId);
        } catch (Exception e) {
            LOGGER.warn("Failed to send shadowing stats to nc", e);
            throw HyracksDataException.create(e);
        }
    }

    private JsonNode getShadowingProgress(ActiveNotificationHandler activeNotificationHandler)
            throws IOException, AlgebricksException, InterruptedException {
        JsonNode stats = getAllStats(activeNotificationHandler);
        // The raw per-listener stats are reduced to per-link summaries before rendering in the
        // requested version and scope format.
        IngestionStatus pendingMutations = collectDatasetRemaining(stats);
        return pendingMutations.toJson(version, scopeFormat);
    }

    private static IngestionStatus collectDatasetRemaining(JsonNode stats) throws AlgebricksException {
        IngestionStatus pendingMutations = new IngestionStatus();
        // Each value is either an array of partition stats from an active listener, or an object
        // with status and links written by getAllStats for an inactive one.
        for (JsonNode bucketStats : stats) {
            if (!bucketStats.isArray()) {
                // A status-only node with no links is skipped, which covers a non-array stats node
                // from an active listener.
                JsonNode links = bucketStats.get("links");
                if (links == null) {
                    continue;
                }
                // Each listed link gets an entry, even an empty one, so inactive links still
                // appear with their status in V2 output.
                bucketStats.get("links").forEach(s -> {
                    try {
                        LinkStats linkStats = pendingMutations.getLinkStats(
                                new LinkFullyQualifiedName(DataverseName.createFromCanonicalForm(s.get("scope").asText()),
                                        s.get("name").asText()));
                        linkStats.setStatus(bucketStats.get("status").asText());
                    } catch (AsterixException e) {
                        // AsterixException is checked and cannot leave the lambda, so it is
                        // wrapped unchecked and ends the whole gathering.
                        throw new IllegalStateException(e);
                    }
                });
                continue;
            }
            ArrayNode bucketPartitions = (ArrayNode) bucketStats;
            Iterator<JsonNode> partitionStatsIter = bucketPartitions.elements();
            while (partitionStatsIter.hasNext()) {
                JsonNode partitionStats = partitionStatsIter.next();
                // Partitions with no reader-stats, no bucket field or no remaining block add
                // nothing.
                Optional<JsonNode> optionalReaderStats = getReaderStats(partitionStats);
                if (optionalReaderStats.isEmpty()) {
                    continue;
                }
                // Every dataset entry from this partition is stamped with the partition's
                // timestamp before aggregation.
                long timestamp = partitionStats.get("timestamp").asLong();
                JsonNode readerStats = optionalReaderStats.get();
                JsonNode statsBucketField = readerStats.get("bucket");
                if (statsBucketField == null) {
                    continue;
                }
                String bucketName = statsBucketField.asText();
                Optional<JsonNode> remainingStatRef = getDatasetsRemainingStat(readerStats);
                if (remainingStatRef.isEmpty()) {
                    continue;
                }
                // "remaining" maps a canonical dataverse name to an object keyed by dataset name,
                // whose values are that dataset's stats for this partition.
                Iterator<Map.Entry<String, JsonNode>> dataverseEntryIter = remainingStatRef.get().fields();
                while (dataverseEntryIter.hasNext()) {
                    Map.Entry<String, JsonNode> dataverseEntry = dataverseEntryIter.next();
                    DataverseName dataverse = DataverseName.createFromCanonicalForm(dataverseEntry.getKey());
                    Iterator<Map.Entry<String, JsonNode>> datasetEntryIter = dataverseEntry.getValue().fields();
                    while (datasetEntryIter.hasNext()) {
                        Map.Entry<String, JsonNode> datasetEntry = datasetEntryIter.next();
                        DatasetFullyQualifiedName datasetName =
                                new DatasetFullyQualifiedName(dataverse, datasetEntry.getKey());

                        DatasetIngestionStats datasetPartitionStats =
                                DatasetIngestionStats.fromJson(datasetEntry.getValue(), bucketName, datasetName);
                        datasetPartitionStats.setTimestamp(timestamp);
                        // The link is taken from the bucket name the stats were parsed with, so
                        // datasets are grouped by the link their bucket belongs to.
                        LinkStats linkStats = pendingMutations.getLinkStats(datasetPartitionStats.getBucketName().getLink());
                        linkStats.aggregatePartition(datasetPartitionStats);
                        // Problem: in case of multiple links per partition then the status is overwritten. This doesn't collect states by dataset
                        linkStats.setStatus(partitionStats.get("status").asText());
                    }
                }
            }
        }
        return pendingMutations;
    }

    private JsonNode getAllStats(ActiveNotificationHandler activeNotificationHandler)
            throws IOException, InterruptedException {
        IActiveEntityEventsListener[] listeners = activeNotificationHandler.getEventListeners();
        ObjectNode result = OBJECT_MAPPER.createObjectNode();
        // One time reading is shared by all listeners so that each staleness check uses the same
        // instant.
        long currentTime = System.nanoTime();
        for (IActiveEntityEventsListener listener : listeners) {
            ActivityState state = listener.getState();
            switch (state) {
                case STARTING:
                case RUNNING:
                case SUSPENDING:
                case SUSPENDED:
                case RESUMING:
                    // Only these active states read the listener's stats; each refresh may block
                    // for up to WAIT_FOR_STATS_SECONDS.
                    JsonNode listenerStats = getListenerStats(listener, currentTime);
                    if (listenerStats.isArray()) {
                        // Each partition object is stamped with the listener's status, which
                        // collectDatasetRemaining later copies onto the link.
                        listenerStats.forEach(partition -> ((ObjectNode) partition).put(FIELD_STATUS, stateToStatus(state)));
                    }
                    result.set(listener.getDisplayName(), listenerStats);
                    break;
                // Any other state gets no stats, only a links list built from the listener's
                // buckets plus a status. The listener is cast to BucketEventsListener, so another
                // listener type here would throw ClassCastException.
                default:
                    ObjectNode statusNode = OBJECT_MAPPER.createObjectNode();
                    BucketEventsListener bucketListener = (BucketEventsListener) listener;
                    ArrayNode links = statusNode.putArray(FIELD_LINKS);
                    bucketListener.getBuckets().forEach(bN -> links.addObject()
                            .put(FIELD_SCOPE, bN.getDataverseName().getCanonicalForm()).put(FIELD_NAME, bN.getLinkName()));
                    statusNode.put(FIELD_STATUS, stateToStatus(state));
                    result.set(listener.getDisplayName(), statusNode);
                    break;
            }
        }
        return result;
    }

    /**
     * Maps activity states to four status words. A state not listed here throws.
     */
    private static String stateToStatus(ActivityState state) {
        switch (state) {
            case STARTING:
            case RUNNING:
            case RESUMING:
                return "healthy";
            case SUSPENDING:
            case SUSPENDED:
                return "suspended";
            case CANCELLING:
            case STOPPING:
            case STOPPED:
                return "stopped";
            case TEMPORARILY_FAILED:
            case RECOVERING:
                return "unhealthy";
            default:
                throw new IllegalStateException("NYI: " + state);
        }
    }

    private JsonNode getListenerStats(IActiveEntityEventsListener eventListener, long currentTime)
            throws IOException, InterruptedException {
        // A stale listener is refreshed first; the stats string is then read either way, so a
        // refresh that was skipped or gave up still yields the cached stats.
        if (needToRefreshStats(eventListener, currentTime)) {
            refreshStats(eventListener);
        }
        return OBJECT_MAPPER.readTree(eventListener.getStats());
    }

    private void refreshStats(IActiveEntityEventsListener eventListener)
            throws InterruptedException, HyracksDataException {
        BucketStatsSubscriber subscriber = ((BucketEventsListener) eventListener).getStatsSubscriber();
        // The subscriber is reset before the refresh request, so the sync below waits for stats
        // produced after this call rather than earlier ones.
        subscriber.reset();
        try {
            eventListener.refreshStats(STATS_REFRESH_TIMEOUT_MILLIS);
            // If fresh stats do not arrive within 300 s, the request fails with
            // NC_REQUEST_TIMEOUT, and that HyracksDataException is rethrown by the catch below.
            if (!subscriber.sync(Span.start(WAIT_FOR_STATS_SECONDS, TimeUnit.SECONDS))) {
                throw new RuntimeDataException(ErrorCode.NC_REQUEST_TIMEOUT, WAIT_FOR_STATS_SECONDS);
            }
        } catch (HyracksDataException e) {
            // A listener that stopped running meanwhile is not an error; the stale stats are used
            // instead.
            if (e.matches(ErrorCode.ACTIVE_ENTITY_NOT_RUNNING)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("unable to refresh stats as bucket is not active: {}", String.valueOf(e));
                }
            } else {
                throw e;
            }
        }
    }

    private static boolean needToRefreshStats(IActiveEntityEventsListener eventListener, long currentTime) {
        long lastRefreshTimeStamp = eventListener.getStatsTimeStamp();
        // For example, a refresh 3 s before gives 3,000,000,000 ns, which is above 2,500,000,000,
        // so stats are refreshed; a refresh 1 s before is not.
        return currentTime - lastRefreshTimeStamp > STATS_EXPIRY_PERIOD;
    }

    private static Optional<JsonNode> getDatasetsRemainingStat(JsonNode readerStats) {
        return Optional.ofNullable(readerStats.get("remaining"));
    }

    private static Optional<JsonNode> getReaderStats(JsonNode listenerStats) {
        return Optional.ofNullable(listenerStats.get("reader-stats"));
    }

    @Override
    public boolean isWhispered() {
        return true;
    }

    /**
     * Per-link totals: one merged stats object per dataset, plus a single status that the last
     * partition or link node processed overwrites.
     */
    private static class LinkStats {
        Map<DatasetFullyQualifiedName, DatasetIngestionStats> datasetsStats = new HashMap<>();
        private String status;

        void aggregatePartition(DatasetIngestionStats datasetPartition) {
            DatasetFullyQualifiedName datasetName = datasetPartition.getDatasetName();
            // The first partition for a dataset seeds the entry with a copy built from it; then
            // every partition, including that first one, is passed to aggregate.
            DatasetIngestionStats datasetIngestionStats =
                    datasetsStats.computeIfAbsent(datasetName, k -> new DatasetIngestionStats(datasetPartition));
            datasetIngestionStats.aggregate(datasetPartition);
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }
    }

    // (MultiMap linkScope -> (MultiMap dataset -> remaining))
    // (Map -> Map -> Map)
    private static class IngestionStatus {
        /**
         * One static instance is returned whenever nothing was gathered, so callers share it.
         */
        private static final ObjectNode EMPTY_RESPONSE = JSONUtil.createObject();
        /**
         * Created lazily by getLinkStats; null means no link or partition contributed anything.
         */
        Map<LinkFullyQualifiedName, LinkStats> linkStats;
        /**
         * Scratch map used only while rendering V2 and cleared for each link. Its key is the
         * identity hash of one scopes array paired with a dataverse, so the same scope under two
         * state entries gets two groups.
         */
        private Map<Pair<Integer, DataverseName>, ObjectNode> collectionGroups = new HashMap<>();

        LinkStats getLinkStats(LinkFullyQualifiedName link) {
            if (linkStats == null) {
                linkStats = new HashMap<>();
            }
            return linkStats.computeIfAbsent(link, scopeName -> new LinkStats());
        }

        JsonNode toJson(Version version, ScopeFormat scopeFormat) {
            if (linkStats == null) {
                return EMPTY_RESPONSE;
            }
            switch (version) {
                case V2:
                    return toJsonV2(scopeFormat);
                case MAD_HATTER_COMPAT:
                    return toJsonV0();
                default:
                    throw new IllegalStateException("unknown version " + version);
            }
        }

        /**
         * Legacy shape: dataverse display name to dataset name to sequence-number lag, with every
         * link merged into one object, e.g. {"Default":{"ds1":42}}.
         */
        private JsonNode toJsonV0() {
            ObjectNode finalJson = JSONUtil.createObject();
            linkStats.forEach((scopeName, stats) -> stats.datasetsStats.forEach((colName, colStats) -> {
                String dataverseName = colName.getDataverseName().toString();
                ObjectNode dataverseJson = (ObjectNode) finalJson.get(dataverseName);
                if (dataverseJson == null) {
                    dataverseJson = finalJson.putObject(dataverseName);
                }
                dataverseJson.put(colName.getDatasetName(), colStats.getSeqnoLag());
            }));
            return finalJson;
        }

        /**
         * V2 shape: each link has a name, a scope, a status and a state array. Each state entry
         * holds one set of dataset stats plus a scopes array grouping, by scope, the collections
         * whose stats matched it.
         */
        private JsonNode toJsonV2(ScopeFormat scopeFormat) {
            ObjectNode finalJson = JSONUtil.createObject();
            ArrayNode linksArray = finalJson.putArray(FIELD_LINKS);
            linkStats.forEach((link, stats) -> {
                // Group keys point at arrays inside the previous link's states, so the map is
                // emptied before each link.
                collectionGroups.clear();
                ObjectNode linkNode = linksArray.addObject();
                linkNode.put(FIELD_NAME, link.getLink());
                addScope(linkNode, link.getDataverse(), scopeFormat, FIELD_SCOPE);
                linkNode.put(FIELD_STATUS, stats.getStatus());
                ArrayNode states = linkNode.putArray(FIELD_STATE);
                stats.datasetsStats.forEach((colName, colStats) -> {
                    ObjectNode newStream = OBJECT_MAPPER.createObjectNode();
                    colStats.appendToJson(newStream);
                    // Datasets whose stats match an existing state entry share it; otherwise the
                    // new stats object itself becomes a state entry.
                    ArrayNode collectionsArray = findOrCreateScopesMatchingState(states, newStream);
                    ObjectNode collection =
                            findOrCreateCollectionGroupForScope(collectionsArray, colName.getDataverseName(), scopeFormat);
                    ArrayNode collections = (ArrayNode) collection.get(FIELD_COLLECTIONS);
                    collections.addObject().put(FIELD_NAME, colName.getDatasetName());
                });
            });
            return finalJson;
        }

        private ObjectNode findOrCreateCollectionGroupForScope(ArrayNode collectionsArray, DataverseName dataverseName,
                ScopeFormat scopeFormat) {
            // The lambda adds a group holding an empty collections array and the scope name;
            // addScope returns that same node, which becomes the cached value.
            return collectionGroups.computeIfAbsent(Pair.of(System.identityHashCode(collectionsArray), dataverseName), dv -> {
                ObjectNode newGroup = collectionsArray.addObject();
                newGroup.putArray(FIELD_COLLECTIONS);
                return addScope(newGroup, dataverseName, scopeFormat, FIELD_NAME);
            });
        }

        private ArrayNode findOrCreateScopesMatchingState(ArrayNode states, ObjectNode newStream) {
            for (JsonNode state : states) {
                if (matches(newStream, (ObjectNode) state)) {
                    return (ArrayNode) state.get(FIELD_SCOPES);
                }
            }
            // The new stats node is stored as is and gains a scopes field, which is why matches
            // expects state to have exactly one more field.
            states.add(newStream);
            return newStream.putArray(FIELD_SCOPES);
        }

        private boolean matches(ObjectNode newStream, ObjectNode state) {
            // A state holds the same fields as a new stats node plus scopes; any other size
            // difference means different shapes and no match.
            if (state.size() != newStream.size() + 1) {
                return false;
            }
            long maxTimestamp = 0;
            Iterator<Map.Entry<String, JsonNode>> iter = newStream.fields();
            while (iter.hasNext()) {
                Map.Entry<String, JsonNode> entry = iter.next();
                JsonNode newValue = entry.getValue();
                JsonNode stateValue = state.get(entry.getKey());
                // Fields other than timestamp must be equal. Differing timestamps are recorded as
                // their larger value instead of failing the match.
                if (!newValue.equals(stateValue)) {
                    if (entry.getKey().equals("timestamp")) {
                        maxTimestamp = stateValue == null ? newValue.asLong() : Long.max(newValue.asLong(), stateValue.asLong());
                    } else {
                        return false;
                    }
                }
            }
            // Equal timestamps (maxTimestamp stays 0) match outright. Differing ones merge only
            // into a completed state, which then takes the later time. For example, with progress
            // 1.0 on both and timestamps 100 and 200, the state matches and becomes 200; with
            // progress 0.5 a new state entry is made.
            if (maxTimestamp == 0) {
                return true;
            }
            if (isIngestionComplete(state)) {
                state.put("timestamp", maxTimestamp);
                return true;
            }
            return false;
        }

        private boolean isIngestionComplete(ObjectNode state) {
            // Complete means a progress field whose value is not below 1.0; a state without
            // progress never counts as complete.
            return state.has("progress") && !(state.get("progress").asDouble() < 1.0);
        }

        @Override
        public String toString() {
            try {
                // Renders the latest version with canonical scopes, the same as a default request.
                return JSONUtil.convertNode(toJson(Version.LATEST, ScopeFormat.CANONICAL));
            } catch (JsonProcessingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public enum Version {
        MAD_HATTER_COMPAT,
        V2;
        public static final Version LATEST = V2;
    }

    public enum ScopeFormat {
        ARRAY,
        CANONICAL,
        DISPLAY
    }

    /**
     * Writes the scope under the given field name in one of three forms (a parts array, the
     * canonical string or the display string) and returns the same node so callers can chain or
     * cache it.
     */
    private static ObjectNode addScope(ObjectNode subjectNode, DataverseName dataverseName, ScopeFormat scopeFormat,
            String scopeFieldName) {
        switch (scopeFormat) {
            case ARRAY:
                ArrayNode scope = subjectNode.putArray(scopeFieldName);
                dataverseName.getParts().forEach(scope::add);
                break;
            case CANONICAL:
                subjectNode.put(scopeFieldName, dataverseName.getCanonicalForm());
                break;
            case DISPLAY:
                subjectNode.put(scopeFieldName, dataverseName.toString());
                break;
            default:
                throw new IllegalStateException("nyi: " + scopeFormat);
        }
        return subjectNode;
    }
}
