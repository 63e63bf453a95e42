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

/**
 * Abstract base class for monitors that stream {@link Pool} information from ns_server.
 * <p>
 * {@code ClusterMonitor} connects to the {@code poolsStreaming} endpoint to track and distribute changes in the
 * pool state. It retrieves the set of buckets and keeps an in-memory bucket map for ongoing access. It also offers
 * a pool-update subscription API for other components to consume.
 *
 * <h2>Pool Streaming Lifecycle</h2>
 * <ol>
 * <li>{@link #start()} submits the cluster monitor task to the executor.</li>
 * <li>{@link #bootstrapClusterMonitor()} subscribes the bucket manager to pool updates and starts a watchdog that
 * interrupts the monitor thread until the initial pool update is received.</li>
 * <li>{@link #executeStreaming(String, ThrowingConsumer)} starts the HTTP stream from the
 * {@code poolsStreaming} endpoint.</li>
 * <li>Each streamed pool is passed through {@link #dispatchUpdate(Pool)}, which ignores updates equal to the
 * latest pool and distributes the others to pool subscribers.</li>
 * <li>{@link #manageBuckets(Pool)} processes bucket changes, refreshing the bucket map and notifying
 * {@link BucketsSubscriber} subscribers.</li>
 * <li>On non-retryable errors, executor shutdown or {@link #close()}, streaming terminates and bucket
 * bootstrap waiters are released.</li>
 * </ol>
 *
 * <h2>Recovery and Backoff</h2>
 * <p>
 * The monitor tracks reconnection attempts with exponential backoff up to a maximum interval of
 * {@value #MAX_BACK_OFF_SECS} seconds, governed by {@link #delay} and {@link #attempt}. The attempt counter is
 * reset on every pool update.
 * </p>
 * <p>
 * Non-retryable exceptions and executor shutdown terminate the monitor, recording the exception. All other
 * exceptions are retried with backoff unless the monitor has been explicitly closed.
 * </p>
 *
 * <h2>Coordination</h2>
 * <p>
 * The {@link #bucketMap} holds an unmodifiable snapshot. Callers that require bucket data use
 * {@link #ensureBucketMap()}, which waits until the initial map is available, the bootstrap fails, or the monitor
 * is closed.
 * </p>
 */
public abstract class ClusterMonitor implements Closeable {

    protected static final Logger LOGGER = LogManager.getLogger();
    protected static final long BOOTSTRAP_TIMEOUT_SECS = 60L;
    private static final long MAX_BACK_OFF_SECS = 120L;
    private static final int DEFAULT_SUBSCRIBER_PRIORITY = 100;
    protected final NsServerHelper nsServerHelper;
    protected final ExecutorService executor;
    protected Future<Void> future;
    /**
     * Null until the first bucket map is published. After that it is only ever replaced by a new
     * unmodifiable map and never edited in place, so a map a reader holds does not change
     * underneath it.
     */
    private volatile Map<String, IClusterBucket> bucketMap;
    private volatile Throwable bootstrapFailure;
    /**
     * Released by the first bucket map, by a recorded bootstrap failure, or by close(), whichever
     * comes first. Later countDown calls have no effect.
     */
    protected final CountDownLatch bucketMapBootstrap = new CountDownLatch(1);
    private final Delay delay = Delay.exponential(TimeUnit.SECONDS, MAX_BACK_OFF_SECS);
    private final MutableLong attempt = new MutableLong();
    /**
     * Ordered by priority, so lower priority values are notified first.
     */
    private final SortedSet<ComparableSubscriber<Pool>> poolSubscribers = Collections
            .synchronizedSortedSet(new TreeSet<>());
    private final SortedSet<ComparableSubscriber<Map<String, IClusterBucket>>> bucketsSubscribers = Collections
            .synchronizedSortedSet(new TreeSet<>());
    private volatile Pool latestPool;
    private volatile boolean closed;
    protected volatile Thread monitorThread;
    /**
     * Matches the fallback in processPoolUpdate, so a buckets URI without a "v" parameter compares
     * equal to this starting value.
     */
    private String bucketsVersion = "<uninitialized>";

    /**
     * @param nsServerHelper helper for processing ns_server responses
     * @param executor       the executor service for async operations
     */
    protected ClusterMonitor(NsServerHelper nsServerHelper, ExecutorService executor) {
        this.nsServerHelper = nsServerHelper;
        this.executor = executor;
    }

    protected ClusterMonitor(IAnalyticsApplicationContext appCtx) {
        this.nsServerHelper = (NsServerHelper) appCtx.getNsServerHelper();
        this.executor = appCtx.getServiceContext().getControllerService().getExecutor();
    }

