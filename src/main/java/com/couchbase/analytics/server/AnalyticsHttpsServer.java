/*
 * Serves HTTPS by installing its own channel initializer, which terminates TLS on each accepted
 * connection, and by reporting HTTPS as the scheme. configure refreshes both the outbound proxy
 * client context from the parent and the inbound server context in the initializer. It must run
 * before connections are accepted: until then the initializer has no context, and initChannel
 * fails with an IllegalStateException.
 */
package com.couchbase.analytics.server;

import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.config.TlsConfig;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpScheme;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.Predicate;

import org.apache.hyracks.http.api.IChannelClosedHandler;
import org.apache.hyracks.http.server.HttpServerConfig;
import org.apache.hyracks.http.server.WebManager;

public class AnalyticsHttpsServer extends AnalyticsHttpServer {
    /**
     * One initializer instance is shared by all accepted channels, so a reconfigure applies to
     * every connection accepted afterwards.
     */
    private final AnalyticsHttpsServerInitializer channelInitializer;

    public AnalyticsHttpsServer(WebManager webManager, List<InetSocketAddress> addresses, HttpServerConfig config,
            InetSocketAddress proxyToAddress, Predicate<String> proxyUriAcceptor, IChannelClosedHandler closeHandler,
            String cbHome, boolean encryptedCluster, boolean supportsPriorityRequests, INsServerHelper nsServerHelper,
            InetSocketAddress proxyServiceAddress) {
        super(webManager, addresses, config, proxyToAddress, proxyUriAcceptor, closeHandler, encryptedCluster,
                supportsPriorityRequests, nsServerHelper, proxyServiceAddress);
        channelInitializer = new AnalyticsHttpsServerInitializer(this, cbHome);
    }

    public AnalyticsHttpsServer(WebManager webManager, InetSocketAddress address, HttpServerConfig config,
            InetSocketAddress proxyToAddress, Predicate<String> proxyUriAcceptor, IChannelClosedHandler closeHandler,
            String cbHome, boolean encryptedCluster, boolean supportsPriorityRequests, INsServerHelper nsServerHelper,
            InetSocketAddress proxyServiceAddress) {
        super(webManager, address, config, proxyToAddress, proxyUriAcceptor, closeHandler, encryptedCluster,
                supportsPriorityRequests, nsServerHelper, proxyServiceAddress);
        channelInitializer = new AnalyticsHttpsServerInitializer(this, cbHome);
    }

    @Override
    public void configure(TlsConfig tlsConfig) throws IOException {
        // The client context is updated first, so if building the server context throws, the proxy
        // side already uses the new config.
        super.configure(tlsConfig);
        channelInitializer.configure(tlsConfig);
    }

    @Override
    protected ChannelInitializer<SocketChannel> getChannelInitializer() {
        return channelInitializer;
    }

    @Override
    public HttpScheme getScheme() {
        // Also used as the X-Forwarded-Proto value on requests this server proxies.
        return HttpScheme.HTTPS;
    }
}
