/*
 * Serves the analytics HTTP endpoints over TLS. It reuses all of the parent's construction and
 * replaces the channel setup with a single TLS-aware initializer. configure hands the TLS settings
 * to the parent and then to that initializer, which builds the SSL context that later connections
 * use. configure has to run before connections are accepted, because the initializer dereferences
 * its SSL context and TLS settings for every new channel.
 */
package com.couchbase.analytics.server;

import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.config.TlsConfig;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpScheme;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.apache.hyracks.http.api.IChannelClosedHandler;
import org.apache.hyracks.http.server.HttpServerConfig;
import org.apache.hyracks.http.server.WebManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsHttpsServer extends AnalyticsHttpServer {
    private final AnalyticsHttpsServerInitializer channelInitializer;

    public AnalyticsHttpsServer(WebManager webManager, List<InetSocketAddress> addresses,
            HttpServerConfig serverConfig, InetSocketAddress proxyToAddress, Predicate<String> proxyUriAcceptor,
            IChannelClosedHandler closeHandler, boolean encryptedCluster, boolean supportsPriorityRequests,
            INsServerHelper nsServerHelper, InetSocketAddress proxyServiceAddress, Logger accessLogger) {
        super(webManager, addresses, serverConfig, proxyToAddress, proxyUriAcceptor, closeHandler, encryptedCluster,
                supportsPriorityRequests, nsServerHelper, proxyServiceAddress, accessLogger);
        // The initializer takes this server, so it can only be built after super(...) returns. One
        // instance serves every channel, so a later configure call changes what new connections
        // get, while open ones keep their engines.
        channelInitializer = new AnalyticsHttpsServerInitializer(this, accessLogger);
    }

    public AnalyticsHttpsServer(WebManager webManager, InetSocketAddress address, HttpServerConfig serverConfig,
            InetSocketAddress proxyToAddress, Predicate<String> proxyUriAcceptor, IChannelClosedHandler closeHandler,
            boolean encryptedCluster, boolean supportsPriorityRequests, INsServerHelper nsServerHelper,
            InetSocketAddress proxyServiceAddress, Logger accessLogger) {
        // Wraps the single address in an immutable one-element list and delegates, so both
        // constructors build the initializer the same way.
        this(webManager, Collections.singletonList(address), serverConfig, proxyToAddress, proxyUriAcceptor,
                closeHandler, encryptedCluster, supportsPriorityRequests, nsServerHelper, proxyServiceAddress,
                accessLogger);
    }

    @Override
    public void configure(TlsConfig tlsConfig) throws IOException {
        super.configure(tlsConfig);
        // Runs after the parent. If super.configure throws an IOException, the initializer keeps
        // its previous SSL context and settings.
        channelInitializer.configure(tlsConfig);
    }

    @Override
    protected ChannelInitializer<SocketChannel> getChannelInitializer() {
        // Always returns the same initializer instance, never a new one per call.
        return channelInitializer;
    }

    @Override
    public HttpScheme getScheme() {
        return HttpScheme.HTTPS;
    }
}
