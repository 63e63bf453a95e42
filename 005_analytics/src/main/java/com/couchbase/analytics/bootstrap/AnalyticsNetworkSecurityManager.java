package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.runtime.IAnalyticsApplication;

import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.network.ISocketChannelFactory;
import org.apache.hyracks.ipc.security.NetworkSecurityManager;

/**
 * Replaces the inherited socket factory, so every channel, plain or SSL, is wrapped in the admin
 * auth handshake.
 */
public class AnalyticsNetworkSecurityManager extends NetworkSecurityManager {

    private final ISocketChannelFactory socketChannelFactory;

    public AnalyticsNetworkSecurityManager(IApplicationConfig appConfig, IAnalyticsApplication app,
            AnalyticsNetworkSecurityConfig networkSecurityConfig) {
        super(networkSecurityConfig);
        // sslSocketFactory is the inherited field, so it is read only after the super constructor
        // has set it up.
        socketChannelFactory = new AuthorizingSocketChannelFactory(appConfig, app, networkSecurityConfig,
                sslSocketFactory);
    }

    @Override
    public ISocketChannelFactory getSocketChannelFactory() {
        return socketChannelFactory;
    }

}