    protected void start() {
        this.future = executor.submit(this::startMonitor);
    }

    @Override
    public void close() {
        LOGGER.info("Destroying {}...", this);
        // Set before cancelling so that startMonitor treats the exception from the interrupt as a
        // close and does not retry. The countDown then wakes ensureBucketMap waiters, which find
        // no map and report the monitor closed.
        closed = true;
        future.cancel(true);
        bucketMapBootstrap.countDown();
    }

    protected Void startMonitor() {
        // since we queue up waiting for initial callback, and we e.g. retry on any internal exceptions, we
        // may get trapped in this method even when we call close(). We need to recognize that
        // the monitor was closed, and bail out
        ThrowingConsumer<CloseableHttpResponse> handler = bootstrapClusterMonitor();
        // If bootstrapClusterMonitor failed, it has already called close(), so this loop never
        // runs with its null handler.
        while (!closed) {
            try {
                // Sleeps before every connection attempt, including the first. The delay grows
                // with attempt up to MAX_BACK_OFF_SECS and falls back once a pool update resets
                // attempt to zero.
                delay.unit().sleep(delay.calculate(attempt.getAndIncrement()));
                String defaultPoolApiStreaming = "/poolsStreaming/default";
                executeStreaming(defaultPoolApiStreaming, handler);
            } catch (Throwable e) { // NOSONAR
                // Only these cases end the loop. The recorded failure is what ensureBucketMap
                // rethrows to its callers.
                if (!RetryUtil.shouldRetry(e) || executor.isShutdown()) {
                    LOGGER.info("aborting cluster monitor on non-retryable exception or executor shutdown", e);
                    bootstrapFailure = e;
                    bucketMapBootstrap.countDown();
                    closed = true;
                }
                // exceptions get thrown as a part of interrupting from a close and in all normal operational errors,
                // so we need to re-check whether we've been closed before ignoring or bubbling up the exception
                // we never want to get spurious uncaught exceptions logged by the executor when we are closed
                if (closed) {
                    LOGGER.debug("ignoring exception {} processing pool stream as we have been closed",
                            String.valueOf(e));
                } else if (!Thread.interrupted() && !(e instanceof InterruptedException)) {
                    LOGGER.warn("failure processing pool stream; will retry after {} secs",
                            delay.calculate(attempt.longValue()), e);
                } else {
                    LOGGER.info("interrupted during pool stream; will retry", e);
                }
            }
        }
        return null;
    }

    private ThrowingConsumer<CloseableHttpResponse> bootstrapClusterMonitor() {
        try {
            monitorThread = Thread.currentThread();
            Thread.currentThread().setName(String.valueOf(this));
            ThrowingConsumer<CloseableHttpResponse> handler =
                    response -> HttpUtil.consumeStreamInterruptibly(response,
                            (Reader reader) -> nsServerHelper.handlePoolStream(reader, this::dispatchUpdate),
                            executor, () -> String.valueOf(ClusterMonitor.this) + " pool stream consumer");
            // manage buckets first
            subscribeToPoolStream(this::manageBuckets, 0);
            // reset the back-off on every received pool update
            subscribeToPoolStream(item -> attempt.setValue(0L), 0);
            // guard against not getting a pool update via the stream
            Future initialUpdateWatchdog = executor.submit(() -> {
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
            // Acts at most once: on the first update it stops the watchdog and unsubscribes
            // itself. This relies on subscribe calling onSubscribe before any onNext, so
            // watchdogSubscription is already set.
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
                    this.watchdogSubscription = subscription;
                }
            }, 0);
            return handler;
        } catch (Throwable e) { // NOSONAR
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
        // The first update always passes because latestPool starts null. Equal pools are dropped
        // before any subscriber sees them, including the backoff reset.
        if (pool.equals(latestPool)) {
            LOGGER.debug("ignoring insignificant pool update");
            return;
        }
        LOGGER.debug("got new pool {}", pool);
        latestPool = pool;
        notifySubscribers(pool, poolSubscribers);
    }

    /**
     * bucketsVersion only advances when processing succeeds, so a failed fetch is retried on the
     * next differing pool update.
     */
    private void manageBuckets(Pool pool) {
        try {
            bucketsVersion = processPoolUpdate(pool);
        } catch (HyracksDataException e) {
            // if we fail to bootstrap the buckets, fail all waiters
            if (bucketMap == null) {
                bootstrapFailure = e;
                bucketMapBootstrap.countDown();
            }
            // Rethrown unchecked so notifySubscribers logs the cause. A map that was already
            // published stays in place.
            throw new UncheckedExecutionException(e);
        }
    }

