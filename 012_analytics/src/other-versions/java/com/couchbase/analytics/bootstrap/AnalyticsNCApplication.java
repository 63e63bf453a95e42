/*
 * Runs an analytics node controller on top of the Asterix NC bootstrap, adding analytics
 * extensions, properties, HTTP endpoints and lifecycle hooks. start runs the base startup first,
 * then wraps the base application context in an AnalyticsNcApplicationContext.
 * getApplicationContext hands out that wrapper once it exists. configureServers and
 * setupNcWebServer read ncProperties and cbasAppCtx, so they need start to have run first; they
 * build a plain HTTP server, an HTTPS server when SSL is enabled, and a separate admin server.
 * startupCompleted registers extra CCs and starts the coordinator service, and preStop stops that
 * service before the base shutdown runs.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.adapter.CouchbaseConnectorFactory;
import com.couchbase.analytics.config.AnalyticsCcProperties;
import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.couchbase.analytics.config.AnalyticsPropertiesFactory;
import com.couchbase.analytics.config.TlsConfig;
import com.couchbase.analytics.server.AnalyticsHttpServer;
import com.couchbase.analytics.server.AnalyticsHttpsServer;
import com.couchbase.analytics.servlet.AdminPingServlet;
import com.couchbase.analytics.servlet.AnalyticsConfigServlet;
import com.couchbase.analytics.servlet.AnalyticsQueryServiceServlet;
import com.couchbase.analytics.servlet.AuthenticatedServlet;
import com.couchbase.analytics.servlet.CbasServlet;
import com.couchbase.analytics.servlet.ClusterTopologyServlet;
import com.couchbase.analytics.servlet.DiagnosticsQueryServiceServlet;
import com.couchbase.analytics.servlet.FaviconServlet;
import com.couchbase.analytics.servlet.NCBucketStatesServlet;
import com.couchbase.analytics.servlet.NcAggregatedStatsServlet;
import com.couchbase.analytics.servlet.NcConfigServlet;
import com.couchbase.analytics.servlet.NodeDiagnosticsServlet;
import com.couchbase.analytics.servlet.NodeRestartServlet;
import com.couchbase.analytics.servlet.NodeStatsApiServlet;
import com.couchbase.analytics.util.CBConstants;
import com.couchbase.analytics.util.HttpAuthUtil;
import com.couchbase.analytics.util.LoggingUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.apache.asterix.algebra.base.ILangExtension;
import org.apache.asterix.api.http.server.NCQueryCancellationServlet;
import org.apache.asterix.api.http.server.QueryResultApiServlet;
import org.apache.asterix.api.http.server.QueryStatusApiServlet;
import org.apache.asterix.api.http.server.StorageApiServlet;
import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.api.IPropertiesFactory;
import org.apache.asterix.common.config.AsterixExtension;
import org.apache.asterix.common.config.ExternalProperties;
import org.apache.asterix.common.config.PropertiesAccessor;
import org.apache.asterix.common.exceptions.AsterixException;
import org.apache.asterix.common.transactions.IRecoveryManagerFactory;
import org.apache.asterix.hyracks.bootstrap.NCApplication;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.config.IConfigManager;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.control.common.controllers.CCConfig;
import org.apache.hyracks.control.common.controllers.ControllerConfig;
import org.apache.hyracks.control.nc.NodeControllerService;
import org.apache.hyracks.http.server.HttpServer;
import org.apache.hyracks.http.server.HttpServerConfig;
import org.apache.hyracks.http.server.HttpServerConfigBuilder;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsNCApplication extends NCApplication {

    private static final Logger LOGGER = LogManager.getLogger();
    public static final String ANALYTICS_NC_CONFIG = "/analytics/node/config";
    public static final String ANALYTICS_NC_DIAGNOSTICS = "/analytics/node/diagnostics";
    public static final String ANALYTICS_NC_STATS = "/analytics/node/stats";
    public static final String ANALYTICS_NC_AGG_STATS = "/analytics/node/agg/stats/*";
    public static final String ANALYTICS_NC_RESTART = "/analytics/node/restart";
    public static final String ANALYTICS_NC_STORAGE = "/analytics/node/storage/*";
    public static final String ANALYTICS_NC_CLUSTER = "/analytics/node/cluster/*";
    public static final String ANALYTICS_NC_CBAS = "/analytics/internal/cbas/*";
    public static final String ANALYTICS_FAVICON = "/favicon.ico";
    public static final String ANALYTICS_CONFIG = "/analytics/config/*";
    /**
     * Key under which setupNcWebServer stores this application instance as an attribute on each
     * node web server.
     */
    public static final String ANALYTICS_NC_APPLICATION_ATTR = "com.couchbase.analytics.APPLICATION";
    /**
     * Set in start; read by configureServers, setupNcWebServer and startupCompleted, so those
     * depend on start having run.
     */
    private AnalyticsNcProperties ncProperties;
    /**
     * Null until start builds it, and getApplicationContext checks for that.
     */
    private AnalyticsNcApplicationContext cbasAppCtx;
    /**
     * Assigned only when SSL is enabled, so tlsConfigChanged works only in that case.
     */
    private AnalyticsHttpsServer ncHttpsServer;

    @Override
    protected List<AsterixExtension> getExtensions() {
        // call super to add default asterix extensions and append the CB ones
        ArrayList<AsterixExtension> extensions = new ArrayList<>();
        // Base extensions go first and the analytics ones are appended after, into a new list, so
        // the list returned by the base class is not modified.
        extensions.addAll(super.getExtensions());
        extensions.addAll(CBConstants.CB_EXTENSIONS);
        return extensions;
    }


    @Override
    public void start(String[] args) throws Exception {
        // Set before super.start so the property is already in place for everything the base
        // startup does.
        System.setProperty("com.couchbase.allowReverseDns", Boolean.FALSE.toString());
        // The build properties are passed as a method reference, so log4j only computes them when
        // this level is enabled.
        LOGGER.log(LoggingUtil.CustomLevel.FORCE_INFO, "Starting Couchbase Analytics driver, version: {}",
                AnalyticsApplicationUtil::getBuildProperties);
        // Must run before the lines below, which build the analytics properties and context from
        // ncServiceCtx and the base application context.
        super.start(args);
        // The CC properties are read on the node as well, because the ns-server helper is created
        // from them.
        AnalyticsCcProperties ccProperties =
                new AnalyticsCcProperties(PropertiesAccessor.getInstance(ncServiceCtx.getAppConfig()));
        ncProperties = new AnalyticsNcProperties(PropertiesAccessor.getInstance(ncServiceCtx.getAppConfig()));
        INsServerHelper nsServerHelper = AnalyticsApplicationUtil.getNSServerHelper(ccProperties);
        // From here on, getApplicationContext returns this wrapper instead of the base context.
        cbasAppCtx = new AnalyticsNcApplicationContext(super.getApplicationContext(), nsServerHelper, ccProperties,
                ncProperties);

        LoggingUtil.redirectTraceLog(ncServiceCtx.getAppConfig().getString(ControllerConfig.Option.LOG_DIR),
                ncServiceCtx.getTracer().getName());
        // The coordination service is the ns-server helper itself (see
        // AnalyticsNcApplicationContext.getCoordinationService), so stored logging settings come
        // through that helper.
        LoggingUtil.applyStoredConfig(cbasAppCtx.getCoordinationService());
    }

    protected void configureServers() throws Exception {
        int ccHttpPort = ncProperties.getCCHttpPort();
        String ccHttpHost = ncProperties.getCCHttpAddress();
        // Created unresolved, so no DNS lookup happens when the servers are built.
        InetSocketAddress ccHttpAddress = InetSocketAddress.createUnresolved(ccHttpHost, ccHttpPort);
        ExternalProperties externalProperties = getApplicationContext().getExternalProperties();
        // One config holds queue size, thread count and the maximum request size, and all three
        // servers created below share it.
        HttpServerConfig httpServerConfig = HttpServerConfigBuilder.custom()
                .setRequestQueueSize(ncProperties.getHttpRequestQueueSize())
                .setThreadCount(ncProperties.getHttpThreadCount())
                .setMaxRequestSize(externalProperties.getMaxWebRequestSize())
                .build();
        HttpServer cbasHttpServer = new AnalyticsHttpServer(webManager, ncProperties.getHttpListenPort(),
                httpServerConfig, ccHttpAddress);
        // Servlets and attributes are registered before the server is handed to webManager.
        setupNcWebServer(cbasHttpServer);
        webManager.add(cbasHttpServer);

        if (ncProperties.isSslEnabled()) {
            // Must be assigned before the next two lines, because tlsConfigChanged configures
            // ncHttpsServer and setupNcWebServer registers servlets on it.
            ncHttpsServer =
                    new AnalyticsHttpsServer(webManager, ncProperties.getHttpsListenPort(), httpServerConfig,
                            ccHttpAddress, null, ncProperties.getAnalyticsCouchbaseHome());
            TlsConfig tlsConfig = cbasAppCtx.getNsServerHelper().getTlsConfig();
            // Applies the TLS configuration currently reported by the ns-server helper.
            tlsConfigChanged(tlsConfig);
            setupNcWebServer(ncHttpsServer);
            webManager.add(ncHttpsServer);
        }

        // Admin servlets share the context map of the plain HTTP server, not a map belonging to
        // the admin server.
        ConcurrentMap<String, Object> ctx = cbasHttpServer.ctx();
        AnalyticsNcApplicationContext appCtx = (AnalyticsNcApplicationContext) getApplicationContext();
        // Unlike the node server, the admin server gets a callback that cancels the given task
        // with interruption.
        HttpServer adminServer =
                new AnalyticsHttpServer(webManager, ncProperties.getHttpAdminListenPort(), httpServerConfig,
                        ccHttpAddress, (server, servlet, task) -> task.cancel(true));
        adminServer.addServlet(new AuthenticatedServlet(
                new NodeDiagnosticsServlet(ctx, appCtx, ANALYTICS_NC_DIAGNOSTICS),
                AuthenticatedServlet.ACCEPT_READ_ONLY_ADMIN));
        adminServer.addServlet(new AuthenticatedServlet(
                new NodeStatsApiServlet(ctx, appCtx, ANALYTICS_NC_STATS),
                AuthenticatedServlet.ACCEPT_READ_ONLY_ADMIN));
        adminServer.addServlet(new AuthenticatedServlet(
                new StorageApiServlet(ctx, appCtx, ANALYTICS_NC_STORAGE),
                AuthenticatedServlet.ACCEPT_ADMIN));
        adminServer.addServlet(new AuthenticatedServlet(
                new ClusterTopologyServlet(ctx, appCtx, ANALYTICS_NC_CLUSTER),
                AuthenticatedServlet.ACCEPT_ADMIN));
        // The ping servlet is the one admin endpoint without an authentication wrapper.
        adminServer.addServlet(new AdminPingServlet(ctx, "/admin/ping"));
        adminServer.addServlet(new AuthenticatedServlet(
                new CbasServlet(ctx, appCtx, ANALYTICS_NC_CBAS), AuthenticatedServlet.ACCEPT_ADMIN));
        adminServer.addServlet(new AuthenticatedServlet(
                new NcAggregatedStatsServlet(ctx, appCtx, ANALYTICS_NC_AGG_STATS),
                AuthenticatedServlet.ACCEPT_ANALYTICS_READER));
        // On the admin port, /query/service goes to the diagnostics query servlet and requires
        // admin rights; on the node ports it goes to the regular query servlet.
        adminServer.addServlet(new AuthenticatedServlet(
                new DiagnosticsQueryServiceServlet(ctx, appCtx, ILangExtension.Language.SQLPP,
                        HttpAuthUtil.getOptionalParamProvider(), "/query/service"),
                AuthenticatedServlet.ACCEPT_ADMIN));
        webManager.add(adminServer);
    }

    @Override
    public final void configureLoggingLevel(Level level) {
        // Base levels are applied first, then the analytics loggers get the same level.
        super.configureLoggingLevel(level);
        AnalyticsApplicationUtil.configureLoggingLevel(level);
    }

    @Override
    public void preStop() throws Exception {
        LOGGER.log(LoggingUtil.CustomLevel.FORCE_INFO, "Stopping Couchbase Analytics driver");
        // Stops the coordinator service started in startupCompleted before the base pre-stop work
        // runs.
        cbasAppCtx.getNsServerHelper().stopCoordinatorService();
        super.preStop();
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        // Shuts down the Couchbase connectors after the base stop has finished.
        CouchbaseConnectorFactory.shutdown();
    }

    @Override
    public void registerConfig(IConfigManager configManager) {
        super.registerConfig(configManager);
        // Base options are registered first, then the analytics options are added to the same
        // manager.
        AnalyticsApplicationUtil.registerConfig(configManager);
    }

    @Override
    public INcApplicationContext getApplicationContext() {
        // Casts to AnalyticsNcApplicationContext in this class rely on being called after start
        // has set cbasAppCtx.
        if (cbasAppCtx == null) {
            // return the default context until we initialize our own
            return super.getApplicationContext();
        }
        return cbasAppCtx;
    }

    @Override
    public void startupCompleted() throws Exception {
        super.startupCompleted();
        // For each extra CC node, that node's effective config gives its public cluster address
        // and port; with an empty list, no extra CCs are added.
        for (String node : ncProperties.getAdditionalCcNodes()) {
            IApplicationConfig ccConfig = cbasAppCtx.getServiceContext().getAppConfig().getNCEffectiveConfig(node);
            String hostname = ccConfig.getString(CCConfig.Option.CLUSTER_PUBLIC_ADDRESS);
            int port = ccConfig.getInt(CCConfig.Option.CLUSTER_PUBLIC_PORT);
            LOGGER.info("adding additional cc {}", node);
            ((NodeControllerService) ncServiceCtx.getControllerService())
                    .addCc(new InetSocketAddress(hostname, port));
        }
        // The watchdog and thread-dump threads start only after the coordinator service is up, and
        // they receive the analytics wrapper context.
        cbasAppCtx.getNsServerHelper().startCoordinatorService();
        DeadlockWatchdog.start(getApplicationContext());
        PeriodicThreadDump.start(getApplicationContext());
    }

    protected IPropertiesFactory getPropertiesFactory() throws IOException, AsterixException {
        // Reads the same node app config that start uses for the analytics properties.
        PropertiesAccessor propertiesAccessor = PropertiesAccessor.getInstance(ncServiceCtx.getAppConfig());
        return new AnalyticsPropertiesFactory(propertiesAccessor);
    }

    public AnalyticsNcProperties getNcProperties() {
        return ncProperties;
    }

    protected IRecoveryManagerFactory getRecoveryManagerFactory() {
        // Supplies the analytics recovery manager constructor as the factory.
        return AnalyticsLocalRecoveryManager::new;
    }

    /**
     * Needs ncHttpsServer, which exists only when SSL is enabled. configureServers calls it once
     * at setup, and each call reconfigures the running HTTPS server.
     */
    public void tlsConfigChanged(TlsConfig tlsConfig) throws IOException {
        ncHttpsServer.configure(tlsConfig);
    }

    private void setupNcWebServer(HttpServer server) throws HyracksDataException {
        // Attributes are set before any servlet is added, and all servlets on this server share
        // the same context map.
        IHyracksClientConnection hcc = cbasAppCtx.getHcc();
        server.setAttribute("org.apache.asterix.HYRACKS_CONNECTION", hcc);
        server.setAttribute("org.apache.asterix.SERVICE_CONTEXT", ncServiceCtx);
        server.setAttribute("org.apache.asterix.EXECUTOR_SERVICE", ncServiceCtx.getControllerService().getExecutor());
        server.setAttribute(ANALYTICS_NC_APPLICATION_ATTR, this);
        AnalyticsNcApplicationContext appCtx = (AnalyticsNcApplicationContext) getApplicationContext();
        ConcurrentMap<String, Object> ctx = server.ctx();
        // One query servlet answers on all three service paths. Any authenticated user may call
        // it, while most other endpoints need a reader or admin role.
        server.addServlet(new AuthenticatedServlet(
                new AnalyticsQueryServiceServlet(ctx,
                        new String[] { "/analytics/service", "/query/service", "/_p/query/query/service" },
                        appCtx, ILangExtension.Language.SQLPP, HttpAuthUtil.getOptionalParamProvider()),
                AuthenticatedServlet.ACCEPT_AUTHENTICATED_USER));
        server.addServlet(new AuthenticatedServlet(
                new QueryStatusApiServlet(ctx, appCtx, "/analytics/service/status/*",
                        "/query/service/status/*"),
                AuthenticatedServlet.ACCEPT_ANALYTICS_READER));
        server.addServlet(new AuthenticatedServlet(
                new QueryResultApiServlet(ctx, appCtx, "/analytics/service/result/*",
                        "/query/service/result/*"),
                AuthenticatedServlet.ACCEPT_ANALYTICS_READER));
        server.addServlet(new AuthenticatedServlet(
                new NcConfigServlet(ctx, appCtx, ncProperties, ANALYTICS_NC_CONFIG),
                AuthenticatedServlet.ACCEPT_ADMIN));
        server.addServlet(new AuthenticatedServlet(
                new AnalyticsConfigServlet(ctx, appCtx, ANALYTICS_CONFIG),
                AuthenticatedServlet.ACCEPT_ADMIN));
        server.addServlet(new AuthenticatedServlet(
                new NodeDiagnosticsServlet(ctx, appCtx, ANALYTICS_NC_DIAGNOSTICS),
                AuthenticatedServlet.ACCEPT_READ_ONLY_ADMIN));
        server.addServlet(new AuthenticatedServlet(
                new NCBucketStatesServlet(ctx, appCtx, "/analytics/buckets"),
                AuthenticatedServlet.ACCEPT_ANALYTICS_READER));
        server.addServlet(
                new AuthenticatedServlet(new NCQueryCancellationServlet(ctx, "/analytics/admin/active_requests/*"),
                        AuthenticatedServlet.ACCEPT_ANALYTICS_READER));
        server.addServlet(new FaviconServlet(ctx, ANALYTICS_FAVICON));
        server.addServlet(new AuthenticatedServlet(
                new NodeRestartServlet(appCtx, ctx, ANALYTICS_NC_RESTART), AuthenticatedServlet.ACCEPT_ADMIN));
        // Added without authentication, just as on the admin server.
        server.addServlet(new AdminPingServlet(ctx, "/admin/ping"));
    }

    protected void validateJavaRuntime() throws HyracksDataException {
        AnalyticsApplicationUtil.checkJavaImplementation();
    }

    protected void configurePersistedResourceRegistry() {
        // Installs the analytics registry on the node service context.
        ncServiceCtx.setPersistedResourceRegistry(new AnalyticsPersistedResourceRegistry());
    }
}
