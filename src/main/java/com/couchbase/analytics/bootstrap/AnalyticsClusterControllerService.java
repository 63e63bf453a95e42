package com.couchbase.analytics.bootstrap;

import org.apache.hyracks.api.network.INetworkSecurityConfig;
import org.apache.hyracks.control.cc.ClusterControllerService;
import org.apache.hyracks.control.common.controllers.CCConfig;

/**
 * CC service that builds the analytics network security config from the CC's SSL setting.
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
    protected INetworkSecurityConfig getNetworkSecurityConfig() {
        return new AnalyticsNetworkSecurityConfig(getCCConfig().isSslEnabled());
    }
}
