/*
 * Extends a Hyracks HTTP server so that requests whose Analytics-Priority header parses as a
 * negative number run on a separate fixed-size thread pool, while all other requests go to the
 * base executor. It also holds an optional address that its handler forwards unmatched requests
 * to, and it builds the Netty client bootstrap used for that forwarding. The constructor creates
 * the high-priority pool, and the pool is shut down after the base server stops.
 */
package com.couchbase.analytics.server;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;

import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.hyracks.http.api.IChannelClosedHandler;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.server.HttpRequestHandler;
import org.apache.hyracks.http.server.HttpServer;
import org.apache.hyracks.http.server.HttpServerConfig;
import org.apache.hyracks.http.server.HttpServerHandler;
import org.apache.hyracks.http.server.WebManager;

/**
 * Analytics servers support prioritized requests and a reverse proxy.
 *
 */
public class AnalyticsHttpServer extends HttpServer {

    private static final String PRIORITY_HEADER = "Analytics-Priority";
    private final InetSocketAddress proxyToAddress;
    private final ThreadPoolExecutor highPriorityExecutor;
    /**
     * Gives each high-priority thread a distinct name suffix, counting up from 0.
     */
    private final AtomicInteger highPriorityThreadId = new AtomicInteger();

    public AnalyticsHttpServer(WebManager webManager, int port, HttpServerConfig config,
            InetSocketAddress proxyToAddress) {
        this(webManager, port, config, proxyToAddress, null);
    }

    public AnalyticsHttpServer(WebManager webManager, int port, HttpServerConfig config,
            InetSocketAddress proxyToAddress, IChannelClosedHandler closeHandler) {
        super(webManager.getBosses(), webManager.getWorkers(), port, config, closeHandler);
        this.proxyToAddress = proxyToAddress;
        // The queue is bounded by the configured request queue size, so once it and every thread
        // are busy, the executor's default abort policy rejects new tasks with
        // RejectedExecutionException.
        LinkedBlockingQueue<Runnable> highPriorityWorkQueue = new LinkedBlockingQueue<>(config.getRequestQueueSize());
        // Core and maximum sizes are equal and keep-alive is zero, so the pool keeps a fixed
        // number of threads, sized to the configured thread count.
        highPriorityExecutor = new ThreadPoolExecutor(config.getThreadCount(), config.getThreadCount(), 0L,
                TimeUnit.MILLISECONDS, highPriorityWorkQueue,
                runnable -> new Thread(runnable,
                        "HighPriorityHttpExecutor(port:" + port + ")-" + highPriorityThreadId.getAndIncrement()));
    }

    protected HttpServerHandler<AnalyticsHttpServer> createHttpHandler(int chunkSize) {
        return new AnalyticsHttpServerHandler(this, chunkSize);
    }

    @Override
    public ThreadPoolExecutor getExecutor(HttpRequestHandler handler) {
        // A null handler, or a request without a negative priority, falls through to the normal
        // executor.
        if (handler != null && isHighPriorityRequest(handler.getRequest())) {
            return highPriorityExecutor;
        }
        return super.getExecutor(handler);
    }

    @Override
    protected void doStop() throws InterruptedException {
        try {
            super.doStop();
        } finally {
            // Shutdown sits in finally so the pool stops even if the base stop throws; queued
            // tasks still finish, but no new ones are accepted.
            highPriorityExecutor.shutdown();
        }
    }

    InetSocketAddress getProxyToAddress() {
        return proxyToAddress;
    }

    Bootstrap createProxyBootstrap() {
        Bootstrap b = new Bootstrap();
        b.group(getWorkerGroup());
        b.option(ChannelOption.WRITE_BUFFER_WATER_MARK, WRITE_BUFFER_WATER_MARK);
        // Auto-read is off, so the proxy channel reads only on explicit read() calls, which the
        // handler issues after each write to the client succeeds, giving back-pressure.
        b.option(ChannelOption.AUTO_READ, false);
        return b;
    }

    private static boolean isHighPriorityRequest(IServletRequest request) {
        String priorityValue = request.getHeader(PRIORITY_HEADER);
        // isParsable rejects null and non-numeric text, so a missing header means normal priority;
        // for example "-1" or "-0.5" is high priority, while "0" or "5" is normal.
        return NumberUtils.isParsable(priorityValue) && NumberUtils.toDouble(priorityValue) < 0;
    }
}
