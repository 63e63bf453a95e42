/*
 * Node controller service that replaces the network security config with one reading TLS stores
 * from memory, using this node's configured SSL flag.
 */
package com.couchbase.analytics.bootstrap;

import java.io.IOException;

import org.apache.hyracks.api.network.INetworkSecurityConfig;
import org.apache.hyracks.control.common.controllers.NCConfig;
import org.apache.hyracks.control.nc.NodeControllerService;
import org.kohsuke.args4j.CmdLineException;

public class AnalyticsNodeControllerService extends NodeControllerService {
    public AnalyticsNodeControllerService(NCConfig ncConfig, AnalyticsNCApplication ncApplication)
            throws IOException, CmdLineException {
        super(ncConfig, ncApplication);
    }

    protected INetworkSecurityConfig getNetworkSecurityConfig() {
        // A new config object is built on each call, taking the SSL flag from the node
        // configuration at that moment.
        return new AnalyticsNetworkSecurityConfig(getConfiguration().isSslEnabled());
    }
}
