/*
 * Runs the analytics node controller by extending the AsterixDB NCApplication lifecycle with its
 * own properties, application context, extensions, factories, HTTP servers and shutdown handling.
 * init builds ncProperties, and start wraps the base application context in cbasAppCtx, which
 * getApplicationContext returns from then on. configureServers needs both of those first: it
 * builds a plain HTTP server, an HTTPS server when SSL is enabled and an admin server, adds each
 * to webManager and fills each with authenticated servlets. startupCompleted registers extra
 * cluster controllers and starts the coordinator service, which preStop stops again. The shutdown
 * hook wraps the base hook so that a co-located cluster controller is also stopped or awaited.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.adapter.CouchbaseConnectorFactory;
import com.couchbase.analytics.common.CBExtension;
import com.couchbase.analytics.config.AnalyticsCcProperties;
import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.couchbase.analytics.config.AnalyticsPropertiesFactory;
import com.couchbase.analytics.config.TlsConfig;
import com.couchbase.analytics.request.AnalyticsReceptionist;
import com.couchbase.analytics.server.AnalyticsHttpServer;
import com.couchbase.analytics.server.AnalyticsHttpsServer;
import com.couchbase.analytics.servlet.AdminPingServlet;
import com.couchbase.analytics.servlet.AnalyticsConfigServlet;
import com.couchbase.analytics.servlet.AnalyticsNCUdfApiServlet;
import com.couchbase.analytics.servlet.AnalyticsQueryServiceServlet;
import com.couchbase.analytics.servlet.AnalyticsStatusServlet;
import com.couchbase.analytics.servlet.AuthenticatedServlet;
import com.couchbase.analytics.servlet.CbasServlet;
import com.couchbase.analytics.servlet.ClusterTopologyServlet;
import com.couchbase.analytics.servlet.DiagnosticsQueryServiceServlet;
import com.couchbase.analytics.servlet.FaviconServlet;
import com.couchbase.analytics.servlet.HighCardinalityStatsApiServlet;
import com.couchbase.analytics.servlet.LowCardinalityStatsApiServlet;
import com.couchbase.analytics.servlet.NCBucketStatesServlet;
import com.couchbase.analytics.servlet.NcAggregatedStatsServlet;
import com.couchbase.analytics.servlet.NcBackupServlet;
import com.couchbase.analytics.servlet.NcConfigServlet;
import com.couchbase.analytics.servlet.NodeDiagnosticsServlet;
import com.couchbase.analytics.servlet.NodeRestartServlet;
import com.couchbase.analytics.util.AnalyticsIdentifierUtil;
import com.couchbase.analytics.util.HttpAuthUtil;
import com.couchbase.analytics.util.LoggingUtil;
import com.couchbase.analytics.util.ProxyUtil;
import com.couchbase.analytics.util.RedactionUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import org.apache.asterix.algebra.base.ILangExtension;
import org.apache.asterix.api.http.server.NCQueryCancellationServlet;
import org.apache.asterix.api.http.server.NCUdfRecoveryServlet;
import org.apache.asterix.api.http.server.QueryResultApiServlet;
import org.apache.asterix.api.http.server.QueryStatusApiServlet;
import org.apache.asterix.api.http.server.StorageApiServlet;
import org.apache.asterix.app.nc.NCExtensionManager;
import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.api.IPropertiesFactory;
import org.apache.asterix.common.api.IReceptionistFactory;
import org.apache.asterix.common.config.AsterixExtension;
import org.apache.asterix.common.config.ExternalProperties;
import org.apache.asterix.common.config.PropertiesAccessor;
import org.apache.asterix.common.exceptions.AsterixException;
import org.apache.asterix.common.replication.IReplicationStrategyFactory;
import org.apache.asterix.common.transactions.IRecoveryManagerFactory;
import org.apache.asterix.common.utils.IdentifierMappingUtil;
import org.apache.asterix.compiler.provider.ILangCompilationProvider;
import org.apache.asterix.hyracks.bootstrap.NCApplication;
import org.apache.hyracks.api.application.IServiceContext;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.config.IConfigManager;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.control.cc.ClusterControllerService;
import org.apache.hyracks.control.common.controllers.CCConfig;
import org.apache.hyracks.control.common.controllers.ControllerConfig;
import org.apache.hyracks.control.common.shutdown.ShutdownRun;
import org.apache.hyracks.control.nc.NodeControllerService;
import org.apache.hyracks.http.server.HttpServer;
import org.apache.hyracks.http.server.HttpServerConfig;
import org.apache.hyracks.http.server.HttpServerConfigBuilder;
import org.apache.hyracks.http.server.ServletRegistry;
import org.apache.hyracks.util.LogRedactionUtil;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servers built here read shared state from the fields below, so the order of the lifecycle calls
 * matters: init, then start, then configureServers.
 */
