/*
 * Cluster-controller application that extends the asterix CCApplication and hooks its lifecycle
 * callbacks. registerConfig adds analytics options, and createApplicationContext builds
 * ccProperties and wraps the base context in an AnalyticsCcApplicationContext. configureServers
 * builds one HTTP server whose servlets are each wrapped in role checks. start seeds the
 * authorized node-controller set, and startupCompleted writes a bootstrap key and pings the other
 * configured nodes. configureServers reads ccProperties, which is assigned only in
 * createApplicationContext, so it depends on that having run first. The validNcs set is shared by
 * the gatekeeper lambda, authorizeAll, deauthorize and getAuthorizedNodes.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.adapter.CouchbaseConnectorFactory;
import com.couchbase.analytics.config.AnalyticsCcProperties;
import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.couchbase.analytics.runtime.IAnalyticsCCApplication;
import com.couchbase.analytics.servlet.AdminPingServlet;
import com.couchbase.analytics.servlet.AuthenticatedServlet;
import com.couchbase.analytics.servlet.BucketStatesServlet;
import com.couchbase.analytics.servlet.CbasClusterApiServlet;
import com.couchbase.analytics.servlet.CcConfigServlet;
import com.couchbase.analytics.servlet.ClusterDiagnosticsServlet;
import com.couchbase.analytics.servlet.DatasetDcpStateServlet;
import com.couchbase.analytics.servlet.LoggingServlet;
import com.couchbase.analytics.servlet.QueryConsoleServlet;
import com.couchbase.analytics.servlet.RebalanceServlet;
import com.couchbase.analytics.util.CBConstants;
import com.couchbase.analytics.util.HttpAuthUtil;
import com.couchbase.analytics.util.LoggingUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.asterix.algebra.base.ILangExtension;
import org.apache.asterix.api.http.server.CcQueryCancellationServlet;
import org.apache.asterix.api.http.server.ClusterControllerDetailsApiServlet;
import org.apache.asterix.api.http.server.ConnectorApiServlet;
import org.apache.asterix.api.http.server.NodeControllerDetailsApiServlet;
import org.apache.asterix.api.http.server.QueryServiceServlet;
import org.apache.asterix.common.cluster.IGlobalRecoveryManager;
import org.apache.asterix.common.config.AsterixExtension;
import org.apache.asterix.common.config.PropertiesAccessor;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.library.ILibraryManager;
import org.apache.asterix.common.replication.INcLifecycleCoordinator;
import org.apache.asterix.hyracks.bootstrap.CCApplication;
import org.apache.asterix.hyracks.bootstrap.GlobalRecoveryManager;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.config.IConfigManager;
import org.apache.hyracks.api.control.IGatekeeper;
import org.apache.hyracks.control.cc.ClusterControllerService;
import org.apache.hyracks.control.common.controllers.NCConfig;
import org.apache.hyracks.control.common.ipc.NodeControllerRemoteProxy;
import org.apache.hyracks.http.server.HttpServer;
import org.apache.hyracks.http.server.HttpServerConfig;
import org.apache.hyracks.http.server.HttpServerConfigBuilder;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsCCApplication extends CCApplication implements IAnalyticsCCApplication {

    // QueryService servlet paths
    public static final String ANALYTICS_SERVICE = "/analytics/service";
    public static final String ANALYTICS_STATUS = "/analytics/service/status/*";
    public static final String ANALYTICS_RESULT = "/analytics/service/result/*";
    public static final String ANALYTICS_RESTART = "/analytics/cluster/restart";
    public static final String ANALYTICS_CLUSTER_STATE = "/analytics/cluster/*";
    // Diagnostics servlet paths
    public static final String ANALYTICS_DIAGNOSTICS = "/analytics/diagnostics";
    public static final String ANALYTICS_CLUSTER_DIAGNOSTICS = "/analytics/cluster/diagnostics";
    public static final String ANALYTICS_BUCKETS = "/analytics/buckets";
    public static final String ANALYTICS_DCP_STATE = "/analytics/dataset/dcp/*";
    public static final String ANALYTICS_ACTIVE_REQUESTS = "/analytics/admin/active_requests/*";
    public static final String ANALYTICS_REBALANCE = "/analytics/admin/rebalance/*";
    public static final String ANALYTICS_CONNECTOR = "/analytics/connector";
    public static final String ANALYTICS_CC_CONFIG = "/analytics/cc/config";
    public static final String ANALYTICS_LOGGING = "/analytics/cluster/logging/*";
    public static final String ANALYTICS_CLUSTER_CC_DETAIL = "/analytics/cluster/cc/*";
    public static final String ANALYTICS_CLUSTER_NODE_DETAIL = "/analytics/cluster/node/*";
    // QueryService servlet paths
    public static final String QUERY_SERVICE = "/query/service";
    public static final String QUERY_STATUS = "/query/service/status/*";
    public static final String QUERY_RESULT = "/query/service/result/*";
    public static final String ADMIN_PING = "/admin/ping";
    public static final String QUERY_SERVICE_ALTERNATIVE = "/_p/query/query/service";
    // Queryconsole paths
    public static final String QUERY_CONSOLE_ROOT = "/analytics/console/*";
    public static final String QUERY_CONSOLE_WEBUI = "/webui/*";
    public static final String REVERSE_DNS_PROPERTY = "com.couchbase.allowReverseDns";
    public static final String CC_APPLICATION_ATTR = "com.couchbase.analytics.CC_APPLICATION";
    private static final Logger LOGGER = LogManager.getLogger();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Concurrent map handed out by reference through getHandles, so every holder sees the same
     * entries.
     */
    private final Map<Long, MutablePair<MutableInt, Object>> handles = new ConcurrentHashMap<>();
    private final String nodeId;
    /**
     * Not final: it stays null until createApplicationContext assigns it, and configureServers
     * dereferences it.
     */
    private AnalyticsCcProperties ccProperties;
    /**
     * The synchronized wrapper uses itself as the monitor, which is why getGatekeeperLock returns
     * this very object.
     */
    private final Set<String> validNcs = Collections.synchronizedSet(new HashSet<>());

    public AnalyticsCCApplication(String nodeId) {
        this.nodeId = nodeId;
    }

    protected void configureServers() throws Exception {
        // Thread count, request queue size and listen port come from the analytics CC properties,
        // while the maximum request size comes from the external properties on appCtx.
        HttpServerConfig serverConfig = HttpServerConfigBuilder.custom()
                .setThreadCount(ccProperties.getHttpThreadCount())
                .setRequestQueueSize(ccProperties.getHttpRequestQueueSize())
                .setMaxRequestSize(appCtx.getExternalProperties().getMaxWebRequestSize()).build();
        final HttpServer cbasHttpServer = new HttpServer(webManager.getBosses(), webManager.getWorkers(),
                ccProperties.getHttpListenPort(), serverConfig);
        IHyracksClientConnection hcc = getHcc();
        // All attributes are set before ctx is fetched and before any servlet is constructed with
        // it.
        cbasHttpServer.setAttribute("org.apache.asterix.HYRACKS_CONNECTION", hcc);
        cbasHttpServer.setAttribute("org.apache.asterix.APP_CONTEXT_INFO", appCtx);
        cbasHttpServer.setAttribute("org.apache.asterix.EXECUTOR_SERVICE",
                ccServiceCtx.getControllerService().getExecutor());
        cbasHttpServer.setAttribute("org.apache.asterix.RUNINNG_QUERIES", statementExecutorCtx);
        cbasHttpServer.setAttribute("org.apache.asterix.SERVICE_CONTEXT", ccServiceCtx);
        cbasHttpServer.setAttribute(CC_APPLICATION_ATTR, this);
        ConcurrentMap<String, Object> ctx = cbasHttpServer.ctx();
        // The inherited createServlet receives the shutdown path first and ANALYTICS_RESTART as
        // the route, so the restart URL is served under that key, and only for admins.
        cbasHttpServer.addServlet(new AuthenticatedServlet(createServlet(ctx, "/admin/shutdown",
                ANALYTICS_RESTART), AuthenticatedServlet.ACCEPT_ADMIN));
        // Diagnostics, cluster state and node/CC detail endpoints accept read-only admins, while
        // console, rebalance, config and logging below require full admin.
        cbasHttpServer.addServlet(new AuthenticatedServlet(new ClusterDiagnosticsServlet(appCtx,
                ctx,
                ANALYTICS_DIAGNOSTICS, ANALYTICS_CLUSTER_DIAGNOSTICS),
                AuthenticatedServlet.ACCEPT_READ_ONLY_ADMIN));
        cbasHttpServer.addServlet(new AuthenticatedServlet(new CbasClusterApiServlet(appCtx, ctx,
                ANALYTICS_CLUSTER_STATE),
                AuthenticatedServlet.ACCEPT_READ_ONLY_ADMIN));
        cbasHttpServer.addServlet(new AuthenticatedServlet(new NodeControllerDetailsApiServlet(appCtx, ctx,
                ANALYTICS_CLUSTER_NODE_DETAIL), AuthenticatedServlet.ACCEPT_READ_ONLY_ADMIN));
        cbasHttpServer.addServlet(new AuthenticatedServlet(new ClusterControllerDetailsApiServlet(appCtx, ctx,
                ANALYTICS_CLUSTER_CC_DETAIL), AuthenticatedServlet.ACCEPT_READ_ONLY_ADMIN));
        cbasHttpServer.addServlet(new AuthenticatedServlet(new QueryConsoleServlet(ctx,
                appCtx, ccExtensionManager.getCompilationProvider(ILangExtension.Language.SQLPP),
                ccExtensionManager.getStatementExecutorFactory(
                        appCtx.getServiceContext().getControllerService().getExecutor()),
                componentProvider, QUERY_CONSOLE_ROOT, QUERY_CONSOLE_WEBUI), AuthenticatedServlet.ACCEPT_ADMIN));
        cbasHttpServer.addServlet(new AuthenticatedServlet(new RebalanceServlet(ctx, appCtx, ccProperties,
                ANALYTICS_REBALANCE), AuthenticatedServlet.ACCEPT_ADMIN));
        cbasHttpServer.addServlet(new AuthenticatedServlet(new CcConfigServlet(ctx, appCtx,
                ccProperties, ANALYTICS_CC_CONFIG), AuthenticatedServlet.ACCEPT_ADMIN));
        // LoggingServlet gets this application, giving it access to configureLoggingLevel below.
        cbasHttpServer.addServlet(new AuthenticatedServlet(new LoggingServlet(this, ctx, ANALYTICS_LOGGING),
                AuthenticatedServlet.ACCEPT_ADMIN));
        // Buckets, DCP state and connector endpoints, like the query endpoints, accept analytics
        // readers.
        cbasHttpServer.addServlet(new AuthenticatedServlet(new BucketStatesServlet(ctx, appCtx,
                ANALYTICS_BUCKETS), AuthenticatedServlet.ACCEPT_ANALYTICS_READER));
        cbasHttpServer.addServlet(new AuthenticatedServlet(new DatasetDcpStateServlet(ctx, appCtx,
                ANALYTICS_DCP_STATE), AuthenticatedServlet.ACCEPT_ANALYTICS_READER));
        cbasHttpServer.addServlet(new AuthenticatedServlet(new ConnectorApiServlet(ctx,
                new String[] { ANALYTICS_CONNECTOR }, appCtx),
                AuthenticatedServlet.ACCEPT_ANALYTICS_READER));
        // QueryServiceServlet
        QueryServiceServlet queryServiceServlet = new QueryServiceServlet(ctx,
                new String[] { ANALYTICS_SERVICE, QUERY_SERVICE, QUERY_SERVICE_ALTERNATIVE }, appCtx,
                ILangExtension.Language.SQLPP,
                ccExtensionManager.getCompilationProvider(ILangExtension.Language.SQLPP),
                getStatementExecutorFactory(),
                componentProvider,
                HttpAuthUtil.getOptionalParamProvider());
        // One servlet instance answers all three query paths: the analytics path, the plain query
        // path and the alternative proxied path.
        cbasHttpServer.addServlet(new AuthenticatedServlet(queryServiceServlet,
                AuthenticatedServlet.ACCEPT_ANALYTICS_READER));
        // QUERY_STATUS serves as the key and also as a route next to ANALYTICS_STATUS, so both
        // status prefixes are served; the result servlet below follows the same pattern.
        cbasHttpServer
                .addServlet(new AuthenticatedServlet(
                        createServlet(ctx, QUERY_STATUS, ANALYTICS_STATUS, QUERY_STATUS),
                        AuthenticatedServlet.ACCEPT_ANALYTICS_READER));
        cbasHttpServer
                .addServlet(new AuthenticatedServlet(
                        createServlet(ctx, QUERY_RESULT, ANALYTICS_RESULT, QUERY_RESULT),
                        AuthenticatedServlet.ACCEPT_ANALYTICS_READER));
        cbasHttpServer.addServlet(new AuthenticatedServlet(new CcQueryCancellationServlet(ctx, appCtx,
                ANALYTICS_ACTIVE_REQUESTS), AuthenticatedServlet.ACCEPT_ANALYTICS_READER));
        // This is the only servlet not wrapped in AuthenticatedServlet, so the ping path needs no
        // credentials.
        cbasHttpServer.addServlet(new AdminPingServlet(ctx, ADMIN_PING));
        // The server is handed to webManager only after every servlet has been added.
        webManager.add(cbasHttpServer);
    }

    @Override
    protected List<AsterixExtension> getExtensions() throws Exception {
        // Base extensions come first and CB_EXTENSIONS are appended after them, keeping that order
        // in the returned list.
        ArrayList<AsterixExtension> extensions = new ArrayList<>();
        extensions.addAll(super.getExtensions());
        extensions.addAll(CBConstants.CB_EXTENSIONS);
        return extensions;
    }

    @Override
    public void stop() throws Exception {
        // The base application stops first, and the connector factory is shut down only after that
        // returns without throwing.
        super.stop();
        CouchbaseConnectorFactory.shutdown();
    }

    @Override
    public void registerConfig(IConfigManager configManager) {
        // The asterix options are registered before the analytics options and the DEFAULT_DIR
        // override.
        super.registerConfig(configManager);
        AnalyticsApplicationUtil.registerConfig(configManager);
    }

    public Map<Long, MutablePair<MutableInt, Object>> getHandles() {
        return handles;
    }

    @Override
    protected ICcApplicationContext createApplicationContext(ILibraryManager libraryManager,
            IGlobalRecoveryManager globalRecoveryManager, INcLifecycleCoordinator lifecycleCoordinator)
                    throws AlgebricksException, IOException {
        // CC and NC analytics properties are both read from the same app config, and the context
        // returned by the base class is wrapped rather than replaced.
        ccProperties = new AnalyticsCcProperties(PropertiesAccessor.getInstance(ccServiceCtx.getAppConfig()));
        INsServerHelper nsServerHelper = AnalyticsApplicationUtil.getNSServerHelper(ccProperties);
        return new AnalyticsCcApplicationContext(
                super.createApplicationContext(libraryManager, globalRecoveryManager, lifecycleCoordinator),
                nsServerHelper, ccProperties,
                new AnalyticsNcProperties(PropertiesAccessor.getInstance(ccServiceCtx.getAppConfig())));
    }

    @Override
    public void start(String[] args) throws Exception {
        // Set to "false" before super.start, so anything that reads this system property during
        // base startup sees the disabled value.
        System.setProperty(REVERSE_DNS_PROPERTY, Boolean.FALSE.toString());
        super.start(args);
        // Registered after super.start because it needs appCtx's cluster state manager; stored
        // logging settings are then applied from the coordination service.
        ccServiceCtx
                .addClusterLifecycleListener(new AnalyticsClusterLifecycleListener(appCtx.getClusterStateManager()));
        LoggingUtil.applyStoredConfig(appCtx.getCoordinationService());
        // set up gatekeeper
        validNcs.addAll(getConfigManager().getAppConfig().getNCNames());
    }

    @Override
    public final void configureLoggingLevel(Level level) {
        super.configureLoggingLevel(level);
        AnalyticsApplicationUtil.configureLoggingLevel(level);
    }

    @Override
    protected GlobalRecoveryManager createGlobalRecoveryManager() throws Exception {
        return new AnalyticsGlobalRecoveryManager(ccServiceCtx, getHcc(), componentProvider);
    }

    @Override
    public void startupCompleted() throws Exception {
        super.startupCompleted();
        // record this cc's node id under the bootstrap key in the coordination service
        appCtx.getCoordinationService().put("bootstrap/ensureCc/" + nodeId,
                OBJECT_MAPPER.writeValueAsBytes(OBJECT_MAPPER.createObjectNode()));
        // Pinging happens after the bootstrap key is written, so a ping failure cannot prevent
        // that write.
        pingKnownNodes();
    }

    @Override
    public AnalyticsCcApplicationContext getApplicationContext() {
        // The cast relies on appCtx being the AnalyticsCcApplicationContext returned by
        // createApplicationContext.
        return (AnalyticsCcApplicationContext) appCtx;
    }

    protected void validateEnvironment() {}

    /**
     * Pings all known nodes other than this one; failures are only logged
     */
    private void pingKnownNodes() {
        ClusterControllerService ccs = (ClusterControllerService) appCtx.getServiceContext().getControllerService();
        // Copies the configured names so that removing this node's own id leaves the config
        // untouched. With names {nc1, nc2} and nodeId nc1, only nc2 is pinged.
        Set<String> nodeIds = new HashSet<>(getConfigManager().getAppConfig().getNCNames());
        nodeIds.remove(nodeId);
        LOGGER.debug("Attempting to ping known nodes {}", nodeIds);
        for (String ncName : nodeIds) {
            try {
                LOGGER.debug("Attempting to ping node {}", ncName);
                IApplicationConfig ncEffectiveConfig = getConfigManager().getAppConfig().getNCEffectiveConfig(ncName);
                // The address and port come from each node's effective config, so per-node
                // overrides are honoured.
                String ncListenAddress = ncEffectiveConfig.getString(NCConfig.Option.CLUSTER_LISTEN_ADDRESS);
                int ncListenPort = ncEffectiveConfig.getInt(NCConfig.Option.CLUSTER_LISTEN_PORT);
                InetSocketAddress ncAddress = new InetSocketAddress(ncListenAddress, ncListenPort);
                // The proxy uses the cluster IPC's reconnecting handle for that address and
                // identifies itself with this CC's id.
                NodeControllerRemoteProxy nc = new NodeControllerRemoteProxy(ccs.getCcId(),
                        ccs.getClusterIPC().getReconnectingHandle(ncAddress));
                nc.ping(ccs.getCcId());
                LOGGER.debug("Pinged node {} successfully", ncName);
            } catch (Throwable t) {
                LOGGER.debug("Failed to ping node {}", ncName, t);
            }
        }
    }

    public IGatekeeper getGatekeeper() {
        // The lambda reads validNcs at each check, so later authorizeAll or deauthorize calls take
        // effect without building a new gatekeeper.
        return validNcs::contains;
    }

    public void authorizeAll(Collection<String> nodes) {
        // Duplicates are ignored because validNcs is a set.
        validNcs.addAll(nodes);
    }

    public boolean deauthorize(String node) {
        // Returns true only if the node was authorized before this call.
        return validNcs.remove(node);
    }

    /**
     * Synchronizing on this object blocks every other operation on validNcs, which allows compound
     * check-then-update sequences.
     */
    public Object getGatekeeperLock() {
        return validNcs;
    }

    public Set<String> getAuthorizedNodes() {
        // A read-only live view, not a copy. Iterating it is not locked by the wrapper, so callers
        // should synchronize on getGatekeeperLock while iterating.
        return Collections.unmodifiableSet(validNcs);
    }

}
