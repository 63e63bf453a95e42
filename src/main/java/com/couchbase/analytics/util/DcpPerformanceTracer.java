/*
 * Traces flow control on DCP connections when the ingestion trace category is enabled. It keeps
 * two counters per ack handle: index 0 counts items queued and index 1 counts items consumed.
 * queued and consumed update them under the handle's lock. Every hundredth queued item emits a
 * queue snapshot. When the ack watermark is reached, a trace is emitted and the consumed items are
 * subtracted from the queued count.
 */
package com.couchbase.analytics.util;

import com.couchbase.client.dcp.DcpAckHandle;
import com.couchbase.client.dcp.conductor.DcpChannel;
import com.couchbase.client.dcp.transport.netty.DcpMessageHandler;
import com.couchbase.client.dcp.util.FlowControlCallback;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;

import org.apache.hyracks.util.trace.ITracer;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DcpPerformanceTracer implements FlowControlCallback, IDcpPerformanceTracer {
    /**
     * Sentinel returned when the cache cannot supply counters; callers compare by identity and
     * skip any counting against it.
     */
    private static final int[] INVALID = { -1, -1 };
    private static final int LOGGED_BATCH_SIZE = 100;
    private static final Logger LOGGER = LogManager.getLogger();

    private final ITracer tracer;
    private final long traceCategory;

    private final LoadingCache<DcpAckHandle, int[]> cache;

    private DcpPerformanceTracer(ITracer tracer, long category) {
        this.tracer = tracer;
        this.traceCategory = category;
        // Weak keys let entries go once a handle is otherwise unreachable, and Guava then matches
        // keys by identity rather than equals.
        cache = CacheBuilder.newBuilder().weakKeys().build(new CacheLoader<DcpAckHandle, int[]>() {
            @Override
            public int[] load(DcpAckHandle key) throws Exception {
                return new int[2];
            }
        });
    }

    public void bufferAckWaterMarkReached(DcpAckHandle handle, DcpChannel dcpChannel, int ackCounter, int ackWatermark) {
        // Locking on the handle keeps this read-and-reset atomic against concurrent queued and
        // consumed calls for the same handle.
        synchronized (handle) {
            int[] counters = counters(handle);
            tracer.instant("DCP-ACK-Watermark-Reached", traceCategory, ITracer.Scope.p,
                    "{\"items-queued\":" + counters[0] + ",\"items-consumed\":" + counters[1] + ",\"ack-counter\":"
                            + ackCounter + ",\"watermark\":" + ackWatermark + ",\"channel\":\""
                            + dcpChannel.getAddress().toString() + "\"}");
            updateCounters(counters);
        }
    }

    /**
     * Turns queued into the count still outstanding and restarts consumed at zero; for example,
     * 250 queued and 180 consumed become 70 and 0.
     */
    private void updateCounters(int[] counters) {
        if (counters == INVALID) {
            return;
        }
        counters[0] -= counters[1];
        counters[1] = 0;
    }

    private int[] counters(DcpAckHandle handle) {
        try {
            return cache.get(handle);
        } catch (ExecutionException e) {
            LOGGER.log(Level.WARN, "Failed getting counters from the cache", e);
            return INVALID;
        }
    }

    public void ackFlushedThroughNetwork(DcpAckHandle handle, DcpChannel dcpChannel) {
        tracer.instant("DCP-ACK-Flushed", traceCategory, ITracer.Scope.p,
                "{\"channel\":\"" + dcpChannel.getAddress().toString() + "\"}");
    }

    @Override
    public void queued(DcpAckHandle handle) {
        // The lookup happens outside the lock; only the increment and the snapshot are guarded.
        int[] counters = counters(handle);
        if (counters == INVALID) {
            return;
        }
        synchronized (handle) {
            counters[0]++;
            // Because the watermark reset lowers counters[0], snapshots follow every hundredth
            // value of the outstanding count, not every hundredth item ever queued.
            if (counters[0] % LOGGED_BATCH_SIZE == 0) {
                DcpChannel dcpChannel = ((DcpMessageHandler) handle).getDcpChannel();
                tracer.instant("DCP-Queue-View", traceCategory, ITracer.Scope.p,
                        "{\"channel\":\"" + dcpChannel.getAddress().toString() + "\"," + "\"items-queued\":"
                                + counters[0] + ",\"items-consumed\":" + counters[1] + "}");
            }
        }
    }

    @Override
    public void consumed(DcpAckHandle handle) {
        int[] counters = counters(handle);
        if (counters == INVALID) {
            return;
        }
        synchronized (handle) {
            counters[1]++;
        }
    }

    // returns a no-op tracer unless the ingestion trace category is enabled
    public static IDcpPerformanceTracer create(ITracer tracer) {
        long cat = tracer.getRegistry().get("Ingestion");
        if (!tracer.isEnabled(cat)) {
            return IDcpPerformanceTracer.NOOP;
        }
        return new DcpPerformanceTracer(tracer, cat);
    }

}