public class AnalyticsNCApplication extends NCApplication {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final String ANALYTICS_NC_CONFIG = "/analytics/node/config";
    public static final String ANALYTICS_NC_DIAGNOSTICS = "/analytics/node/diagnostics";
    public static final String ANALYTICS_DIAGNOSTICS_SERVICE = "/analytics/service/diagnostics";
    public static final String ANALYTICS_NC_AGG_STATS = "/analytics/node/agg/stats/*";
    public static final String ANALYTICS_STATUS = "/analytics/status/*";
    public static final String ANALYTICS_NC_RESTART = "/analytics/node/restart";
    public static final String ANALYTICS_NC_STORAGE = "/analytics/node/storage/*";
    public static final String ANALYTICS_NC_CLUSTER = "/analytics/node/cluster/*";
    public static final String ANALYTICS_NC_CBAS = "/analytics/internal/cbas/*";
    public static final String ANALYTICS_NC_LIBRARY = "/analytics/library/*";
    public static final String ANALYTICS_NC_LIBRARY_ADMIN = "/analytics/node/libraryrecovery/*";
    public static final String ANALYTICS_FAVICON = "/favicon.ico";
    public static final String ANALYTICS_CONFIG = "/analytics/config/*";
    public static final String ANALYTICS_BACKUP_V0 = "/analytics/backup";
    public static final String ANALYTICS_BACKUP_V1 = "/api/v1/bucket";
    public static final String ANALYTICS_GLOBAL_BACKUP = "/api/v1/backup";
    /**
     * Attribute key under which setupNcWebServer stores this application object on each node
     * server, so servlets on that server can reach it.
     */
    public static final String ANALYTICS_NC_APPLICATION_ATTR = "com.couchbase.analytics.APPLICATION";
    public static final String ANALYTICS_VERSION = "/analytics/version";
    public static final String ANALYTICS_NC_STATS_LOW_CARDINALITY = "/_prometheusMetrics";
    public static final String ANALYTICS_NC_STATS_HIGH_CARDINALITY = "/_prometheusMetricsHigh";
    /**
     * Built in init and read by nearly every later step, so it must not be used before init has
     * run.
     */
    private AnalyticsNcProperties ncProperties;
    /**
     * Null until start finishes; getApplicationContext relies on that null to tell whether startup
     * has happened.
     */
    private AnalyticsNcApplicationContext cbasAppCtx;
    /**
     * Created only when ncProperties reports SSL enabled, otherwise it stays null.
     */
    private AnalyticsHttpsServer ncHttpsServer;
    private AnalyticsHttpServer ncHttpServer;
    /**
     * Built by setupAdminServer as either an HTTPS or a plain HTTP server, both held through the
     * AnalyticsHttpServer type.
     */
    private AnalyticsHttpServer adminServer;

    //lazily provide the proxy registry -- see updateProxyRegistry
    private volatile ServletRegistry proxyRegistry = null;

    @Override
    public void init(IServiceContext serviceCtx) throws Exception {
        // Runs the base init first; ncServiceCtx is read only after it returns.
        super.init(serviceCtx);
        ncProperties = new AnalyticsNcProperties(PropertiesAccessor.getInstance(ncServiceCtx.getAppConfig()));
        // Installs the analytics identifier mapper through a static setter, so it applies
        // process-wide and not just to this instance.
        IdentifierMappingUtil.setMapper(AnalyticsIdentifierUtil.IDENTIFIER_MAPPER);
    }

