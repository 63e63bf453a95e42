/*
 * Extends the hyracks HTTP server in three ways: a second, fixed-size thread pool runs
 * high-priority requests; requests that match no servlet can be forwarded to another address; and
 * on encrypted clusters a client TLS context secures those forwarded connections. The handler and
 * channel initializer it creates read the proxy settings back through its package-private getters.
 * configure must run before the first proxied connection for TLS to be used, because the handler
 * reads the context each time it sets up a proxy channel.
 */
package com.couchbase.analytics.server;

import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.config.TlsConfig;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.socket.SocketChannel;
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
import org.apache.logging.log4j.Logger;

public class AnalyticsHttpServer extends HttpServer {
    private static final String PRIORITY_HEADER = "Analytics-Priority";
    /**
     * Target for proxied requests. When it is null, the handler answers unknown URIs itself, and
     * the access logger skips counting requests that arrive already proxied.
     */
    private final InetSocketAddress proxyToAddress;
    /**
     * Non-null only when supportsPriorityRequests is set. It is sized from the same thread count
     * and queue size as the default pool.
     */
    private final ThreadPoolExecutor highPriorityExecutor;
    private final AtomicInteger highPriorityThreadId = new AtomicInteger();
    private final boolean encryptedCluster;
    private final boolean supportsPriorityRequests;
    private final Predicate<String> proxyUriAcceptor;
    private final InetSocketAddress proxyServiceAddress;
    private final Logger accessLogger;
    /**
     * Volatile so that a context set by configure is visible to the event-loop threads that build
     * proxy channels.
     */
    private volatile SslContext sslContext;
    protected INsServerHelper nsServerHelper;

    public AnalyticsHttpServer(WebManager webManager, List<InetSocketAddress> addresses, HttpServerConfig config,
            InetSocketAddress proxyToAddress, Predicate<String> proxyUriAcceptor, boolean encryptedCluster,
            boolean supportsPriorityRequests, INsServerHelper nsServerHelper, InetSocketAddress proxyServiceAddress,
            Logger accessLogger) {
        this(webManager, addresses, config, proxyToAddress, proxyUriAcceptor, null, encryptedCluster,
                supportsPriorityRequests, nsServerHelper, proxyServiceAddress, accessLogger);
    }

    public AnalyticsHttpServer(WebManager webManager, InetSocketAddress address, HttpServerConfig config,
            InetSocketAddress proxyToAddress, Predicate<String> proxyUriAcceptor,
            IChannelClosedHandler closeHandler, boolean encryptedCluster, boolean supportsPriorityRequests,
            INsServerHelper nsServerHelper, InetSocketAddress proxyServiceAddress, Logger accessLogger) {
        this(webManager, Collections.singletonList(address), config, proxyToAddress, proxyUriAcceptor, closeHandler,
                encryptedCluster, supportsPriorityRequests, nsServerHelper, proxyServiceAddress, accessLogger);
    }

    public AnalyticsHttpServer(WebManager webManager, List<InetSocketAddress> addresses, HttpServerConfig config,
            InetSocketAddress proxyToAddress, Predicate<String> proxyUriAcceptor,
            IChannelClosedHandler closeHandler, boolean encryptedCluster, boolean supportsPriorityRequests,
            INsServerHelper nsServerHelper, InetSocketAddress proxyServiceAddress, Logger accessLogger) {
        super(webManager.getBosses(), webManager.getWorkers(), addresses, config, closeHandler);
        this.proxyToAddress = proxyToAddress;
        this.proxyServiceAddress = proxyServiceAddress;
        this.proxyUriAcceptor = proxyUriAcceptor;
        this.encryptedCluster = encryptedCluster;
        this.supportsPriorityRequests = supportsPriorityRequests;
        this.nsServerHelper = nsServerHelper;
        this.accessLogger = accessLogger;
        if (supportsPriorityRequests) {
            // The queue is bounded by the configured request queue size. Once it is full,
            // ThreadPoolExecutor's default abort policy rejects further high-priority tasks.
            LinkedBlockingQueue<Runnable> highPriorityWorkQueue = new LinkedBlockingQueue<>(config.getRequestQueueSize());
            // Equal core and maximum sizes with zero keep-alive give a fixed pool. Thread names
            // carry the bound port and a counter, for example
            // HighPriorityHttpExecutor(port:8095)-0. The port is read when each thread is created.
            this.highPriorityExecutor = new ThreadPoolExecutor(config.getThreadCount(), config.getThreadCount(), 0L,
                    TimeUnit.MILLISECONDS, highPriorityWorkQueue,
                    r -> new Thread(r, "HighPriorityHttpExecutor(port:" + getAddress().getPort() + ")-"
                            + highPriorityThreadId.getAndIncrement()));
        } else {
            this.highPriorityExecutor = null;
        }
    }

