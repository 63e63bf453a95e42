/*
 * Exports node-level JVM, operating-system and storage gauges in Prometheus text format. The
 * registry and its gauges are static, so all instances share them and samples persist between
 * requests. Each GET refreshes every gauge from its source: the memory, buffer-pool, thread, GC
 * and OS management beans, the IO counter, the dataset lifecycle manager, the virtual buffer cache
 * and a cached disk-usage value. It then writes the whole registry. Three gauges whose sources may
 * be unavailable are registered only after their first non-negative reading, and disk usage is
 * read through the cache manager entry the constructor sets up.
 */
package com.couchbase.analytics.servlet;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Gauge;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.PrintWriter;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.common.api.IDatasetLifecycleManager;
import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.storage.StorageIOStats;
import org.apache.hyracks.api.io.IIOManager;
import org.apache.hyracks.control.nc.io.profiling.IIOCounter;
import org.apache.hyracks.control.nc.io.profiling.IOCounterFactory;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.hyracks.storage.am.lsm.common.api.IVirtualBufferCache;
import org.apache.hyracks.util.cache.CacheManager;
import org.apache.hyracks.util.cache.CacheableValue;
import org.apache.hyracks.util.cache.TimeBasedCachePolicy;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LowCardinalityStatsApiServlet extends AbstractServlet {

    private static final Logger LOGGER = LogManager.getLogger();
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
    private static final String VBC_USED_PAGES = "cbas_virtual_buffer_cache_used_pages";
    private final static CollectorRegistry registry = new CollectorRegistry(false);
    private final static Gauge heapMemoryMetric = Gauge.build().help("Heap memory used in bytes").name(HEAP_USED)
            .register(registry);
    private final static Gauge directMemoryMetric =
            Gauge.build().help("Direct memory used in bytes").name(DIRECT_MEMORY_USED).register(registry);
    private final static Gauge threadsMetric =
            Gauge.build().help("Number of threads in use").name(THREAD_COUNT).register(registry);
    private final static Gauge gcCountMetric =
            Gauge.build().help("Total number of garbage collections").name(GC_COUNT).register(registry);
    private final static Gauge gcTimeMetric = Gauge.build()
            .help("Total time of garbage collections in milliseconds").name(GC_TIME).register(registry);
    private final static Gauge diskUsedMetric =
            Gauge.build().help("Total disk used in bytes").name(DISK_USED).register(registry);
    private final static Gauge pendingFlushesMetric = Gauge.build()
            .help("Total number of pending flush operations").name(PENDING_FLUSH).register(registry);
    private final static Gauge pendingMergesMetric = Gauge.build()
            .help("Total number of pending merge operations").name(PENDING_MERGE).register(registry);

    private final static Gauge vbcUsedPagesMetric = Gauge.build()
            .help("Total number of used memory pages in the virtual buffer cache")
            .name(VBC_USED_PAGES).register(registry);

    // registered lazily, only once the platform reports a non-negative value
    private static Gauge systemLoadAvgMetric, ioReadsMetric, ioWritesMetric;
    /**
     * Builders are kept so the gauge can be registered on demand. The Prometheus client rejects
     * registering the same metric name twice in one registry, which is why each registration below
     * is guarded by a null check on the field.
     */
    private final static Gauge.Builder systemLoadAvgMetricBuilder =
            Gauge.build().help("System work load").name(SYSTEM_LOAD_AVERAGE);
    private final static Gauge.Builder ioReadsMetricBuilder = Gauge.build().help("Total number of IO reads")
            .name(IO_READS);
    private final static Gauge.Builder ioWritesMetricBuilder = Gauge.build().help("Total number of IO writes")
            .name(IO_WRITES);

    private final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
    private final List<GarbageCollectorMXBean> gcMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
    private final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    private final OperatingSystemMXBean osMXBean = ManagementFactory.getOperatingSystemMXBean();
    /**
     * Its read and write totals are exported only once they are non-negative; see get.
     */
    private final IIOCounter ioCounter = IOCounterFactory.INSTANCE.getIOCounter();

    private final CacheManager cacheManager;
    private final IDatasetLifecycleManager dlcm;
    private final IVirtualBufferCache vbc;
    /**
     * The JVM's "direct" buffer pool, matched case-insensitively, or null when no such pool
     * exists. When it is null, the direct-memory gauge is never set.
     */
    private final BufferPoolMXBean directBufPool;

    public LowCardinalityStatsApiServlet(ConcurrentMap<String, Object> ctx, INcApplicationContext appCtx,
            String... paths) {
        super(ctx, paths);
        this.cacheManager = (CacheManager) appCtx.getCacheManager();
        this.dlcm = appCtx.getDatasetLifecycleManager();
        this.vbc = appCtx.getVirtualBufferCache();
        // Must follow the cacheManager assignment, because cacheDiskUsed registers the disk-usage
        // value with it.
        cacheDiskUsed(appCtx.getIoManager());
        List<BufferPoolMXBean> bufferPools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
        Optional<BufferPoolMXBean> optDirectPool =
                bufferPools.stream().filter(pool -> pool.getName().equalsIgnoreCase("direct")).findAny();
        directBufPool = optDirectPool.orElse(null);
    }

    @Override
    protected synchronized void get(IServletRequest request, IServletResponse response) {
        PrintWriter responseWriter = response.writer();

        try {
            MemoryUsage heapUsage = memoryMXBean.getHeapMemoryUsage();
            heapMemoryMetric.set(heapUsage.getUsed());
            if (directBufPool != null) {
                directMemoryMetric.set(directBufPool.getMemoryUsed());
            }

            // The platform bean returns a negative value when no load average is available. In
            // that case the gauge stays unregistered and absent from the output until a reading of
            // zero or more arrives. Once registered, it is set on every request.
            double loadAverage = osMXBean.getSystemLoadAverage();
            if (loadAverage >= 0 && systemLoadAvgMetric == null) {
                systemLoadAvgMetric = systemLoadAvgMetricBuilder.register(registry);
            }
            if (systemLoadAvgMetric != null) {
                systemLoadAvgMetric.set(loadAverage);
            }

            threadsMetric.set(threadMXBean.getThreadCount());
            // Reads the cached value stored under the same key by cacheDiskUsed instead of
            // computing total disk usage on every scrape.
            diskUsedMetric.set((Long) cacheManager.get(DISK_USED));
            // Counts and times are summed over all collectors; for example, 10 young and 2 old
            // collections give 12.
            gcCountMetric.set(gcMXBeans.stream().mapToLong(GarbageCollectorMXBean::getCollectionCount).sum());
            gcTimeMetric.set(gcMXBeans.stream().mapToLong(GarbageCollectorMXBean::getCollectionTime).sum());

            // Same lazy pattern as the load average: reads and writes each get their gauge at
            // their first non-negative value.
            long reads = ioCounter.getReads();
            if (reads >= 0 && ioReadsMetric == null) {
                ioReadsMetric = ioReadsMetricBuilder.register(registry);
            }
            if (ioReadsMetric != null) {
                ioReadsMetric.set(reads);
            }

            long writes = ioCounter.getWrites();
            if (writes >= 0 && ioWritesMetric == null) {
                ioWritesMetric = ioWritesMetricBuilder.register(registry);
            }
            if (ioWritesMetric != null) {
                ioWritesMetric.set(writes);
            }

            // Pending flush and merge counts come from a single snapshot of the datasets' IO
            // statistics.
            StorageIOStats datasetsIOStats = dlcm.getDatasetsIOStats();
            pendingFlushesMetric.set(datasetsIOStats.getPendingFlushes());
            pendingMergesMetric.set(datasetsIOStats.getPendingMerges());

            vbcUsedPagesMetric.set(vbc.getUsage());

            TextFormat.write004(responseWriter, registry.metricFamilySamples());
            response.setStatus(HttpResponseStatus.OK);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "exception thrown for " + request, e);
            response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
            responseWriter.write(e.toString());
        }
        responseWriter.flush();
    }

    private void cacheDiskUsed(IIOManager ioManager) {
        // Disk usage comes from the IO manager's total-disk-usage call and is held under a
        // five-second time-based policy, so frequent scrapes can reuse a recent value instead of
        // recomputing it each time.
        TimeBasedCachePolicy usedDiskCachePolicy = TimeBasedCachePolicy.of(5, TimeUnit.SECONDS);
        CacheableValue<Long> usedDisk = new CacheableValue<>(usedDiskCachePolicy, ioManager::getTotalDiskUsage);
        cacheManager.put(DISK_USED, usedDisk);
    }

}