    @Override
    protected List<AsterixExtension> getExtensions() throws Exception {
        // Passes the base extension list through CBExtension.combine, so analytics extensions are
        // added to the AsterixDB ones rather than replacing them.
        return CBExtension.combine(super.getExtensions());
    }

    @Override
    public void start(String[] args) throws Exception {
        // Set before super.start so that anything the base start runs already sees reverse DNS
        // disabled.
        System.setProperty("com.couchbase.allowReverseDns", Boolean.FALSE.toString());

        // The method reference is a log4j Supplier, so the build properties are fetched only if
        // this level is enabled.
        LOGGER.log(LoggingUtil.CustomLevel.FORCE_INFO, "Starting Couchbase Analytics driver, version: {}",
                BuildProperties::getBuildProperties);

        super.start(args);
        // CC properties come from the same app config as the NC properties; here they serve only
        // to build the NS server helper.
        final AnalyticsCcProperties ccProperties =
                new AnalyticsCcProperties(PropertiesAccessor.getInstance(ncServiceCtx.getAppConfig()));
        // Uses super.getApplicationContext explicitly to get the base context to wrap, because
        // this class's override would return cbasAppCtx once it is set.
        cbasAppCtx = new AnalyticsNcApplicationContext(super.getApplicationContext(),
                getNsServerHelper(ccProperties), ncProperties);
        // Sends trace output to the configured log directory under the tracer's name.
        LoggingUtil.redirectTraceLog(ncServiceCtx.getAppConfig().getString(ControllerConfig.Option.LOG_DIR),
                ncServiceCtx.getTracer().getName());
        // Must follow the creation of cbasAppCtx, because the stored logging configuration is read
        // through its coordination service.
        LoggingUtil.applyStoredConfig(cbasAppCtx.getCoordinationService());
    }

    /**
     * Overridable hook that supplies the NS server helper placed in the application context.
     */
    protected INsServerHelper getNsServerHelper(final AnalyticsCcProperties ccProperties) {
        return AnalyticsApplicationUtil.getNSServerHelper(ccProperties, ncServiceCtx);
    }

    /**
     * Builds, configures and adds the node-facing and admin HTTP servers to webManager; needs both
     * init and start to have run.
     */
    protected void configureServers() throws Exception {
        final int ccHttpPort = ncProperties.getCCHttpPort();
        final String ccHttpHost = ncProperties.getCCHttpAddress();
        // Unresolved, so no DNS lookup happens here; host and port come straight from
        // ncProperties.
        InetSocketAddress ccHttpAddress = InetSocketAddress.createUnresolved(ccHttpHost, ccHttpPort);
        // Same CC HTTP port, but the host is the cluster address from the node controller
        // configuration instead of the configured CC HTTP address.
        InetSocketAddress ccHttpServiceAddress = getCcHttpServiceAddress();
        final ExternalProperties externalProperties = getApplicationContext().getExternalProperties();
        // One config (queue size, thread count, maximum request size) is shared by all three
        // servers.
        HttpServerConfig httpServerConfig = HttpServerConfigBuilder.custom()
                .setRequestQueueSize(ncProperties.getHttpRequestQueueSize())
                .setThreadCount(ncProperties.getHttpThreadCount())
                .setMaxRequestSize(externalProperties.getMaxWebRequestSize())
                .build();
        // The lambda reads the volatile proxyRegistry on each call, so a registry set later
        // through updateProxyRegistry takes effect on servers already built; until then
        // ProxyUtil.matches receives null.
        final Predicate<String> proxyUriAcceptor = uri -> ProxyUtil.matches(proxyRegistry, uri);
        final INsServerHelper nsServerHelper = cbasAppCtx.getNsServerHelper();
        ncHttpServer = new AnalyticsHttpServer(webManager, ncProperties.getNcHttpListenAddresses(), httpServerConfig,
                ccHttpAddress, proxyUriAcceptor, isEncryptedCluster(), true, nsServerHelper, ccHttpServiceAddress);
        // Servlets must be added before the server is handed to webManager.
        setupNcWebServer(ncHttpServer);
        webManager.add(ncHttpServer);

        if (ncProperties.isSslEnabled()) {
            ncHttpsServer = new AnalyticsHttpsServer(webManager, ncProperties.getNcHttpsListenAddresses(),
                    httpServerConfig, ccHttpAddress, proxyUriAcceptor, null,
                    ncProperties.getAnalyticsCouchbaseHome(), isEncryptedCluster(), true, nsServerHelper,
                    ccHttpServiceAddress);
            setupNcWebServer(ncHttpsServer);
            webManager.add(ncHttpsServer);
        }
        // The admin server's servlets get the plain HTTP server's context map, not the HTTPS one,
        // so they share state with the HTTP server's servlets.
        final ConcurrentMap<String, Object> ctx = ncHttpServer.ctx();
        AnalyticsNcApplicationContext appCtx = (AnalyticsNcApplicationContext) getApplicationContext();
        setupAdminServer(ccHttpAddress, httpServerConfig, ctx, appCtx);
        webManager.add(adminServer);
        // Guarded by the same flag that created ncHttpsServer, because tlsConfigChanged calls
        // configure on it; adminServer is already set by this point.
        if (ncProperties.isSslEnabled()) {
            TlsConfig tlsConfig = cbasAppCtx.getNsServerHelper().getTlsConfig();
            tlsConfigChanged(tlsConfig);
        }
    }

