/*
 * Network security manager that keeps the inherited SSL setup but hands out an authorizing factory
 * instead of the base one. That factory wraps every channel in an auth handshake.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.runtime.IAnalyticsApplication;

import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.network.ISocketChannelFactory;
import org.apache.hyracks.ipc.security.NetworkSecurityManager;

public class AnalyticsNetworkSecurityManager extends NetworkSecurityManager {

    private final ISocketChannelFactory socketChannelFactory;

    public AnalyticsNetworkSecurityManager(IApplicationConfig appConfig, IAnalyticsApplication app,
            AnalyticsNetworkSecurityConfig networkSecurityConfig) {
        super(networkSecurityConfig);
        // With SSL on, the inherited factory is the SSL one, set up by the super constructor.
        socketChannelFactory = new AuthorizingSocketChannelFactory(appConfig, app, networkSecurityConfig,
                super.getSocketChannelFactory());
    }

    @Override
    public ISocketChannelFactory getSocketChannelFactory() {
        return socketChannelFactory;
    }

}
