/*
 * Cluster-controller-side coordinator that extends the platform's node lifecycle coordinator with
 * analytics steps. Node registration task lists get a rebalance check appended. Idle nodes also
 * get the servlet path prefixes to register as proxyable. Library recovery uses analytics-specific
 * node URIs, the admin credentials and an analytics task type. Library fetching is turned on or
 * off by the developer-preview setting, which is read once at construction.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.config.AnalyticsNcProperties;

import io.netty.handler.codec.http.HttpScheme;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.asterix.app.nc.task.RetrieveLibrariesTask;
import org.apache.asterix.app.replication.NcLifecycleCoordinator;
import org.apache.asterix.common.api.INCLifecycleTask;
import org.apache.asterix.common.transactions.IRecoveryManager;
import org.apache.http.client.utils.URIBuilder;
import org.apache.hyracks.algebricks.common.utils.Pair;
import org.apache.hyracks.api.application.ICCServiceContext;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.control.cc.ClusterControllerService;
import org.apache.hyracks.control.common.controllers.ControllerConfig;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsNcLifecycleCoordinator extends NcLifecycleCoordinator {
    private static final Logger LOGGER = LogManager.getLogger();
    private final AnalyticsCCApplication ccApplication;
    private final boolean isDp;

    /**
     * Requires the CC's controller service to be a ClusterControllerService running an
     * AnalyticsCCApplication; otherwise the casts throw ClassCastException.
     */
    AnalyticsNcLifecycleCoordinator(ICCServiceContext ccServiceCtx, boolean replicationEnabled) {
        super(ccServiceCtx, replicationEnabled);
        ClusterControllerService ccSrv = (ClusterControllerService) ccServiceCtx.getControllerService();
        ccApplication = (AnalyticsCCApplication) ccSrv.getApplication();
        // Read once here, so later config changes do not alter isLibraryFetchEnabled.
        isDp = ccServiceCtx.getAppConfig()
                .getBoolean(AnalyticsCommonProperties.Option.DEVELOPER_PREVIEW);
    }

    @Override
    protected List<INCLifecycleTask> buildIdleNcRegTasks(String nodeId, boolean metadataNode,
            IRecoveryManager.SystemState state, Set<Integer> activePartitions) {
        // Both analytics tasks are appended after the base tasks, so the list the base class
        // returns must allow add.
        List<INCLifecycleTask> ncRegTasks = super.buildIdleNcRegTasks(nodeId, metadataNode, state, activePartitions);
        ncRegTasks.add(new CheckRebalanceRequiredTask());
        ncRegTasks.add(new RegisterProxyablePrefixesTask(ccApplication.getServletPaths()));
        return ncRegTasks;
    }

    @Override
    protected List<INCLifecycleTask> buildActiveNCRegTasks(boolean metadataNode) {
        // Active nodes get only the rebalance check, not the proxyable prefixes.
        List<INCLifecycleTask> ncRegTasks = super.buildActiveNCRegTasks(metadataNode);
        ncRegTasks.add(new CheckRebalanceRequiredTask());
        return ncRegTasks;
    }

    protected String getNCAuthToken(String nodeId) {
        // nodeId is ignored; every node gets the value of the same admin auth header from the CC's
        // ns server helper.
        return ccApplication.getApplicationContext().getNsServerHelper().getAdminAuthHeader().getValue();
    }

    protected URI constructNCRecoveryUri(String nodeId) {
        // Raw cast of the node's configuration map; a nodeId with no entry leaves ncConfiguration
        // null, and the next get throws NullPointerException.
        Map<IOption, Object> ncConfiguration = (Map) clusterManager.getNcConfiguration().get(nodeId);
        final String host = (String) ncConfiguration
                .get(AnalyticsNcProperties.Option.ANALYTICS_HTTP_ADMIN_PUBLIC_ADDRESS);
        final int port = (Integer) ncConfiguration.get(AnalyticsNcProperties.Option.ANALYTICS_HTTP_ADMIN_PUBLIC_PORT);
        String scheme = HttpScheme.HTTP.toString();
        if ((Boolean) ncConfiguration.get(ControllerConfig.Option.SSL_ENABLED)) {
            scheme = HttpScheme.HTTPS.toString();
        }
        URIBuilder ub = new URIBuilder().setScheme(scheme).setHost(host).setPort(port);
        URI ncRecoveryUri = null;
        try {
            ncRecoveryUri = ub.build();
        } catch (URISyntaxException e) {
            LOGGER.error("Could not find URL for NC recovery", e);
        }
        return ncRecoveryUri;
    }

    protected RetrieveLibrariesTask getRetrieveLibrariesTask(List<Pair<URI, String>> referenceNodesAndCreds) {
        return new AnalyticsRetrieveLibrariesTask(referenceNodesAndCreds);
    }

    /**
     * Library fetching on node registration follows the developer-preview flag only.
     */
    protected boolean isLibraryFetchEnabled() {
        return isDp;
    }
}