    private String processPoolUpdate(Pool pool) throws HyracksDataException {
        // For example, a buckets URI ending in "?v=42" gives version "42". Without a "v" parameter
        // the version is "<uninitialized>".
        Optional<String> version = HttpUtil.extractQueryParameter(pool.getBuckets().getUri(), "v");
        String newVersion = version.orElse("<uninitialized>");
        Optional<List<Pool.BucketName>> bucketNamesOptional = pool.getBucketNames();
        List<Pool.BucketName> bucketNames = bucketNamesOptional.orElse(null);
        // With no map yet, the map is always built, whatever the version.
        if (bucketMap != null && !hasBucketsUpdate(newVersion, bucketNames)) {
            return newVersion;
        }
        Map<String, IClusterBucket> oldMap = bucketMap;
        // An empty name list means there are no buckets, so the fetch is skipped. Absent names
        // (null) say nothing either way, so the full list is fetched.
        if (bucketNames != null && bucketNames.isEmpty()) {
            bucketMap = Collections.emptyMap();
        } else {
            List<IClusterBucket> buckets =
                    (List<IClusterBucket>) fetchContent("/pools/default/buckets", NsServerHelper.BUCKET_LIST_TYPE);
            // toMap throws IllegalStateException if two buckets share a name, and in that case the
            // field keeps its previous map.
            bucketMap = Collections.unmodifiableMap(
                    buckets.stream().collect(Collectors.toMap(IKvBucket::getName, Function.identity())));
        }
        // Only the first published map releases bootstrap waiters.
        if (oldMap == null) {
            bootstrapFailure = null;
            bucketMapBootstrap.countDown();
            LOGGER.info("bootstrapped buckets to {}", bucketMap.keySet());
        } else {
            LOGGER.info("updated buckets to {} (was {})", bucketMap.keySet(), oldMap.keySet());
        }
        // Runs after the field is replaced, so ensureBucketMap already returns at least this map
        // when a subscriber is notified.
        notifySubscribers(bucketMap, bucketsSubscribers);
        return newVersion;
    }

    /**
     * Compares (name, uuid) pairs, so a bucket dropped and recreated under the same name counts as
     * a change.
     */
    private boolean hasBucketsUpdate(String newVersion, List<Pool.BucketName> bucketNames) {
        if (bucketsVersion.equals(newVersion)) {
            // no change to buckets URI
            return false;
        } else if (bucketNames == null) {
            // got a new buckets URI; no bucket names; fetch the buckets to see if any change
            LOGGER.debug("got updated buckets version (was {} now {}); (re-)fetching buckets", bucketsVersion,
                    newVersion);
            return true;
        } else {
            // got a new buckets URI and bucket names collection; compare it to the existing bucket map
            Set<Pair<String, String>> currentBuckets = bucketMap == null ? Collections.emptySet()
                    : bucketMap.values().stream().map(b -> Pair.of(b.getName(), b.getUuid()))
                            .collect(Collectors.toSet());
            Set<Pair<String, String>> poolBuckets = bucketNames.stream()
                    .map(b -> Pair.of(b.getName(), b.getUuid())).collect(Collectors.toSet());
            if (!currentBuckets.equals(poolBuckets)) {
                // the set of bucket names has changed; update the bucket map
                LOGGER.debug("got updated bucket names (was: {} now: {}); updating buckets", currentBuckets,
                        poolBuckets);
                return true;
            } else {
                // buckets URI has changed but set of (bucket name, bucket uuid) tuples hasn't changed
                // ignore the change as insignificant
                LOGGER.debug("avoided buckets fetch on insignificant buckets version change (was {} now {})",
                        bucketsVersion, newVersion);
                return false;
            }
        }
    }

    protected abstract <T> T fetchContent(String uri, CollectionType type) throws HyracksDataException;

    protected abstract void executeStreaming(String uri, ThrowingConsumer<CloseableHttpResponse> responseConsumer)
            throws HyracksDataException;

    /**
     * If a pool has already been seen, the new subscriber is handed the latest one during this
     * call.
     */
    public Flow.Subscription subscribeToPoolStream(PoolSubscriber subscriber, int priority) {
        return subscribe(new ComparableSubscriber<>(subscriber, priority), poolSubscribers,
                () -> Optional.ofNullable(latestPool), "poolSubscribers");
    }

