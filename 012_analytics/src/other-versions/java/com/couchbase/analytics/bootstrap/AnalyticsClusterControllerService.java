/*
 * Runs the standard cluster controller service, but its web server start and stop hooks do
 * nothing, so this controller never starts the base class's web servers.
 */
package com.couchbase.analytics.bootstrap;

import org.apache.hyracks.api.application.ICCApplication;
import org.apache.hyracks.control.cc.ClusterControllerService;
import org.apache.hyracks.control.common.controllers.CCConfig;

public class AnalyticsClusterControllerService extends ClusterControllerService {

    public AnalyticsClusterControllerService(CCConfig config, ICCApplication application) throws Exception {
        super(config, application);
    }

    @Override
    protected void startWebServers() throws Exception {
        // don't start a web server
    }

    @Override
    protected void stopWebServers() throws Exception {
        // don't stop a (non-existent) web server..
    }

}