    /**
     * Builds an unresolved address from the node controller's cluster address and the CC HTTP
     * port.
     */
    private InetSocketAddress getCcHttpServiceAddress() {
        NodeControllerService controllerService = (NodeControllerService) ncServiceCtx.getControllerService();
        final int httpListenPort = ncProperties.getCCHttpPort();
        final String ccAddress = controllerService.getConfiguration().getClusterAddress();
        return InetSocketAddress.createUnresolved(ccAddress, httpListenPort);
    }

    /**
     * Sets the level through the shared utility, then installs the analytics log redactor.
     */
    public final void configureLoggingLevel(Level level) {
        AnalyticsApplicationUtil.configureLoggingLevel(level);
        LogRedactionUtil.setRedactor(RedactionUtil.LOG_REDACTOR);
    }

    @Override
    public void preStop() throws Exception {
        // The coordinator service is stopped before the base preStop, reversing its start in
        // startupCompleted.
        LOGGER.log(LoggingUtil.CustomLevel.FORCE_INFO, "Stopping Couchbase Analytics driver");
        cbasAppCtx.getNsServerHelper().stopCoordinatorService();
        super.preStop();
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        // The connector factory is shut down only after the base stop returns.
        CouchbaseConnectorFactory.shutdown();
    }

    @Override
    protected Thread createShutdownHook() {
        // Wraps the base hook instead of replacing it, so the base shutdown still runs first.
        return new EmbeddedCcAwareShutdownHook(super.createShutdownHook());
    }

    /**
     * Shutdown hook that runs the NC's default hook and then deals with any co-located cluster
     * controller.
     */
    private class EmbeddedCcAwareShutdownHook extends Thread {
        Thread defaultNcHook;

        private EmbeddedCcAwareShutdownHook(Thread ncShutdownHook) {
            // Takes the wrapped hook's thread name, so shutdown log lines show the same name as
            // before.
            super(ncShutdownHook.getName());
            this.defaultNcHook = ncShutdownHook;
        }

        @Override
        public void run() {
            // call the default NC's hook
            defaultNcHook.run();
            // A null context means no cluster controller runs in this process, and nothing more is
            // done.
            AnalyticsCcApplicationContext embeddedCcAppCtx = cbasAppCtx.getEmbeddedCcApplicationContext();
            // if there is an embedded CC, handle it
            if (embeddedCcAppCtx != null) {
                shutdownEmbeddedCc(embeddedCcAppCtx);
            }
        }

