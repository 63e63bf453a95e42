/*
 * Serves a Prometheus text exposition of JVM, storage, HTTP and backup metrics, plus job,
 * client-request and link metrics on cluster-controller nodes. The constructor registers the
 * metrics in a private registry, sets the few values that never change, and leaves optional
 * metrics null when their source is unavailable. Each GET is serialized by synchronized and
 * samples current values. Gauges are set directly, while counters are moved up to cumulative
 * totals by incDelta, which increments by the difference from what the counter already holds. The
 * whole registry is then written out, and any exception during sampling is logged and answered
 * with 500.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.bootstrap.AnalyticsApplicationUtil;
import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.AnalyticsNCApplication;
import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;
import com.couchbase.analytics.bootstrap.IAnalyticsCcApplicationContext;
import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.control.AnalyticsDriver;
import com.couchbase.analytics.metadata.BucketEventsListener;
import com.couchbase.analytics.util.PrometheusUtils;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.DoubleSupplier;

import org.apache.asterix.active.ActivityState;
import org.apache.asterix.active.IActiveEntityEventsListener;
import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.api.IDatasetLifecycleManager;
import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.storage.StorageIOStats;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.api.io.IIOManager;
import org.apache.hyracks.control.cc.ClusterControllerService;
import org.apache.hyracks.control.cc.job.IJobManager;
import org.apache.hyracks.control.nc.io.profiling.IIOCounter;
import org.apache.hyracks.control.nc.io.profiling.IOCounterFactory;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.hyracks.http.server.HttpServer;
import org.apache.hyracks.storage.am.lsm.common.api.IVirtualBufferCache;
import org.apache.hyracks.util.cache.CacheManager;
import org.apache.hyracks.util.cache.CacheableValue;
import org.apache.hyracks.util.cache.TimeBasedCachePolicy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A low-cardinality stats API servlet.
 * Avoid adding metrics with high cardinality (such as per link metrics)
 **/
@SuppressWarnings("rawtypes")
public class LowCardinalityStatsApiServlet extends AbstractServlet {

    private static final Logger LOGGER = LogManager.getLogger();

    // NC metrics
    private static final String HEAP_MAX = "cbas_heap_memory_max_bytes";
    private static final String HEAP_COMMITTED = "cbas_heap_memory_committed_bytes";
    private static final String HEAP_USED = "cbas_heap_memory_used_bytes";
    private static final String DIRECT_MEMORY_USED = "cbas_direct_memory_used_bytes";
    private static final String SYSTEM_LOAD_AVERAGE = "cbas_system_load_average";
    private static final String THREAD_COUNT = "cbas_thread_count";
    private static final String GC_COUNT = "cbas_gc_count_total";
    // GC_TIME in milliseconds is deprecated in favour of seconds
    private static final String GC_TIME = "cbas_gc_time_seconds_total";
    @Deprecated
    private static final String GC_TIME_DEPRECATED = "cbas_gc_time_milliseconds_total";
    private static final String IO_READS = "cbas_io_reads_total";
    private static final String IO_WRITES = "cbas_io_writes_total";
    // DISK_USED_DEPRECATED is deprecated in favour of DISK_USED
    @Deprecated
    private static final String DISK_USED_DEPRECATED = "cbas_disk_used_bytes_total";
    private static final String DISK_USED = "cbas_disk_used_bytes";
    private static final String PENDING_FLUSH = "cbas_pending_flush_ops";
    private static final String PENDING_MERGE = "cbas_pending_merge_ops";
    private static final String PENDING_REPLICATE = "cbas_pending_replicate_ops";
    private static final String VBC_USED_PAGES = "cbas_virtual_buffer_cache_used_pages";

    // CC metrics
    private static final String PENDING_REQUESTS = "cbas_pending_requests";
    private static final String TOTAL_JOBS = "cbas_jobs_total";
    private static final String QUEUED_JOBS = "cbas_queued_jobs";
    private static final String RUNNING_JOBS = "cbas_running_jobs";
    private static final String ACTIVE_LINKS = "cbas_active_links";

    private static final String LINK_CONNECT_FAILED = "cbas_link_connect_failed_total";
    private static final String LINK_DISCONNECT_FAILED = "cbas_link_disconnect_failed_total";
    private static final String LINK_INVALID_CREDENTIALS = "cbas_link_invalid_credentials_total";

