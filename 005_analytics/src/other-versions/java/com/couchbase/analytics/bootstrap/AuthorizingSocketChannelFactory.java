/*
 * Builds IPC socket channels that carry an admin-auth handshake. For each raw channel it picks an
 * SSL or a plain delegate, depending on the security config, and wraps it in the matching server
 * or client authenticated channel. Both wrappers get the same application config and application
 * handle.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.runtime.IAnalyticsApplication;

import java.nio.channels.SocketChannel;

import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.network.ISocketChannel;
import org.apache.hyracks.api.network.ISocketChannelFactory;
import org.apache.hyracks.ipc.sockets.PlainSocketChannelFactory;

/**
 * The SSL factory is only used when SSL is enabled; otherwise the shared plain factory instance
 * provides the delegate.
 */
public class AuthorizingSocketChannelFactory implements ISocketChannelFactory {

    private final IApplicationConfig appConfig;
    private final IAnalyticsApplication app;
    private final AnalyticsNetworkSecurityConfig config;
    private final ISocketChannelFactory sslSocketFactory;

    public AuthorizingSocketChannelFactory(IApplicationConfig appConfig, IAnalyticsApplication app,
            AnalyticsNetworkSecurityConfig config, ISocketChannelFactory sslSocketFactory) {
        this.appConfig = appConfig;
        this.app = app;
        this.config = config;
        this.sslSocketFactory = sslSocketFactory;
    }

    @Override
    public ISocketChannel createServerChannel(SocketChannel socketChannel) {
        ISocketChannel delegate;
        // SSL is checked on every call, so each channel follows the config object's current
        // answer.
        if (config.isSslEnabled()) {
            delegate = sslSocketFactory.createServerChannel(socketChannel);
        } else {
            delegate = PlainSocketChannelFactory.INSTANCE.createServerChannel(socketChannel);
        }
        // The wrapper runs the delegate's own handshake first, then the auth exchange, before the
        // channel is usable.
        return new AuthenticatedServerSocketChannel(appConfig, app, delegate);
    }

    @Override
    public ISocketChannel createClientChannel(SocketChannel socketChannel) {
        ISocketChannel delegate;
        if (config.isSslEnabled()) {
            delegate = sslSocketFactory.createClientChannel(socketChannel);
        } else {
            delegate = PlainSocketChannelFactory.INSTANCE.createClientChannel(socketChannel);
        }
        return new AuthenticatedClientSocketChannel(appConfig, app, delegate);
    }
}
