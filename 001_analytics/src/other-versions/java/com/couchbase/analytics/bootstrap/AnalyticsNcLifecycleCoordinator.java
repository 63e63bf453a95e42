/*
 * Extends the cluster controller's node lifecycle coordinator with analytics registration steps
 * and node lookups. The constructor casts the controller service and its application to the
 * analytics types, so it requires a ClusterControllerService running an AnalyticsCCApplication,
 * and it reads the developer-preview flag once. The registration task lists built by the base
 * class get a rebalance check appended, and idle nodes also get a task that registers the servlet
 * paths. The remaining hooks supply the auth token, the recovery URI, the library-fetch task and
 * each node's active partitions from the topology manager.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.couchbase.analytics.topology.ITopologyManager;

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
     * Construct an NC lifecycle coordinator
     */
    AnalyticsNcLifecycleCoordinator(ICCServiceContext ccServiceCtx, boolean replicationEnabled) {
        super(ccServiceCtx, replicationEnabled);
        ClusterControllerService ccSrv = (ClusterControllerService) ccServiceCtx.getControllerService();
        // A ClassCastException here means the controller is not running the analytics application;
        // every later hook relies on this field.
        ccApplication = (AnalyticsCCApplication) ccSrv.getApplication();
        // If the build is dp, we need to fetch libs
        isDp = ccServiceCtx.getAppConfig().getBoolean(AnalyticsCommonProperties.Option.DEVELOPER_PREVIEW);
    }

    @Override
    protected List<INCLifecycleTask> buildIdleNcRegTasks(String nodeId, boolean metadataPartitionHost,
            IRecoveryManager.SystemState state, Set<Integer> activePartitions) {
        // The extra tasks are appended after the base tasks, leaving the base order intact; this
        // relies on the base class returning a mutable list.
        List<INCLifecycleTask> tasks = super.buildIdleNcRegTasks(nodeId, metadataPartitionHost, state, activePartitions);
        tasks.add(new CheckRebalanceRequiredTask());
        tasks.add(new RegisterProxyablePrefixesTask(ccApplication.getServletPaths()));
        return tasks;
    }

    @Override
    protected List<INCLifecycleTask> buildActiveNCRegTasks(boolean metadataNode) {
        // We need to check whether secondary indexes lack the null/missing values upgrade
        List<INCLifecycleTask> tasks = super.buildActiveNCRegTasks(metadataNode);
        tasks.add(new CheckRebalanceRequiredTask());
        return tasks;
    }

    protected String getNCAuthToken(String node) {
        // The node argument is not used: every node receives the same admin auth header value from
        // the helper.
        return ccApplication.getApplicationContext().getNsServerHelper().getAdminAuthHeader().getValue();
    }

    protected URI constructNCRecoveryUri(String nodeId) {
        // The port and SSL options must be present in the node's configuration, because unboxing a
        // missing value throws NullPointerException.
        @SuppressWarnings("unchecked")
        Map<IOption, Object> nodeConfig = (Map) clusterManager.getNcConfiguration().get(nodeId);
        String host = (String) nodeConfig.get(AnalyticsNcProperties.Option.ANALYTICS_HTTP_ADMIN_PUBLIC_ADDRESS);
        int port = (int) nodeConfig.get(AnalyticsNcProperties.Option.ANALYTICS_HTTP_ADMIN_PUBLIC_PORT);
        String scheme = HttpScheme.HTTP.toString();
        if ((boolean) nodeConfig.get(ControllerConfig.Option.SSL_ENABLED) == true) {
            scheme = HttpScheme.HTTPS.toString();
        }
        URIBuilder builder = new URIBuilder().setScheme(scheme).setHost(host).setPort(port);
        try {
            return builder.build();
        } catch (URISyntaxException e) {
            // On failure the error is logged and null is returned instead of throwing, so callers
            // must handle a null URI.
            LOGGER.error("Could not find URL for NC recovery", e);
            return null;
        }
    }

    protected RetrieveLibrariesTask getRetrieveLibrariesTask(List<Pair<URI, String>> referenceNodeLocAndAuth) {
        return new AnalyticsRetrieveLibrariesTask(referenceNodeLocAndAuth);
    }

    protected boolean isLibraryFetchEnabled() {
        // Libraries are fetched from reference nodes only on developer-preview builds, based on
        // the flag read at construction.
        return isDp;
    }

    protected Set<Integer> getNodeActivePartitions(String nodeId, Set<Integer> nodePartitions,
            boolean metadataNodeHost) {
        ITopologyManager topologyManager = ccApplication.getApplicationContext().getTopologyManager();
        return topologyManager.getNodeActivePartitions(nodeId, nodePartitions);
    }
}