        /**
         * Either stops the CC directly or waits for shutdown work already in progress; failures in
         * both paths are logged and ignored so the JVM can still exit.
         */
        private void shutdownEmbeddedCc(AnalyticsCcApplicationContext embeddedCcAppCtx) {
            ClusterControllerService clusterControllerService =
                    (ClusterControllerService) embeddedCcAppCtx.getServiceContext().getControllerService();
            // if there is no shutdown work for the embedded CC, stop it ourself; otherwise, wait for shutdown
            // work (including CC.stop()) to complete
            ShutdownRun shutdownRun = clusterControllerService.getShutdownRun();
            // A null shutdown run means no other shutdown of the CC is underway, so this hook
            // stops it itself.
            if (shutdownRun == null) {
                LOGGER.info("shutting down the co-located CC");
                try {
                    clusterControllerService.stop();
                } catch (Exception e) {
                    LOGGER.warn("ignoring exception stopping CC during shutdown", e);
                }
            } else {
                try {
                    LOGGER.info("waiting for cluster shutdown work to complete...");
                    // When a shutdown run exists it already includes CC.stop(), so stopping here
                    // would duplicate it; the hook only waits.
                    shutdownRun.waitForCcStopCompletion();
                } catch (Exception e) {
                    LOGGER.warn("ignoring exception waiting for CC stop completion during shutdown", e);
                }
            }
        }
    }

    @Override
    public void registerConfig(IConfigManager configManager) {
        // Base options are registered first, then the analytics-specific ones on the same manager.
        super.registerConfig(configManager);
        AnalyticsApplicationUtil.registerConfig(configManager);
    }

    @Override
    public INcApplicationContext getApplicationContext() {
        // Before start this returns the base context; callers that cast to
        // AnalyticsNcApplicationContext, such as setupNcWebServer and configureServers, need start
        // to have run.
        if (cbasAppCtx == null) {
            // we are not yet started up
            return super.getApplicationContext();
        }
        return cbasAppCtx;
    }

    @Override
    public void startupCompleted() throws Exception {
        super.startupCompleted();
        // For each additional CC node name, its public address and port are read from that node's
        // effective config and registered with the node controller.
        for (String node : ncProperties.getAdditionalCcNodes()) {
            IApplicationConfig ccConfig = cbasAppCtx.getServiceContext().getAppConfig().getNCEffectiveConfig(node);
            String hostname = ccConfig.getString(CCConfig.Option.CLUSTER_PUBLIC_ADDRESS);
            int port = ccConfig.getInt(CCConfig.Option.CLUSTER_PUBLIC_PORT);
            LOGGER.info("adding additional cc {}", node);
            ((NodeControllerService) ncServiceCtx.getControllerService()).addCc(new InetSocketAddress(hostname, port));
        }
        // Started only after the extra CCs are registered; preStop stops it.
        cbasAppCtx.getNsServerHelper().startCoordinatorService();
        // Both monitors get the analytics context, because cbasAppCtx is set by now.
        DeadlockWatchdog.start(getApplicationContext());
        PeriodicThreadDump.start(getApplicationContext());
    }

    /**
     * Creates a new accessor over the app config and wraps it for the base application's
     * properties lookup.
     */
    protected IPropertiesFactory getPropertiesFactory() throws IOException, AsterixException {
        final PropertiesAccessor propertiesAccessor = PropertiesAccessor.getInstance(ncServiceCtx.getAppConfig());
        return new AnalyticsPropertiesFactory(propertiesAccessor);
    }

    public AnalyticsNcProperties getNcProperties() {
        return ncProperties;
    }

    protected IRecoveryManagerFactory getRecoveryManagerFactory() {
        // Constructor reference, so the factory builds a new AnalyticsLocalRecoveryManager each
        // time it is called.
        return AnalyticsLocalRecoveryManager::new;
    }

    @Override
    protected IReplicationStrategyFactory getReplicationStrategyFactory() {
        return new AnalyticsReplicationStrategyFactory();
    }

    protected IReceptionistFactory getReceptionistFactory() {
        // Each call builds a new receptionist with a null argument.
        return () -> new AnalyticsReceptionist(null);
    }

