/*
 * Sends system log events as JSON POST requests to an ns server endpoint, using one background
 * task that drains a delay queue. offer tags each event with a uuid and queues it as ready at
 * once. The background loop takes each due entry and posts it with admin auth. On a 503 or an I/O
 * error it re-queues the entry with a new delay until the shared retry limit is reached; any other
 * status is logged and dropped. close interrupts the task, which then gives each queued entry one
 * more attempt and logs whatever is still left.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.eventlog.IEventLogger;
import com.couchbase.analytics.eventlog.ISystemLogEvent;
import com.couchbase.analytics.util.JsonEntity;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomUtils;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.hyracks.util.Span;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Posts system log events to the ns server's /_event endpoint from a delay queue on one background
 * task. 503 responses and I/O errors are retried; other failures are logged and dropped.
 */
public class EventLogger implements IEventLogger {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * The 503 path and the I/O error path share one retry budget, because both increment the same
     * resetCount on the entry.
     */
    private static final int MAX_RETRIES = 30;
    private final HttpClientProvider httpClient;
    private final NsServerHelper nsServerHelper;
    private final URI eventLoggerUri;
    /**
     * Shared between callers of offer and the background task. DelayQueue is thread-safe, and
     * take() blocks until the head entry's delay has run out.
     */
    private final DelayQueue<QueueEntry> eventQ = new DelayQueue<>();
    private final Future<?> asyncLogger;

    public EventLogger(HttpClientProvider httpClient, NsServerHelper nsServerHelper, HttpHost nsServer,
            ExecutorService executor) {
        this.httpClient = httpClient;
        this.nsServerHelper = nsServerHelper;
        try {
            // A bad host makes the constructor fail with IllegalStateException, so an EventLogger
            // never exists without a target URI.
            eventLoggerUri = NetworkUtil.toUri(nsServer, "/_event");
        } catch (URISyntaxException e) {
            throw new IllegalStateException("malformed eventLoggerUri: " + "/_event", e);
        }
        // From here the task runs at the same time as the caller. This is why every field it reads
        // is assigned above this line.
        asyncLogger = executor.submit(new AsyncEventLogger());
    }

    @Override
    public void offer(ISystemLogEvent logEvent) {
        ObjectNode logEventJson = logEvent.toJson();

        // Added before queuing, so every retry resends the same uuid.
        UUID uuid = UUID.randomUUID();
        logEventJson.put("uuid", uuid.toString());

        // Span.ELAPSED makes the entry available to take() at once.
        eventQ.add(QueueEntry.of(logEventJson));
    }

    public void close() {
        // cancel(true) interrupts the task thread if it is running. When that thread is blocked in
        // take(), the InterruptedException path flushes the queue before the loop ends.
        asyncLogger.cancel(true);
    }

    private class AsyncEventLogger implements Runnable {
        @Override
        public void run() {
            // The executor's thread is renamed only while this task runs, and the finally block
            // puts the old name back.
            final String origName = Thread.currentThread().getName();
            Thread.currentThread().setName("AsyncEventLogger");
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        QueueEntry entry = eventQ.take();
                        process(entry);
                    } catch (InterruptedException e) {
                        try {
                            flushRemainingEvents();
                        } finally {
                            // Throwing InterruptedException clears the interrupt flag. Setting it
                            // again makes the while condition false, so the loop exits after a
                            // single flush.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            } finally {
                Thread.currentThread().setName(origName);
            }
        }

        private void flushRemainingEvents() {
            // Each queued entry gets one more attempt; the queue contents are then logged as a
            // JSON array.
            for (QueueEntry entry : new ArrayList<>(eventQ)) {
                eventQ.remove(entry);
                process(entry);
            }
            // Only entries that process re-queued during this pass can still be here, after a 503
            // or an I/O error.
            if (!eventQ.isEmpty()) {
                ArrayNode array = OBJECT_MAPPER.createArrayNode();
                eventQ.forEach(event -> array.add(event.logEventJson));
                try {
                    LOGGER.warn("At shutdown, {} system log events not POSTed: {}", array.size(),
                            OBJECT_MAPPER.writeValueAsString(array));
                } catch (Exception ex) {
                    LOGGER.warn("Unexpected exception serializing {} unsubmitted log events", array.size(), ex);
                }
            }
        }

