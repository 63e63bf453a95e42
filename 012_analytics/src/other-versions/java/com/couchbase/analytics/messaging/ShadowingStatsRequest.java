/*
 * Runs on the CC when a node asks for shadowing progress: it visits each active entity listener,
 * refreshes stats older than five seconds, and sums every dataset's remaining mutation count
 * across listeners and partitions. The totals become a pretty-printed JSON object of dataset name
 * to count, sent to nodeId in a ShadowingStatsResponse tagged with reqId. A failure while
 * gathering stats goes back inside the response instead of being thrown.
 */
package com.couchbase.analytics.messaging;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.active.IActiveEntityEventsListener;
import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.exceptions.RuntimeDataException;
import org.apache.asterix.common.messaging.api.ICcAddressedMessage;
import org.apache.asterix.external.feed.watch.StatsSubscriber;
import org.apache.asterix.messaging.CCMessageBroker;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.util.Span;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShadowingStatsRequest implements ICcAddressedMessage {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    // five seconds
    private static final long STATS_EXPIRY_PERIOD = TimeUnit.SECONDS.toNanos(5);
    /**
     * Serves as the refresh timeout in milliseconds and, converted to 30 seconds, as the wait for
     * fresh stats.
     */
    private static final long STATS_REFRESH_TIMEOUT = TimeUnit.SECONDS.toMillis(30);
    private static final long serialVersionUID = 1L;
    private final String nodeId;
    /**
     * Echoed in the response so the asking node can match it to its waiting future.
     */
    private final long reqId;

    public ShadowingStatsRequest(String nodeId, long reqId) {
        this.nodeId = nodeId;
        this.reqId = reqId;
    }

    /**
     * The inner try turns any Throwable from gathering or printing into a failure response; the
     * outer catch covers the handler cast and the send, which are logged and rethrown as
     * HyracksDataException.
     */
    @Override
    public void handle(ICcApplicationContext appCtx) throws HyracksDataException, InterruptedException {
        try {
            ActiveNotificationHandler activeNotificationHandler =
                    (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
            ShadowingStatsResponse response;
            try {
                JsonNode shadowingProgress = getShadowingProgress(activeNotificationHandler);
                response = new ShadowingStatsResponse(reqId,
                        OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(shadowingProgress), null);
            } catch (Throwable th) {
                LOGGER.debug("Failed to get shadowing stats", th);
                response = new ShadowingStatsResponse(reqId, null, th);
            }
            CCMessageBroker messageBroker = (CCMessageBroker) appCtx.getServiceContext().getMessageBroker();
            messageBroker.sendApplicationMessageToNC(response, nodeId);
        } catch (Exception e) {
            LOGGER.warn("Failed to send shadowing stats to nc", e);
            throw HyracksDataException.create(e);
        }
    }

    /**
     * Turns the per-dataset sums into a JSON object such as {"ds1":7,"ds2":1}.
     */
    private JsonNode getShadowingProgress(ActiveNotificationHandler activeNotificationHandler)
            throws IOException, InterruptedException {
        JsonNode stats = getAllStats(activeNotificationHandler);
        Map<String, Long> datasetRemainingMutations = new HashMap<>();
        collectDatasetRemaining(stats, datasetRemainingMutations);
        return OBJECT_MAPPER.valueToTree(datasetRemainingMutations);
    }

    /**
     * Only listener stats that are arrays are read, each element being one partition; other shapes
     * add nothing. Example: partitions [{reader-stats:{remaining:{ds1:3}}},
     * {reader-stats:{remaining:{ds1:4,ds2:1}}}] give ds1=7 and ds2=1. Because the map is shared, a
     * dataset name seen under two listeners gets one combined total.
     */
    private static void collectDatasetRemaining(JsonNode stats, Map<String, Long> datasetsMap) {
        stats.forEach(bucketStats -> {
            if (bucketStats.isArray()) {
                ArrayNode bucketPartitions = (ArrayNode) bucketStats;
                bucketPartitions.elements().forEachRemaining(partitionStats -> {
                    Optional<JsonNode> datasetsRemainingStat = getDatasetsRemainingStat(partitionStats);
                    datasetsRemainingStat.ifPresent(datasetsRemaining -> datasetsRemaining.fields()
                            .forEachRemaining(datasetEntry -> {
                                String datasetName = datasetEntry.getKey();
                                // asLong gives 0 for a value it cannot read as a number, so such
                                // an entry adds nothing.
                                long remaining = datasetEntry.getValue().asLong();
                                datasetsMap
                                        .put(datasetName, datasetsMap.getOrDefault(datasetName, 0L).longValue()
                                                + remaining);
                            }));
                });
            }
        });
    }

    /**
     * Keys the result by display name and leaves out inactive listeners; two listeners with the
     * same display name keep only the later one's stats.
     */
    private JsonNode getAllStats(ActiveNotificationHandler activeNotificationHandler)
            throws IOException, InterruptedException {
        IActiveEntityEventsListener[] listeners = activeNotificationHandler.getEventListeners();
        ObjectNode result = OBJECT_MAPPER.createObjectNode();
        // Read once, so every listener is judged against the same instant.
        long currentTime = System.nanoTime();
        for (IActiveEntityEventsListener listener : listeners) {
            if (listener.isActive()) {
                JsonNode listenerStats = getListenerStats(listener, currentTime);
                result.set(listener.getDisplayName(), listenerStats);
            }
        }
        return result;
    }

    private JsonNode getListenerStats(IActiveEntityEventsListener eventListener, long currentTime)
            throws IOException, InterruptedException {
        // Stale stats are refreshed before reading, so the parse below sees the new values.
        if (needToRefreshStats(eventListener, currentTime)) {
            refreshStats(eventListener);
        }
        return OBJECT_MAPPER.readTree(eventListener.getStats());
    }

    /**
     * Subscribes before asking for the refresh, then waits up to 30 seconds for the subscriber to
     * sync; a timeout raises error 23 with the wait in seconds as its argument.
     */
    private void refreshStats(IActiveEntityEventsListener eventListener)
            throws InterruptedException, HyracksDataException {
        StatsSubscriber subscriber = new StatsSubscriber(eventListener);
        eventListener.refreshStats(STATS_REFRESH_TIMEOUT);
        long waitForStatsSeconds = TimeUnit.MILLISECONDS.toSeconds(STATS_REFRESH_TIMEOUT);
        if (!subscriber.sync(Span.start(waitForStatsSeconds, TimeUnit.SECONDS))) {
            throw new RuntimeDataException(23, new Serializable[] { waitForStatsSeconds });
        }
    }

    private static boolean needToRefreshStats(IActiveEntityEventsListener eventListener, long currentTime) {
        long lastRefreshTimeStamp = eventListener.getStatsTimeStamp();
        // Stale means strictly more than five seconds, in nanoseconds, since the stats timestamp;
        // exactly five seconds still counts as fresh.
        return (currentTime - lastRefreshTimeStamp) > STATS_EXPIRY_PERIOD;
    }

    /**
     * A partition lacking reader-stats or remaining yields an empty Optional and is skipped.
     */
    private static Optional<JsonNode> getDatasetsRemainingStat(JsonNode listenerStats) {
        JsonNode readerStats = listenerStats.get("reader-stats");
        if (readerStats != null) {
            return Optional.ofNullable(readerStats.get("remaining"));
        }
        return Optional.empty();
    }
}
