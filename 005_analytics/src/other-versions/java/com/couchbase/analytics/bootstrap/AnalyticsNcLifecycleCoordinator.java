/*
 * Adds Analytics-specific steps to the cluster controller's node-controller lifecycle handling.
 * The constructor reads the Analytics CC application and the developer-preview flag from the
 * service context, and later hooks use both. Registration task lists are the inherited ones with a
 * rebalance check appended; idle nodes also get a task carrying the application's servlet paths.
 * Recovery URIs are built from each node's public admin address and port, switching to https when
 * the node has SSL enabled. Library fetching is turned on only in developer preview, and active
 * partitions are taken from the topology manager.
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

    AnalyticsNcLifecycleCoordinator(ICCServiceContext ccServiceCtx, boolean replicationEnabled) {
        super(ccServiceCtx, replicationEnabled);
        // Both casts assume the controller service is a ClusterControllerService running an
        // AnalyticsCCApplication; any other setup fails here with a ClassCastException.
        ClusterControllerService ccSrv = (ClusterControllerService) ccServiceCtx.getControllerService();
        ccApplication = (AnalyticsCCApplication) ccSrv.getApplication();
        isDp = ccServiceCtx.getAppConfig().getBoolean(AnalyticsCommonProperties.Option.DEVELOPER_PREVIEW);
    }

    @Override
    protected List<INCLifecycleTask> buildIdleNcRegTasks(String nodeId, boolean metadataNode,
            IRecoveryManager.SystemState state, Set<Integer> activePartitions) {
        // Extra tasks are appended after the inherited ones, so they come last in list order.
        List<INCLifecycleTask> tasks = super.buildIdleNcRegTasks(nodeId, metadataNode, state, activePartitions);
        tasks.add(new CheckRebalanceRequiredTask());
        // The servlet paths are read each time the task list is built, not cached.
        tasks.add(new RegisterProxyablePrefixesTask(ccApplication.getServletPaths()));
        return tasks;
    }

    @Override
    protected List<INCLifecycleTask> buildActiveNCRegTasks(boolean metadataNode) {
        List<INCLifecycleTask> tasks = super.buildActiveNCRegTasks(metadataNode);
        tasks.add(new CheckRebalanceRequiredTask());
        return tasks;
    }

    /**
     * The node argument is ignored; every node gets the same admin auth header value.
     */
    protected String getNCAuthToken(String node) {
        return ccApplication.getApplicationContext().getNsServerHelper().getAdminAuthHeader().getValue();
    }

    protected URI constructNCRecoveryUri(String nodeId) {
        Map<IOption, Object> nodeConfig = clusterManager.getNcConfiguration().get(nodeId);
        String host = (String) nodeConfig.get(AnalyticsNcProperties.Option.ANALYTICS_HTTP_ADMIN_PUBLIC_ADDRESS);
        // The unboxing cast throws NullPointerException if the node has no public admin port
        // configured.
        int port = (Integer) nodeConfig.get(AnalyticsNcProperties.Option.ANALYTICS_HTTP_ADMIN_PUBLIC_PORT);
        String scheme = HttpScheme.HTTP.toString();
        // Boolean.TRUE.equals treats a missing or null SSL flag as false, so such nodes get plain
        // http; only the scheme, host and port are set, with no path.
        if (Boolean.TRUE.equals(nodeConfig.get(ControllerConfig.Option.SSL_ENABLED))) {
            scheme = HttpScheme.HTTPS.toString();
        }
        URIBuilder builder = new URIBuilder().setScheme(scheme).setHost(host).setPort(port);
        try {
            return builder.build();
        } catch (URISyntaxException e) {
            LOGGER.error("Could not find URL for NC recovery", e);
        }
        // Returns null when the URI cannot be built, so callers must handle a null URI.
        return null;
    }

    @Override
    protected RetrieveLibrariesTask getRetrieveLibrariesTask(List<Pair<URI, String>> referenceNodeLocAndAuth) {
        return new AnalyticsRetrieveLibrariesTask(referenceNodeLocAndAuth);
    }

    @Override
    protected boolean isLibraryFetchEnabled() {
        // Decided once, by the developer-preview flag read in the constructor.
        return isDp;
    }

    @Override
    protected Set<Integer> getNodeActivePartitions(String nodeId, Set<Integer> nodePartitions, boolean metadataNod) {
        ITopologyManager topologyManager = ccApplication.getApplicationContext().getTopologyManager();
        return topologyManager.getNodeActivePartitions(nodeId, nodePartitions);
    }
}