    @Override
    protected HttpServerHandler<AnalyticsHttpServer> createHttpHandler(int chunkSize) {
        return new AnalyticsHttpServerHandler(this, chunkSize);
    }

    @Override
    public ThreadPoolExecutor getExecutor(HttpRequestHandler handler) {
        // A null handler, or a server built without priority support, always falls back to the
        // base class's pool.
        if (supportsPriorityRequests && handler != null && isHighPriorityRequest(handler.getRequest())) {
            return highPriorityExecutor;
        }
        return super.getExecutor(handler);
    }

    @Override
    protected ChannelInitializer<SocketChannel> getChannelInitializer() {
        return new AnalyticsHttpServerInitializer(this, accessLogger);
    }

    @Override
    protected void doStop() throws InterruptedException {
        try {
            // The high-priority pool is shut down even if the base stop throws. shutdown lets
            // queued tasks finish rather than interrupting them.
            super.doStop();
        } finally {
            if (highPriorityExecutor != null) {
                highPriorityExecutor.shutdown();
            }
        }
    }

    /**
     * Package-private getters used by the handler and initializer in this package.
     */
    InetSocketAddress getProxyToAddress() {
        return proxyToAddress;
    }

    Predicate<String> getProxyUriAcceptor() {
        return proxyUriAcceptor;
    }

    /**
     * Builds the outbound bootstrap for proxy connections on the server's worker group. AUTO_READ
     * is off so the handler pulls each response part with an explicit read, which ties reading
     * from the target to writing to the client.
     */
    Bootstrap createProxyBootstrap() {
        Bootstrap b = new Bootstrap();
        b.group(getWorkerGroup());
        b.option(ChannelOption.WRITE_BUFFER_WATER_MARK, WRITE_BUFFER_WATER_MARK);
        b.option(ChannelOption.AUTO_READ, false);
        return b;
    }

    public void configure(TlsConfig tlsConfig) throws IOException {
        // On unencrypted clusters sslContext stays null and proxy channels are plain TCP.
        if (encryptedCluster) {
            ApplicationProtocolConfig appProtoConfig =
                    new ApplicationProtocolConfig(ApplicationProtocolConfig.Protocol.ALPN,
                            ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                            ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT, "http/1.1");
            // Builds a client context on the JDK provider that offers only http/1.1 over ALPN. It
            // limits protocols and ciphers to the TLS config, dropping ciphers the provider does
            // not support, and trusts the configured CA file. startTls(true) leaves the first
            // write unencrypted.
            sslContext = SslContextBuilder.forClient().sslProvider(SslProvider.JDK).clientAuth(ClientAuth.NONE)
                    .applicationProtocolConfig(appProtoConfig).protocols(tlsConfig.getSupportedProtocols())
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
     * The header is parsed leniently: a missing or non-numeric value becomes 0. Only an explicit
     * negative number such as -1 marks a request high priority by header.
     */
    private static boolean isHighPriorityRequest(IServletRequest request) {
        // anything less than 0 is considered a high priority request
        // additionally, any request that its uri is to backup needs to be treated as a high-priority request
        return NumberUtils.toInt(request.getHeader(PRIORITY_HEADER), 0) < 0 || isBackupRequest(request);
    }

    private static boolean isBackupRequest(IServletRequest request) {
        String uri = request.getHttpRequest().uri();
        // && binds tighter than ||, so the bucket case needs both the /api/v1/bucket prefix and a
        // backup postfix.
        return uri.startsWith("/api/v1/backup") || uri.startsWith("/analytics/backup")
                || uri.startsWith("/api/v1/bucket") && hasBackupPostfix(uri);
    }

    private static boolean hasBackupPostfix(String uri) {
        // For /api/v1/bucket/travel/backup the remainder /travel/backup splits into [travel,
        // backup], which matches. /api/v1/bucket/travel/backup/x gives three parts and does not
        // match. Leading or doubled slashes produce no empty parts.
        String substring = uri.substring("/api/v1/bucket".length());
        String[] splits = StringUtils.split(substring, '/');
        return splits.length == 2 && splits[1].startsWith("backup");
    }
}
