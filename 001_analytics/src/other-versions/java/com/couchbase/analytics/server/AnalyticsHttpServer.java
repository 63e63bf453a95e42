/*
 * Wraps the base HTTP server so that some requests run on a separate, fixed-size thread pool and
 * carry proxy and TLS settings. The handler factory installs AnalyticsHttpServerHandler, and
 * getExecutor later picks a pool for each request: stats, diagnostics and backup URIs, and
 * requests whose Analytics-Priority header is a negative integer, go to the high-priority pool
 * when it exists. The package-private getters and createProxyBootstrap expose proxy settings and a
 * client bootstrap on the shared worker group. configure must run before getSslContext returns
 * anything other than null, and doStop shuts the extra pool down.
 */
package com.couchbase.analytics.server;

import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.config.TlsConfig;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;
import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.SupportedCipherSuiteFilter;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.hyracks.http.api.IChannelClosedHandler;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.server.HttpRequestHandler;
import org.apache.hyracks.http.server.HttpServer;
import org.apache.hyracks.http.server.HttpServerConfig;
import org.apache.hyracks.http.server.HttpServerHandler;
import org.apache.hyracks.http.server.WebManager;

/**
 * A wrapper of the {@link HttpServer} with priority requests support and proxy specific information.
 */
public class AnalyticsHttpServer extends HttpServer {

    /**
     * Request header read by isHighPriorityRequest; only a parsable negative integer value marks a
     * request as high priority.
     */
    private static final String PRIORITY_HEADER = "Analytics-Priority";
    private final InetSocketAddress proxyToAddress;
    private final ThreadPoolExecutor highPriorityExecutor;
    /**
     * Counter for high-priority thread names; getAndIncrement gives each new thread the next
     * suffix, starting at 0.
     */
    private final AtomicInteger highPriorityThreadId = new AtomicInteger();
    /**
     * When false, configure builds no SSL context and getSslContext keeps returning null.
     */
    private final boolean encryptedCluster;
    private final boolean supportsPriorityRequests;
    private final Predicate<String> proxyUriAcceptor;
    private final InetSocketAddress proxyServiceAddress;
    /**
     * Volatile so that a context built by configure on one thread is visible to the threads that
     * later call getSslContext.
     */
    private volatile SslContext sslContext;
    /**
     * Protected and not final, unlike the other fields, so a subclass can replace the helper after
     * construction.
     */
    protected INsServerHelper nsServerHelper;

    public AnalyticsHttpServer(WebManager webManager, List<InetSocketAddress> addresses, HttpServerConfig config,
            InetSocketAddress proxyToAddress, Predicate<String> proxyUriAcceptor, boolean encryptedCluster,
            boolean supportsPriorityRequests, INsServerHelper nsServerHelper, InetSocketAddress proxyServiceAddress) {
        // Delegates to the full list constructor with a null close handler.
        this(webManager, addresses, config, proxyToAddress, proxyUriAcceptor, null, encryptedCluster,
                supportsPriorityRequests, nsServerHelper, proxyServiceAddress);
    }

    public AnalyticsHttpServer(WebManager webManager, InetSocketAddress address, HttpServerConfig config,
            InetSocketAddress proxyToAddress, Predicate<String> proxyUriAcceptor, IChannelClosedHandler closeHandler,
            boolean encryptedCluster, boolean supportsPriorityRequests, INsServerHelper nsServerHelper,
            InetSocketAddress proxyServiceAddress) {
        // Wraps the single address in an immutable one-element list and delegates to the full
        // constructor.
        this(webManager, Collections.singletonList(address), config, proxyToAddress, proxyUriAcceptor, closeHandler,
                encryptedCluster, supportsPriorityRequests, nsServerHelper, proxyServiceAddress);
    }

    public AnalyticsHttpServer(WebManager webManager, List<InetSocketAddress> addresses, HttpServerConfig config,
            InetSocketAddress proxyToAddress, Predicate<String> proxyUriAcceptor, IChannelClosedHandler closeHandler,
            boolean encryptedCluster, boolean supportsPriorityRequests, INsServerHelper nsServerHelper,
            InetSocketAddress proxyServiceAddress) {
        super(webManager.getBosses(), webManager.getWorkers(), addresses, config, closeHandler);
        this.proxyToAddress = proxyToAddress;
        this.proxyServiceAddress = proxyServiceAddress;
        this.proxyUriAcceptor = proxyUriAcceptor;
        this.encryptedCluster = encryptedCluster;
        this.supportsPriorityRequests = supportsPriorityRequests;
        this.nsServerHelper = nsServerHelper;
        // The extra pool exists only when priority requests are supported; otherwise the field
        // stays null and every request uses the base executor.
        if (supportsPriorityRequests) {
            // Bounded by the configured request queue size, so the high-priority pool holds at
            // most that many waiting tasks.
            LinkedBlockingQueue<Runnable> highPriorityWorkQueue =
                    new LinkedBlockingQueue<>(config.getRequestQueueSize());
            // Core and maximum sizes are both the configured thread count and keep-alive is zero,
            // so the pool has a fixed size. The thread factory reads getAddress() when each thread
            // is created rather than here, so the name shows the port of the bound address.
            highPriorityExecutor =
                    new ThreadPoolExecutor(config.getThreadCount(), config.getThreadCount(), 0L, TimeUnit.MILLISECONDS,
                            highPriorityWorkQueue,
                            runnable -> new Thread(runnable, "HighPriorityHttpExecutor(port:" + getAddress().getPort()
                                    + ")-" + highPriorityThreadId.getAndIncrement()));
        } else {
            highPriorityExecutor = null;
        }
    }