    private static final String TOTAL_REQUESTS = "cbas_requests_total";
    private static final String FAILED_REQUESTS = "cbas_requests_failed_total";

    private static final String HTTP_REQUESTS = "cbas_http_requests_total";
    private static final String HTTP_REQUESTS_FAILED = "cbas_http_requests_failed_total";
    private static final String HTTP_REQUESTS_TIMEOUT = "cbas_http_requests_timeout_total";
    private static final String SCAN_CONSISTENCY_TIMEOUT = "cbas_scan_consistency_timeout_total";
    private static final String QUEUED_HTTP_REQUESTS_SIZE = "cbas_queued_http_requests_size";

    private static final String DRIVER_BOOT_TIMESTAMP = "cbas_driver_boot_timestamp_seconds";
    private static final String DRIVER_UPTIME_TOTAL = "cbas_driver_uptime_seconds_total";

    private static final String TOTAL_BACKUP_REQUESTS = "cbas_backup_requests_total";
    private static final String BACKUP_REQUESTS_FAILED = "cbas_backup_requests_failed_total";

    /**
     * Metrics kept as fields are refreshed on every GET; the boot timestamp and heap max are set
     * once in the constructor and are reachable only through the registry.
     */
    private final Gauge heapMemoryCommittedMetric;
    private final Gauge heapMemoryUsedMetric;
    private final Gauge threadsMetric;
    private final Counter gcCountMetric;
    /**
     * Fed the same summed collection time as gcTimeMetric, but in raw milliseconds instead of
     * seconds.
     */
    private final Counter gcTimeMetricDeprecated;
    private final Counter gcTimeMetric;
    private final Gauge diskUsedMetric;
    private final Gauge pendingFlushesMetric;
    private final Gauge pendingMergesMetric;
    private final Gauge pendingReplicationMetric;
    private final Gauge vbcUsedPagesMetric;

    @Deprecated
    private final Gauge diskUsedMetricDeprecated;

    private final Counter driverUptimeMetric;

    private final Counter httpRequestsMetric;
    private final Counter httpRequestsFailedMetric;
    private final Counter httpRequestsTimeoutMetric;
    private final Counter scanConsistencyTimeoutMetric;
    private final Gauge queuedHttpRequestsSizeMetric;

    private final Counter backupRequestsMetric;
    private final Counter backupRequestFailedMetric;

    private final Gauge systemLoadAvgMetric;
    private final Counter ioReadsMetric;
    private final Counter ioWritesMetric;
    private final Gauge directMemoryMetric;
    private final Gauge pendingRequestsMetric;

    private final Counter totalJobsMetric;
    private final Gauge queuedJobsMetric;
    private final Gauge runningJobsMetric;
    private final Gauge activeLinksMetric;

    private final Counter totalRequestsMetric;
    private final Counter failedRequestsMetrics;

    private final Counter linkConnectFailedMetric;
    private final Counter linkDisconnectFailedMetric;
    private final Counter linkInvalidCredentialsMetric;

    /**
     * Holds every metric this servlet exposes; the response is built only from this registry, so a
     * metric not registered here is never emitted.
     */
    private final CollectorRegistry registry;

    private final MemoryMXBean memoryMXBean;
    private final List<GarbageCollectorMXBean> gcMXBeans;
    private final ThreadMXBean threadMXBean;
    private final OperatingSystemMXBean osMXBean;
    private final IIOCounter ioCounter;
    private final CacheManager cacheManager;
    private final IDatasetLifecycleManager dlcm;
    private final IVirtualBufferCache vbc;
    /**
     * Null when the platform reports no buffer pool named "direct"; directMemoryMetric is then
     * null too and is never sampled.
     */
    private final BufferPoolMXBean directBufPool;
    private final AnalyticsNcApplicationContext ncAppCtx;

    /**
     * Scratch set reused by getActiveLinks, cleared on each call; it is only touched from the
     * synchronized get, so concurrent scrapes cannot interleave on it.
     */
    private final Set<LinkFullyQualifiedName> activeLinks = new HashSet<>();