    /**
     * Requires configureServers to have built all three servers; ncHttpsServer exists only when
     * ncProperties reports SSL enabled.
     */
    public void tlsConfigChanged(TlsConfig tlsConfig) throws IOException {
        ncHttpsServer.configure(tlsConfig);
        ncHttpServer.configure(tlsConfig);
        adminServer.configure(tlsConfig);
    }

    /**
     * Used for both the HTTP and the HTTPS node server; the string attributes are looked up by
     * name by the servlets on that server.
     */
    private void setupNcWebServer(HttpServer server) throws HyracksDataException {
        IHyracksClientConnection hcc = cbasAppCtx.getHcc();
        server.setAttribute("org.apache.asterix.HYRACKS_CONNECTION", hcc);
        server.setAttribute("org.apache.asterix.SERVICE_CONTEXT", ncServiceCtx);
        server.setAttribute("org.apache.asterix.EXECUTOR_SERVICE", ncServiceCtx.getControllerService().getExecutor());
        server.setAttribute(ANALYTICS_NC_APPLICATION_ATTR, this);
        // The cast holds only after start, because before that getApplicationContext returns the
        // base context.
        final AnalyticsNcApplicationContext appCtx = (AnalyticsNcApplicationContext) getApplicationContext();
        final NCExtensionManager ncExtensionManager = (NCExtensionManager) appCtx.getExtensionManager();
        // The SQL++ compilation provider is shared by the query and backup servlets below.
        ILangCompilationProvider sqlppCompilationProvider =
                ncExtensionManager.getCompilationProvider(ILangExtension.Language.SQLPP);
        // Each node server uses its own context map here, unlike the admin server, which borrows
        // the HTTP server's map.
        final ConcurrentMap<String, Object> ctx = server.ctx();

        // One query servlet covers four paths, including the diagnostics path, and accepts any
        // authenticated user.
        server.addServlet(new AuthenticatedServlet(new AnalyticsQueryServiceServlet(ctx,
                new String[] { "/analytics/service", "/query/service", "/_p/query/query/service",
                        ANALYTICS_DIAGNOSTICS_SERVICE },
                appCtx, sqlppCompilationProvider.getLanguage(), sqlppCompilationProvider,
                HttpAuthUtil.getOptionalParamProvider()), AuthenticatedServlet.ACCEPT_ANY_USER));
        server.addServlet(new AuthenticatedServlet(
                new QueryStatusApiServlet(ctx, appCtx,
                        new String[] { "/analytics/service/status/*", "/query/service/status/*" }),
                AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN_OR_SELECT));
        server.addServlet(new AuthenticatedServlet(
                new QueryResultApiServlet(ctx, appCtx,
                        new String[] { "/analytics/service/result/*", "/query/service/result/*" }),
                AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN_OR_SELECT));
        server.addServlet(new AuthenticatedServlet(new NcConfigServlet(ctx, appCtx, ncProperties, ANALYTICS_NC_CONFIG),
                AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN));
        server.addServlet(new AuthenticatedServlet(new AnalyticsConfigServlet(ctx, appCtx, ANALYTICS_CONFIG),
                AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN));
        server.addServlet(new AuthenticatedServlet(
                new NodeDiagnosticsServlet(ctx, appCtx, ANALYTICS_NC_DIAGNOSTICS),
                AuthenticatedServlet.ACCEPT_READ_ONLY_ADMIN_OR_ANALYTICS_ADMIN));
        server.addServlet(new AuthenticatedServlet(new NCBucketStatesServlet(ctx, appCtx, "/analytics/buckets"),
                AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN_OR_SELECT));
        server.addServlet(new AuthenticatedServlet(
                new NCQueryCancellationServlet(ctx, new String[] { "/analytics/admin/active_requests/*" }),
                AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN_OR_SELECT));
        server.addServlet(new FaviconServlet(ctx, ANALYTICS_FAVICON));
        server.addServlet(new AuthenticatedServlet(new NodeRestartServlet(appCtx, ctx, ANALYTICS_NC_RESTART),
                AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN));
        server.addServlet(new AdminPingServlet(ctx, "/admin/ping", ANALYTICS_VERSION));
        server.addServlet(new AuthenticatedServlet(new NcAggregatedStatsServlet(ctx, appCtx, ANALYTICS_NC_AGG_STATS),
                AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN_OR_SELECT));
        server.addServlet(new AuthenticatedServlet(new AnalyticsStatusServlet(ctx, appCtx, ANALYTICS_STATUS),
                AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN_OR_SELECT));
        server.addServlet(new AuthenticatedServlet(
                new LowCardinalityStatsApiServlet(ctx, appCtx, ANALYTICS_NC_STATS_LOW_CARDINALITY),
                AuthenticatedServlet.ACCEPT_STATS_READER));
        server.addServlet(new AuthenticatedServlet(
                new HighCardinalityStatsApiServlet(ctx, appCtx, ANALYTICS_NC_STATS_HIGH_CARDINALITY),
                AuthenticatedServlet.ACCEPT_STATS_READER));
        server.addServlet(new AuthenticatedServlet(new NcBackupServlet(ctx,
                new String[] { ANALYTICS_BACKUP_V0, wildcard(ANALYTICS_BACKUP_V1), ANALYTICS_GLOBAL_BACKUP }, appCtx,
                sqlppCompilationProvider.getLanguage(), sqlppCompilationProvider,
                HttpAuthUtil.getOptionalParamProvider()), AuthenticatedServlet.ACCEPT_ANALYTICS_BACKUP_MANAGER));

        // library API is only available in developer preview mode
        if (ncProperties.isDeveloperPreview()) {
            // The library servlet gets the scheme and port of the server it is added to, so the
            // HTTP and HTTPS copies differ.
            final AnalyticsNCUdfApiServlet libraryServlet = new AnalyticsNCUdfApiServlet(ctx,
                    new String[] { ANALYTICS_NC_LIBRARY }, getApplicationContext(), server.getScheme(),
                    server.getAddress().getPort());
            server.addServlet(new AuthenticatedServlet(libraryServlet, AuthenticatedServlet.ACCEPT_FULL_ADMIN));
        }
    }

