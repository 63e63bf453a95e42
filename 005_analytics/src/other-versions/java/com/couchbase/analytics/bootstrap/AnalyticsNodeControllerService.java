/*
 * Node controller service whose only change is the network security manager it creates. That
 * manager hands out the Analytics authorizing socket channel factory. Whether SSL is used is taken
 * from this node's own configuration.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.runtime.IAnalyticsApplication;

import java.io.IOException;

import org.apache.hyracks.api.application.INCApplication;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.network.INetworkSecurityManager;
import org.apache.hyracks.control.common.controllers.NCConfig;
import org.apache.hyracks.control.nc.NodeControllerService;
import org.kohsuke.args4j.CmdLineException;

public class AnalyticsNodeControllerService extends NodeControllerService {

    public AnalyticsNodeControllerService(NCConfig ncConfig, AnalyticsNCApplication ncApplication)
            throws IOException, CmdLineException {
        super(ncConfig, ncApplication);
    }

    @Override
    protected INetworkSecurityManager createNetworkSecurityManager(IApplicationConfig appConfig, INCApplication ncApp) {
        return new AnalyticsNetworkSecurityManager(appConfig, (IAnalyticsApplication) ncApp,
                new AnalyticsNetworkSecurityConfig(getConfiguration().isSslEnabled()));
    }
}