        private void process(QueueEntry entry) {
            HttpPost logRequest = new HttpPost(eventLoggerUri);
            nsServerHelper.setAdminAuthHeader(logRequest);
            logRequest.setEntity(new JsonEntity(entry.logEventJson));
            // try-with-resources closes the response on every branch, including the re-queue
            // branch.
            try (CloseableHttpResponse response = httpClient.nonStreaming().execute(logRequest)) {
                switch (response.getStatusLine().getStatusCode()) {
                    // Only a 200 counts as delivered. Any other 2xx status falls to default and is
                    // logged as an error.
                    case HttpStatus.SC_OK:
                        break;
                    case HttpStatus.SC_SERVICE_UNAVAILABLE:
                        // Gives up once resetCount reaches MAX_RETRIES, i.e. after 30 retries and
                        // 31 attempts in total.
                        if (checkMaxRetriesExceeded(entry)) {
                            break;
                        }
                        int retryDelay = extractRetryDelay(response);
                        LOGGER.info("got 503 on event log submission; will retry in {} ({}) secs", retryDelay,
                                "Retry-After");
                        // resetDelaySecs mutates and returns the same entry, which is safe to
                        // re-add only because take() already removed it.
                        eventQ.add(entry.resetDelaySecs(retryDelay));
                        break;
                    default:
                        handleError(entry, response);
                        break;
                }
            } catch (IOException e) {
                if (checkMaxRetriesExceeded(entry)) {
                    return;
                }
                // randomize delay to avoid clustered retries
                int retryDelay = RandomUtils.nextInt(1, 11);
                LOGGER.warn("unexpected I/O error submitting log event; will retry in {} secs", retryDelay);
                eventQ.add(entry.resetDelaySecs(retryDelay));
            }
        }

        private boolean checkMaxRetriesExceeded(QueueEntry entry) {
            // An equality test is enough. resetCount only rises by one per re-queue, and this
            // check runs before each re-queue, so it can reach MAX_RETRIES but never pass it.
            if (entry.getResetCount() == MAX_RETRIES) {
                try {
                    LOGGER.warn("max retries ({}) exceeded submitting log event {}; giving up!", MAX_RETRIES,
                            OBJECT_MAPPER.writeValueAsString(entry.logEventJson));
                } catch (JsonProcessingException e) {
                    LOGGER.error("unable to serialize JSON object after max retries", e);
                }
                return true;
            }
            return false;
        }

        /**
         * A missing header (null) or a non-integer value such as an HTTP date lands in the catch
         * and gets a random 1 to 10 second delay.
         */
        private int extractRetryDelay(CloseableHttpResponse response) {
            Header retryAfter = null;
            try {
                retryAfter = response.getFirstHeader("Retry-After");
                // A header value of "120" gives a 120 second delay. A missing header makes
                // retryAfter null, so getValue throws and control goes to the catch.
                return Integer.parseInt(retryAfter.getValue());
            } catch (Exception e) { //NOSONAR
                // randomize delay to avoid clustered retries
                int retryDelay = RandomUtils.nextInt(1, 11);
                LOGGER.debug("using retry delay of {} secs as {} header was missing or malformed: {}", retryDelay,
                        "Retry-After", (retryAfter != null ? retryAfter.getValue() : null));
                return retryDelay;
            }
        }

        /**
         * The entry is not re-queued, so the event is lost after this log line. Reading the entity
         * here consumes the response body before try-with-resources closes the response.
         */
        private void handleError(QueueEntry entry, CloseableHttpResponse response) {
            try {
                LOGGER.error("Unexpected response to system log event POST of {}; status line {}; details {}",
                        OBJECT_MAPPER.writeValueAsString(entry.logEventJson),
                        response.getStatusLine(), EntityUtils.toString(response.getEntity()));
            } catch (JsonProcessingException e) {
                LOGGER.error("unable to serialize JSON object", e);
            } catch (IOException e) {
                LOGGER.error("error deserializing http response", e);
            }
        }
    }

    /**
     * Delay is the time left on the span. compareTo works in whole seconds, so entries due within
     * the same second tie.
     */
    private static class QueueEntry implements Delayed {
        private final ObjectNode logEventJson;
        /**
         * Not final, because resetDelaySecs replaces the span on every retry. The event JSON stays
         * the same object for the entry's whole life.
         */
        private Span delaySpan;
        /**
         * Counts re-queues, not attempts. It is 0 on the first send and 30 on the 31st.
         */
        private int resetCount;

        public QueueEntry(ObjectNode logEventJson, Span delay) {
            this.logEventJson = logEventJson;
            this.delaySpan = delay;
        }

        public static QueueEntry of(ObjectNode logEventJson) {
            return new QueueEntry(logEventJson, Span.ELAPSED);
        }

        public static QueueEntry of(ObjectNode logEventJson, int delaySecs) {
            // The span starts now and runs out delaySecs seconds later. This is the same kind of
            // span that resetDelaySecs builds.
            return new QueueEntry(logEventJson, Span.start(delaySecs, TimeUnit.SECONDS));
        }

        /**
         * Each call counts as one retry against MAX_RETRIES. It returns this so the caller can
         * pass the entry straight to eventQ.add.
         */
        public QueueEntry resetDelaySecs(int delaySecs) {
            this.delaySpan = Span.start(delaySecs, TimeUnit.SECONDS);
            resetCount++;
            return this;
        }

        public int getResetCount() {
            return resetCount;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // DelayQueue releases the entry once this value is zero or less.
            return delaySpan.remaining(unit);
        }

        @Override
        public int compareTo(Delayed o) {
            return Long.compare(getDelay(TimeUnit.SECONDS), o.getDelay(TimeUnit.SECONDS));
        }
    }
}
