/*
 * Follows the cluster's pool and bucket state by reading a streaming pool endpoint on an executor
 * thread, reconnecting with exponential back-off, and pushing each update to Flow subscribers.
 * start submits startMonitor, which builds the stream handler and registers internal pool
 * subscribers, then loops over executeStreaming until closed. Each parsed pool goes through
 * dispatchUpdate to the pool subscribers. One of them, manageBuckets, re-fetches the bucket list
 * only when the version or the name/uuid set changes, then notifies bucket subscribers. A one-shot
 * latch lets ensureBucketMap block callers until the first bucket map, a recorded failure or
 * close; subclasses supply fetching, streaming and the timeout hook.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.metadata.RetryUtil;
import com.couchbase.client.core.time.Delay;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Flow;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.hyracks.util.ThrowingConsumer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ClusterMonitor implements Closeable {
    protected static final Logger LOGGER = LogManager.getLogger();
    /**
     * How long ensureBucketMap waits on the bootstrap latch before calling
     * bucketMapBootstrapTimeout.
     */
    protected static final long BOOTSTRAP_TIMEOUT_SECS = 60L;
    private static final long MAX_BACK_OFF_SECS = 60L;
    protected final NsServerHelper nsServerHelper;
    protected final HttpClientProvider httpClient;
    private final ExecutorService executor;
    protected Future<Void> future;
    private volatile Map<String, IClusterBucket> bucketMap;
    private volatile Throwable bootstrapFailure;
    private final CountDownLatch bucketMapBootstrap = new CountDownLatch(1);
    /**
     * Back-off between stream attempts, driven by the attempt counter and bounded between 0 and
     * MAX_BACK_OFF_SECS seconds.
     */
    private final Delay delay = Delay.exponential(TimeUnit.SECONDS, MAX_BACK_OFF_SECS, 0L, 1L);
    /**
     * Incremented before every stream attempt and reset to zero by a pool subscriber on each pool
     * update, so the back-off starts over once the stream delivers data.
     */
    private final MutableLong attempt = new MutableLong();
    /**
     * Concurrent key-set views, so subscribers can be added or cancelled while notifySubscribers
     * iterates; adding the same subscriber twice is rejected in subscribe.
     */
    private final Set<Flow.Subscriber<Pool>> poolSubscribers = new ConcurrentHashMap<Flow.Subscriber<Pool>, Object>().keySet(new Object());
    private final Set<Flow.Subscriber<Map<String, IClusterBucket>>> bucketsSubscribers = new ConcurrentHashMap<Flow.Subscriber<Map<String, IClusterBucket>>, Object>().keySet(new Object());
    /**
     * Replayed to each new pool subscriber as its initial value.
     */
    private volatile Pool latestPool;
    private volatile boolean closed;
    protected volatile Thread monitorThread;
    /**
     * Version taken from the "v" query parameter of the buckets URI; written only by manageBuckets
     * after a successful processPoolUpdate, so a failed fetch leaves it unchanged and the next
     * update tries again.
     */
    private String bucketsVersion = "<uninitialized>";

    /**
     * Only stores collaborators; nothing runs until start is called.
     */
    protected ClusterMonitor(NsServerHelper nsServerHelper, HttpClientProvider httpClient, ExecutorService executor) {
        this.nsServerHelper = nsServerHelper;
        this.httpClient = httpClient;
        this.executor = executor;
    }

    protected void start() {
        // close cancels this future with interruption, which is how the monitor thread is woken
        // from a sleep or a blocking stream.
        future = executor.submit(this::startMonitor);
    }

    @Override
    public void close() {
        LOGGER.info("Destroying {}...", this);
        // Set before cancelling so the loop in startMonitor treats the resulting interrupt as
        // shutdown, not as a retry.
        closed = true;
        future.cancel(true);
        // Releases any ensureBucketMap waiters; with no bucket map they get a "monitor closed"
        // error.
        bucketMapBootstrap.countDown();
    }

    protected Void startMonitor() {
        // If bootstrapping fails it returns null but also sets closed, so the loop below never
        // runs with a null handler.
        ThrowingConsumer<CloseableHttpResponse> handler = bootstrapClusterMonitor();
        while (!closed) {
            try {
                final String defaultPoolApiStreaming = "/poolsStreaming/default";
                // Sleeps before every attempt, including the first; the delay grows with each
                // consecutive failure until a pool update resets the counter.
                TimeUnit.SECONDS.sleep(delay.calculate(attempt.getAndIncrement()));
                executeStreaming(defaultPoolApiStreaming, handler);
            } catch (Throwable e) {
                // A non-retryable failure is recorded for ensureBucketMap, releases its waiters
                // and ends the loop.
                if (!RetryUtil.shouldRetry(e)) {
                    LOGGER.info("aborting cluster monitor on non-retryable exception", e);
                    bootstrapFailure = e;
                    bucketMapBootstrap.countDown();
                    closed = true;
                }
                if (closed) {
                    LOGGER.debug("ignoring exception {} processing pool stream as we have been closed", String.valueOf(e));
                } else if (Thread.interrupted() || e instanceof InterruptedException) {
                    LOGGER.info("interrupted during pool stream; will retry");
                } else {
                    // attempt was already incremented for the failed try, so this logs the delay
                    // the next iteration will sleep.
                    LOGGER.warn("failure processing pool stream; will retry after {} secs", delay.calculate(attempt.getValue()));
                }
            }
        }
        return null;
    }

    /**
     * Builds the handler for the pool stream and registers the internal pool subscribers.
     * Returns null if bootstrapping fails, in which case the monitor is marked closed.
     */
    private ThrowingConsumer<CloseableHttpResponse> bootstrapClusterMonitor() {
        try {
            // Recorded so the watchdog, running on another executor thread, can interrupt this
            // thread.
            monitorThread = Thread.currentThread();
            Thread.currentThread().setName(String.valueOf(this));
            // Each streamed response body is parsed by nsServerHelper, which calls dispatchUpdate
            // per pool, while consumption runs on the executor and can be interrupted.
            ThrowingConsumer<CloseableHttpResponse> handler = response ->
                    HttpUtil.consumeStreamInterruptibly(response,
                            reader -> nsServerHelper.handlePoolStream(reader, this::dispatchUpdate),
                            executor, () -> this + " pool stream consumer");
            // manageBuckets wraps fetch failures as UncheckedExecutionException; notifySubscribers
            // logs them and keeps the stream going.
            subscribeToPoolStream(clusterPool -> manageBuckets(clusterPool));
            // reset the retry attempt counter on every pool update, after the buckets have been processed
            subscribeToPoolStream(item -> attempt.setValue(0L));
            // interrupt the monitor thread every 15 seconds until the first pool update arrives
            Future<?> initialUpdateWatchdog = executor.submit(() -> {
                Thread.currentThread().setName(monitorThread.getName() + " bootstrap watchdog");
                // Exits when the monitor closes or when the one-shot subscriber below cancels this
                // task with interruption.
                while (!closed && !Thread.currentThread().isInterrupted()) {
                    TimeUnit.SECONDS.sleep(15L);
                    if (closed) {
                        break;
                    }
                    LOGGER.debug("initial pool update not received in 15s; interrupting to retry");
                    monitorThread.interrupt();
                }
                return null;
            });
            // subscribe calls onSubscribe before any onNext, so watchdogSubscription is set before
            // the first pool arrives; the subscriber then cancels the watchdog and removes itself.
            subscribeToPoolStream(new PoolSubscriber() {
                private Flow.Subscription watchdogSubscription;
                @Override
                public void onNext(Pool item) {
                    LOGGER.debug("received initial pool update; cancelling bootstrap watchdog");
                    initialUpdateWatchdog.cancel(true);
                    watchdogSubscription.cancel();
                }

                @Override
                public void onSubscribe(Flow.Subscription subscription) {
                    watchdogSubscription = subscription;
                }
            });
            return handler;
        } catch (Throwable e) {
            LOGGER.info("shutting down cluster monitor on bootstrap failure", e);
            bootstrapFailure = e;
            bucketMapBootstrap.countDown();
            closed = true;
        }
        return null;
    }

    @Override
    public String toString() {
        return "Local cluster monitor";
    }

    /**
     * latestPool is stored before notifying, so a subscriber added meanwhile still receives this
     * pool as its initial value.
     */
    protected void dispatchUpdate(Pool pool) {
        LOGGER.debug("got new pool {}", pool);
        latestPool = pool;
        notifySubscribers(pool, poolSubscribers);

    }

    /**
     * The checked exception is rethrown unchecked because Flow.Subscriber.onNext cannot throw it;
     * later failures keep the previous map and version.
     */
    private void manageBuckets(Pool pool) {
        try {
            bucketsVersion = processPoolUpdate(pool);
        } catch (HyracksDataException e) {
            // NOTE: This is fatal only if it is the initial fetch
            if (bucketMap == null) {
                bootstrapFailure = e;
                bucketMapBootstrap.countDown();
            }
            throw new UncheckedExecutionException(e);
        }
    }

    /**
     * Splits on both '?' and '&'; for a URI ending in "?v=abc&x=1" the path becomes its own pair,
     * and asking for "v" yields "abc".
     */
    private Optional<String> extractQueryParameter(String uri, String parameterName) {
        @SuppressWarnings({"UnstableApiUsage"})
        List<NameValuePair> queryString = URLEncodedUtils.parse(uri, StandardCharsets.UTF_8, '?', '&');
        return queryString.stream().filter(pair -> pair.getName().equals(parameterName)).map(NameValuePair::getValue)
                .findFirst();
    }

    private String processPoolUpdate(Pool pool) throws HyracksDataException {
        Optional<String> version = extractQueryParameter(pool.getBuckets().getUri(), "v");
        // A missing version maps to the same placeholder bucketsVersion starts with; the first
        // update still fetches because bucketMap is null.
        final String newVersion = version.orElse("<uninitialized>");
        Optional<List<Pool.BucketName>> bucketNamesOptional = pool.getBucketNames();
        final List<Pool.BucketName> bucketNames = bucketNamesOptional.orElse(null);
        // With a map already built, the fetch is skipped unless hasBucketsUpdate sees a real
        // change.
        if (bucketMap != null && !hasBucketsUpdate(newVersion, bucketNames)) {
            return newVersion;
        }
        Map<String, IClusterBucket> oldMap = bucketMap;
        // Absent bucket names force a fetch; only an explicitly empty list skips the request and
        // yields an empty map.
        if (bucketNames == null || !bucketNames.isEmpty()) {
            String url = "/pools/default/buckets";
            List<IClusterBucket> buckets = fetchContent(url, NsServerHelper.BUCKET_LIST_TYPE);
            // Keyed by bucket name; duplicate names make Collectors.toMap throw
            // IllegalStateException, which is not caught by manageBuckets.
            bucketMap = Collections.unmodifiableMap(buckets.stream().collect(Collectors.toMap(IKvBucket::getName, Function.identity())));
        } else {
            bucketMap = Collections.emptyMap();
        }
        // Bucket subscribers are notified before the latch is released.
        notifySubscribers(bucketMap, bucketsSubscribers);
        if (oldMap == null) {
            // Clears a failure left by an earlier failed initial fetch, so later ensureBucketMap
            // calls return this map instead of throwing.
            bootstrapFailure = null;
            bucketMapBootstrap.countDown();
            LOGGER.info("bootstrapped buckets to {}", bucketMap.keySet());
        } else {
            LOGGER.info("updated buckets to {} (was {})", bucketMap.keySet(), oldMap.keySet());
        }
        return newVersion;
    }

    /**
     * Example: versions "1" to "2" with current {(a,u1)} and pool {(a,u2)} returns true, since the
     * same name with another uuid counts as a change; identical pairs return false and only the
     * version is adopted.
     */
    private boolean hasBucketsUpdate(String newVersion, List<Pool.BucketName> bucketNames) {
        if (bucketsVersion.equals(newVersion)) {
            return false;
        }
        if (bucketNames == null) {
            LOGGER.debug("got updated buckets version (was {} now {}); (re-)fetching buckets", bucketsVersion, newVersion);
            return true;
        }
        Set<Pair<String, String>> currentBuckets = bucketMap == null ? Collections.emptySet() : bucketMap.values()
                .stream().map(bucket -> Pair.of(bucket.getName(), bucket.getUuid())).collect(Collectors.toSet());
        Set<Pair<String, String>> poolBuckets = bucketNames.stream()
                .map(bucketName -> Pair.of(bucketName.getName(), bucketName.getUuid())).collect(Collectors.toSet());
        if (!currentBuckets.equals(poolBuckets)) {
            LOGGER.debug("got updated bucket names (was: {} now: {}); updating buckets", currentBuckets, poolBuckets);
            return true;
        }
        LOGGER.debug("avoided buckets fetch on insignificant buckets version change (was {} now {})",
                bucketsVersion, newVersion);
        return false;
    }

    /**
     * Implementations load the resource at uri and deserialize it into the given collection type;
     * here T is inferred as List<IClusterBucket>.
     */
    protected abstract <T> T fetchContent(String uri, CollectionType type) throws HyracksDataException;

    protected abstract void executeStreaming(String defaultPoolApiStreaming, ThrowingConsumer<CloseableHttpResponse> handler) throws HyracksDataException;

    public Flow.Subscription subscribeToPoolStream(PoolSubscriber subscriber) {
        return subscribe(subscriber, poolSubscribers, () -> Optional.ofNullable(latestPool), "poolSubscribers");
    }

    public Flow.Subscription subscribeToBuckets(BucketsSubscriber subscriber) {
        return subscribe(subscriber, bucketsSubscribers, () -> Optional.ofNullable(bucketMap), "bucketsSubscribers");
    }

    /**
     * Returns null after signalling onError when the subscriber is already registered. request is
     * a no-op, so every update is pushed with no demand accounting; the current value, if any, is
     * delivered on the caller's thread right after onSubscribe.
     */
    private <T> Flow.Subscription subscribe(Flow.Subscriber<T> subscriber, Set<Flow.Subscriber<T>> subscribers,
                                            Supplier<Optional<T>> initialValueSupplier, String subscribersName) {
        if (!subscribers.add(subscriber)) {
            subscriber.onError(new IllegalStateException("already subscribed"));
            return null;
        }
        LOGGER.debug("{} added to {}", subscriber, subscribersName);
        Flow.Subscription subscription = new Flow.Subscription() {
            @Override
            public void request(long n) {
                // not implemented
            }

            @Override
            public void cancel() {
                subscribers.remove(subscriber);
            }
        };
        subscriber.onSubscribe(subscription);
        Optional<T> initialValue = initialValueSupplier.get();
        if (initialValue.isPresent()) {
            LOGGER.debug("bootstrapping subscriber {} with initial value {}", subscriber, initialValue.get());
            subscriber.onNext(initialValue.get());
        }
        return subscription;
    }

    /**
     * Blocks only while no bucket map exists; after bootstrap it returns the current map at once.
     */
    public Map<String, IClusterBucket> ensureBucketMap() throws HyracksDataException {
        if (bucketMap == null) {
            try {
                if (!bucketMapBootstrap.await(BOOTSTRAP_TIMEOUT_SECS, TimeUnit.SECONDS)) {
                    // If the hook returns normally instead of throwing, the checks below still run
                    // and report the missing map.
                    bucketMapBootstrapTimeout();
                }
            } catch (InterruptedException e) {
                LOGGER.warn("cluster buckets bootstrap interrupted");
                throw HyracksDataException.create(e);
            }
        }
        if (bootstrapFailure != null) {
            throw HyracksDataException.create(bootstrapFailure);
        }
        // Reached when close released the latch before any map or failure was recorded.
        if (bucketMap == null) {
            // must have been closed
            throw HyracksDataException.create(new IllegalStateException("monitor closed"));
        }
        return bucketMap;
    }

    protected abstract void bucketMapBootstrapTimeout() throws HyracksDataException;

    /**
     * Runs on the thread that produced the item; a failing subscriber is logged and skipped so the
     * rest still receive it, with UncheckedExecutionException unwrapped to its cause.
     */
    private <T> void notifySubscribers(T item, Collection<Flow.Subscriber<T>> subscribers) {
        for (Flow.Subscriber<T> subscriber : subscribers) {
            try {
                LOGGER.debug("notifying {} on {} update", subscriber, item);
                subscriber.onNext(item);
            } catch (UncheckedExecutionException e) {
                // not much we can do except log it
                LOGGER.warn("ignoring subscriber failure processing item {} update", item, e.getCause());
            } catch (Exception e) {
                LOGGER.warn("ignoring subscriber failure processing item {} update", item, e);
            }
        }
    }

}