    /**
     * Reference point from System.nanoTime, a monotonic clock, from which updateUptime derives the
     * elapsed seconds since construction.
     */
    private final long startTimeNanos;

    public LowCardinalityStatsApiServlet(ConcurrentMap<String, Object> ctx, INcApplicationContext appCtx,
            String... paths) {
        super(ctx, paths);
        // A registry separate from the library's default one, so these metric names cannot collide
        // with metrics registered on the default registry elsewhere in the process.
        this.registry = new CollectorRegistry(false);
        this.memoryMXBean = ManagementFactory.getMemoryMXBean();
        this.gcMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
        this.threadMXBean = ManagementFactory.getThreadMXBean();
        this.osMXBean = ManagementFactory.getOperatingSystemMXBean();
        this.ioCounter = IOCounterFactory.INSTANCE.getIOCounter();
        // Must be assigned before cacheDiskUsed runs, because that method stores the disk-usage
        // provider into this cache manager.
        this.cacheManager = (CacheManager) appCtx.getCacheManager();
        this.dlcm = appCtx.getDatasetLifecycleManager();
        this.vbc = appCtx.getVirtualBufferCache();
        IIOManager ioManager = appCtx.getIoManager();
        // Registers the cached disk-usage provider under the DISK_USED key up front, because get
        // reads that key on every request and casts the result to long.
        cacheDiskUsed(ioManager);
        // mbeans
        List<BufferPoolMXBean> bufferPools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
        // Matching is case-insensitive and takes any pool named "direct"; an empty pool list or no
        // match leaves the Optional empty and the field null.
        Optional<BufferPoolMXBean> optDirectPool =
                bufferPools.stream().filter(pool -> pool.getName().equalsIgnoreCase("direct")).findAny();
        this.directBufPool = optDirectPool.orElse(null);
        // extract AnalyticsNcApplicationContext object
        this.ncAppCtx = (AnalyticsNcApplicationContext) appCtx;

        // register metrics

        Gauge driverBootTimestampMetric =
                Gauge.build().help("Driver boot timestamp in seconds since Unix epoch").name(DRIVER_BOOT_TIMESTAMP)
                        .register(registry);
        // Set once here and never updated by get.
        driverBootTimestampMetric.set(AnalyticsDriver.BOOT_TIMESTAMP);

        Gauge heapMemoryMaxMetric =
                Gauge.build().help("Heap memory max in bytes").name(HEAP_MAX).register(registry);
        // Heap max is likewise read once from the runtime and not refreshed per request, unlike
        // committed and used heap.
        heapMemoryMaxMetric.set(Runtime.getRuntime().maxMemory());

        this.heapMemoryCommittedMetric =
                Gauge.build().help("Heap memory committed in bytes").name(HEAP_COMMITTED).register(registry);
        this.heapMemoryUsedMetric =
                Gauge.build().help("Heap memory used in bytes").name(HEAP_USED).register(registry);
        this.threadsMetric =
                Gauge.build().help("Number of threads in use").name(THREAD_COUNT).register(registry);
        this.gcCountMetric = Counter.build()
                .help("Total number of garbage collections")
                .name(GC_COUNT).register(registry);
        this.gcTimeMetricDeprecated = Counter.build()
                .help("Total time of garbage collections in milliseconds")
                .name(GC_TIME_DEPRECATED).register(registry);
        this.gcTimeMetric = Counter.build()
                .help("Total time of garbage collections in seconds")
                .name(GC_TIME).register(registry);
        this.diskUsedMetric = Gauge.build().help("Total disk used in bytes").name(DISK_USED).register(registry);
        // DISK_USED_DEPRECATED is Deprecated in favour of DISK_USED
        this.diskUsedMetricDeprecated = Gauge.build().help("Disk used in bytes").name(DISK_USED_DEPRECATED).register(registry);
        this.pendingFlushesMetric =
                Gauge.build().help("Total number of pending flush operations").name(PENDING_FLUSH)
                        .register(registry);
        this.pendingMergesMetric =
                Gauge.build().help("Total number of pending merge operations").name(PENDING_MERGE)
                        .register(registry);
        this.pendingReplicationMetric =
                Gauge.build().help("Total number of pending replication operations").name(PENDING_REPLICATE)
                        .register(registry);
        this.vbcUsedPagesMetric =
                Gauge.build().help("Total number of used memory pages in the virtual buffer cache")
                        .name(VBC_USED_PAGES).register(registry);
        this.driverUptimeMetric = Counter.build()
                .help("Total driver uptime in seconds")
                .name(DRIVER_UPTIME_TOTAL).register(registry);

        this.httpRequestsMetric =
                Counter.build().help("Total number of received HTTP requests")
                        .name(HTTP_REQUESTS).register(registry);
        // Labelled by HTTP status code; updateHttpRequestsFailed passes each code as a label, so
        // every code gets its own child series.
        this.httpRequestsFailedMetric = Counter.build().help("Total number of failed HTTP requests")
                .name(HTTP_REQUESTS_FAILED).labelNames("code").register(registry);
        this.httpRequestsTimeoutMetric = Counter.build().help("Total number of timed out HTTP requests")
                .name(HTTP_REQUESTS_TIMEOUT).register(registry);
        this.scanConsistencyTimeoutMetric = Counter.build().help("Total number of scan consistency timeouts")
                .name(SCAN_CONSISTENCY_TIMEOUT).register(registry);
        this.queuedHttpRequestsSizeMetric =
                Gauge.build().help("Number of queued HTTP requests").name(QUEUED_HTTP_REQUESTS_SIZE)
                        .register(registry);

        this.backupRequestsMetric = Counter.build().help("Total number of backup requests")
                .name(TOTAL_BACKUP_REQUESTS).register(registry);
        this.backupRequestFailedMetric = Counter.build().help("Total number of failed backup requests")
                .name(BACKUP_REQUESTS_FAILED).register(registry);

        // getSystemLoadAverage returns a negative value when the load average is unavailable; the
        // gauge is registered only if a non-negative value is seen here, and this check is not
        // repeated later.
        this.systemLoadAvgMetric = osMXBean.getSystemLoadAverage() >= 0
                ? Gauge.build().help("System work load").name(SYSTEM_LOAD_AVERAGE).register(registry)
                : null;
        // Same rule for the IO counters: a negative count at construction leaves the metric null
        // and unregistered, and incDeltaIfDefined then skips it on every request.
        this.ioReadsMetric = ioCounter.getReads() >= 0
                ? Counter.build().help("Total number of IO reads").name(IO_READS).register(registry)
                : null;
        this.ioWritesMetric = ioCounter.getWrites() >= 0
                ? Counter.build().help("Total number of IO writes").name(IO_WRITES).register(registry)
                : null;
        this.directMemoryMetric = directBufPool != null
                ? Gauge.build().help("Direct memory used in bytes").name(DIRECT_MEMORY_USED).register(registry)
                : null;

        // Captured after the metrics are registered, so the uptime counter measures time since
        // this servlet was set up.
        this.startTimeNanos = System.nanoTime();


        // CC-only metrics are registered only when the driver runs as cluster controller;
        // otherwise every one of these fields is null, and get updates them only inside its
        // ccAppCtx != null branch.
        if (AnalyticsDriver.isCc()) {
            this.pendingRequestsMetric =
                    Gauge.build().help("Number of pending client requests").name(PENDING_REQUESTS).register(registry);
            this.totalJobsMetric =
                    Counter.build().help("Total number of jobs").name(TOTAL_JOBS).labelNames("result").register(registry);
            this.queuedJobsMetric =
                    Gauge.build().help("Number of queued jobs").name(QUEUED_JOBS).register(registry);
            this.runningJobsMetric =
                    Gauge.build().help("Number of running jobs").name(RUNNING_JOBS).register(registry);
            this.activeLinksMetric =
                    Gauge.build().help("Number of active links").name(ACTIVE_LINKS).register(registry);

            this.totalRequestsMetric =
                    Counter.build().help("Total number of received client requests").name(TOTAL_REQUESTS).register(registry);
            this.failedRequestsMetrics =
                    Counter.build().help("Total number of failed client requests").name(FAILED_REQUESTS).register(registry);
            this.linkConnectFailedMetric =
                    Counter.build().help("Total number of link connect failures").name(LINK_CONNECT_FAILED)
                            .labelNames("link", "code").register(registry);
            this.linkDisconnectFailedMetric = Counter.build().help("Total number of link disconnect failures")
                    .name(LINK_DISCONNECT_FAILED).labelNames("link", "code").register(registry);
            // Carries an extra "action" label, taken from the right side of the (code, action)
            // pairs in the link stats tracker.
            this.linkInvalidCredentialsMetric = Counter.build().help("Total number of link invalid credentials")
                    .name(LINK_INVALID_CREDENTIALS).labelNames("link", "code", "action").register(registry);
        } else {
            // NC-only
            this.pendingRequestsMetric = null;
            this.totalJobsMetric = null;
            this.queuedJobsMetric = null;
            this.runningJobsMetric = null;
            this.activeLinksMetric = null;
            this.totalRequestsMetric = null;
            this.failedRequestsMetrics = null;
            this.linkConnectFailedMetric = null;
            this.linkDisconnectFailedMetric = null;
            this.linkInvalidCredentialsMetric = null;
        }
    }

