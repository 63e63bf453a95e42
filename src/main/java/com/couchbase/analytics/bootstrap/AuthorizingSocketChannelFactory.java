/*
 * Builds the socket channel stack for each connection. It picks an SSL or plain transport from the
 * security config and wraps it in the matching authentication handshake. Both sides read the same
 * config, so server and client channels built here agree. With mutual TLS, the server checks the
 * client certificate and the client sends nothing extra. Otherwise both run the basic-auth
 * exchange over whichever transport is in use.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.runtime.IAnalyticsApplication;

import java.nio.channels.SocketChannel;

import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.network.ISocketChannel;
import org.apache.hyracks.api.network.ISocketChannelFactory;
import org.apache.hyracks.ipc.sockets.PlainSocketChannelFactory;
import org.apache.hyracks.ipc.sockets.SslSocketChannel;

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
        if (config.isSslEnabled()) {
            delegate = sslSocketFactory.createServerChannel(socketChannel);
            if (config.useMutualAuth()) {
                // The cast relies on the SSL factory producing SslSocketChannel instances, because
                // the certificate wrapper needs that channel's SSLEngine to demand and read the
                // client certificate.
                return new CertificateServerSocketChannel(appConfig, app, (SslSocketChannel) delegate);
            }
        } else {
            delegate = PlainSocketChannelFactory.INSTANCE.createServerChannel(socketChannel);
        }
        return new BasicAuthServerSocketChannel(appConfig, app, delegate);
    }

    @Override
    public ISocketChannel createClientChannel(SocketChannel socketChannel) {
        ISocketChannel delegate;
        if (config.isSslEnabled()) {
            delegate = sslSocketFactory.createClientChannel(socketChannel);
            if (config.useMutualAuth()) {
                // No basic-auth wrapper here, because the server identifies this side from its TLS
                // client certificate instead.
                return delegate;
            }
        } else {
            delegate = PlainSocketChannelFactory.INSTANCE.createClientChannel(socketChannel);
        }
        return new BasicAuthClientSocketChannel(appConfig, app, delegate);
    }
}
