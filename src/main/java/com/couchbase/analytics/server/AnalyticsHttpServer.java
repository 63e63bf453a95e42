/*
 * Serves Analytics HTTP requests on top of the Hyracks HttpServer and adds three things. The first
 * is a second fixed-size executor for high-priority requests: those with a negative
 * Analytics-Priority header, or stats, diagnostics and backup URIs. The second is the proxy
 * settings that AnalyticsHttpServerHandler reads when no servlet matches a request. The third is a
 * client-side TLS context for those outbound proxy connections, which configure builds only for an
 * encrypted cluster. Until configure runs, getSslContext returns null and proxied connections
 * carry no TLS. doStop shuts the priority executor after the parent stops.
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

public class AnalyticsHttpServer extends HttpServer {

    /**
     * The header value is parsed as a number, and any value below zero marks the request as high
     * priority.
     */
    private static final String PRIORITY_HEADER = "Analytics-Priority";
    private final InetSocketAddress proxyToAddress;
    /**
     * Null unless supportsPriorityRequests is set, so every use must check the flag or check for
     * null first.
     */
    private final ThreadPoolExecutor highPriorityExecutor;
    /**
     * Shared by all threads the priority pool's factory creates, so each thread gets a distinct
     * suffix starting at 0.
     */
    private final AtomicInteger highPriorityThreadId = new AtomicInteger();
    private final boolean encryptedCluster;
    private final boolean supportsPriorityRequests;
    private final Predicate<String> proxyUriAcceptor;
    private final InetSocketAddress proxyServiceAddress;
    /**
     * Volatile because configure writes it while proxy channel initializers may read it on
     * event-loop threads. It stays null for unencrypted clusters.
     */
    private volatile SslContext sslContext;
    protected INsServerHelper nsServerHelper;

    public AnalyticsHttpServer(WebManager webManager, List<InetSocketAddress> addresses, HttpServerConfig config,
            InetSocketAddress proxyToAddress, Predicate<String> proxyUriAcceptor, boolean encryptedCluster,
            boolean supportsPriorityRequests, INsServerHelper nsServerHelper, InetSocketAddress proxyServiceAddress) {
        // Delegates with a null channel-closed handler.
        this(webManager, addresses, config, proxyToAddress, proxyUriAcceptor, null, encryptedCluster,
                supportsPriorityRequests, nsServerHelper, proxyServiceAddress);
    }

    public AnalyticsHttpServer(WebManager webManager, InetSocketAddress address, HttpServerConfig config,
            InetSocketAddress proxyToAddress, Predicate<String> proxyUriAcceptor,
            IChannelClosedHandler closeHandler, boolean encryptedCluster, boolean supportsPriorityRequests,
            INsServerHelper nsServerHelper, InetSocketAddress proxyServiceAddress) {
        // Wraps the single address in a one-element list for the list-based constructor.
        this(webManager, Collections.singletonList(address), config, proxyToAddress, proxyUriAcceptor, closeHandler,
                encryptedCluster, supportsPriorityRequests, nsServerHelper, proxyServiceAddress);
    }

    public AnalyticsHttpServer(WebManager webManager, List<InetSocketAddress> addresses, HttpServerConfig config,
            InetSocketAddress proxyToAddress, Predicate<String> proxyUriAcceptor,
            IChannelClosedHandler closeHandler, boolean encryptedCluster, boolean supportsPriorityRequests,
            INsServerHelper nsServerHelper, InetSocketAddress proxyServiceAddress) {
        // The boss and worker event-loop groups come from the WebManager, so this server shares
        // them with others built from the same manager.
        super(webManager.getBosses(), webManager.getWorkers(), addresses, config, closeHandler);
        this.proxyToAddress = proxyToAddress;
        this.proxyServiceAddress = proxyServiceAddress;
        this.proxyUriAcceptor = proxyUriAcceptor;
        this.encryptedCluster = encryptedCluster;
        this.supportsPriorityRequests = supportsPriorityRequests;
        this.nsServerHelper = nsServerHelper;
        if (supportsPriorityRequests) {
            LinkedBlockingQueue<Runnable> highPriorityWorkQueue =
                    new LinkedBlockingQueue<>(config.getRequestQueueSize());
            // Core size equals max size, so the pool never grows past the configured thread count
            // and its threads are not timed out. The queue is bounded by the request queue size,
            // and once it is full the default abort policy rejects new tasks. The factory reads
            // the port when each thread starts, giving names like
            // "HighPriorityHttpExecutor(port:8095)-0".
            highPriorityExecutor = new ThreadPoolExecutor(config.getThreadCount(), config.getThreadCount(), 0,
                    TimeUnit.MILLISECONDS, highPriorityWorkQueue, runnable -> new Thread(runnable,
                            "HighPriorityHttpExecutor(port:" + getAddress().getPort() + ")-" +
                                    highPriorityThreadId.getAndIncrement()));
        } else {
            highPriorityExecutor = null;
        }
    }

    @Override
    protected HttpServerHandler<AnalyticsHttpServer> createHttpHandler(int chunkSize) {
        return new AnalyticsHttpServerHandler(this, chunkSize);
    }

    @Override
    public ThreadPoolExecutor getExecutor(HttpRequestHandler handler) {
        // A null handler, or a server without priority support, falls through to the parent's
        // executor, so ordinary requests never use the priority pool.
        if (supportsPriorityRequests && handler != null && isHighPriorityRequest(handler.getRequest())) {
            return highPriorityExecutor;
        }
        return super.getExecutor(handler);
    }

    @Override
    protected void doStop() throws InterruptedException {
        try {
            // The finally block shuts the priority pool even when the parent's stop throws.
            // shutdown lets already queued tasks finish but does not wait for them.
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
     * Outbound proxy connections run on this server's worker group with the inherited write
     * watermarks. Auto-read is off, so the proxy handler must call read() explicitly for each
     * response message.
     */
    Bootstrap createProxyBootstrap() {
        Bootstrap b = new Bootstrap();
        b.group(getWorkerGroup());
        b.option(ChannelOption.WRITE_BUFFER_WATER_MARK, WRITE_BUFFER_WATER_MARK);
        b.option(ChannelOption.AUTO_READ, false);
        return b;
    }

    public void configure(TlsConfig tlsConfig) throws IOException {
        if (encryptedCluster) {
            // Advertises only http/1.1 over ALPN, with the failure behaviours chosen so the
            // handshake is not aborted when the peer does not negotiate a protocol.
            ApplicationProtocolConfig appProtoConfig = new ApplicationProtocolConfig(
                    ApplicationProtocolConfig.Protocol.ALPN,
                    ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                    ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT, "http/1.1");

            // This is a client context that trusts the certificates in the configured certificate
            // file. It uses the JDK provider, with protocols from the config and ciphers filtered
            // to those the provider supports. When the cluster is not encrypted the field is left
            // untouched.
            sslContext = SslContextBuilder.forClient().sslProvider(SslProvider.JDK).clientAuth(ClientAuth.NONE)
                    .applicationProtocolConfig(appProtoConfig).protocols(tlsConfig.getSupportedProtocols())
                    .ciphers(tlsConfig.getSupportedCiphers(), SupportedCipherSuiteFilter.INSTANCE)
                    .trustManager(new File(tlsConfig.getCertificatePath())).startTls(true).build();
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

    // Incoming requests with "Analytics-Priority" header that is less than 0 is considered
    // high priority and are allowed to override default (not necessarily high priority)
    // requests.
    // Also consider all of ns_server's stats, diag, and backup requests as well.
    private static boolean isHighPriorityRequest(IServletRequest request) {
        // The header may be absent: isParsable(null) is false, so a missing header is not high
        // priority. For example, "-1" and "-0.5" are high priority, while "0" and "abc" are not.
        String priorityValue = request.getHeader(PRIORITY_HEADER);
        return isStatsRequest(request) || isDiagnosticsRequest(request) || isBackupRequest(request) ||
                (NumberUtils.isParsable(priorityValue) && NumberUtils.toDouble(priorityValue) < 0);
    }

    private static boolean isStatsRequest(IServletRequest request) {
        String uri = request.getHttpRequest().uri();
        // uri() includes any query string, so the match is exact: "/_prometheusMetrics?x=1" does
        // not count as a stats request.
        return uri.equals("/_prometheusMetrics") || uri.equals("/_prometheusMetricsHigh");
    }

    private static boolean isDiagnosticsRequest(IServletRequest request) {
        String uri = request.getHttpRequest().uri();
        // Any path under the service diagnostics prefix matches, but the node diagnostics path
        // must match exactly.
        return uri.startsWith("/analytics/service/diagnostics") || uri.equals("/analytics/node/diagnostics");
    }

    private static boolean isBackupRequest(IServletRequest request) {
        String uri = request.getHttpRequest().uri();
        // Bucket URIs count only when they end in a backup segment, which hasBackupPostfix checks.
        return uri.startsWith("/api/v1/backup") || uri.startsWith("/analytics/backup") ||
                (uri.startsWith("/api/v1/bucket") && hasBackupPostfix(uri));
    }

    private static boolean hasBackupPostfix(String uri) {
        // For example, "/api/v1/bucket/travel/backup" leaves "/travel/backup", which splits into
        // ["travel", "backup"] and returns true. "/api/v1/bucket/travel/backup/x" gives three
        // parts and returns false. StringUtils.split drops empty tokens, so leading and doubled
        // slashes do not count.
        final String substring = uri.substring("/api/v1/bucket".length());
        final String[] splits = StringUtils.split(substring, '/');
        return splits.length == 2 && splits[1].startsWith("backup");
    }
}
