/*
 * Publishes JVM, storage and, when an embedded cluster controller context is present, request, job
 * and link statistics as a Prometheus text scrape. The constructor builds a private registry and
 * registers every gauge once, leaving out a gauge whose source gives a negative reading at startup
 * and leaving out the controller-only metrics unless AnalyticsDriver.isCc() holds. Each GET
 * refreshes the registered gauges from their sources and then writes the whole registry. Disk
 * usage is read through a cache entry that the constructor registers and that is recomputed at
 * most every five seconds. get is synchronized, so overlapping scrapes never interleave their
 * gauge updates or their use of the shared activeLinks set.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;
import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.control.AnalyticsDriver;
import com.couchbase.analytics.metadata.BucketEventsListener;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.IOException;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.active.ActivityState;
import org.apache.asterix.active.IActiveEntityEventsListener;
import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.api.IDatasetLifecycleManager;
import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.storage.StorageIOStats;
import org.apache.hyracks.api.io.IIOManager;
import org.apache.hyracks.control.cc.ClusterControllerService;
import org.apache.hyracks.control.cc.job.IJobManager;
import org.apache.hyracks.control.nc.io.profiling.IIOCounter;
import org.apache.hyracks.control.nc.io.profiling.IOCounterFactory;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.hyracks.storage.am.lsm.common.api.IVirtualBufferCache;
import org.apache.hyracks.util.cache.CacheManager;
import org.apache.hyracks.util.cache.CacheableValue;
import org.apache.hyracks.util.cache.TimeBasedCachePolicy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LowCardinalityStatsApiServlet extends AbstractServlet {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Exported metric names; DISK_USED is also the key under which the disk-usage value is stored
     * in the cache manager.
     */
    private static final String HEAP_MAX = "cbas_heap_memory_max_bytes";
    private static final String HEAP_COMMITTED = "cbas_heap_memory_committed_bytes";
    private static final String HEAP_USED = "cbas_heap_memory_used_bytes";
    private static final String DIRECT_MEMORY_USED = "cbas_direct_memory_used_bytes";
    private static final String SYSTEM_LOAD_AVERAGE = "cbas_system_load_average";
    private static final String THREAD_COUNT = "cbas_thread_count";
    private static final String GC_COUNT = "cbas_gc_count_total";
    private static final String GC_TIME = "cbas_gc_time_milliseconds_total";
    private static final String IO_READS = "cbas_io_reads_total";
    private static final String IO_WRITES = "cbas_io_writes_total";
    private static final String DISK_USED = "cbas_disk_used_bytes_total";
    private static final String PENDING_FLUSH = "cbas_pending_flush_ops";
    private static final String PENDING_MERGE = "cbas_pending_merge_ops";
    private static final String PENDING_REPLICATE = "cbas_pending_replicate_ops";
    private static final String VBC_USED_PAGES = "cbas_virtual_buffer_cache_used_pages";
    private static final String PENDING_REQUESTS = "cbas_pending_requests";
    private static final String QUEUED_JOBS = "cbas_queued_jobs";
    private static final String RUNNING_JOBS = "cbas_running_jobs";
    private static final String ACTIVE_LINKS = "cbas_active_links";
    private static final String TOTAL_REQUESTS = "cbas_requests_total";

    /**
     * A registry of its own, separate from the library's default registry, so a scrape writes only
     * the metrics registered in this constructor.
     */
    private final CollectorRegistry registry;
    private final Gauge heapMemoryCommittedMetric;
    private final Gauge heapMemoryUsedMetric;
    private final Gauge directMemoryMetric;
    private final Gauge threadsMetric;
    private final Gauge gcCountMetric;
    private final Gauge gcTimeMetric;
    private final Gauge diskUsedMetric;
    private final Gauge pendingFlushesMetric;
    private final Gauge pendingMergesMetric;
    private final Gauge pendingReplicationMetric;
    private final Gauge vbcUsedPagesMetric;

    private final MemoryMXBean memoryMXBean;
    private final List<GarbageCollectorMXBean> gcMXBeans;
    private final ThreadMXBean threadMXBean;
    private final OperatingSystemMXBean osMXBean;
    private final IIOCounter ioCounter;
    private final CacheManager cacheManager;
    private final IDatasetLifecycleManager dlcm;
    private final IVirtualBufferCache vbc;
    /**
     * Null when the platform reports no buffer pool named "direct"; the direct-memory gauge is
     * then never updated and keeps its initial zero.
     */
    private final BufferPoolMXBean directBufPool;
    private final AnalyticsNcApplicationContext ncAppCtx;

    /**
     * A gauge in this group is null when its metric was not registered, either because its source
     * was unavailable at startup or because this node is not the controller; get null-checks each
     * one or relies on the embedded controller context check.
     */
    private final Gauge systemLoadAvgMetric;
    private final Gauge ioReadsMetric;
    private final Gauge ioWritesMetric;
    private final Gauge pendingRequestsMetric;
    private final Gauge queuedJobsMetric;
    private final Gauge runningJobsMetric;
    private final Gauge activeLinksMetric;
    /**
     * A Counter can only go up, so get moves it forward by the difference to the tracker's running
     * total instead of setting it.
     */
    private final Counter totalRequests;

    /**
     * Scratch set reused by getActiveLinks and cleared on each call; it is only safe to share
     * because get is synchronized.
     */
    private final Set<LinkFullyQualifiedName> activeLinks = new HashSet<>();

    public LowCardinalityStatsApiServlet(ConcurrentMap<String, Object> ctx, INcApplicationContext appCtx,
            String... paths) {
        super(ctx, paths);
        memoryMXBean = ManagementFactory.getMemoryMXBean();
        gcMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
        threadMXBean = ManagementFactory.getThreadMXBean();
        osMXBean = ManagementFactory.getOperatingSystemMXBean();
        ioCounter = IOCounterFactory.INSTANCE.getIOCounter();
        cacheManager = (CacheManager) appCtx.getCacheManager();
        dlcm = appCtx.getDatasetLifecycleManager();
        vbc = appCtx.getVirtualBufferCache();
        // Must run after cacheManager is assigned, and it registers the DISK_USED entry that get
        // later reads; without it the lookup in get would have nothing under that key.
        cacheDiskUsed(appCtx.getIoManager());
        List<BufferPoolMXBean> bufferPools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
        // The pool name is matched without regard to case, and any one match is taken.
        Optional<BufferPoolMXBean> optDirectPool = bufferPools.stream()
                .filter(pool -> pool.getName().equalsIgnoreCase("direct")).findAny();
        directBufPool = optDirectPool.orElse(null);
        ncAppCtx = (AnalyticsNcApplicationContext) appCtx;

        registry = new CollectorRegistry(false);
        final Gauge heapMemoryMaxMetric = Gauge.build().help("Heap memory max in bytes").name(HEAP_MAX)
                .register(registry);
        // Set once, since the maximum heap does not change while the JVM runs; get never refreshes
        // it.
        heapMemoryMaxMetric.set(Runtime.getRuntime().maxMemory());

        heapMemoryCommittedMetric = Gauge.build().help("Heap memory committed in bytes").name(HEAP_COMMITTED)
                .register(registry);
        heapMemoryUsedMetric = Gauge.build().help("Heap memory used in bytes").name(HEAP_USED).register(registry);
        directMemoryMetric = Gauge.build().help("Direct memory used in bytes").name(DIRECT_MEMORY_USED)
                .register(registry);
        // getSystemLoadAverage returns a negative value when the platform cannot supply a load
        // average, so the gauge is then never registered and never appears in the output.
        systemLoadAvgMetric = osMXBean.getSystemLoadAverage() >= 0
                ? Gauge.build().help("System work load").name(SYSTEM_LOAD_AVERAGE).register(registry)
                : null;
        threadsMetric = Gauge.build().help("Number of threads in use").name(THREAD_COUNT).register(registry);
        gcCountMetric = Gauge.build().help("Total number of garbage collections").name(GC_COUNT).register(registry);
        gcTimeMetric = Gauge.build().help("Total time of garbage collections in milliseconds").name(GC_TIME)
                .register(registry);
        // Same rule for the IO counter: a negative read or write count at construction leaves that
        // gauge null and unregistered for the servlet's lifetime, even if later readings become
        // valid.
        ioReadsMetric = ioCounter.getReads() >= 0
                ? Gauge.build().help("Total number of IO reads").name(IO_READS).register(registry)
                : null;
        ioWritesMetric = ioCounter.getWrites() >= 0
                ? Gauge.build().help("Total number of IO writes").name(IO_WRITES).register(registry)
                : null;
        diskUsedMetric = Gauge.build().help("Total disk used in bytes").name(DISK_USED).register(registry);
        pendingFlushesMetric = Gauge.build().help("Total number of pending flush operations").name(PENDING_FLUSH)
                .register(registry);
        pendingMergesMetric = Gauge.build().help("Total number of pending merge operations").name(PENDING_MERGE)
                .register(registry);
        pendingReplicationMetric = Gauge.build().help("Total number of pending replication operations")
                .name(PENDING_REPLICATE).register(registry);
        vbcUsedPagesMetric = Gauge.build().help("Total number of used memory pages in the virtual buffer cache")
                .name(VBC_USED_PAGES).register(registry);
        // Controller-only metrics, decided once at construction; on other nodes these fields stay
        // null.
        if (AnalyticsDriver.isCc()) {
            pendingRequestsMetric = Gauge.build().help("Number of pending requests").name(PENDING_REQUESTS)
                    .register(registry);
            queuedJobsMetric = Gauge.build().help("Number of queued jobs").name(QUEUED_JOBS).register(registry);
            runningJobsMetric = Gauge.build().help("Number of running jobs").name(RUNNING_JOBS).register(registry);
            activeLinksMetric = Gauge.build().help("Number of active links").name(ACTIVE_LINKS).register(registry);
            totalRequests =
                    Counter.build().help("Total number of received requests").name(TOTAL_REQUESTS).register(registry);
        } else {
            pendingRequestsMetric = null;
            queuedJobsMetric = null;
            runningJobsMetric = null;
            activeLinksMetric = null;
            totalRequests = null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected synchronized void get(IServletRequest request, IServletResponse response) throws IOException {
        try {
            final MemoryUsage heapUsage = memoryMXBean.getHeapMemoryUsage();
            heapMemoryCommittedMetric.set(heapUsage.getCommitted());
            heapMemoryUsedMetric.set(heapUsage.getUsed());
            if (directBufPool != null) {
                directMemoryMetric.set(directBufPool.getMemoryUsed());
            }

            if (systemLoadAvgMetric != null) {
                final double loadAverage = osMXBean.getSystemLoadAverage();
                systemLoadAvgMetric.set(loadAverage);
            }

            threadsMetric.set(threadMXBean.getThreadCount());
            // The cached value may be up to five seconds old; when it has expired, the cache
            // recomputes it by calling the IO manager's total disk usage. The cast assumes the
            // entry holds a Long, as cacheDiskUsed puts it.
            diskUsedMetric.set((Long) cacheManager.get(DISK_USED));
            // Counts and times are summed over every garbage collector the JVM reports, for
            // example a young and an old collector with 120 and 8 collections give 128.
            gcCountMetric.set(gcMXBeans.stream().mapToLong(mx -> mx.getCollectionCount()).sum());
            gcTimeMetric.set(gcMXBeans.stream().mapToLong(mx -> mx.getCollectionTime()).sum());

            if (ioReadsMetric != null) {
                final long reads = ioCounter.getReads();
                ioReadsMetric.set(reads);
            }

            if (ioWritesMetric != null) {
                final long writes = ioCounter.getWrites();
                ioWritesMetric.set(writes);
            }

            // One snapshot feeds all three pending-operation gauges, so they come from the same
            // call.
            final StorageIOStats datasetsIOStats = dlcm.getDatasetsIOStats();
            pendingFlushesMetric.set(datasetsIOStats.getPendingFlushes());
            pendingMergesMetric.set(datasetsIOStats.getPendingMerges());
            pendingReplicationMetric.set(datasetsIOStats.getPendingReplications());
            vbcUsedPagesMetric.set(vbc.getUsage());

            // Controller metrics are filled only when this node hosts an embedded controller
            // context; otherwise they are left out of this refresh.
            final AnalyticsCcApplicationContext ccAppCtx = ncAppCtx.getEmbeddedCcApplicationContext();
            if (ccAppCtx != null) {
                pendingRequestsMetric.set(getPendingRequests(ccAppCtx));
                queuedJobsMetric.set(getQueuedJobs(ccAppCtx));
                runningJobsMetric.set(getRunningJobs(ccAppCtx));
                activeLinksMetric.set(getActiveLinks(ccAppCtx));
                // Example: counter at 40 and tracker total at 55 gives inc(15), leaving the
                // counter at 55. The Prometheus client rejects a negative increment, so if the
                // tracker total dropped below the counter, this would throw and the scrape would
                // answer 500.
                totalRequests.inc(getTotalNumberOfRequests(ccAppCtx) - totalRequests.get());
            }
            response.setStatus(HttpResponseStatus.OK);
            // Writes every registered family in the Prometheus 0.0.4 text format; the status is
            // set before the body is written.
            TextFormat.write004(response.writer(), registry.metricFamilySamples());
        } catch (Exception e) {
            // Any failure while gathering or writing is logged at info level together with the
            // request, and the client gets a 500 with no metrics.
            LOGGER.info("exception thrown for {}", request, e);
            sendError(response, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        }
    }

    private void cacheDiskUsed(IIOManager ioManager) {
        // Keeps the disk-usage figure for five seconds, so frequent scrapes do not each trigger a
        // full disk-usage computation.
        TimeBasedCachePolicy usedDiskCachePolicy = TimeBasedCachePolicy.of(5, TimeUnit.SECONDS);
        CacheableValue<Long> usedDisk = new CacheableValue<>(usedDiskCachePolicy, ioManager::getTotalDiskUsage);
        cacheManager.put(DISK_USED, usedDisk);
    }

    private int getPendingRequests(AnalyticsCcApplicationContext ccAppCtx) {
        // Reported as pending requests, this is the size of the tracker's running-requests
        // collection at the moment of the scrape.
        return ccAppCtx.getRequestTracker().getRunningRequests().size();
    }

    private int getQueuedJobs(AnalyticsCcApplicationContext ccAppCtx) {
        // Reaches the job manager through the controller service, which is cast to
        // ClusterControllerService; queued jobs are those in the job manager's pending collection.
        IJobManager jobManager = ((ClusterControllerService) ccAppCtx.getServiceContext().getControllerService())
                .getJobManager();
        return jobManager.getPendingJobs().size();
    }

    private int getRunningJobs(AnalyticsCcApplicationContext ccAppCtx) {
        // Uses the job manager's own running-job count rather than sizing a collection.
        IJobManager jobManager = ((ClusterControllerService) ccAppCtx.getServiceContext().getControllerService())
                .getJobManager();
        return jobManager.getRunningJobsCount();
    }

    private int getActiveLinks(AnalyticsCcApplicationContext ccAppCtx) {
        // Counts distinct links across all bucket event listeners that are not STOPPED; listeners
        // of other types are ignored. The set removes duplicates, so if two listeners both report
        // link A and one also reports link B, the result is 2.
        final ActiveNotificationHandler activeEventHandler =
                (ActiveNotificationHandler) ccAppCtx.getActiveNotificationHandler();
        Collection<IActiveEntityEventsListener> activeListeners = activeEventHandler.getEventListenersAsList();
        activeLinks.clear();
        for (IActiveEntityEventsListener listener : activeListeners) {
            if (listener instanceof BucketEventsListener) {
                BucketEventsListener bucketListener = (BucketEventsListener) listener;
                if (bucketListener.getState() != ActivityState.STOPPED) {
                    activeLinks.addAll(bucketListener.getActiveLinks());
                }
            }
        }
        return activeLinks.size();
    }

    /**
     * A cumulative count taken from the request tracker; get turns it into a counter increment.
     */
    private long getTotalNumberOfRequests(AnalyticsCcApplicationContext ccAppCtx) {
        return ccAppCtx.getRequestTracker().getTotalNumberOfRequests();
    }
}