    @Override
    protected HttpServerHandler<AnalyticsHttpServer> createHttpHandler(int chunkSize) {
        return new AnalyticsHttpServerHandler(this, chunkSize);
    }

    /**
     * Null handlers and servers without priority support fall through to the base executor, which
     * also avoids returning the null high-priority pool.
     */
    @Override
    public ThreadPoolExecutor getExecutor(HttpRequestHandler handler) {
        if (supportsPriorityRequests && handler != null && isHighPriorityRequest(handler.getRequest())) {
            return highPriorityExecutor;
        }
        return super.getExecutor(handler);
    }

    @Override
    protected void doStop() throws InterruptedException {
        // The pool is shut down in finally, so it is released even when the base stop throws.
        // shutdown lets tasks already queued finish.
        try {
            super.doStop();
        } finally {
            if (highPriorityExecutor != null) {
                highPriorityExecutor.shutdown();
            }
        }
    }

    InetSocketAddress getProxyToAddress() {
        return proxyToAddress;
    }

    Predicate<String> getProxyUriAcceptor() {
        return proxyUriAcceptor;
    }

    /**
     * Builds a client bootstrap that shares this server's worker event loops. AUTO_READ is off, so
     * a channel created from it reads only when read() is called, and writes use the base server's
     * water-mark setting.
     */
    Bootstrap createProxyBootstrap() {
        Bootstrap b = new Bootstrap();
        b.group(getWorkerGroup());
        b.option(ChannelOption.WRITE_BUFFER_WATER_MARK, WRITE_BUFFER_WATER_MARK);
        b.option(ChannelOption.AUTO_READ, false);
        return b;
    }

    /**
     * Does nothing unless the cluster is encrypted. It builds a client-side JDK TLS context that
     * trusts the CA file from the config, limits protocols and ciphers to the supported lists, and
     * offers only http/1.1 over ALPN.
     */
    public void configure(TlsConfig tlsConfig) throws IOException {
        if (encryptedCluster) {
            ApplicationProtocolConfig appProtoConfig = new ApplicationProtocolConfig(
                    ApplicationProtocolConfig.Protocol.ALPN,
                    ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE, // SelectorFailureBehavior
                    ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT, // SelectedFailureBehavior
                    "http/1.1"); // Application Protocols

            // startTls(true) makes the resulting SslHandler send the first outbound message
            // unencrypted. The cipher filter drops configured suites that the provider does not
            // support.
            this.sslContext = SslContextBuilder.forClient().sslProvider(SslProvider.JDK)
                    .clientAuth(ClientAuth.NONE).applicationProtocolConfig(appProtoConfig)
                    .protocols(tlsConfig.getSupportedProtocols())
                    .ciphers(tlsConfig.getSupportedCiphers(), SupportedCipherSuiteFilter.INSTANCE)
                    .trustManager(new File(tlsConfig.getTrustedCAPath())).startTls(true).build();
        }
    }

    public SslContext getSslContext() {
        return sslContext;
    }

    public INsServerHelper getNsServerHelper() {
        return nsServerHelper;
    }

    public InetSocketAddress getProxyServiceAddress() {
        return proxyServiceAddress;
    }

    /**
     * Example: a header value of "-1" is parsable and below 0, so the request is high priority.
     * "0", "5", "abc" or a missing header (null is not parsable) are not, unless the URI matches
     * one of the three URI checks.
     */
    private static boolean isHighPriorityRequest(IServletRequest request) {
        String priorityValue = request.getHeader(PRIORITY_HEADER);
        return isStatsRequest(request) || isDiagnosticsRequest(request) || isBackupRequest(request)
                || (NumberUtils.isParsable(priorityValue) && NumberUtils.toInt(priorityValue) < 0);
    }

    /**
     * Exact string comparison against the raw request URI, so a metrics URI with a query string
     * appended does not match.
     */
    private static boolean isStatsRequest(IServletRequest request) {
        String uri = request.getHttpRequest().uri();
        return uri.equals("/_prometheusMetrics") || uri.equals("/_prometheusMetricsHigh");
    }

    private static boolean isDiagnosticsRequest(IServletRequest request) {
        String uri = request.getHttpRequest().uri();
        return uri.startsWith("/analytics/service/diagnostics")
                || uri.equals("/analytics/node/diagnostics");
    }

    /**
     * Because && binds tighter than ||, the bucket prefix counts only together with
     * hasBackupPostfix, while the two backup prefixes match on their own.
     */
    private static boolean isBackupRequest(IServletRequest request) {
        String uri = request.getHttpRequest().uri();
        return uri.startsWith("/api/v1/backup") || uri.startsWith("/analytics/backup")
                || uri.startsWith("/api/v1/bucket") && hasBackupPostfix(uri);
    }

    /**
     * Strips the bucket prefix and splits on '/', dropping empty tokens. Example:
     * "/api/v1/bucket/travel/backup" leaves "/travel/backup" and gives ["travel","backup"], so it
     * matches. "/api/v1/bucket/travel" gives one token, and "/api/v1/bucket/travel/backup/x" gives
     * three, so neither matches.
     */
    private static boolean hasBackupPostfix(String uri) {
        String substring = uri.substring("/api/v1/bucket".length());
        String[] splits = StringUtils.split(substring, '/');
        return splits.length == 2 && splits[1].startsWith("backup");
    }
}