    protected void validateJavaRuntime() throws HyracksDataException {
        // Delegates the check of the Java implementation to the shared utility, which may throw
        // HyracksDataException.
        AnalyticsApplicationUtil.checkJavaImplementation();
    }

    protected void configurePersistedResourceRegistry() {
        // Replaces the persisted resource registry on the service context with the analytics one.
        ncServiceCtx.setPersistedResourceRegistry(new AnalyticsPersistedResourceRegistry());
    }

    /**
     * Builds the admin server; it reads cbasAppCtx, so it must run after start.
     */
    private void setupAdminServer(InetSocketAddress ccHttpAddress, HttpServerConfig httpServerConfig,
            final ConcurrentMap<String, Object> ctx, AnalyticsNcApplicationContext appCtx) {
        final NCExtensionManager ncExtensionManager = (NCExtensionManager) appCtx.getExtensionManager();
        ILangCompilationProvider sqlppCompilationProvider =
                ncExtensionManager.getCompilationProvider(ILangExtension.Language.SQLPP);
        final INsServerHelper nsServerHelper = cbasAppCtx.getNsServerHelper();
        final InetSocketAddress ccHttpServiceAddress = getCcHttpServiceAddress();
        // The choice uses the controller's SSL_ENABLED option from the config manager, not
        // ncProperties.isSslEnabled as the node servers do.
        if (getConfigManager().getAppConfig().getBoolean(ControllerConfig.Option.SSL_ENABLED)) {
            // Every path passes the proxy check (path -> true), and the callback cancels the given
            // task with interruption allowed; the node HTTPS server passes null for that callback
            // instead.
            adminServer = new AnalyticsHttpsServer(webManager, ncProperties.getAdminHttpListenAddress(),
                    httpServerConfig, ccHttpAddress, path -> true, (server, servlet, task) -> task.cancel(true),
                    ncProperties.getAnalyticsCouchbaseHome(), isEncryptedCluster(), true, nsServerHelper,
                    ccHttpServiceAddress);
        } else {
            adminServer = new AnalyticsHttpServer(webManager, ncProperties.getAdminHttpListenAddress(), httpServerConfig,
                    ccHttpAddress, path -> true, (server, servlet, task) -> task.cancel(true), isEncryptedCluster(),
                    true, nsServerHelper, ccHttpServiceAddress);
        }
        adminServer.addServlet(new AuthenticatedServlet(
                new NodeDiagnosticsServlet(ctx, appCtx, ANALYTICS_NC_DIAGNOSTICS),
                AuthenticatedServlet.ACCEPT_READ_ONLY_ADMIN_OR_ANALYTICS_ADMIN));
        adminServer.addServlet(new AuthenticatedServlet(
                new LowCardinalityStatsApiServlet(ctx, appCtx, ANALYTICS_NC_STATS_LOW_CARDINALITY),
                AuthenticatedServlet.ACCEPT_STATS_READER));
        adminServer.addServlet(new AuthenticatedServlet(
                new HighCardinalityStatsApiServlet(ctx, appCtx, ANALYTICS_NC_STATS_HIGH_CARDINALITY),
                AuthenticatedServlet.ACCEPT_STATS_READER));
        adminServer.addServlet(new AuthenticatedServlet(
                new StorageApiServlet(ctx, appCtx, new String[] { ANALYTICS_NC_STORAGE }),
                AuthenticatedServlet.ACCEPT_ADMIN));
        adminServer.addServlet(new AuthenticatedServlet(
                new ClusterTopologyServlet(ctx, appCtx, ANALYTICS_NC_CLUSTER),
                AuthenticatedServlet.ACCEPT_ADMIN));
        // Ping is registered without the version path used on the node servers.
        adminServer.addServlet(new AdminPingServlet(ctx, "/admin/ping"));
        adminServer.addServlet(new AuthenticatedServlet(new CbasServlet(ctx, appCtx, ANALYTICS_NC_CBAS),
                AuthenticatedServlet.ACCEPT_ADMIN));
        adminServer.addServlet(new AuthenticatedServlet(new NcAggregatedStatsServlet(ctx, appCtx, ANALYTICS_NC_AGG_STATS),
                AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN_OR_SELECT));
        // Admin-only diagnostics query at /query/service; the node servers also serve
        // /query/service, but through the query servlet open to any user.
        adminServer.addServlet(new AuthenticatedServlet(
                new DiagnosticsQueryServiceServlet(ctx, appCtx, sqlppCompilationProvider.getLanguage(),
                        sqlppCompilationProvider, HttpAuthUtil.getOptionalParamProvider(), "/query/service"),
                AuthenticatedServlet.ACCEPT_ADMIN));

        // library recovery API is only available in developer preview mode
        if (ncProperties.isDeveloperPreview()) {
            // Scheme and port come from the admin server, so the recovery servlet refers to the
            // admin endpoint.
            final NCUdfRecoveryServlet recoveryServlet = new NCUdfRecoveryServlet(ctx,
                    new String[] { ANALYTICS_NC_LIBRARY_ADMIN }, getApplicationContext(), adminServer.getScheme(),
                    adminServer.getAddress().getPort());
            adminServer.addServlet(
                    new AuthenticatedServlet(recoveryServlet, AuthenticatedServlet.ACCEPT_ANALYTICS_ADMIN));
        }
    }

    private boolean isEncryptedCluster() {
        // Reads SSL from the network security manager of the controller service behind cbasAppCtx,
        // so it is valid only after start.
        return cbasAppCtx.getServiceContext().getControllerService().getNetworkSecurityManager().getConfiguration()
                .isSslEnabled();
    }

    private static String wildcard(String basePath) {
        return basePath + "/*";
    }

    public void updateProxyRegistry(ServletRegistry proxyRegistry) {
        // A volatile write, so the proxy predicates built in configureServers see the new registry
        // on their next call.
        this.proxyRegistry = proxyRegistry;
    }
}
