/*
 * Keeps a live view of the cluster's default pool and its bucket map by reading a streaming pool
 * endpoint on an executor thread, sleeping with exponential back-off before each connection and
 * retrying until closed or a non-retryable failure. Each new pool update goes to pool subscribers
 * in priority order. One internal subscriber rebuilds the bucket map when the buckets version and
 * the bucket name/uuid set both change, then pushes the map to bucket subscribers. Callers of
 * ensureBucketMap block on a one-shot latch until the first map is built, a failure is recorded,
 * or the monitor closes.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.metadata.RetryUtil;
import com.couchbase.client.core.time.Delay;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.Closeable;
import java.io.Reader;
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
    /**
     * Upper bound on how long ensureBucketMap waits on the bootstrap latch before calling
     * bucketMapBootstrapTimeout.
     */
    protected static final long BOOTSTRAP_TIMEOUT_SECS = 60L;
    private static final long MAX_BACK_OFF_SECS = 120L;
    /**
     * Priority given to subscribers that do not pass one; the internal subscribers use 0, so they
     * sort ahead of these.
     */
    private static final int DEFAULT_SUBSCRIBER_PRIORITY = 100;

    protected final NsServerHelper nsServerHelper;
    protected final ExecutorService executor;
    protected Future<Void> future;
    /**
     * Released at most once in effect: on the first bucket map, on a recorded bootstrap failure,
     * or on close; later countDown calls do nothing.
     */
    protected final CountDownLatch bucketMapBootstrap = new CountDownLatch(1);
    /**
     * Null until the first successful processPoolUpdate, then replaced as a whole by a new
     * unmodifiable map, never mutated in place.
     */
    private volatile Map<String, IClusterBucket> bucketMap;
    private volatile Throwable bootstrapFailure;
    private final Delay delay = Delay.exponential(TimeUnit.SECONDS, MAX_BACK_OFF_SECS);
    /**
     * Index passed to delay before each stream attempt; an internal pool subscriber resets it to 0
     * on every update, so back-off only grows across attempts that deliver no pool.
     */
    private final MutableLong attempt = new MutableLong();
    /**
     * Both sets order by priority, then by identity hash; notifySubscribers iterates over an array
     * copy, so subscribing or cancelling during a notification does not disturb it.
     */
    private final SortedSet<ComparableSubscriber<Pool>> poolSubscribers =
            Collections.synchronizedSortedSet(new TreeSet<>());
    private final SortedSet<ComparableSubscriber<Map<String, IClusterBucket>>> bucketsSubscribers =
            Collections.synchronizedSortedSet(new TreeSet<>());
    /**
     * Last dispatched pool, used to drop repeated updates and to seed new pool subscribers.
     */
    private volatile Pool latestPool;
    private volatile boolean closed;
    protected volatile Thread monitorThread;
    private volatile Future<Object> bootstrapWatchdog;
    /**
     * Last "v" value seen on the buckets URI; starts equal to the fallback used when that
     * parameter is absent.
     */
    private String bucketsVersion = "<uninitialized>";

    protected ClusterMonitor(NsServerHelper nsServerHelper, ExecutorService executor) {
        this.nsServerHelper = nsServerHelper;
        this.executor = executor;
    }

    protected ClusterMonitor(IAnalyticsApplicationContext appCtx) {
        nsServerHelper = (NsServerHelper) appCtx.getNsServerHelper();
        executor = appCtx.getServiceContext().getControllerService().getExecutor();
    }

    protected void start() {
        // The returned future is what close cancels, so start must run before close.
        future = executor.submit(this::startMonitor);
    }

    @Override
    public void close() {
        LOGGER.info("Destroying {}...", this);
        closed = true;
        // Cancelling with interrupt wakes the monitor thread from its back-off sleep or the
        // blocking stream read.
        future.cancel(true);
        // Releases ensureBucketMap waiters; with no map and no recorded failure they get a
        // "monitor closed" error.
        bucketMapBootstrap.countDown();
    }

    protected Void startMonitor() {
        // A null handler means bootstrap failed and already called close, so the loop below does
        // not run.
        ThrowingConsumer<CloseableHttpResponse> handler = bootstrapClusterMonitor();
        while (!closed) {
            try {
                // Sleeps before every attempt, including the first; the value used is the
                // pre-increment attempt count.
                delay.unit().sleep(delay.calculate(attempt.getAndIncrement()));
                String defaultPoolApiStreaming = "/poolsStreaming/" + "default";
                executeStreaming(defaultPoolApiStreaming, handler);
            } catch (Throwable e) { // NOSONAR
                // Recording the failure and counting down before setting closed lets waiters in
                // ensureBucketMap see the cause rather than a bare "monitor closed".
                if (!RetryUtil.shouldRetry(e) || executor.isShutdown()) {
                    LOGGER.info("aborting cluster monitor on non-retryable exception or executor shutdown", e);
                    bootstrapFailure = e;
                    bucketMapBootstrap.countDown();
                    closed = true;
                }
                if (closed) {
                    LOGGER.debug("ignoring exception {} processing pool stream as we have been closed",
                            String.valueOf(e));
                } else if (Thread.interrupted() || e instanceof InterruptedException) {
                    LOGGER.info("interrupted during pool stream; will retry", e);
                } else {
                    // attempt has already been incremented, so this logs the delay the next
                    // iteration will sleep.
                    LOGGER.warn("failure processing pool stream; will retry after {} secs",
                            delay.calculate(attempt.getValue()), e);
                }
            }
        }
        // Once the loop ends the watchdog must stop, otherwise it would keep interrupting a thread
        // that has left this task.
        Future<Object> watchdog = bootstrapWatchdog;
        if (watchdog != null) {
            watchdog.cancel(true);
        }
        return null;
    }

    /**
     * Runs on the monitor thread once per startMonitor: registers three priority-0 pool
     * subscribers, starts the watchdog, and returns the stream handler, or null after closing on
     * failure.
     */
    private ThrowingConsumer<CloseableHttpResponse> bootstrapClusterMonitor() {
        try {
            monitorThread = Thread.currentThread();
            Thread.currentThread().setName(String.valueOf(this));
            // Each response is read on the executor; nsServerHelper parses the pool stream and
            // calls dispatchUpdate for every pool it reads.
            ThrowingConsumer<CloseableHttpResponse> handler = response -> HttpUtil.consumeStreamInterruptibly(response,
                    (Reader reader) -> nsServerHelper.handlePoolStream(reader, this::dispatchUpdate), executor,
                    () -> String.valueOf(this) + " pool stream consumer");
            // Same-priority subscribers order by identity hash, so these three internal
            // subscribers do not run in the order they are registered.
            subscribeToPoolStream(this::manageBuckets, 0);
            subscribeToPoolStream(p -> attempt.setValue(0L), 0);
            // Until cancelled, interrupts the monitor thread every 15 seconds, which aborts a
            // stream that has delivered no pool yet and makes startMonitor retry.
            final Future<Object> initialUpdateWatchdog = executor.submit(() -> {
                Thread.currentThread().setName(monitorThread.getName() + " bootstrap watchdog");
                while (!Thread.currentThread().isInterrupted()) {
                    // every 15 seconds, interrupt monitor thread to cause it to re-attempt if no initial pool
                    // update has been received
                    TimeUnit.SECONDS.sleep(15);
                    LOGGER.debug("initial pool update not received in 15s; interrupting to retry");
                    monitorThread.interrupt();
                }
                return null;
            });
            bootstrapWatchdog = initialUpdateWatchdog;
            // One-shot subscriber: the first pool stops the watchdog, and the subscriber removes
            // itself through its own subscription.
            subscribeToPoolStream(new PoolSubscriber() {
                private Flow.Subscription watchdogSubscription;

                @Override
                public void onNext(Pool item) {
                    LOGGER.debug("received initial pool update; cancelling bootstrap watchdog");
                    initialUpdateWatchdog.cancel(true);
                    // watchdogSubscription is already set here, because subscribe calls
                    // onSubscribe before any onNext.
                    watchdogSubscription.cancel();
                }

                @Override
                public void onSubscribe(Flow.Subscription subscription) {
                    this.watchdogSubscription = subscription;
                }
            }, 0);
            return handler;

        } catch (Throwable e) {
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

    /**
     * A pool equal to latestPool is dropped, so subscribers see only changed pools.
     */
    protected void dispatchUpdate(Pool pool) {
        if (pool.equals(latestPool)) {
            LOGGER.trace("ignoring insignificant pool update");
            return;
        }
        LOGGER.debug("got new pool {}", pool);
        latestPool = pool;
        notifySubscribers(pool, poolSubscribers);
    }

    /**
     * bucketsVersion changes only on success, so after a failure the same version is seen as new
     * on the next update and the rebuild is tried again.
     */
    private void manageBuckets(Pool pool) {
        try {
            bucketsVersion = processPoolUpdate(pool);
        } catch (HyracksDataException e) {
            // Before the first map exists, a fetch failure is recorded and waiters released; later
            // failures leave the old map in place.
            if (bucketMap == null) {
                // we're still bootstrapping; halt and notify waiters
                bootstrapFailure = e;
                bucketMapBootstrap.countDown();
            }
            // Rethrown unchecked so notifySubscribers logs the underlying cause.
            throw new UncheckedExecutionException(e);
        }
    }

    private String processPoolUpdate(Pool pool) throws HyracksDataException {
        Optional<String> version = HttpUtil.extractQueryParameter(pool.getBuckets().getUri(), "v");
        String newVersion = version.orElse("<uninitialized>");
        Optional<List<Pool.BucketName>> bucketNamesOptional = pool.getBucketNames();
        List<Pool.BucketName> bucketNames = bucketNamesOptional.orElse(null);
        // Rebuilds when there is no map yet or when hasBucketsUpdate reports a real change.
        if (bucketMap == null || hasBucketsUpdate(newVersion, bucketNames)) {
            Map<String, IClusterBucket> oldMap = bucketMap;
            // An empty name list yields an empty map with no fetch; an absent list (null) always
            // leads to a full fetch.
            if (bucketNames != null && bucketNames.isEmpty()) {
                bucketMap = Collections.emptyMap();
            } else {
                // Collectors.toMap throws IllegalStateException if two fetched buckets share a
                // name.
                List<IClusterBucket> buckets = fetchContent("/pools/default/buckets", NsServerHelper.BUCKET_LIST_TYPE);
                bucketMap = Collections
                        .unmodifiableMap(buckets.stream().collect(Collectors.toMap(IKvBucket::getName, b -> b)));
            }
            // The first map clears any failure recorded by an earlier attempt, so ensureBucketMap
            // can succeed after a failed start.
            if (oldMap == null) {
                bootstrapFailure = null;
                bucketMapBootstrap.countDown();
                LOGGER.info("bootstrapped buckets to {}", bucketMap.keySet());
            } else {
                LOGGER.info("updated buckets to {} (was {})", bucketMap.keySet(), oldMap.keySet());
            }
            notifySubscribers(bucketMap, bucketsSubscribers);
        }
        return newVersion;
    }

    /**
     * Example: with the map holding (a,u1), version 5 to 6 with pool names (a,u1) returns false
     * and skips the fetch; names (a,u1),(b,u2) return true; absent names with any version change
     * return true.
     */
    private boolean hasBucketsUpdate(String newVersion, List<Pool.BucketName> bucketNames) {
        if (bucketsVersion.equals(newVersion)) {
            return false;
        }
        if (bucketNames == null) {
            LOGGER.debug("got updated buckets version (was {} now {}); (re-)fetching buckets", bucketsVersion,
                    newVersion);
            return true;
        }
        Set<Pair<String, String>> currentBuckets = bucketMap == null ? Collections.emptySet()
                : bucketMap.values().stream().map(b -> Pair.of(b.getName(), b.getUuid())).collect(Collectors.toSet());
        Set<Pair<String, String>> poolBuckets = bucketNames.stream()
                .map(b -> Pair.of(b.getName(), b.getUuid()))
                .collect(Collectors.toSet());
        if (!currentBuckets.equals(poolBuckets)) {
            LOGGER.debug("got updated bucket names (was: {} now: {}); updating buckets", currentBuckets, poolBuckets);
            return true;
        }
        LOGGER.debug("avoided buckets fetch on insignificant buckets version change (was {} now {})",
                bucketsVersion, newVersion);
        return false;
    }

    /**
     * Used only with the bucket list path; a failure here propagates through manageBuckets.
     */
    protected abstract <T> T fetchContent(String path, CollectionType type) throws HyracksDataException;

    /**
     * Called once per loop iteration; any throwable it raises goes through the retry check in
     * startMonitor.
     */
    protected abstract void executeStreaming(String path, ThrowingConsumer<CloseableHttpResponse> handler)
            throws HyracksDataException;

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

    /**
     * If a map already exists it is delivered at once, before this method returns.
     */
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
     * If the set rejects the wrapper, the subscriber gets onError and null is returned instead of
     * a subscription.
     */
    private <T> Flow.Subscription subscribe(ComparableSubscriber<T> subscriber,
            SortedSet<ComparableSubscriber<T>> subscribers, Supplier<Optional<T>> initialValueSupplier,
            String subscribersName) {
        if (!subscribers.add(subscriber)) {
            subscriber.onError(new IllegalStateException("already subscribed"));
            return null;
        }
        LOGGER.debug("{} added to {}", subscriber, subscribersName);
        Flow.Subscription subscription = new Flow.Subscription() {
            @Override
            public void request(long n) {}
            @Override
            public void cancel() {
                subscribers.remove(subscriber);
            }
        };
        // onSubscribe precedes the replayed value so the subscriber holds its subscription before
        // its first onNext.
        subscriber.onSubscribe(subscription);
        Optional<T> initialValue = initialValueSupplier.get();
        if (initialValue.isPresent()) {
            LOGGER.debug("bootstrapping subscriber {} with initial value {}", subscriber, initialValue.get());
            subscriber.onNext(initialValue.get());
        }
        return subscription;
    }

    /**
     * Waits only while no map exists; after bootstrap it returns the current map with no blocking.
     */
    public Map<String, IClusterBucket> ensureBucketMap() throws HyracksDataException {
        if (bucketMap == null) {
            try {
                if (!bucketMapBootstrap.await(BOOTSTRAP_TIMEOUT_SECS, TimeUnit.SECONDS)) {
                    // If the timeout hook returns normally, the checks below still run and throw
                    // when no map exists.
                    bucketMapBootstrapTimeout();
                }
            } catch (InterruptedException e) {
                LOGGER.warn("cluster buckets bootstrap interrupted");
                throw HyracksDataException.create(e);
            }
        }
        // A recorded failure takes precedence over the null-map check, so callers see the real
        // cause.
        if (bootstrapFailure != null) {
            throw HyracksDataException.create(bootstrapFailure);
        }
        if (bucketMap == null) {
            throw HyracksDataException.create(new IllegalStateException("monitor closed"));
        }
        return bucketMap;
    }

    protected abstract void bucketMapBootstrapTimeout() throws HyracksDataException;

    @SuppressWarnings("unchecked")
    private <T> void notifySubscribers(T item, Collection<? extends Flow.Subscriber<T>> subscribers) {
        for (Flow.Subscriber<T> subscriber : subscribers.toArray(Flow.Subscriber[]::new)) {
            try {
                LOGGER.debug("notifying {} on {} update", subscriber, item.getClass().getSimpleName());
                subscriber.onNext(item);
            } catch (UncheckedExecutionException e) {
                LOGGER.warn("ignoring subscriber failure processing item {} update", item, e.getCause());
            } catch (Exception e) {
                LOGGER.warn("ignoring subscriber failure processing item {} update", item, e);
            }
        }
    }

    /**
     * Delegating wrapper that gives a subscriber a place in the sorted sets; cancel removes the
     * same wrapper instance that subscribe added.
     */
    private static class ComparableSubscriber<T> implements Flow.Subscriber<T>, Comparable<ComparableSubscriber<T>> {
        private final Flow.Subscriber<T> subscriber;
        private final int priority;

        public ComparableSubscriber(Flow.Subscriber<T> subscriber, int subscribeOrder) {
            this.subscriber = subscriber;
            this.priority = subscribeOrder;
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
            // The identity-hash tie-break gives distinct wrappers of equal priority an order; that
            // order is arbitrary, not the order of subscription.
            return compare != 0 ? compare : Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
        }

        @Override
        public String toString() {
            return "{subscriber=" + subscriber + ", priority=" + priority + '}';
        }
    }
}
