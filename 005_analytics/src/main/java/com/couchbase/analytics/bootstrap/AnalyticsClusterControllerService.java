package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.runtime.IAnalyticsApplication;

import org.apache.hyracks.api.application.IApplication;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.network.INetworkSecurityManager;
import org.apache.hyracks.control.cc.ClusterControllerService;
import org.apache.hyracks.control.common.controllers.CCConfig;

/**
 * CC service that builds the analytics network security manager from the CC's SSL setting.
 */
public class AnalyticsClusterControllerService extends ClusterControllerService {
    public AnalyticsClusterControllerService(CCConfig config, AnalyticsCCApplication ccApplication) throws Exception {
        super(config, ccApplication);
    }

    @Override
    // the CC starts no web servers of its own
    protected void startWebServers() throws Exception {
    }

    @Override
    // no web servers were started, so there is nothing to stop
    protected void stopWebServers() throws Exception {
    }

    @Override
    protected INetworkSecurityManager createNetworkSecurityManager(IApplicationConfig appConfig, IApplication app)
            throws Exception {
        // The application must implement IAnalyticsApplication, otherwise ClassCastException.
        return new AnalyticsNetworkSecurityManager(appConfig, (IAnalyticsApplication) app,
                new AnalyticsNetworkSecurityConfig(getCCConfig().isSslEnabled()));
    }
}