    @Override
    protected synchronized void get(IServletRequest request, IServletResponse response) throws IOException {
        try {
            MemoryUsage heapUsage = memoryMXBean.getHeapMemoryUsage();
            heapMemoryCommittedMetric.set(heapUsage.getCommitted());
            heapMemoryUsedMetric.set(heapUsage.getUsed());
            // The lambda dereferences directBufPool, which may be null, but it is only evaluated
            // when the gauge exists, and the gauge exists only when the pool was found.
            setIfDefined(directMemoryMetric, () -> directBufPool.getMemoryUsed());
            setIfDefined(systemLoadAvgMetric, osMXBean::getSystemLoadAverage);
            threadsMetric.set(threadMXBean.getThreadCount());
            // Reads the cached disk usage, which may be up to 5 seconds old; both disk gauges are
            // set from the same cache key.
            diskUsedMetric.set((long) cacheManager.get(DISK_USED));
            diskUsedMetricDeprecated.set((long) cacheManager.get(DISK_USED));
            // Sums the cumulative collection counts of all collectors; incDelta turns that total
            // into an increment on the monotonic counter.
            incDelta(gcCountMetric, gcMXBeans.stream().mapToLong(GarbageCollectorMXBean::getCollectionCount).sum());
            long gcTimeMilliseconds = gcMXBeans.stream().mapToLong(GarbageCollectorMXBean::getCollectionTime).sum();
            // The millisecond sum is divided by 1000d to get fractional seconds, e.g. 2500 ms
            // becomes 2.5.
            incDelta(gcTimeMetric, gcTimeMilliseconds / 1000d);
            incDelta(gcTimeMetricDeprecated, gcTimeMilliseconds);
            incDeltaIfDefined(ioReadsMetric, ioCounter::getReads);
            incDeltaIfDefined(ioWritesMetric, ioCounter::getWrites);
            // storage
            StorageIOStats datasetsIOStats = dlcm.getDatasetsIOStats();
            pendingFlushesMetric.set(datasetsIOStats.getPendingFlushes());
            pendingMergesMetric.set(datasetsIOStats.getPendingMerges());
            pendingReplicationMetric.set(datasetsIOStats.getPendingReplications());
            vbcUsedPagesMetric.set(vbc.getUsage());
            incDelta(httpRequestsMetric, getTotalNumberOfHttpRequests());
            queuedHttpRequestsSizeMetric.set(getQueuedHttpRequests());
            updateHttpRequestsFailed();
            updateUptime();
            incDelta(httpRequestsTimeoutMetric, getTimedOutRequests());
            incDelta(scanConsistencyTimeoutMetric, getScanConsistencyTimedOutRequests());

            incDelta(backupRequestsMetric, ncAppCtx.getBackupStatsTracker().getTotalBackupRequests());
            incDelta(backupRequestFailedMetric, ncAppCtx.getBackupStatsTracker().getTotalFailedBackupRequests());

            // Null when no CC runs embedded in this node, in which case every CC-only metric is
            // skipped.
            AnalyticsCcApplicationContext ccAppCtx = ncAppCtx.getEmbeddedCcApplicationContext();

            if (ccAppCtx != null) {
                pendingRequestsMetric.set(getPendingRequests(ccAppCtx));
                updateTotalJobs(ccAppCtx);
                queuedJobsMetric.set(getQueuedJobs(ccAppCtx));
                runningJobsMetric.set(getRunningJobs(ccAppCtx));
                activeLinksMetric.set(getActiveLinks(ccAppCtx));
                incDelta(totalRequestsMetric, getTotalNumberOfClientRequests(ccAppCtx));
                incDelta(failedRequestsMetrics, getTotalNumberOfFailedClientRequests(ccAppCtx));
                updateTotalNumberOfLinkConnectFailures(ccAppCtx);
                updateTotalNumberOfLinkDisconnectFailures(ccAppCtx);
                updateTotalLinkInvalidCredentials(ccAppCtx);
            }

            // The status is set only after all sampling has finished, so a failure while sampling
            // still falls through to the 500 response.
            response.setStatus(HttpResponseStatus.OK);
            PrintWriter writer = response.writer();
            PrometheusUtils.writeResult(writer, registry.metricFamilySamples());
        } catch (Exception e) {
            // Logs the request and the stack trace at info level before replying with an internal
            // server error.
            LOGGER.info("exception thrown for {}", request, e);
            sendError(response, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Sets a gauge only when it was registered; the supplier is not called otherwise, so it can
     * safely touch sources that are missing when the gauge is null.
     */
    private void setIfDefined(Gauge gauge, DoubleSupplier value) {
        if (gauge != null) {
            gauge.set(value.getAsDouble());
        }
    }

    /**
     * Moves a monotonic Prometheus counter to a cumulative total from elsewhere: delta = newValue
     * minus the counter's current value, then inc(delta). With a counter at 10 and a total of 15,
     * it adds 5. With labels, the same logic runs on the child series for that label set.
     */
    private void incDelta(Counter counter, double newValue, String... labels) {
        if (labels.length != 0) {
            Counter.Child child = counter.labels(labels);
            double prevValue = child.get();
            double delta = newValue - prevValue;
            // A smaller total than the counter holds, e.g. 3 against 10, cannot be expressed by
            // inc, which rejects negative amounts; the series is reset instead.
            if (delta < 0) {
                LOGGER.debug("unexpected negative delta for counter {}{}: counter value: {}; current value: {};"
                                + " delta: {}", getCounterName(counter), Arrays.toString(labels), prevValue, newValue,
                        delta);
                // do not assume the counter will never decrease/sum of values will never be smaller than current
                // as a workaround for such cases, remove the counter's value from the registry
                counter.remove(labels);
                // if newValue > 0 then re-initialize the counter
                if (newValue > 0) {
                    // Re-creates the child and brings it straight to the new total, so after a
                    // drop from 10 to 3 the series reads 3.
                    counter.labels(labels).inc(newValue);
                }
                return;
            }
            child.inc(delta);
        } else {
            // Unlabelled path: same delta rule applied to the counter's single unlabelled value.
            double prevValue = counter.get();
            double delta = newValue - prevValue;
            if (delta < 0) {
                LOGGER.debug("unexpected negative delta for counter {}: counter value: {}; current value: {}; delta:"
                        + " {}", getCounterName(counter), prevValue, newValue, delta);
                // do not assume the counter will never decrease/sum of values will never be smaller than current
                // as a workaround for such cases, clean up the registry and re-initialize the counter to newValue
                counter.clear();
                // if newValue > 0 then re-initialize the counter
                if (newValue > 0) {
                    counter.inc(newValue);
                }
                return;
            }
            counter.inc(delta);
        }
    }

    /**
     * Counter counterpart of setIfDefined: skips null counters without calling the supplier.
     */
    private void incDeltaIfDefined(Counter counter, DoubleSupplier value, String... labels) {
        if (counter != null) {
            incDelta(counter, value.getAsDouble(), labels);
        }
    }

    /**
     * Wraps ioManager::getTotalDiskUsage in a value governed by a 5-second time-based policy and
     * stores it in the cache manager, so frequent scrapes do not recompute disk usage on each
     * request.
     */
    private void cacheDiskUsed(IIOManager ioManager) {
        // caching disk used for 5 seconds
        TimeBasedCachePolicy usedDiskCachePolicy = TimeBasedCachePolicy.of(5, TimeUnit.SECONDS);
        CacheableValue<Long> usedDisk = new CacheableValue<>(usedDiskCachePolicy, ioManager::getTotalDiskUsage);
        cacheManager.put(DISK_USED, usedDisk);
    }

    private int getPendingRequests(AnalyticsCcApplicationContext ccAppCtx) {
        // Pending requests are counted as the size of the tracker's running-request collection.
        return ccAppCtx.getRequestTracker().getRunningRequests().size();
    }

    private void updateTotalJobs(IAnalyticsCcApplicationContext ccAppCtx) {
        // The controller service is cast to ClusterControllerService to reach its job manager;
        // getQueuedJobs and getRunningJobs use the same path.
        IJobManager jobManager = ((ClusterControllerService) ccAppCtx.getServiceContext().getControllerService()).getJobManager();
        long successful = jobManager.getSuccessfulJobs();
        long failed = jobManager.getTotalFailedJobs();
        long cancelled = jobManager.getTotalCancelledJobs();
        long rejected = jobManager.getTotalRejectedJobs();
        // Each outcome is a separate child of one counter. If the failed total goes from 4 to 6
        // between scrapes, only the "failed" child gains 2.
        incDelta(totalJobsMetric, successful, "successful");
        incDelta(totalJobsMetric, failed, "failed");
        incDelta(totalJobsMetric, cancelled, "cancelled");
        incDelta(totalJobsMetric, rejected, "rejected");
    }

    private int getQueuedJobs(AnalyticsCcApplicationContext ccAppCtx) {
        IJobManager jobManager = ((ClusterControllerService) ccAppCtx.getServiceContext().getControllerService()).getJobManager();
        // Queued jobs are the size of the pending-job collection.
        return jobManager.getPendingJobs().size();
    }

    private int getRunningJobs(AnalyticsCcApplicationContext ccAppCtx) {
        IJobManager jobManager = ((ClusterControllerService) ccAppCtx.getServiceContext().getControllerService()).getJobManager();
        return jobManager.getRunningJobsCount();
    }

    private int getActiveLinks(AnalyticsCcApplicationContext ccAppCtx) {
        ActiveNotificationHandler activeEventHandler =
                (ActiveNotificationHandler) ccAppCtx.getActiveNotificationHandler();
        Collection<IActiveEntityEventsListener> activeListeners = activeEventHandler.getEventListenersAsList();
        // Cleared first so links from a previous scrape do not carry over.
        activeLinks.clear();
        for (IActiveEntityEventsListener listener : activeListeners) {
            // Only bucket listeners contribute links; other kinds of active-entity listener are
            // ignored.
            if (listener instanceof BucketEventsListener) {
                BucketEventsListener bucketListener = (BucketEventsListener) listener;
                // Listeners in the STOPPED state are excluded; all other states count their links.
                if (bucketListener.getState() != ActivityState.STOPPED) {
                    activeLinks.addAll(bucketListener.getActiveLinks());
                }
            }
        }
        // The set removes duplicates, so a link reported by several listeners counts once.
        return activeLinks.size();
    }

    private long getTotalNumberOfClientRequests(AnalyticsCcApplicationContext ccAppCtx) {
        return ccAppCtx.getRequestTracker().getTotalNumberOfRequests();
    }

    private long getTotalNumberOfFailedClientRequests(AnalyticsCcApplicationContext ccAppCtx) {
        return ccAppCtx.getRequestTracker().getTotalNumberOfFailedRequests();
    }

    private long getTotalNumberOfHttpRequests() {
        return AnalyticsApplicationUtil.getHttpRequestCount();
    }

    private void updateHttpRequestsFailed() {
        // Called once per (code, count) pair pushed by the utility, with the code as the counter
        // label; count is the cumulative total for that code.
        AnalyticsApplicationUtil.pushInternalErrorCounts((code, count) -> incDelta(httpRequestsFailedMetric, count, String.valueOf(code)));
    }

    private int getQueuedHttpRequests() {
        // The application object is looked up in the servlet context map under this key and cast
        // to AnalyticsNCApplication to reach its web servers.
        List<HttpServer> servers = ((AnalyticsNCApplication) ctx().get("com.couchbase.analytics.APPLICATION"))
                .getWebManager().getServers();
        int queuedRequests = 0;
        for (HttpServer server : servers) {
            // Work-queue sizes are summed across all servers; an empty server list yields 0.
            queuedRequests += server.getWorkQueueSize();
        }
        return queuedRequests;
    }

    private long getTimedOutRequests() {
        return ncAppCtx.getRequestResultStatusTracker().getTotalTimedOutRequests();
    }

    private long getScanConsistencyTimedOutRequests() {
        return ncAppCtx.getRequestResultStatusTracker().getTotalScanConsistencyTimedOutRequests();
    }

    private void updateTotalNumberOfLinkConnectFailures(IAnalyticsCcApplicationContext appCtx) {
        Map<LinkFullyQualifiedName, Map<Integer, AtomicLong>> map =
                appCtx.getLinkStatsTracker().getTotalLinkConnectFailed();
        // Connect and disconnect failures share one update routine and differ only in their source
        // map and target counter.
        updateTotalNumberOfLinkConnectDisconnectFailures(linkConnectFailedMetric, map);
    }

    private void updateTotalNumberOfLinkDisconnectFailures(IAnalyticsCcApplicationContext appCtx) {
        Map<LinkFullyQualifiedName, Map<Integer, AtomicLong>> map =
                appCtx.getLinkStatsTracker().getTotalLinkDisconnectFailed();
        updateTotalNumberOfLinkConnectDisconnectFailures(linkDisconnectFailedMetric, map);
    }

    private void updateTotalLinkInvalidCredentials(IAnalyticsCcApplicationContext appCtx) {
        Map<LinkFullyQualifiedName, Map<Pair<Integer, String>, AtomicLong>> map =
                appCtx.getLinkStatsTracker().getTotalLinkInvalidCredentialsFailure();
        doUpdateTotalLinkInvalidCredentials(linkInvalidCredentialsMetric, map);
    }

    private void updateTotalNumberOfLinkConnectDisconnectFailures(Counter metric,
            Map<LinkFullyQualifiedName, Map<Integer, AtomicLong>> stats) {
        for (Map.Entry<LinkFullyQualifiedName, Map<Integer, AtomicLong>> entry : stats.entrySet()) {
            // In this map the inner key is just the integer code; each (link, code) pair becomes
            // one labelled series holding the AtomicLong's current total.
            entry.getValue().forEach((errorCodeAndAction, counter) -> {
                long value = counter.get();
                // Links are labelled by display name, so two links with the same display name
                // would feed the same series.
                String link = entry.getKey().getDisplayName();
                String error = String.valueOf(errorCodeAndAction);
                incDelta(metric, value, link, error);
            });
        }
    }

    private void doUpdateTotalLinkInvalidCredentials(Counter metric,
            Map<LinkFullyQualifiedName, Map<Pair<Integer, String>, AtomicLong>> stats) {
        for (Map.Entry<LinkFullyQualifiedName, Map<Pair<Integer, String>, AtomicLong>> entry : stats.entrySet()) {
            entry.getValue().forEach((errorCodeAndAction, counter) -> {
                long value = counter.get();
                String link = entry.getKey().getDisplayName();
                // The pair's left side is the numeric code and its right side is the action,
                // giving the labels link, code and action in the order they were registered.
                String error = String.valueOf(errorCodeAndAction.getLeft());
                String action = errorCodeAndAction.getRight();
                incDelta(metric, value, link, error, action);
            });
        }
    }

    private static String getCounterName(Counter counter) {
        // Used only for debug logging: takes the name of the first described family, or falls back
        // to the counter's toString when describe returns nothing.
        List<Collector.MetricFamilySamples> metricFamilySamples = counter.describe();
        if (!metricFamilySamples.isEmpty()) {
            return metricFamilySamples.get(0).name;
        }
        return counter.toString();
    }

    private void updateUptime() {
        // Whole seconds since construction, truncated: 90.7 s elapsed gives 90. incDelta then
        // raises the counter to that value.
        long totalUptime = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startTimeNanos);
        incDelta(driverUptimeMetric, totalUptime);
    }
}