    public Flow.Subscription subscribeToPoolStream(PoolSubscriber subscriber) {
        return subscribeToPoolStream(subscriber, DEFAULT_SUBSCRIBER_PRIORITY);
    }

    public Flow.Subscription subscribeToBuckets(BucketsSubscriber subscriber) {
        // Uses the default priority. The current map, if one exists, is delivered during this
        // call.
        return subscribe(subscriber, bucketsSubscribers, () -> Optional.ofNullable(bucketMap), "bucketsSubscribers");
    }

    private <T> Flow.Subscription subscribe(Flow.Subscriber<T> subscriber, SortedSet<ComparableSubscriber<T>> subscribers,
            Supplier<Optional<T>> initialValueSupplier, String subscribersName) {
        return subscribe(new ComparableSubscriber<>(subscriber, DEFAULT_SUBSCRIBER_PRIORITY), subscribers,
                initialValueSupplier, subscribersName);
    }

    private <T> Flow.Subscription subscribe(ComparableSubscriber<T> subscriber,
            SortedSet<ComparableSubscriber<T>> subscribers, Supplier<Optional<T>> initialValueSupplier,
            String subscribersName) {
        // On rejection the subscriber gets onError and the caller gets null instead of a
        // subscription.
        if (!subscribers.add(subscriber)) {
            subscriber.onError(new IllegalStateException("already subscribed"));
            return null;
        }
        LOGGER.debug("{} added to {}", subscriber, subscribersName);
        Flow.Subscription subscription = new Flow.Subscription() {
            @Override
            public void request(long n) {
                // demand is not tracked; every update is pushed to the subscriber
            }

            @Override
            public void cancel() {
                subscribers.remove(subscriber);
            }
        };
        // onSubscribe comes before the initial value, so a subscriber can cancel from within its
        // first onNext.
        subscriber.onSubscribe(subscription);
        Optional<T> initialValue = initialValueSupplier.get();
        if (initialValue.isPresent()) {
            LOGGER.debug("bootstrapping subscriber {} with initial value {}", subscriber, initialValue.get());
            subscriber.onNext(initialValue.get());
        }
        return subscription;
    }

    /**
     * Returns the local bucket map, blocking if necessary until cluster bucket information has been loaded, or the
     * bucket manager has been shut down.
     *
     * @return map of name -> bucket
     */
    public Map<String, IClusterBucket> ensureBucketMap() throws HyracksDataException {
        // Fast path once a map exists. Otherwise waits up to BOOTSTRAP_TIMEOUT_SECS.
        if (bucketMap == null) {
            try {
                if (!bucketMapBootstrap.await(ClusterMonitor.BOOTSTRAP_TIMEOUT_SECS, TimeUnit.SECONDS)) {
                    // If this returns without throwing, the checks below still run and report a
                    // missing map as closed.
                    bucketMapBootstrapTimeout();
                }
            } catch (InterruptedException e) {
                LOGGER.warn("cluster buckets bootstrap interrupted");
                throw HyracksDataException.create(e);
            }
        }
        // A recorded failure is thrown even when a map was published earlier, for example after an
        // executor shutdown.
        if (bootstrapFailure != null) {
            throw HyracksDataException.create(bootstrapFailure);
        }
        // Reached when close() released the latch with no map and no failure.
        if (bucketMap == null) {
            throw HyracksDataException.create(new IllegalStateException("monitor closed"));
        }
        return bucketMap;
    }

    protected abstract void bucketMapBootstrapTimeout() throws HyracksDataException;

    private <T> void notifySubscribers(T item, Collection<? extends Flow.Subscriber<T>> subscribers) {
        // Iterates over a copied array so subscribers can cancel, and thereby remove themselves
        // from the set, during notification.
        for (Flow.Subscriber<T> subscriber : subscribers.toArray(Flow.Subscriber[]::new)) {
            try {
                LOGGER.debug("notifying {} on {} update", subscriber, item);
                subscriber.onNext(item);
            } catch (UncheckedExecutionException e) {
                LOGGER.warn("ignoring subscriber failure processing item {} update", item, e.getCause());
            } catch (Exception e) { // NOSONAR -- notifying subscribers is best-effort
                LOGGER.warn("ignoring subscriber failure processing item {} update", item, e);
            }
        }
    }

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
            // Lower priority values sort first. Ties are broken on the wrappers' identity hash
            // codes, so the order among equal priorities is arbitrary.
            int compare = Integer.compare(priority, o.priority);
            return compare != 0 ? compare
                    : Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
        }

        @Override
        public String toString() {
            return "{" + "subscriber=" + subscriber + ", priority=" + priority + '}';
        }
    }
}
