/*
 * Bootstraps the analytics cluster controller on top of the base CC application by plugging in
 * analytics-specific extensions, application context, recovery manager, lifecycle coordinator and
 * metadata lock util. It builds one HTTP or HTTPS server whose servlets, all but the ping
 * endpoint, sit behind a role check. configureServers reads ccProperties, so it needs
 * createApplicationContext to have assigned that field first. The class also keeps two shared,
 * synchronized sets: the node names a gatekeeper admits, and the dataset ids whose presence turns
 * on the cluster's rebalance-required flag. Once startup completes it records a per-node marker in
 * the coordination service and pings every other configured node.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.adapter.AnalyticsAdapterFactoryService;
import com.couchbase.analytics.adapter.CouchbaseConnectorFactory;
import com.couchbase.analytics.common.CBExtension;
import com.couchbase.analytics.config.AnalyticsCcProperties;
import com.couchbase.analytics.config.TlsConfig;
import com.couchbase.analytics.metadata.CBMetadataLockUtil;
import com.couchbase.analytics.request.AnalyticsReceptionist;
import com.couchbase.analytics.runtime.IAnalyticsCCApplication;
import com.couchbase.analytics.server.AnalyticsHttpServer;
import com.couchbase.analytics.server.AnalyticsHttpsServer;
import com.couchbase.analytics.servlet.AdminPingServlet;
import com.couchbase.analytics.servlet.AuthenticatedServlet;
import com.couchbase.analytics.servlet.BucketStatesServlet;
import com.couchbase.analytics.servlet.CbasClusterApiServlet;
import com.couchbase.analytics.servlet.CcConfigServlet;
import com.couchbase.analytics.servlet.ClusterDiagnosticsServlet;
import com.couchbase.analytics.servlet.DatasetDcpStateServlet;
import com.couchbase.analytics.servlet.LinkServlet;
import com.couchbase.analytics.servlet.LoggingServlet;
import com.couchbase.analytics.servlet.RebalanceServlet;
import com.couchbase.analytics.util.AnalyticsIdentifierUtil;
import com.couchbase.analytics.util.HttpAuthUtil;
import com.couchbase.analytics.util.LoggingUtil;
import com.couchbase.analytics.util.NsServerUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.apache.asterix.app.cc.CCExtensionManager;
import org.apache.asterix.common.api.IConfigValidatorFactory;
import org.apache.asterix.common.api.IReceptionistFactory;
import org.apache.asterix.common.cluster.IGlobalRecoveryManager;
import org.apache.asterix.common.config.AsterixExtension;
import org.apache.asterix.common.config.PropertiesAccessor;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.external.IAdapterFactoryService;
import org.apache.asterix.common.library.ILibraryManager;
import org.apache.asterix.common.metadata.IMetadataLockUtil;
import org.apache.asterix.common.replication.INcLifecycleCoordinator;
import org.apache.asterix.common.utils.IdentifierMappingUtil;
import org.apache.asterix.hyracks.bootstrap.CCApplication;
import org.apache.asterix.hyracks.bootstrap.GlobalRecoveryManager;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.config.IConfigManager;
import org.apache.hyracks.api.control.IGatekeeper;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.control.cc.ClusterControllerService;
import org.apache.hyracks.control.common.controllers.ControllerConfig;
import org.apache.hyracks.control.common.controllers.NCConfig;
import org.apache.hyracks.control.common.ipc.NodeControllerRemoteProxy;
import org.apache.hyracks.http.api.IServlet;
import org.apache.hyracks.http.server.HttpServer;
import org.apache.hyracks.http.server.HttpServerConfig;
import org.apache.hyracks.http.server.HttpServerConfigBuilder;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsCCApplication extends CCApplication implements IAnalyticsCCApplication {
    public static final String ANALYTICS_SERVICE = "/analytics/service";
    public static final String ANALYTICS_QUERY_STATUS = ANALYTICS_SERVICE + "/status/*";
    public static final String ANALYTICS_RESULT = ANALYTICS_SERVICE + "/result/*";
    public static final String ANALYTICS_RESTART = "/analytics/cluster/restart";
    public static final String ANALYTICS_CLUSTER_STATE = "/analytics/cluster/*";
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

    public static final String QUERY_SERVICE = "/query/service";
    public static final String QUERY_STATUS = QUERY_SERVICE + "/status/*";
    public static final String QUERY_RESULT = QUERY_SERVICE + "/result/*";

    public static final String ANALYTICS_LINK = "/analytics/link";
    public static final String ADMIN_PING = "/admin/ping";

    /**
     * Concatenates to "/_p/query/query/service", which the query servlet serves in addition to the
     * two plain service paths.
     */
    public static final String QUERY_SERVICE_ALTERNATIVE = "/_p/query" + QUERY_SERVICE;

    /**
     * start sets this system property to "false" before the base startup runs.
     */
    public static final String REVERSE_DNS_PROPERTY = "com.couchbase.allowReverseDns";

    /**
     * Key under which configureServer stores this application on the HTTP server, next to the
     * other server attributes.
     */
    public static final String CC_APPLICATION_ATTR = "com.couchbase.analytics.CC_APPLICATION";
    private static final Logger LOGGER = LogManager.getLogger();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * A concurrent map that this class only creates and returns through getHandles, so every read
     * or write of its entries goes through that returned reference.
     */
    private final Map<Long, MutablePair<MutableInt, Object>> handles = new ConcurrentHashMap<>();
    private final String nodeId;
    /**
     * Not final because it is built in createApplicationContext rather than in the constructor;
     * configureServers and addServlets both read it.
     */
    private AnalyticsCcProperties ccProperties;
    /**
     * Node names the gatekeeper admits. start seeds it from the configured NC names, authorizeAll
     * grows it and deauthorize shrinks it. The synchronized wrapper makes each single call
     * thread-safe.
     */
    private final Set<String> validNcs = Collections.synchronizedSet(new HashSet<>());
    /**
     * Dataset ids that need a rebalance. The register and deregister methods lock on this set so
     * that the update and the flag they derive from it happen as one step.
     */
    private final Set<Integer> datasetsRequiringRebalance = Collections.synchronizedSet(new HashSet<>());
    /**
     * Assigned only when SSL is enabled. It stays null on a plain HTTP server, and
     * tlsConfigChanged relies on that to do nothing.
     */
    private AnalyticsHttpsServer ccHttpsServer;
    /**
     * Filled once, at the end of configureServers, from the paths of every servlet on the server.
     * It is empty until then.
     */
    private final List<String> servletPaths = new ArrayList<>();

    public AnalyticsCCApplication(String nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * The SSL_ENABLED option picks between the HTTPS and HTTP server. Both get the same thread
     * count, queue size and maximum request size, plus the encryption state from
     * isEncryptedCluster. After that come attributes, servlets, registration with webManager and
     * path collection, in that order.
     */
    protected void configureServers() throws Exception {
        HttpServerConfig serverConfig = HttpServerConfigBuilder.custom()
                .setThreadCount(ccProperties.getHttpThreadCount())
                .setRequestQueueSize(ccProperties.getHttpRequestQueueSize())
                .setMaxRequestSize(appCtx.getExternalProperties().getMaxWebRequestSize()).build();
        INsServerHelper nsServerHelper = getNsServerHelper(ccProperties);
        HttpServer ccHttpServer;
        if (getConfigManager().getAppConfig().getBoolean(ControllerConfig.Option.SSL_ENABLED)) {
            ccHttpsServer = new AnalyticsHttpsServer(webManager, ccProperties.getCcHttpListenAddresss(), serverConfig,
                    null, null, null, ccProperties.getAnalyticsCouchbaseHome(), isEncryptedCluster(), false,
                    nsServerHelper, null);
            ccHttpServer = ccHttpsServer;
            TlsConfig tlsConfig = ((IAnalyticsApplicationContext) appCtx).getNsServerHelper().getTlsConfig();
            // Runs only after ccHttpsServer is assigned, so the current TLS settings from the
            // ns-server helper are applied before the server is registered.
            tlsConfigChanged(tlsConfig);
        } else {
            ccHttpServer = new AnalyticsHttpServer(webManager, ccProperties.getCcHttpListenAddresss(), serverConfig,
                    null, null, null, isEncryptedCluster(), false, nsServerHelper, null);
        }
        configureServer(ccHttpServer);
        addServlets(ccHttpServer);
        webManager.add(ccHttpServer);
        // Flattens each servlet's path array into servletPaths. Servlets must already be added,
        // and the query servlet alone contributes three entries.
        ccHttpServer.getServlets().stream().map(IServlet::getPaths).flatMap(Arrays::stream).forEach(servletPaths::add);
    }

    @Override
    protected List<AsterixExtension> getExtensions() throws Exception {
        return CBExtension.combine(super.getExtensions());
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        // Shuts down the connector factory only after the base stop has returned.
        CouchbaseConnectorFactory.shutdown();
    }

    @Override
    public void registerConfig(IConfigManager configManager) {
        super.registerConfig(configManager);
        AnalyticsApplicationUtil.registerConfig(configManager);
    }

    public Map<Long, MutablePair<MutableInt, Object>> getHandles() {
        return handles;
    }

    @Override
    protected ICcApplicationContext createApplicationContext(ILibraryManager libraryManager,
            IGlobalRecoveryManager globalRecoveryManager, INcLifecycleCoordinator lifecycleCoordinator,
            IReceptionistFactory receptionistFactory, IConfigValidatorFactory configValidatorFactory,
            CCExtensionManager ccExtensionManager, IAdapterFactoryService adapterFactoryService)
            throws AlgebricksException, IOException {
        // Builds ccProperties from the service's app config before anything else, because the
        // helper lookup on the next line and the later server setup both depend on it.
        ccProperties = new AnalyticsCcProperties(PropertiesAccessor.getInstance(ccServiceCtx.getAppConfig()));
        INsServerHelper nsServerHelper = getNsServerHelper(ccProperties);
        // Wraps the base context. The receptionist factory lambda creates a fresh
        // AnalyticsReceptionist on each call, using the helper's authorization provider, and the
        // adapter factory service is replaced with the analytics one.
        return new AnalyticsCcApplicationContext(super.createApplicationContext(libraryManager, globalRecoveryManager,
                lifecycleCoordinator, () -> new AnalyticsReceptionist(nsServerHelper.getAuthorizationProvider()),
                configValidatorFactory, ccExtensionManager, new AnalyticsAdapterFactoryService()), nsServerHelper,
                ccProperties);
    }

    /**
     * Called from both createApplicationContext and configureServers.
     */
    protected INsServerHelper getNsServerHelper(AnalyticsCcProperties ccProperties) {
        return AnalyticsApplicationUtil.getNSServerHelper(ccProperties, ccServiceCtx);
    }

    @Override
    public void start(String[] args) throws Exception {
        // These settings are made before super.start, so they already hold during the base
        // startup.
        System.setProperty(REVERSE_DNS_PROPERTY, Boolean.FALSE.toString());
        IdentifierMappingUtil.setMapper(AnalyticsIdentifierUtil.IDENTIFIER_MAPPER);
        super.start(args);
        // appCtx is read here, after super.start, to attach the analytics lifecycle listener to
        // the cluster state manager.
        ccServiceCtx
                .addClusterLifecycleListener(new AnalyticsClusterLifecycleListener(appCtx.getClusterStateManager()));
        LoggingUtil.applyStoredConfig(appCtx.getCoordinationService());
        // Starts the gatekeeper's allow-list with every NC name in the configuration.
        validNcs.addAll(getConfigManager().getAppConfig().getNCNames());
    }

    /**
     * Ignores the requested level. Because it is final, subclasses cannot change that.
     */
    public final void configureLoggingLevel(Level level) {
        // do nothing
    }

    @Override
    protected GlobalRecoveryManager createGlobalRecoveryManager() throws Exception {
        return new AnalyticsGlobalRecoveryManager(ccServiceCtx, getHcc(), componentProvider);
    }

    protected INcLifecycleCoordinator createNcLifeCycleCoordinator(boolean replicationEnabled) {
        return new AnalyticsNcLifecycleCoordinator(ccServiceCtx, replicationEnabled);
    }

    /**
     * Left empty, so no JVM shutdown hook is registered from here.
     */
    protected void installShutdownHook() {
        // do nothing
    }

    protected void uninstallShutdownHook() {
        // do nothing
    }

    protected IMetadataLockUtil createMetadataLockUtil() {
        return new CBMetadataLockUtil();
    }

    @Override
    public void startupCompleted() throws Exception {
        super.startupCompleted();
        // Stores the bytes of an empty JSON object, "{}", under "bootstrap/ensureCc/" plus this
        // node's id. A node "cc1" would get the key "bootstrap/ensureCc/cc1".
        appCtx.getCoordinationService().put("bootstrap/ensureCc/" + nodeId,
                OBJECT_MAPPER.writeValueAsBytes(OBJECT_MAPPER.createObjectNode()));
        pingKnownNodes();
        // Runs last, after the marker is written and the known nodes have been pinged.
        MetadataLockDump.init(getApplicationContext());
    }

    public String getNodeId() {
        return nodeId;
    }

    @Override
    public AnalyticsCcApplicationContext getApplicationContext() {
        return (AnalyticsCcApplicationContext) appCtx;
    }

    protected void validateEnvironment() {
        // no-op
    }

    /**
     * Pings each configured node except this one. Inside the loop, nodeId is the loop variable and
     * shadows the field. Each node's address comes from its effective cluster listen address and
     * port. Any Throwable is logged at debug level and swallowed, so one unreachable node neither
     * stops the remaining pings nor fails startupCompleted.
     */
    private void pingKnownNodes() {
        ClusterControllerService ccs = (ClusterControllerService) appCtx.getServiceContext().getControllerService();
        Set<String> nodeIds = new HashSet<>(getConfigManager().getAppConfig().getNCNames());
        nodeIds.remove(nodeId);
        LOGGER.debug("Attempting to ping known nodes {}", nodeIds);
        for (String nodeId : nodeIds) {
            try {
                LOGGER.debug("Attempting to ping node {}", nodeId);
                IApplicationConfig ncEffectiveConfig = getConfigManager().getAppConfig().getNCEffectiveConfig(nodeId);
                String ncListenAddress = ncEffectiveConfig.getString(NCConfig.Option.CLUSTER_LISTEN_ADDRESS);
                int ncListenPort = ncEffectiveConfig.getInt(NCConfig.Option.CLUSTER_LISTEN_PORT);
                InetSocketAddress ncAddress = new InetSocketAddress(ncListenAddress, ncListenPort);
                // Wraps a reconnecting IPC handle for the node's address in a remote proxy,
                // identified by this CC's id.
                NodeControllerRemoteProxy nc = new NodeControllerRemoteProxy(ccs.getCcId(),
                        ccs.getClusterIPC().getReconnectingHandle(ncAddress));
                nc.ping(ccs.getCcId());
                LOGGER.debug("Pinged node {} successfully", nodeId);
            } catch (Throwable t) {
                LOGGER.debug("Failed to ping node {}", nodeId, t);
            }
        }
    }

    /**
     * The lambda checks the live set on each call, so later authorizeAll or deauthorize calls
     * change what it admits.
     */
    public IGatekeeper getGatekeeper() {
        return validNcs::contains;
    }

    public void authorizeAll(Collection<String> nodes) {
        validNcs.addAll(nodes);
    }

    /**
     * Returns true only if the node was in the set.
     */
    public boolean deauthorize(String node) {
        return validNcs.remove(node);
    }

    /**
     * A read-only view that still shows later changes to the set.
     */
    public Set<String> getAuthorizedNodes() {
        return Collections.unmodifiableSet(validNcs);
    }

    public List<String> getServletPaths() {
        return Collections.unmodifiableList(servletPaths);
    }

    /**
     * Publishes the Hyracks connection, application context, executor, service context and this
     * application as server attributes under fixed keys. This must happen before the servlets are
     * added in configureServers.
     */
    private void configureServer(HttpServer cbasHttpServer) {
        IHyracksClientConnection hcc = getHcc();
        cbasHttpServer.setAttribute("org.apache.asterix.HYRACKS_CONNECTION", hcc);
        cbasHttpServer.setAttribute("org.apache.asterix.APP_CONTEXT_INFO", appCtx);
        cbasHttpServer.setAttribute("org.apache.asterix.EXECUTOR_SERVICE",
                ccServiceCtx.getControllerService().getExecutor());
        cbasHttpServer.setAttribute("org.apache.asterix.SERVICE_CONTEXT", ccServiceCtx);
        cbasHttpServer.setAttribute(CC_APPLICATION_ATTR, this);
    }

    /**
     * Wraps every servlet in an AuthenticatedServlet with a role filter. Restart, config, logging
     * and links need analytics admin, rebalance needs admin, and diagnostics and cluster details
     * accept read-only admin or analytics admin. Query, status, result, buckets, DCP state,
     * connector and cancellation accept analytics admin or select.
     */
    private void addServlets(HttpServer cbasHttpServer) {
        ConcurrentMap<String, Object> ctx = cbasHttpServer.ctx();
        // The servlet built for the "/admin/shutdown" key is exposed only at ANALYTICS_RESTART.
        cbasHttpServer.addServlet(new AuthenticatedServlet(
                createServlet(cbasHttpServer, "/admin/shutdown", new String[] { ANALYTICS_RESTART }),
                AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN));
        cbasHttpServer.addServlet(new AuthenticatedServlet(
                new ClusterDiagnosticsServlet(appCtx, ctx, ANALYTICS_DIAGNOSTICS, ANALYTICS_CLUSTER_DIAGNOSTICS),
                AuthenticatedServlet.ACCEPT_READ_ONLY_ADMIN_OR_ANALYTICS_ADMIN));
        cbasHttpServer.addServlet(new AuthenticatedServlet(new CbasClusterApiServlet(appCtx, ctx, ANALYTICS_CLUSTER_STATE),
                AuthenticatedServlet.ACCEPT_READ_ONLY_ADMIN_OR_ANALYTICS_ADMIN));
        cbasHttpServer.addServlet(
                new AuthenticatedServlet(
                        new NodeControllerDetailsApiServlet(appCtx, ctx, new String[] { ANALYTICS_CLUSTER_NODE_DETAIL }),
                        AuthenticatedServlet.ACCEPT_READ_ONLY_ADMIN_OR_ANALYTICS_ADMIN));
        cbasHttpServer
                .addServlet(new AuthenticatedServlet(
                        new ClusterControllerDetailsApiServlet(appCtx, ctx, new String[] { ANALYTICS_CLUSTER_CC_DETAIL }),
                        AuthenticatedServlet.ACCEPT_READ_ONLY_ADMIN_OR_ANALYTICS_ADMIN));
        cbasHttpServer.addServlet(new AuthenticatedServlet(
                new RebalanceServlet(ctx, appCtx, ccProperties, ANALYTICS_REBALANCE),
                AuthenticatedServlet.ACCEPT_ADMIN));
        cbasHttpServer.addServlet(new AuthenticatedServlet(new CcConfigServlet(ctx, appCtx, ccProperties, ANALYTICS_CC_CONFIG),
                AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN));
        cbasHttpServer.addServlet(new AuthenticatedServlet(new LoggingServlet(this, ctx, ANALYTICS_LOGGING),
                AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN));
        cbasHttpServer.addServlet(new AuthenticatedServlet(new LinkServlet(ctx, appCtx, wildcard(ANALYTICS_LINK)),
                AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN));
        cbasHttpServer.addServlet(new AuthenticatedServlet(new BucketStatesServlet(ctx, appCtx, ANALYTICS_BUCKETS),
                AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN_OR_SELECT));
        cbasHttpServer.addServlet(new AuthenticatedServlet(new DatasetDcpStateServlet(ctx, appCtx, ANALYTICS_DCP_STATE),
                AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN_OR_SELECT));
        cbasHttpServer.addServlet(new AuthenticatedServlet(new ConnectorApiServlet(ctx, new String[] { ANALYTICS_CONNECTOR },
                appCtx), AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN_OR_SELECT));
        // One query servlet serves "/analytics/service", "/query/service" and
        // "/_p/query/query/service" with the SQL++ compilation provider and statement executor
        // factory.
        QueryServiceServlet queryServiceServlet = new QueryServiceServlet(ctx,
                new String[] { ANALYTICS_SERVICE, QUERY_SERVICE, QUERY_SERVICE_ALTERNATIVE }, appCtx,
                ILangExtension.Language.SQLPP, ccExtensionManager.getCompilationProvider(ILangExtension.Language.SQLPP),
                getStatementExecutorFactory(), componentProvider, HttpAuthUtil.getOptionalParamProvider());
        cbasHttpServer.addServlet(new AuthenticatedServlet(queryServiceServlet,
                AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN_OR_SELECT));
        // The status servlet is reachable under both the analytics prefix and the query prefix.
        // The result servlet below is mounted the same way.
        cbasHttpServer.addServlet(
                new AuthenticatedServlet(
                        createServlet(cbasHttpServer, QUERY_STATUS, new String[] { ANALYTICS_QUERY_STATUS, QUERY_STATUS }),
                        AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN_OR_SELECT));
        cbasHttpServer.addServlet(
                new AuthenticatedServlet(
                        createServlet(cbasHttpServer, QUERY_RESULT, new String[] { ANALYTICS_RESULT, QUERY_RESULT }),
                        AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN_OR_SELECT));
        cbasHttpServer.addServlet(new AuthenticatedServlet(
                new CcQueryCancellationServlet(ctx, appCtx, new String[] { ANALYTICS_ACTIVE_REQUESTS }),
                AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN_OR_SELECT));
        // The only servlet added without an authentication wrapper.
        cbasHttpServer.addServlet(new AdminPingServlet(ctx, ADMIN_PING));
    }

    /**
     * Pushes new TLS settings to the HTTPS server. When the server is plain HTTP, ccHttpsServer is
     * null and the call has no effect.
     */
    public void tlsConfigChanged(TlsConfig tlsConfig) throws IOException {
        if (ccHttpsServer != null) {
            ccHttpsServer.configure(tlsConfig);
        }
    }

    /**
     * Reads the encryption state from the controller's network security configuration. Both server
     * constructors receive this value.
     */
    private boolean isEncryptedCluster() {
        return appCtx.getServiceContext().getControllerService().getNetworkSecurityManager().getConfiguration()
                .isSslEnabled();
    }

    /**
     * addAll returns true only when at least one new id was added. The set is then non-empty, so
     * the rebalance flag is set to true and a warning goes to ns-server. Registering only ids that
     * are already present changes nothing and logs nothing.
     */
    public void registerDatasetsRequiringRebalance(Set<Integer> datasetIds) throws HyracksDataException {
        synchronized (datasetsRequiringRebalance) {
            if (datasetsRequiringRebalance.addAll(datasetIds)) {
                boolean rebalanceRequired = !datasetsRequiringRebalance.isEmpty();
                appCtx.getClusterStateManager().setRebalanceRequired(rebalanceRequired);
                if (rebalanceRequired) {
                    getApplicationContext().getNsServerHelper().log(NsServerUtil.NsServerLogLevel.WARN,
                            "Due to offline upgrade, Analytics Service requires a rebalance in order to be operational");
                }
            }
        }
    }

    /**
     * The flag is recomputed only when something was actually removed. With {3, 7} stored,
     * deregistering {3} leaves {7} and the flag stays true. Deregistering {7} then empties the set
     * and clears the flag.
     */
    public void deregisterDatasetsRequiringRebalance(Set<Integer> datasetIds) throws HyracksDataException {
        synchronized (datasetsRequiringRebalance) {
            if (datasetsRequiringRebalance.removeAll(datasetIds)) {
                appCtx.getClusterStateManager().setRebalanceRequired(!datasetsRequiringRebalance.isEmpty());
            }
        }
    }

    /**
     * A read-only live view. Callers cannot change the set except through register and deregister.
     */
    public Set<Integer> getDatasetsRequiringRebalance() {
        return Collections.unmodifiableSet(datasetsRequiringRebalance);
    }

    private static String wildcard(String basePath) {
        return basePath + "/*";
    }
}
