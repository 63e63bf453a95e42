/*
 * Keeps a live view of the cluster's default pool and its buckets by streaming the pool endpoint
 * on an executor thread, reconnecting after each failure with an exponential back-off capped at
 * 120 seconds. Each parsed pool goes through dispatchUpdate to the pool subscribers in priority
 * order. A priority-0 subscriber rebuilds the bucket map when the buckets version or the bucket
 * name/uuid set changes, then pushes the map to the bucket subscribers. ensureBucketMap blocks
 * callers on a one-shot latch until the first map, a bootstrap failure or close. start must run
 * before close, which cancels the future that start creates.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.metadata.RetryUtil;
import com.couchbase.client.core.time.Delay;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.Closeable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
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
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.hyracks.util.ThrowingConsumer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ClusterMonitor implements Closeable {
    protected static final Logger LOGGER = LogManager.getLogger();
    protected static final long BOOTSTRAP_TIMEOUT_SECS = 60;
    private static final long MAX_BACK_OFF_SECS = 120;
    private static final int DEFAULT_SUBSCRIBER_PRIORITY = 100;
    protected final NsServerHelper nsServerHelper;
    protected final ExecutorService executor;
    protected Future<Void> future;
    /**
     * Null until the first successful fetch, then replaced as a whole by an unmodifiable map, so
     * readers never see a half-built map.
     */
    private volatile Map<String, IClusterBucket> bucketMap;
    private volatile Throwable bootstrapFailure;
    /**
     * Counted down by whichever comes first: the first bucket map, a recorded bootstrap failure,
     * or close.
     */
    protected final CountDownLatch bucketMapBootstrap = new CountDownLatch(1);
    private final Delay delay = Delay.exponential(TimeUnit.SECONDS, MAX_BACK_OFF_SECS);
    /**
     * Consecutive failed connection attempts; a pool subscriber resets it to 0 on every pool
     * update, so the back-off only grows while no updates arrive.
     */
    private final MutableLong attempt = new MutableLong();
    /**
     * Sorted by priority, then identity hash; the synchronized wrapper guards add and remove from
     * subscribing threads against iteration by the stream thread.
     */
    private final SortedSet<ComparableSubscriber<Pool>> poolSubscribers =
            Collections.synchronizedSortedSet(new TreeSet<>());
    private final SortedSet<ComparableSubscriber<Map<String, IClusterBucket>>> bucketsSubscribers =
            Collections.synchronizedSortedSet(new TreeSet<>());
    /**
     * Replayed to each new pool subscriber so it starts with the current pool.
     */
    private volatile Pool latestPool;
    private volatile boolean closed;
    protected volatile Thread monitorThread;

    /**
     * Last buckets version seen in a pool; it is written only from the pool stream, through
     * manageBuckets.
     */
    private String bucketsVersion = "<uninitialized>";

    protected ClusterMonitor(NsServerHelper nsServerHelper, ExecutorService executor) {
        this.nsServerHelper = nsServerHelper;
        this.executor = executor;
    }

    protected ClusterMonitor(IAnalyticsApplicationContext appCtx) {
        this.nsServerHelper = (NsServerHelper) appCtx.getNsServerHelper();
        this.executor = appCtx.getServiceContext().getControllerService().getExecutor();
    }

    protected void start() {
        // The future is kept so close can cancel it and interrupt the monitor thread.
        future = executor.submit(this::startMonitor);
    }

    @Override
    public void close() {
        LOGGER.info("Destroying {}...", this);
        // Setting closed first makes the retry loop and the watchdog exit; the countDown then
        // releases ensureBucketMap waiters, which throw "monitor closed" if no map was ever built.
        closed = true;
        future.cancel(true);
        bucketMapBootstrap.countDown();
    }

    protected Void startMonitor() {
        // Returns null only after it has already closed the monitor, so the loop below is skipped
        // in that case.
        ThrowingConsumer<CloseableHttpResponse> handler = bootstrapClusterMonitor();
        // boot-strapped
        while (!closed) {
            try {
                // Since a failure can occur, wait before establish the connection
                delay.unit().sleep(delay.calculate(attempt.getAndIncrement()));
                String defaultPoolApiStreaming = "/poolsStreaming/default";
                // Blocks while the stream is consumed; when the stream ends or throws, the loop
                // reconnects.
                executeStreaming(defaultPoolApiStreaming, handler);
            } catch (Throwable e) { //NOSONAR
                // A non-retryable error or a shut-down executor ends monitoring for good and
                // passes the error to ensureBucketMap callers.
                if (!RetryUtil.shouldRetry(e) || executor.isShutdown()) {
                    LOGGER.info("aborting cluster monitor on non-retryable exception", e);
                    bootstrapFailure = e;
                    bucketMapBootstrap.countDown();
                    closed = true;
                }
                if (closed) {
                    // we were closed; this exception is uninteresting
                    LOGGER.debug("ignoring exception {} processing pool stream as we have been closed",
                            String.valueOf(e));
                } else if (!Thread.interrupted() && !(e instanceof InterruptedException)) {
                    // attempt was already incremented before the sleep, so this logs the delay the
                    // next retry will use.
                    LOGGER.warn("failure processing pool stream; will retry after {} secs", delay.calculate(attempt.getValue()));
                } else {
                    LOGGER.info("interrupted during pool stream; will retry");
                }
            }
        }
        return null;
    }

    private ThrowingConsumer<CloseableHttpResponse> bootstrapClusterMonitor() {
        try {
            monitorThread = Thread.currentThread();
            Thread.currentThread().setName(String.valueOf(this));
            // Reads the response body interruptibly on the executor; each pool parsed from it goes
            // to dispatchUpdate.
            ThrowingConsumer<CloseableHttpResponse> handler = response -> HttpUtil.consumeStreamInterruptibly(response,
                    reader -> nsServerHelper.handlePoolStream(reader, this::dispatchUpdate), executor,
                    () -> this + " pool stream consumer");
            // update buckets when the pool changes
            subscribeToPoolStream(this::manageBuckets, 0);
            // reset attempt counter on each pool update
            subscribeToPoolStream(item -> attempt.setValue(0), 0);
            // retry if we don't get an update in a certain period of time
            Future<Void> initialUpdateWatchdog = executor.submit(() -> {
                Thread.currentThread().setName(monitorThread.getName() + " bootstrap watchdog");
                while (!closed && !Thread.currentThread().isInterrupted()) {
                    TimeUnit.SECONDS.sleep(15);
                    if (closed) {
                        break;
                    }
                    LOGGER.debug("initial pool update not received in 15s; interrupting to retry");
                    monitorThread.interrupt();
                }
                return null;
            });
            // One-shot subscriber: the first pool stops the watchdog and unsubscribes it. If a
            // pool is already known, subscribe delivers it at once, after onSubscribe has stored
            // the subscription.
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
            }, 0);
            return handler;
        } catch (Throwable e) {//NOSONAR
            LOGGER.info("shutting down cluster monitor on bootstrap failure", e);
            bootstrapFailure = e;
            close();
            return null;
        }
    }

    @Override
    public String toString() {
        return "Local cluster monitor";
    }

    protected void dispatchUpdate(Pool pool) {
        LOGGER.debug("got new pool {}", pool);
        // Stored before notifying, so a subscriber added during the notification still gets this
        // pool as its initial value.
        latestPool = pool;
        notifySubscribers(pool, poolSubscribers);
    }

    /**
     * Runs as a pool subscriber. A failure before any map exists releases the bootstrap waiters
     * with that error. The rethrown unchecked wrapper is caught and logged by notifySubscribers,
     * so the stream keeps going.
     */
    private void manageBuckets(Pool pool) {
        try {
            bucketsVersion = processPoolUpdate(pool);
        } catch (HyracksDataException e) {
            if (bucketMap == null) {
                // this is the initial bootstrapping attempt; return right away
                bootstrapFailure = e;
                bucketMapBootstrap.countDown();
            }
            throw new UncheckedExecutionException(e);
        }
    }

    private String processPoolUpdate(Pool pool) throws HyracksDataException {
        // The version is the "v" query parameter of the buckets URI; when it is missing, the
        // fallback equals the initial bucketsVersion.
        Optional<String> version = HttpUtil.extractQueryParameter(pool.getBuckets().getUri(), "v");
        String newVersion = version.orElse("<uninitialized>");
        Optional<List<Pool.BucketName>> bucketNamesOptional = pool.getBucketNames();
        final List<Pool.BucketName> bucketNames = bucketNamesOptional.orElse(null);
        // Once a map exists, a fetch happens only when hasBucketsUpdate reports a real change;
        // with no map yet, it always fetches.
        if (bucketMap != null && !hasBucketsUpdate(newVersion, bucketNames)) {
            return newVersion;
        }
        // fetch the new buckets
        Map<String, IClusterBucket> oldMap = bucketMap;
        // An explicit empty name list needs no fetch. A missing list (null) forces one.
        if (bucketNames != null && bucketNames.isEmpty()) {
            bucketMap = Collections.emptyMap();
        } else {
            List<IClusterBucket> buckets = fetchContent("/pools/default/buckets", NsServerHelper.BUCKET_LIST_TYPE);
            // Keyed by bucket name; Collectors.toMap throws IllegalStateException if two fetched
            // buckets share a name.
            bucketMap = Collections.unmodifiableMap(
                    buckets.stream().collect(Collectors.toMap(IKvBucket::getName, Function.identity())));
        }
        if (oldMap == null) {
            // Clears an error left by an earlier failed initial attempt, so ensureBucketMap
            // returns the map instead of throwing.
            bootstrapFailure = null;
            bucketMapBootstrap.countDown();
            LOGGER.info("bootstrapped buckets to {}", bucketMap.keySet());
        } else {
            LOGGER.info("updated buckets to {} (was {})", bucketMap.keySet(), oldMap.keySet());
        }
        notifySubscribers(bucketMap, bucketsSubscribers);
        return newVersion;
    }

    private boolean hasBucketsUpdate(String newVersion, List<Pool.BucketName> bucketNames) {
        // An unchanged version means no update, whatever bucket names the pool lists.
        if (bucketsVersion.equals(newVersion)) {
            return false;
        }
        // version changed, update buckets
        if (bucketNames == null) {
            LOGGER.debug("got updated buckets version (was {} now {}); (re-)fetching buckets", bucketsVersion,
                    newVersion);
            return true;
        }
        // have information on the buckets
        Set<Pair<String, String>> currentBuckets = bucketMap == null ? Collections.emptySet()
                : bucketMap.values().stream().map(bucket -> Pair.of(bucket.getName(), bucket.getUuid()))
                        .collect(Collectors.toSet());
        Set<Pair<String, String>> poolBuckets = bucketNames.stream()
                .map(bucketName -> Pair.of(bucketName.getName(), bucketName.getUuid())).collect(Collectors.toSet());
        if (!currentBuckets.equals(poolBuckets)) {
            LOGGER.debug("got updated bucket names (was: {} now: {}); updating buckets", currentBuckets, poolBuckets);
            return true;
        }
        // The version moved but the pairs match, so the fetch is skipped; the caller still records
        // the new version.
        LOGGER.debug("avoided buckets fetch on insignificant buckets version change (was {} now {})", bucketsVersion,
                newVersion);
        return false;
    }

    protected abstract <T> T fetchContent(String buckets, CollectionType type) throws HyracksDataException;

    protected abstract void executeStreaming(String defaultPoolApiStreaming,
            ThrowingConsumer<CloseableHttpResponse> handler) throws HyracksDataException;

    /**
     * Lower priority values are notified first.
     */
    public Flow.Subscription subscribeToPoolStream(PoolSubscriber subscriber, int priority) {
        return subscribe(new ComparableSubscriber<>(subscriber, priority), poolSubscribers,
                () -> Optional.ofNullable(latestPool), "poolSubscribers");
    }

    public Flow.Subscription subscribeToPoolStream(PoolSubscriber subscriber) {
        return subscribe(subscriber, poolSubscribers, () -> Optional.ofNullable(latestPool), "poolSubscribers");
    }

    public Flow.Subscription subscribeToBuckets(BucketsSubscriber subscriber) {
        return subscribe(subscriber, bucketsSubscribers, () -> Optional.ofNullable(bucketMap), "bucketsSubscribers");
    }

    private <T> Flow.Subscription subscribe(Flow.Subscriber<T> subscriber,
            SortedSet<ComparableSubscriber<T>> subscribers, Supplier<Optional<T>> initialValueSupplier,
            String subscribersName) {
        return subscribe(new ComparableSubscriber<>(subscriber, DEFAULT_SUBSCRIBER_PRIORITY), subscribers,
                initialValueSupplier, subscribersName);
    }

    /**
     * Shared path for all subscriptions: register, hand over the subscription, then replay the
     * current value if there is one.
     */
    private <T> Flow.Subscription subscribe(ComparableSubscriber<T> subscriber,
            SortedSet<ComparableSubscriber<T>> subscribers, Supplier<Optional<T>> initialValueSupplier,
            String subscribersName) {
        // When the add is rejected, the subscriber gets onError and the caller gets null instead
        // of a subscription.
        if (!subscribers.add(subscriber)) {
            subscriber.onError(new IllegalStateException("already subscribed"));
            return null;
        }
        LOGGER.debug("{} added to {}", subscriber, subscribersName);
        Flow.Subscription subscription = new Flow.Subscription() {
            @Override
            public void request(long n) {
            }

            @Override
            public void cancel() {
                // Removes the same wrapper instance that was added, so the identity-based ordering
                // finds it.
                subscribers.remove(subscriber);
            }
        };
        // Called before the initial value is replayed, so onNext can already cancel through the
        // stored subscription.
        subscriber.onSubscribe(subscription);

        Optional<T> initialValue = initialValueSupplier.get();
        if (initialValue.isPresent()) {
            LOGGER.debug("bootstrapping subscriber {} with initial value {}", subscriber, initialValue.get());
            subscriber.onNext(initialValue.get());
        }
        return subscription;
    }

    /**
     * Returns at once when a map exists. Otherwise it waits up to 60 s, and on timeout the
     * subclass hook decides what happens.
     */
    public Map<String, IClusterBucket> ensureBucketMap() throws HyracksDataException {
        if (bucketMap == null) {
            try {
                if (!bucketMapBootstrap.await(BOOTSTRAP_TIMEOUT_SECS, TimeUnit.SECONDS)) {
                    bucketMapBootstrapTimeout();
                }
            } catch (InterruptedException e) {
                LOGGER.warn("cluster buckets bootstrap interrupted");
                throw HyracksDataException.create(e);
            }
        }
        // Checked even when a map exists: a non-retryable stream error recorded after bootstrap
        // also makes this throw.
        if (bootstrapFailure != null) {
            throw HyracksDataException.create(bootstrapFailure);
        }
        // Reached after close, or after a timeout hook that returned without throwing.
        if (bucketMap == null) {
            throw HyracksDataException.create(new IllegalStateException("monitor closed"));
        }
        return bucketMap;
    }

    protected abstract void bucketMapBootstrapTimeout() throws HyracksDataException;

    private <T> void notifySubscribers(T item, Collection<? extends Flow.Subscriber<T>> subscribers) {
        // Iterates over an array snapshot, so subscribers can cancel during notification (as the
        // watchdog subscriber does) while later ones are still called.
        for (Flow.Subscriber<T> subscriber : subscribers.toArray(Flow.Subscriber[]::new)) {
            try {
                LOGGER.debug("notifying {} on {} update", subscriber, item);
                subscriber.onNext(item);
            } catch (UncheckedExecutionException e) {
                LOGGER.warn("ignoring subscriber failure processing item {} update", item, e.getCause());
            } catch (Exception e) {
                LOGGER.warn("ignoring subscriber failure processing item {} update", item, e);
            }
        }
    }

    /**
     * Wraps a subscriber with a priority so it can sit in the sorted sets; every signal is passed
     * straight to the wrapped subscriber.
     */
    private static class ComparableSubscriber<T> implements Flow.Subscriber<T>, Comparable<ComparableSubscriber<T>> {
        private final Flow.Subscriber<T> subscriber;
        private final int priority;

        public ComparableSubscriber(Flow.Subscriber<T> subscriber, int priority) {
            this.subscriber = subscriber;
            this.priority = priority;
        }

        @Override
        public void onSubscribe(Flow.Subscription subscription) {
            subscriber.onSubscribe(subscription);
        }

        @Override
        public void onNext(T item) {
            subscriber.onNext(item);
        }

        @Override
        public void onError(Throwable throwable) {
            subscriber.onError(throwable);
        }

        @Override
        public void onComplete() {
            subscriber.onComplete();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ComparableSubscriber<?> that = (ComparableSubscriber<?>) o;
            return priority == that.priority && subscriber.equals(that.subscriber);
        }

        @Override
        public int hashCode() {
            return Objects.hash(priority, subscriber);
        }

        @Override
        public int compareTo(ComparableSubscriber<T> o) {
            int compare = Integer.compare(priority, o.priority);
            // Ties are broken by identity hash so distinct wrappers with the same priority can
            // both stay in a TreeSet; their order among themselves is arbitrary.
            return compare != 0 ? compare : Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
        }

        @Override
        public String toString() {
            return "{" + "subscriber=" + subscriber + ", priority=" + priority + '}';
        }
    }
}
