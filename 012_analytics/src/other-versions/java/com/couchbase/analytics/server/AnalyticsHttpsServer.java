/*
 * A variant of the analytics HTTP server whose channels are set up by a TLS-adding initializer.
 * configure must be called with a TLS config before connections arrive, because the initializer
 * reads its SSL context for each new channel.
 */
package com.couchbase.analytics.server;

import com.couchbase.analytics.config.TlsConfig;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.hyracks.http.api.IChannelClosedHandler;
import org.apache.hyracks.http.server.HttpServerConfig;
import org.apache.hyracks.http.server.WebManager;

/**
 * An analytics HTTP server whose channels are secured with TLS.
 */
public class AnalyticsHttpsServer extends AnalyticsHttpServer {
    private final AnalyticsHttpsServerInitializer channelInitializer;

    public AnalyticsHttpsServer(WebManager webManager, int port, HttpServerConfig config,
            InetSocketAddress proxyToAddress, IChannelClosedHandler closeHandler, String cbHome) {
        super(webManager, port, config, proxyToAddress, closeHandler);
        this.channelInitializer = new AnalyticsHttpsServerInitializer(this, cbHome);
    }

    /**
     * Can be called again to replace the TLS settings; only channels initialized afterward use the
     * new context.
     */
    public void configure(TlsConfig config) throws IOException {
        channelInitializer.configure(config);
    }

    @Override
    protected ChannelInitializer<SocketChannel> getChannelInitializer() {
        return channelInitializer;
    }

}
