/*
 * Connects the analytics service to the local cluster manager's REST API and to remote clusters
 * reached through links. The constructor validates the CBAUTH_REVRPC_URL environment variable and
 * derives a shared Basic auth header from it. It then builds the local endpoint URIs and wires up
 * metaKV, authorization, auditing, event logging and a local cluster monitor. Local calls go
 * through fetchContent or execute, which stamp that header on each request. Remote calls first
 * re-resolve the link through the registered application context, then let
 * CbRemoteLinkHelper.remoteClusterExecution pick a hostname, and save link details whenever they
 * turn dirty. registerAppCtx must therefore run before any remote-link method, and streaming
 * endpoints are parsed as consecutive JSON values by handleStream.
 */
package com.couchbase.analytics.bootstrap;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.couchbase.analytics.audit.IAuditor;
import com.couchbase.analytics.auth.AuthorizationProvider;
import com.couchbase.analytics.auth.CbRemoteLinkHelper;
import com.couchbase.analytics.auth.ClusterPassphraseResolver;
import com.couchbase.analytics.auth.IAuthorizationProvider;
import com.couchbase.analytics.auth.IPassphraseId;
import com.couchbase.analytics.auth.IPassphraseResolver;
import com.couchbase.analytics.auth.NodePassphraseResolver;
import com.couchbase.analytics.auth.PassphraseId;
import com.couchbase.analytics.auth.PassphraseResolverCache;
import com.couchbase.analytics.auth.RemoteAuthorizationProvider;
import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.compat.ClusterCompatibility;
import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.eventlog.IEventLogger;
import com.couchbase.analytics.external.AzureLinkDetails;
import com.couchbase.analytics.external.CbRemoteLinkDetails;
import com.couchbase.analytics.external.GCSLinkDetails;
import com.couchbase.analytics.external.IAzureLinkDetails;
import com.couchbase.analytics.external.ICbLinkReference;
import com.couchbase.analytics.external.ICbRemoteLinkDetails;
import com.couchbase.analytics.external.ICbRemoteLinkDetails.Encryption;
import com.couchbase.analytics.external.ICbRemoteLinkReference;
import com.couchbase.analytics.external.IGCSLinkDetails;
import com.couchbase.analytics.external.ILinkDetails;
import com.couchbase.analytics.external.ILinkReference;
import com.couchbase.analytics.external.IS3LinkDetails;
import com.couchbase.analytics.external.S3LinkDetails;
import com.couchbase.analytics.json.AuditSettings;
import com.couchbase.analytics.json.ClusterBucket;
import com.couchbase.analytics.json.NodeServices;
import com.couchbase.analytics.json.TerseBucket;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.CachingLinkDetailsStore;
import com.couchbase.analytics.metadata.ILinkDetailsStore;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.metadata.Link.LinkType;
import com.couchbase.analytics.metadata.LookupLinkDetailsStore;
import com.couchbase.analytics.metakv.IKvEntry;
import com.couchbase.analytics.metakv.IMetaKvService;
import com.couchbase.analytics.util.AuthUtil;
import com.couchbase.analytics.util.LinkUtil;
import com.couchbase.analytics.util.NsServerUtil;
import com.couchbase.client.core.config.BucketCapabilities;
import com.couchbase.client.dcp.message.CollectionsManifest;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Flow;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.asterix.common.exceptions.NoOpWarningCollector;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.hyracks.api.application.INCServiceContext;
import org.apache.hyracks.api.application.IServiceContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IWarningCollector;
import org.apache.hyracks.api.exceptions.SourceLocation;
import org.apache.hyracks.api.exceptions.Warning;
import org.apache.hyracks.api.util.HyracksThrowingConsumer;
import org.apache.hyracks.control.cc.application.CCServiceContext;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.hyracks.util.ExitUtil;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.hyracks.util.ThrowingConsumer;
import org.apache.hyracks.util.ThrowingFunction;
import org.apache.hyracks.util.file.FileUtil;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.FormattedMessage;

public class NsServerHelper implements INsServerHelper {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Unknown enum values in the input map to the enum's declared default instead of failing. This
     * mapper serializes link details and parses S3, Azure and GCS link specifications.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Both unknown-enum features are enabled: a declared enum default wins, and otherwise the
     * value becomes null. Every cluster-manager response and every streamed value is parsed with
     * this mapper, so enum values this code does not know never abort a parse.
     */
    static final ObjectMapper UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER = new ObjectMapper();

    /**
     * JSON array of ClusterBucket, used to parse the remote /pools/default/buckets listing in
     * getExternalBuckets.
     */
    static final CollectionType BUCKET_LIST_TYPE =
            OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, ClusterBucket.class);

    /**
     * Used only for remote-link details, so enum values such as the encryption level parse
     * whatever their letter case, e.g. "full" and "FULL" alike.
     */
    private static final ObjectMapper CASE_INSENSITIVE_ENUM_VALUES_OBJECT_MAPPER = new ObjectMapper();

    /**
     * Pre-built types for the JavaType overload of fetchContent, so the type factory is not
     * consulted on every pool or node-services fetch.
     */
    private static final JavaType POOL_TYPE = OBJECT_MAPPER.getTypeFactory().constructType(Pool.class);

    private static final JavaType NODE_SERVICES_TYPE =
            OBJECT_MAPPER.getTypeFactory().constructType(NodeServices.class);
    public static final String ENV_CBAUTH_REVRPC_URL = "CBAUTH_REVRPC_URL";
    /**
     * The audit, metadata-partition and server-group paths are appended to cbasBaseUrl, the
     * analytics service's own address, not to the cluster manager's address.
     */
    private static final String PUT_AUDIT_EVENT_PATH = "/security/audit";
    private static final String PUT_METADATA_PARTITION_PATH = "/topology/metadataPartition";
    private static final String GET_TOPOLOGY_SERVER_GROUPS_PATH = "/topology/serverGroups";
    private static final String CBAS_LOW_CARDINALITY_STATS_PATH = "/_prometheusMetrics";

    static {
        // Feature setup must finish before applyCommonConfig runs below, and before any mapper is
        // used, because the mappers are shared by all threads once class initialisation ends.
        OBJECT_MAPPER.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE);
        UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL);
        UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE);
        CASE_INSENSITIVE_ENUM_VALUES_OBJECT_MAPPER
                .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS);
        CASE_INSENSITIVE_ENUM_VALUES_OBJECT_MAPPER
                .enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL);
        CASE_INSENSITIVE_ENUM_VALUES_OBJECT_MAPPER
                .enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE);
        // All three mappers get identical mix-ins, so a node, bucket capability, passphrase id or
        // HTTPS option parses the same way whichever mapper reads it.
        applyCommonConfig(OBJECT_MAPPER);
        applyCommonConfig(UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER);
        applyCommonConfig(CASE_INSENSITIVE_ENUM_VALUES_OBJECT_MAPPER);
    }

    /**
     * Prefix for every key handled by put, putSensitive, get and delete; for example, key
     * "links/x" is stored as "/cbas/links/x".
     */
    public static final String METAKV_CBAS_SERVICE_DIR = "/cbas/";

    public static final String METAKV_TOPOLOGY_KEY = METAKV_CBAS_SERVICE_DIR + "topology";
    public static final String METAKV_CONFIG_VERSION_FIELD = "configVersion";
    public static final int METAKV_CONFIG_VERSION = 1;

    /**
     * Captures the value of a uuid query parameter up to the next '&' or the end. It is used with
     * find(), so the parameter may sit anywhere: "/pools/default/buckets?v=1&uuid=abc" yields
     * "abc".
     */
    private static final Pattern UUID_PARAMETER_PATTERN = Pattern.compile("uuid=([^&]*)");

    /**
     * Query parameter added only to the remote bucket-list request in getExternalBuckets.
     */
    static final List<NameValuePair> SKIP_MAP_PARAMS =
            Collections.singletonList(new BasicNameValuePair("skipMap", "true"));

    /**
     * Registers the shared mix-in annotations on the given mapper and is called once per mapper
     * from the static initializer.
     */
    private static void applyCommonConfig(ObjectMapper mapper) {
        mapper.addMixIn(INodeExt.class, NodeServices.NodeExt.MixIn.class).addMixIn(BucketCapabilities.class,
                ClusterBucket.BucketCapabilitiesMixIn.class).addMixIn(IPassphraseId.class, PassphraseId.MixIn.class)
                .addMixIn(ICbRemoteLinkDetails.IHttpsOpts.class, CbRemoteLinkDetails.HttpsOpts.MixIn.class);
    }

    /**
     * Replaced by refreshSpecialUserAuth while other threads read it in setAdminAuthHeader and
     * getAdminAuthHeader. Being volatile, it makes the new header visible without locking.
     */
    private volatile Header specialUserAuthHeader;
    /**
     * Used as a concurrent set: key and value are the same callback, so registering a callback
     * twice keeps a single entry and notifies it once.
     */
    private final ConcurrentHashMap<Consumer<Header>, Object> adminAuthRefreshCallbacks = new ConcurrentHashMap<>();

    /**
     * These URIs all point at the local cluster manager host and port from the configuration, and
     * are built once in the constructor.
     */
    private final URI bucketsInfoUrl;
    private final URI bucketTerseUrl;
    private final URI bucketsInfoStreamingUrl;
    private final URI bucketsTerseStreamingUrl;
    private final URI defaultPoolUrl;
    private final URI nodeServicesUrl;
    private final URI poolsUrl;
    private final URI logUrl;
    private final URI auditSettingsUrl;

    private final IAuthorizationProvider authorizationProvider;
    private final String cbasBaseUrl;

    /**
     * The local provider serves both streaming and non-streaming calls to this cluster. The remote
     * provider carries the remote-link timeouts, redirect limit and loopback rule used for every
     * remote request.
     */
    private final HttpClientProvider localHttpClient;
    private final RemoteHttpClientProvider remoteLinkHttpClient;
    /**
     * Passed only by the private authenticate method, so the configured validation retry count
     * under "cbas.maxRetries" applies to link authentication and not to other remote calls, which
     * pass null.
     */
    private final HttpContext remoteAuthHttpContext;

    private final IMetaKvService metaKvService;
    private final IAuditor auditor;
    private final IEventLogger eventLogger;
    private final ExecutorService executor;
    private final IPassphraseResolver passphraseResolver;
    private final ILinkDetailsStore linkRepository;

    /**
     * Not final and set once by registerAppCtx. resolveRemoteLinkRef and
     * RemoteClusterMonitor.start depend on it, so remote-link methods need it registered first.
     */
    private IAnalyticsApplicationContext appCtx;
    /**
     * Filled lazily by ensurePools, which is synchronized; volatile keeps the cached value visible
     * to readers.
     */
    private volatile Pools pools;

    private final ClusterMonitor localMonitor;
    /**
     * One monitor per remote link, created on first use in ensureClusterMonitor. It is removed and
     * closed by linkDisconnected, or when the link is registered again through
     * MonitoringLinkReferenceStore.
     */
    private Map<LinkFullyQualifiedName, RemoteClusterMonitor> remoteMonitors = new ConcurrentHashMap<>();

    /**
     * Each step depends on the ones before it. The cbauth URL must pass validation before the
     * special-user header and MetaKvService are built, and metaKV and the executor must exist
     * before the authorization provider, monitor, auditor and event logger. Any failure halts the
     * process, because no part of the service can work without these collaborators.
     */
    public NsServerHelper(AnalyticsCommonProperties commonProperties, IServiceContext serviceCtx) {
        this.localHttpClient = new HttpClientProvider(commonProperties.getMaxRedirectsLocal(),
                commonProperties.getStreamingSocketTimeoutSeconds());
        this.remoteLinkHttpClient = new RemoteHttpClientProvider(commonProperties.getRemoteLinkConnectTimeoutSeconds(),
                commonProperties.getRemoteLinkSocketTimeoutSeconds(),
                commonProperties.getMaxRedirectsRemoteLink(), commonProperties.isAllowLoopbackRemoteLink(),
                commonProperties.getStreamingSocketTimeoutSeconds());

        // A fresh context holding the configured retry limit as a plain attribute, so
        // authentication requests can carry it.
        this.remoteAuthHttpContext = new BasicHttpContext();
        remoteAuthHttpContext.setAttribute("cbas.maxRetries",
                commonProperties.getRemoteLinkValidationMaxRetries());
        // The HTTP host (no scheme) from which all local cluster-manager URIs below are derived.
        HttpHost nsServer = new HttpHost(commonProperties.getNsServerAddress(), commonProperties.getNsServerPort());
        try {
            bucketsInfoUrl = NetworkUtil.toUri(nsServer, "/pools/default/buckets");
            bucketTerseUrl = NetworkUtil.toUri(nsServer, "/pools/default/b");
            bucketsInfoStreamingUrl = NetworkUtil.toUri(nsServer, "/pools/default/bucketsStreaming");
            bucketsTerseStreamingUrl = NetworkUtil.toUri(nsServer, "/pools/default/bs");
            defaultPoolUrl = NetworkUtil.toUri(nsServer, "/pools/default");
            nodeServicesUrl = NetworkUtil.toUri(nsServer, "/pools/default/nodeServices");
            poolsUrl = NetworkUtil.toUri(nsServer, "/pools");
            logUrl = NetworkUtil.toUri(nsServer, "/_log");
            auditSettingsUrl = NetworkUtil.toUri(nsServer, "/settings/audit");
            // A null path gives just the analytics service address, to which the PUT/GET paths are
            // later appended as strings.
            cbasBaseUrl = NetworkUtil.toUri(commonProperties.getCbasAddress(), null).toString();
            // Throws if the variable is missing or fails sanitising; the catch below then halts
            // the process.
            URL cbauthUrl = getCbauthRevrpcUrl();
            this.specialUserAuthHeader = getSpecialUserAuthHeader(cbauthUrl);
            this.metaKvService = new MetaKvService(localHttpClient, this, serviceCtx, cbauthUrl);
            this.executor = serviceCtx.getControllerService().getExecutor();
            this.authorizationProvider = new AuthorizationProvider(this, metaKvService, commonProperties, localHttpClient, executor);
            this.localMonitor = LocalClusterMonitor.start(this, nsServer, localHttpClient, executor);
            this.auditor = new Auditor(localHttpClient, cbasBaseUrl + PUT_AUDIT_EVENT_PATH, this,
                    serviceCtx, nsServer);
            this.eventLogger = new EventLogger(localHttpClient, this, nsServer, executor);
            // On the cluster controller, passphrases come from metaKV and the caching link store
            // is wrapped so that link changes close remote monitors. Other nodes resolve
            // passphrases from their node context and look link details up without that wrapper.
            // Both resolvers sit behind a cache.
            if (serviceCtx instanceof CCServiceContext) {
                this.passphraseResolver = new PassphraseResolverCache(new ClusterPassphraseResolver(metaKvService));
                this.linkRepository = monitorLinkUpdates(new CachingLinkDetailsStore(this));
            } else {
                this.passphraseResolver = new PassphraseResolverCache(new NodePassphraseResolver((INCServiceContext) serviceCtx));
                this.linkRepository = new LookupLinkDetailsStore(this);
            }
        } catch (Exception e) {
            LOGGER.fatal("Exception initializing NsServerHelper; unable to continue", e);
            // halt does not return normally, so the throw that follows only meets Java's
            // definite-assignment rules for the final fields.
            ExitUtil.halt(107);
            // shouldn't get here
            throw new IllegalStateException("not reachable");
        }
    }

    /**
     * Retrieves the CBAUTH_REVRPC_URL environment variable and makes sure it contains valid information.
     * If valid information cannot be derived, the AnalyticsService will not be usable.
     *
     * @return URL of the sanitized CBAUTH_REVRPC_URL environment variable
     */
    private static URL getCbauthRevrpcUrl() throws MalformedURLException {
        // A missing variable is reported as IllegalStateException, which the constructor turns
        // into a process halt.
        String cbauthRevRpc = System.getenv(ENV_CBAUTH_REVRPC_URL);
        if (cbauthRevRpc == null) {
            throw new IllegalStateException("Missing " + ENV_CBAUTH_REVRPC_URL
                    + "; no system credentials will be available");
        }
        return createSanitizedCbauthRevrpcUrl(cbauthRevRpc);
    }

    public static Header getSpecialUserAuthHeader(URL cbauthRevrpcUrl) {
        String[] userInfo = URLDecoder.decode(cbauthRevrpcUrl.getUserInfo(), UTF_8).split(":");
        // we need to append the username with the last part of our path (cbas)
        String username = userInfo[0] + cbauthRevrpcUrl.getPath().substring(1);
        String password = userInfo[1];
        return AuthorizationProvider.getBasicAuthHeader(username, password);
    }

    @Override
    public void refreshSpecialUserAuth(String authHeader) {
        Optional<String[]> newPartsOpt = decodeBasicAuth(authHeader);
        // The current header is decoded before the new one is checked. orElseThrow fails if the
        // current header is not Basic.
        String[] oldParts = decodeBasicAuth(this.specialUserAuthHeader.getValue()).orElseThrow();
        if (newPartsOpt.isEmpty()) {
            LOGGER.warn("refreshSpecialUserAuth: unable to parse Authorization header; ignoring");
            throw new IllegalArgumentException();
        }
        String[] newParts = newPartsOpt.get();
        String oldUser = oldParts[0];
        String newUser = newParts[0];
        if (!oldUser.equals(newUser)) {
            LOGGER.warn("refreshSpecialUserAuth: wrong user, expected {} but was {}; ignoring", oldUser, newUser);
            throw new IllegalArgumentException();
        }
        this.specialUserAuthHeader = new BasicHeader(HttpHeaders.AUTHORIZATION, authHeader);
        // A parallelism threshold of Long.MAX_VALUE makes ConcurrentHashMap run the traversal
        // sequentially in the calling thread, so all callbacks have run by the time the method
        // returns.
        this.adminAuthRefreshCallbacks.forEachKey(Long.MAX_VALUE, c -> c.accept(this.specialUserAuthHeader));
        LOGGER.info("refreshSpecialUserAuth: updated special user credentials");
    }

    /**
     * Matches a case-insensitive "Basic " prefix, Base64-decodes the rest and splits on ':'. For
     * example, "Basic dTpw" decodes to "u:p" and returns ["u","p"], while "Bearer x" returns
     * empty. A value without a colon yields a one-element array.
     */
    public static Optional<String[]> decodeBasicAuth(String header) {
        Pattern p = Pattern.compile("^Basic (.*)$", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(header);
        if (!m.matches()) {
            return Optional.empty();
        }
        return Optional.of(new String(Base64.decodeBase64(m.group(1)), UTF_8).split(":"));
    }

    /**
     * Fallback for non-200 responses; it puts the status line in the message so the failing call
     * can be identified.
     */
    static void defaultErrorHandler(CloseableHttpResponse response) {
        throw new IllegalStateException("unexpected response: " + response.getStatusLine());
    }

    /**
     * Maps 401, 403 and 404 to analytics error codes (404 names the bucket), and hands any other
     * status to defaultErrorHandler. Only local bucket streaming uses it.
     */
    private static void bucketErrorHandler(CloseableHttpResponse response, String bucketName)
            throws AnalyticsHyracksException {
        switch (response.getStatusLine().getStatusCode()) {
            case 401:
                throw new AnalyticsHyracksException(ErrorCode.UNAUTHORIZED_USER);
            case 403:
                throw new AnalyticsHyracksException(ErrorCode.FORBIDDEN);
            case 404:
                throw new AnalyticsHyracksException(ErrorCode.CB_BUCKET_DOES_NOT_EXIST, bucketName);
            default:
                defaultErrorHandler(response);
                break;
        }
    }

    @Override
    public IAuthorizationProvider getAuthorizationProvider() {
        return authorizationProvider;
    }

    /**
     * Builds a new provider on each call from the freshly resolved link reference, so credential
     * changes on the link are picked up.
     */
    public IAuthorizationProvider getAuthorizationProvider(ICbRemoteLinkReference linkRef) throws HyracksDataException {
        return new RemoteAuthorizationProvider(resolveRemoteLinkRef(linkRef.getLink()), remoteLinkHttpClient, this);
    }

    @Override
    public IMetaKvService getMetaKvService() {
        return metaKvService;
    }

    @Override
    public IAuditor getAuditor() {
        return auditor;
    }

    @Override
    public IPassphraseResolver getPassphraseResolver() {
        return passphraseResolver;
    }

    @Override
    public IEventLogger getEventLogger() {
        return eventLogger;
    }

    /**
     * Buckets of the local cluster as currently held by the local monitor.
     */
    public Collection<IClusterBucket> getBuckets() throws HyracksDataException {
        return ensureBucketMap().values();
    }

    private Map<String, IClusterBucket> ensureBucketMap() throws HyracksDataException {
        return localMonitor.ensureBucketMap();
    }

    /**
     * Returns null when the local cluster has no bucket with that name.
     */
    public IClusterBucket getBucket(String bucketName) throws HyracksDataException {
        return ensureBucketMap().get(bucketName);
    }

    /**
     * Reads from the per-link remote monitor, which is started on first use; returns null for an
     * unknown bucket name.
     */
    public IClusterBucket getExternalBucket(String bucketName, ICbRemoteLinkReference linkRef)
            throws HyracksDataException {
        return ensureClusterMonitor(linkRef).ensureBucketMap().get(bucketName);
    }

    /**
     * computeIfAbsent on the concurrent map starts at most one monitor per link name while none is
     * present. Each later call still refreshes the monitor with a newly resolved reference, so
     * host or credential changes reach it.
     */
    protected ClusterMonitor ensureClusterMonitor(ILinkReference linkRef) throws HyracksDataException {
        if (linkRef.getLink().getType() == Link.LinkType.CB_LOCAL) {
            return localMonitor;
        } else {
            RemoteClusterMonitor monitor = remoteMonitors.computeIfAbsent(linkRef.getFullyQualifiedName(),
                    name -> RemoteClusterMonitor.start(appCtx, (ICbRemoteLinkReference) linkRef,
                            remoteLinkHttpClient));
            // only remote clusters need updated connectivity data
            monitor.refreshLinkRef(resolveRemoteLinkRef(linkRef.getLink()));
            return monitor;
        }
    }

    /**
     * After removal, the next ensureClusterMonitor for this link starts a new monitor.
     */
    public void linkDisconnected(LinkFullyQualifiedName linkName) {
        Optional.ofNullable(remoteMonitors.remove(linkName)).ifPresent(ClusterMonitor::close);
    }

    public ILinkDetailsStore getLinkRepository() {
        return linkRepository;
    }

    /**
     * Adds closing of remote monitors on link registration; lookups pass straight through to the
     * delegate.
     */
    public ILinkDetailsStore monitorLinkUpdates(ILinkDetailsStore delegate) {
        return new MonitoringLinkReferenceStore(delegate);
    }

    @Override
    public boolean hasBucket(String bucketName) throws HyracksDataException {
        return ensureBucketMap().containsKey(bucketName);
    }

    /**
     * Fetches the bucket list directly from the remote cluster instead of the monitor's cache. The
     * link is re-resolved, so current details are used rather than those in the given reference.
     * The hostname is chosen by remoteClusterExecution. If the call left the link details dirty,
     * they are persisted.
     */
    public List<IClusterBucket> getExternalBuckets(ICbRemoteLinkReference providedLinkRef) throws HyracksDataException {
        ICbRemoteLinkReference linkRef = resolveRemoteLinkRef(providedLinkRef.getLink());
        ICbRemoteLinkDetails linkDetails = linkRef.getLinkDetails();
        List<IClusterBucket> result = CbRemoteLinkHelper.remoteClusterExecution(linkRef,
                hostname -> executeRemoteClusterRequest(linkRef, hostname, linkDetails.getEncryption(),
                        "/pools/default/buckets", BUCKET_LIST_TYPE, SKIP_MAP_PARAMS),
                "fetch buckets", this);
        if (linkDetails.isDirty()) {
            CBMetadataUtil.saveLinkDetails(linkRef, this);
        }
        return result;
    }

    /**
     * The set comes from getBuckets, so it follows that method's local/remote choice and its
     * errors.
     */
    public Set<String> getBucketNames(ICbLinkReference linkRef) throws HyracksDataException {
        return getBuckets(linkRef).keySet();
    }

    /**
     * Local links read from this cluster's terse endpoint. Remote links fetch
     * "/pools/default/b/<bucket>" from a remote host, e.g. "/pools/default/b/travel" for bucket
     * "travel", and persist dirty link details afterwards. Any other link type throws
     * IllegalArgumentException.
     */
    public ITerseBucket getTerseBucket(String bucketName, ICbLinkReference linkRef) throws HyracksDataException {
        switch (linkRef.getLink().getType()) {
            case CB_LOCAL:
                return getTerseBucket(bucketName);
            case CB_REMOTE:
                ICbRemoteLinkReference remoteRef = resolveRemoteLinkRef(linkRef.getLink());
                String terseBucketPath = FileUtil.joinPathUnix("/pools/default/b", bucketName);
                ICbRemoteLinkDetails linkDetails = remoteRef.getLinkDetails();
                ITerseBucket result = CbRemoteLinkHelper.remoteClusterExecution(remoteRef,
                        hostname -> executeRemoteClusterRequest(remoteRef, hostname, linkDetails.getEncryption(),
                                terseBucketPath, TerseBucket.class),
                        "fetch terse bucket", this);
                if (linkDetails.isDirty()) {
                    CBMetadataUtil.saveLinkDetails(remoteRef, this);
                }
                return result;
            default:
                throw new IllegalArgumentException("cannot get terse buckets for link "
                        + linkRef.getFullyQualifiedDisplayName() + "  with type " + linkRef.getLink().getType());
        }
    }

    /**
     * The bucket name is appended as a path segment. A 404 yields null through fetchContent rather
     * than an error.
     */
    protected ITerseBucket getTerseBucket(String bucketName) throws HyracksDataException {
        URI terseUri;
        try {
            terseUri = NetworkUtil.appendUriPath(bucketTerseUrl, bucketName);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return fetchContent(terseUri, TerseBucket.class, UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER);
    }

    /**
     * Unlike getExternalBuckets, both branches read the monitors' bucket maps, not a fresh
     * request.
     */
    public Map<String, IClusterBucket> getBuckets(ICbLinkReference linkRef) throws HyracksDataException {
        switch (linkRef.getLink().getType()) {
            case CB_LOCAL:
                return ensureBucketMap();
            case CB_REMOTE:
                return ensureClusterMonitor(linkRef).ensureBucketMap();
            default:
                throw new IllegalArgumentException("cannot get buckets for link " + linkRef.getFullyQualifiedDisplayName()
                        + "  with type " + linkRef.getLink().getType());
        }
    }

    /**
     * Fetches the bucket's scopes JSON and parses it into a manifest. Locally, a 404 gives null
     * bytes, which is reported as CB_BUCKET_DOES_NOT_EXIST. Remotely, a missing endpoint yields
     * CollectionsManifest.DEFAULT, and an authorization failure becomes USER_MISSING_PERMISSION
     * listing the bucket-level or collection-level read permission.
     */
    public CollectionsManifest getCollectionsManifest(String bucketName, ICbLinkReference linkRef)
            throws HyracksDataException {
        byte[] jsonBytes;
        switch (linkRef.getLink().getType()) {
            case CB_LOCAL:
                URI scopesUri;
                try {
                    scopesUri = NetworkUtil.appendUriPath(bucketsInfoUrl, bucketName, "scopes");
                } catch (URISyntaxException e) {
                    throw new IllegalStateException(e);
                }
                jsonBytes = fetchContent(scopesUri, EntityUtils::toByteArray);
                break;
            case CB_REMOTE:
                ICbRemoteLinkReference remoteRef = resolveRemoteLinkRef(linkRef.getLink());
                String scopesPath = FileUtil.joinPathUnix("/pools/default/buckets",
                            bucketName, "scopes");
                try {
                    jsonBytes = CbRemoteLinkHelper.remoteClusterExecution(remoteRef,
                            hostname -> executeRemoteClusterRequest(remoteRef, hostname,
                                    remoteRef.getLinkDetails().getEncryption(), scopesPath,
                                    response -> EntityUtils.toByteArray(response.getEntity())),
                            "fetch " + bucketName + " scopes", this);
                } catch (HyracksDataException e) {
                    // Only this remote branch returns early; every other outcome falls through to
                    // the shared null check and parse below.
                    if (e.matches(ErrorCode.LINK_ENDPOINT_NOT_FOUND)) {
                        return CollectionsManifest.DEFAULT;
                    } else if(e.matchesAny(ErrorCode.LINK_UNAUTHORIZED_USER, ErrorCode.FORBIDDEN)) {
                        throw new AnalyticsHyracksException(ErrorCode.USER_MISSING_PERMISSION,
                                AuthUtil.permissionForBucket("cluster.bucket[.].data.dcpstream!read", bucketName) + " -OR- " +
                                        AuthUtil.permissionForCollection("cluster.collection[.:.:.].data.dcpstream!read", bucketName, "<any>", "<any>"));
                    }
                    throw e;
                }
                break;
            default:
                throw new IllegalArgumentException("cannot get collections manifest for link " + linkRef.getFullyQualifiedDisplayName()
                        + "  with type " + linkRef.getLink().getType());
        }
        try {
            if (jsonBytes == null) {
                throw new AnalyticsHyracksException(ErrorCode.CB_BUCKET_DOES_NOT_EXIST, bucketName);
            }
            // A parse failure surfaces as IOException and is wrapped into HyracksDataException
            // below.
            return CollectionsManifest.fromJson(jsonBytes);
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    /**
     * Null when the bucket is unknown locally, rather than an exception.
     */
    public String getBucketUuid(String bucketName) throws HyracksDataException {
        return Optional.ofNullable(getBucket(bucketName)).map(IKvBucket::getUuid).orElse(null);
    }

    @Override
    public void put(String key, byte[] value) throws HyracksDataException {
        // Keys are placed under METAKV_CBAS_SERVICE_DIR; putSensitive differs only in calling
        // setSensitive.
        metaKvService.set(METAKV_CBAS_SERVICE_DIR + key, value, null);
    }

    public void putSensitive(String key, byte[] value) throws HyracksDataException {
        metaKvService.setSensitive(METAKV_CBAS_SERVICE_DIR + key, value, null);
    }

    @Override
    public Optional<byte[]> get(String key) throws HyracksDataException {
        // Empty when metaKV has no entry for the prefixed key; otherwise only the value bytes are
        // returned.
        return metaKvService.get(METAKV_CBAS_SERVICE_DIR + key).map(IKvEntry::getValue);
    }

    public void delete(String key) throws HyracksDataException {
        metaKvService.delete(METAKV_CBAS_SERVICE_DIR + key, null);
    }

    @Override
    public void setAdminAuthHeader(HttpRequest request) {
        // setHeader replaces an existing Authorization header instead of adding a second one. The
        // volatile field is read once, so a concurrent refresh never yields a mixed value.
        request.setHeader(specialUserAuthHeader);
    }

    @Override
    public Header getAdminAuthHeader() {
        return this.specialUserAuthHeader;
    }

    @Override
    public void registerAdminAuthRefreshCallback(Consumer<Header> callback) {
        // Callbacks receive the new header from refreshSpecialUserAuth; there is no removal method
        // here, so they stay registered.
        adminAuthRefreshCallbacks.put(callback, callback);
    }

    /**
     * POSTs a form with the message, the mapped level and component "analytics" to the cluster
     * manager's /_log endpoint, using the special-user header. A non-200 status or an I/O failure
     * is only logged locally, so callers are not interrupted by logging failures.
     */
    @Override
    public void log(NsServerUtil.NsServerLogLevel level, String msg) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("message", msg));
        params.add(new BasicNameValuePair("logLevel", level.toHttpArg()));
        params.add(new BasicNameValuePair("component", "analytics"));
        HttpPost logRequest = new HttpPost(logUrl);
        logRequest.setEntity(new UrlEncodedFormEntity(params, UTF_8));
        setAdminAuthHeader(logRequest);
        try (CloseableHttpResponse response = localHttpClient.nonStreaming().execute(logRequest)) {
            if (response.getStatusLine().getStatusCode() != 200) {
                LOGGER.warn("Unexpected response from ns_server. Status code {}",
                        response.getStatusLine().getStatusCode());
            }
        } catch (IOException e) {
            LOGGER.error("failed to log to ns_server", e);
        }
    }

    @Override
    public void log(Level level, Logger logger, String messagePattern, Object... arguments) {
        // Formatting happens only when arguments are given, so a pattern containing "{}" with no
        // arguments is sent unchanged. The same text goes to the local logger and to the cluster
        // manager.
        String formattedMsg = (arguments.length == 0) ? messagePattern
                : new FormattedMessage(messagePattern, arguments).toString();
        logger.log(level, formattedMsg);
        log(NsServerUtil.NsServerLogLevel.fromLevel(level), formattedMsg);
    }

    /**
     * Opens a streaming GET to /pools/default/nodeServicesStreaming?uuid=<link uuid> on a host
     * picked by remoteClusterExecution. Each JSON value read from the stream goes to
     * processNodeServiceUpdate. The response processor returns null because the stream only
     * produces side effects.
     */
    public void monitorTopologyChanges(ICbRemoteLinkReference providedLinkRef) throws HyracksDataException {
        ICbRemoteLinkReference linkRef = resolveRemoteLinkRef(providedLinkRef.getLink());
        CbRemoteLinkHelper.remoteClusterExecution(linkRef, hostname -> {
            ICbRemoteLinkDetails cbRemoteLinkDetails = linkRef.getLinkDetails();
            HttpGet streamingPoolsRequest;
            try {
                // The scheme follows the link's HTTPS setting, and hostname already carries its
                // port.
                URIBuilder builder = new URIBuilder((cbRemoteLinkDetails.isHttps() ? "https://" : "http://")
                        + hostname + "/pools/default/nodeServicesStreaming");
                builder.addParameter("uuid", cbRemoteLinkDetails.getUuid());
                streamingPoolsRequest = new HttpGet(builder.build());
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            return CbRemoteLinkHelper.execute(linkRef, remoteLinkHttpClient, true, streamingPoolsRequest,
                    response -> {
                        HttpUtil.consumeStreamInterruptibly(response,
                                reader -> processNodeServicesStream(linkRef.getLink(), reader), executor,
                                () -> linkRef.getFullyQualifiedDisplayName() + " node service streaming (" + hostname
                                        + ")");
                        return null;
                    }, cbRemoteLinkDetails.getEncryption(), null);
        }, "node service stream", this);
    }

    /**
     * Rejects non-remote links with IllegalArgumentException. Otherwise it looks the link up again
     * through the application context, so callers work with current details instead of the
     * possibly stale ones passed in.
     */
    protected ICbRemoteLinkReference resolveRemoteLinkRef(Link link) throws HyracksDataException {
        if (link.getType() != LinkType.CB_REMOTE) {
            throw new IllegalArgumentException("remote link required but was provided " + link);
        }
        return (ICbRemoteLinkReference) CBMetadataUtil.getLinkReference(link, appCtx);
    }

    private void processNodeServicesStream(Link link, Reader reader) throws Exception {
        handleStream(reader,
                nodeServices -> processNodeServiceUpdate(link, nodeServices), NodeServices.class);
    }

    /**
     * Each update re-resolves the link, replaces its node list and checks that the active hostname
     * is still among the management-capable nodes, switching hosts if not. The details are
     * persisted only when this marked them dirty.
     */
    private void processNodeServiceUpdate(Link link, NodeServices nodeServices) throws HyracksDataException {
        LOGGER.debug("processNodeServiceUpdate for {}: {}", link.getFullyQualifiedDisplayName(), nodeServices);
        ICbRemoteLinkReference linkRef = resolveRemoteLinkRef(link);
        ICbRemoteLinkDetails linkDetails = linkRef.getLinkDetails();
        List<INodeExt> nodeExts = nodeServices.getNodesExt();
        linkDetails.setNodes(nodeExts);
        ensureActiveHostname(linkRef, linkDetails, false, "/pools/default/nodeServicesStreaming");
        linkDetails.setNodes(nodeServices.getNodesExt());
        if (linkRef.getLinkDetails().isDirty()) {
            CBMetadataUtil.saveLinkDetails(linkRef, this);
        }
    }

    /**
     * Collects the hostnames offering the management service (the SSL variant for HTTPS links),
     * using alternate addresses when the link bootstrapped on one. An empty set is an error in
     * both modes. With validateOnly, only that check runs. Otherwise a stale active hostname is
     * replaced by the first name the set iterates, e.g. active "h1:8091" with nodes
     * {"h2:8091","h3:8091"} moves to one of those two.
     */
    private void ensureActiveHostname(ICbRemoteLinkReference linkRef, ICbRemoteLinkDetails linkDetails,
            boolean validateOnly, String endpoint) throws AnalyticsHyracksException {
        NodeService service = linkDetails.isHttps() ? NodeService.MGMT_SSL : NodeService.MGMT;
        Set<String> poolNodeNames = CbRemoteLinkHelper.collectActiveHostnamesForService(linkDetails, service,
                linkDetails.isBootstrapAlternateAddress());
        if (poolNodeNames.isEmpty()) {
            // When bootstrapping via alternate addresses, an empty set means no node exports the
            // service externally, which gets its own error code; otherwise the response is treated
            // as malformed.
            if (linkDetails.isBootstrapAlternateAddress()) {
                throw new AnalyticsHyracksException(ErrorCode.LINK_EXTERNAL_NO_TARGET_NODES,
                        linkRef.getFullyQualifiedDisplayName(), service.getJsonValue());
            }
            throw new AnalyticsHyracksException(ErrorCode.MALFORMED_REMOTE_RESPONSE,
                    linkRef.getFullyQualifiedDisplayName(), endpoint);
        }
        if (validateOnly) {
            return;
        }
        if (!poolNodeNames.contains(linkDetails.getActiveHostname())) {
            String activePoolNode = poolNodeNames.iterator().next();
            LOGGER.info("{} current active hostname ({}) not in cluster active nodes; updating to {}",
                    linkRef.getFullyQualifiedDisplayName(), linkDetails.getActiveHostname(), activePoolNode);
            linkDetails.setActiveHostname(activePoolNode);
        }
    }

    /**
     * The default port is 18091 for HTTPS links and 8091 otherwise, so "node1" becomes
     * "node1:18091" or "node1:8091", while an explicit "node1:9000" is kept. An unparsable host
     * spec fails with LINK_INVALID_HOSTNAME_SPECIFICATION before any request is made. On failure
     * the SCRAM-SHA fallback is tried, and the original error is rethrown if that fallback does
     * not apply or fails.
     */
    public void authenticate(ICbRemoteLinkReference linkRef, SourceLocation sourceLoc,
            IWarningCollector warningCollector) throws HyracksDataException, AnalyticsAlgebricksException {
        LOGGER.info("Authenticating {} ", linkRef);
        ICbRemoteLinkDetails linkDetails = linkRef.getLinkDetails();
        Pair<String, Integer> hostPortPair;
        String hostPort;
        try {
            hostPortPair = NetworkUtil.extractHostPort(linkDetails.getBootstrapHostname(),
                    linkDetails.isHttps() ? 18091 : 8091);
            String host = hostPortPair.getLeft();
            int configuredPort = hostPortPair.getRight();
            hostPort = NetworkUtil.toHostPort(host, configuredPort);
        } catch (Exception e) {
            throw new AnalyticsAlgebricksException(ErrorCode.LINK_INVALID_HOSTNAME_SPECIFICATION, e, sourceLoc,
                    linkDetails.getBootstrapHostname());
        }
        try {
            // Integer.equals works here because 8091 is autoboxed; a configured 8091 under full
            // encryption is redirected to 18091 on the same host.
            if (linkDetails.getEncryption() == Encryption.FULL
                    && hostPortPair.getRight().equals(8091)) {
                // with encryption 'full' and the default non-ssl port, attempt at the default ssl port instead
                String sslHostPort = NetworkUtil.toHostPort(hostPortPair.getLeft(), 18091);
                LOGGER.debug("{} attempting at default ssl port given default non-ssl port on encryption 'full'",
                        linkRef.getFullyQualifiedDisplayName());
                authenticate(linkRef, linkDetails, sslHostPort, linkDetails.getEncryption(), sourceLoc,
                        warningCollector);
            } else {
                authenticate(linkRef, linkDetails, hostPort, linkDetails.getEncryption(), sourceLoc,
                        warningCollector);
            }
        } catch (AnalyticsAlgebricksException | HyracksDataException e) {
            // we failed - use the non-ssl default port for the SCRAM-SHA fallback
            if (hostPortPair.getRight().equals(18091)) {
                hostPort = NetworkUtil.toHostPort(hostPortPair.getLeft(), 8091);
            }
            if (fallbackToScramSha(linkRef, linkDetails, hostPort, sourceLoc, warningCollector)) {
                return;
            }
            throw e;
        }
    }

    /**
     * Applies only to full encryption with a user name and peer verification off; in every other
     * case it returns false at once. A HALF-encryption attempt is made on hostPort, and failing it
     * returns false so the caller rethrows its own error. After success, full encryption is
     * retried against the active hostname that the HALF pass just set. The NoOp collector keeps
     * warnings from being reported twice, and errors from this retry propagate.
     */
    private boolean fallbackToScramSha(ICbRemoteLinkReference linkRef, ICbRemoteLinkDetails linkDetails,
            String hostPort, SourceLocation sourceLoc, IWarningCollector warningCollector)
            throws HyracksDataException, AnalyticsAlgebricksException {
        // fall back to 'half' if not using a client certificate; sasl is attempted by default with http
        if (linkDetails.getEncryption() == Encryption.FULL && linkDetails.getUsername() != null
                && !linkDetails.getHttpsOpts().isVerifyPeer()) {
            try {
                LOGGER.debug("{} attempting fallback to SCRAM-SHA", linkRef.getFullyQualifiedDisplayName());
                authenticate(linkRef, linkDetails, hostPort, Encryption.HALF, sourceLoc, warningCollector);
            } catch (Exception e1) {
                LOGGER.debug("{} fallback to SCRAM-SHA failed", linkRef.getFullyQualifiedDisplayName(), e1);
                return false;
            }
            LOGGER.debug("{} re-attempting TLS after successful fallback to SCRAM-SHA",
                    linkRef.getFullyQualifiedDisplayName());
            authenticate(linkRef, linkDetails, linkDetails.getActiveHostname(), linkDetails.getEncryption(),
                    sourceLoc, NoOpWarningCollector.INSTANCE);
            LOGGER.info("{} successfully authenticated w/ TLS after fallback to SCRAM-SHA",
                    linkRef.getFullyQualifiedDisplayName());
            return true;
        }
        return false;
    }

    /**
     * Re-fetches node services and the default pool with the link's stored encryption, then checks
     * them without recomputing alternate addresses; the active hostname is only validated. force
     * decides whether a changed cluster uuid is an error or a warning. The Algebricks exception is
     * converted because no source location exists here, and dirty details are persisted at the
     * end.
     */
    public void revalidate(ICbRemoteLinkReference providedLinkRef, IWarningCollector warningCollector, boolean force)
            throws HyracksDataException {
        ICbRemoteLinkReference linkRef = resolveRemoteLinkRef(providedLinkRef.getLink());
        ICbRemoteLinkDetails linkDetails = linkRef.getLinkDetails();
        NodeServices nodeServices = CbRemoteLinkHelper.remoteClusterExecution(linkRef,
                hostname -> executeRemoteClusterRequest(linkRef, hostname, linkDetails.getEncryption(),
                        "/pools/default/nodeServices", NodeServices.class),
                "fetch node services on " + linkRef.getFullyQualifiedDisplayName(), this);
        try {
            Pool pool = CbRemoteLinkHelper.remoteClusterExecution(linkRef,
                    hostname -> executeRemoteClusterRequest(linkRef, hostname, linkDetails.getEncryption(),
                            "/pools/default", Pool.class),
                    "fetch remote pool", this);
            processAuthentication(linkRef, linkDetails, pool, nodeServices, null, warningCollector, false, force);
        } catch (AnalyticsAlgebricksException e) {
            throw e.asHyracksException();
        }
        if (linkRef.getLinkDetails().isDirty()) {
            LOGGER.debug("{} updating link details as a result of revalidate",
                    linkRef.getFullyQualifiedDisplayName());
            CBMetadataUtil.saveLinkDetails(linkRef, this);
        }
    }

    /**
     * requestSuccess records whether a response reached the processor. Failures before that point
     * are reported as link errors carrying the source location. Failures after it, such as a bad
     * JSON body, become plain data exceptions. The pool is then fetched from the same host and
     * processed as a create/alter with force, since this is a fresh authentication.
     */
    private void authenticate(ICbRemoteLinkReference linkRef, ICbRemoteLinkDetails linkDetails, String hostname,
            Encryption encryption, SourceLocation sourceLoc, IWarningCollector warningCollector)
            throws HyracksDataException, AnalyticsAlgebricksException {
        MutableBoolean requestSuccess = new MutableBoolean();
        NodeServices nodeServices;
        try {
            HttpGet request = new HttpGet(toUriSafe(hostname, "/pools/default/nodeServices",
                    encryption == Encryption.FULL, Collections.emptyList()));
            ThrowingFunction<CloseableHttpResponse, NodeServices> responseProcessor = response -> {
                requestSuccess.setTrue();
                // Marking success before parsing means a parse error counts as a data error, not
                // an authentication failure.
                return UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER.readValue(EntityUtils.toString(response.getEntity()),
                        NodeServices.class);
            };
            nodeServices = CbRemoteLinkHelper.execute(linkRef, remoteLinkHttpClient, false, request,
                    responseProcessor, encryption, remoteAuthHttpContext);
        } catch (AnalyticsHyracksException e) {
            if (requestSuccess.booleanValue()) {
                throw e;
            }
            throw e.asAlgebricksException(sourceLoc);
        } catch (Exception e) {
            if (requestSuccess.booleanValue()) {
                throw HyracksDataException.create(e);
            }
            throw new AnalyticsAlgebricksException(ErrorCode.LINK_AUTHENTICATION_FAILURE, e, sourceLoc,
                    String.valueOf(e));
        }
        Pool remotePool = getRemotePool(linkRef, hostname, encryption);
        processAuthentication(linkRef, linkDetails, remotePool, nodeServices, sourceLoc, warningCollector, true,
                true);
    }

    /**
     * The compatibility version is taken from the first active node, and clusters below 6.0 are
     * rejected with both versions decoded in the message. The uuid is checked, trusted CAs are
     * handled from 7.1 on, and the node list is stored. On create/alter, all KV nodes must export
     * external addresses when the bootstrap host is external. Finally the active hostname is
     * chosen, or only validated when not creating or altering.
     */
    private void processAuthentication(ICbRemoteLinkReference linkRef, ICbRemoteLinkDetails linkDetails,
            Pool remotePool, NodeServices nodeServices, SourceLocation sourceLoc, IWarningCollector warningCollector,
            boolean createOrAlter, boolean force) throws HyracksDataException, AnalyticsAlgebricksException {
        if (remotePool.getNodes().isEmpty()) {
            throw new IllegalStateException(linkDetails + " returned pool w/ empty nodes");
        }
        int clusterCompat = getActiveNodesFromPool(remotePool).get(0).getClusterCompatibility();
        if (clusterCompat < ClusterCompatibility.VERSION_60) {
            throw new AnalyticsAlgebricksException(ErrorCode.BAD_EXTERNAL_LINK_VERSION, sourceLoc,
                    linkRef.getFullyQualifiedDisplayName(),
                    ClusterCompatibility.decodeVersion(ClusterCompatibility.VERSION_60),
                    ClusterCompatibility.decodeVersion(clusterCompat));
        }
        // createOrAlter implies force, so an explicit create or alter always accepts a changed
        // uuid with a warning.
        linkDetails.setUuid(processClusterUuid(linkRef, linkDetails, remotePool, sourceLoc, warningCollector,
                createOrAlter || force));
        if (clusterCompat >= ClusterCompatibility.VERSION_71) {
            CbRemoteLinkHelper.processTrustedCAsURI(remotePool.getTrustedCAsURI(), linkRef, this);
        }
        linkDetails.setClusterCompatibility(clusterCompat);
        linkDetails.setNodes(nodeServices.getNodesExt());
        if (createOrAlter) {
            boolean externalAddress = CbRemoteLinkHelper.isExternalAddress(linkDetails.getBootstrapHostname(),
                    linkDetails.getNodes());
            linkDetails.setBootstrapAlternateAddress(externalAddress);
            if (externalAddress) {
                validateAlternateAddresses(linkRef, linkDetails, nodeServices, sourceLoc);
            }
        }
        try {
            ensureActiveHostname(linkRef, linkDetails, !createOrAlter, "/pools/default");
        } catch (AnalyticsHyracksException e) {
            throw e.asAlgebricksException(sourceLoc);
        }
    }

    /**
     * Rejects an empty uuid as a malformed /pools/default response, and a uuid equal to the local
     * cluster's as a link to itself. A stored uuid that differs fails unless force is set. With
     * force, a warning goes to the collector if it accepts one, and to both logs. A link with no
     * stored uuid simply takes the new one.
     */
    private String processClusterUuid(ICbRemoteLinkReference linkRef, ICbRemoteLinkDetails linkDetails,
            Pool remotePool, SourceLocation sourceLoc, IWarningCollector warningCollector, boolean force)
            throws HyracksDataException, AnalyticsAlgebricksException {
        String remoteClusterUuid = getClusterUuidFromPool(remotePool);
        if (remoteClusterUuid.isEmpty()) {
            LOGGER.error("{}: empty remote cluster uuid (buckets uri {})", linkRef.getFullyQualifiedDisplayName(),
                    remotePool.getBuckets().getUri());
            throw new AnalyticsHyracksException(ErrorCode.MALFORMED_REMOTE_RESPONSE,
                    linkRef.getFullyQualifiedDisplayName(), "/pools/default");
        }
        if (remoteClusterUuid.equals(ensurePools().getUuid())) {
            throw new AnalyticsAlgebricksException(ErrorCode.CANNOT_REMOTE_TO_LOCAL,
                    sourceLoc, linkRef.getFullyQualifiedDisplayName());
        }
        if (linkDetails.getUuid() != null && !remoteClusterUuid.equals(linkDetails.getUuid())) {
            if (!force) {
                throw new AnalyticsHyracksException(ErrorCode.CLUSTER_UUID_CHANGED_ERROR,
                        linkRef.getFullyQualifiedDisplayName(), linkDetails.getUuid(), remoteClusterUuid);
            } else {
                Warning warning = Warning.of(sourceLoc,
                        ErrorCode.CLUSTER_UUID_CHANGED_WARNING, linkRef.getFullyQualifiedDisplayName(),
                        linkDetails.getUuid(), remoteClusterUuid);
                if (warningCollector.shouldWarn()) {
                    warningCollector.warn(warning);
                }
                log(Level.WARN, LOGGER, warning.getMessage());
            }
        }
        return remoteClusterUuid;
    }

    /**
     * Nodes without the KV service (the SSL variant for HTTPS links) are skipped. Every KV node
     * must have an external alternate address that exports the KV port. Errors name the node by
     * its internal hostname and management port so it can be found in the remote cluster.
     */
    private void validateAlternateAddresses(ICbRemoteLinkReference linkRef, ICbRemoteLinkDetails linkDetails,
            NodeServices nodeServices, SourceLocation sourceLoc) throws AnalyticsAlgebricksException {
        boolean ssl = linkDetails.isHttps();
        NodeService kvService = ssl ? NodeService.KV_SSL : NodeService.KV;
        for (INodeExt node : nodeServices.getNodesExt()) {
            if (node.getServices().containsKey(kvService)) {
                IAlternateAddresses alternateAddresses = node.getAlternateAddresses();
                NodeService mgmtService = ssl ? NodeService.MGMT_SSL : NodeService.MGMT;
                if (alternateAddresses == null || alternateAddresses.getExternal() == null) {
                    throw new AnalyticsAlgebricksException(ErrorCode.LINK_EXTERNAL_KV_NODE_NOT_EXTERNAL, sourceLoc,
                            linkRef.getFullyQualifiedDisplayName(), NetworkUtil.toHostPort(node.getHostname(),
                                    node.getServices().get(mgmtService)));
                }
                IAlternateAddress external = alternateAddresses.getExternal();
                if (!external.getPorts().containsKey(kvService)) {
                    throw new AnalyticsAlgebricksException(ErrorCode.LINK_EXTERNAL_KV_PORT_NOT_EXPORTED, sourceLoc,
                            linkRef.getFullyQualifiedDisplayName(),
                            NetworkUtil.toHostPort(node.getHostname(), node.getServices().get(mgmtService)),
                            external.getHostname(), kvService.getJsonValue());
                }
            }
        }
    }

    /**
     * Fetched once and then kept for the process lifetime. A 404 leaves it null, so the next call
     * fetches again.
     */
    public synchronized Pools ensurePools() throws HyracksDataException {
        if (pools == null) {
            pools = fetchPools();
            LOGGER.debug("fetched pools: {}", pools);
        }
        return pools;
    }

    private Pool getRemotePool(ICbRemoteLinkReference linkRef, String hostname, Encryption encryption)
            throws HyracksDataException {
        return executeRemoteClusterRequest(linkRef, hostname, encryption, "/pools/default", Pool.class);
    }

    /**
     * Loops with no retry limit until rev and revEpoch match before and after fetching the default
     * pool, so the two snapshots describe the same topology. The i-th active pool node is then
     * paired with the i-th node-services entry and keyed by node uuid; nodes without a uuid are
     * skipped.
     */
    @Override
    public Map<String, INodeExt> getNodeServices() throws HyracksDataException {
        NodeServices nodeServices = fetchNodeServices();
        while (true) {
            // refetch until NodeServices.rev and NodeServices.revEpoch are unchanged across the fetch of the
            // default pool, so that the pool nodes and the node services belong together
            long beforeRev = nodeServices.getRev();
            long beforeRevEpoc = nodeServices.getRevEpoch();
            Pool pool = fetchDefaultPool();
            nodeServices = fetchNodeServices();
            if (beforeRev == nodeServices.getRev() && beforeRevEpoc == nodeServices.getRevEpoch()) {
                // rev[Epoch] unchanged during our fetches
                List<Pool.Node> activeNodes = getActiveNodesFromPool(pool);
                Map<String, INodeExt> result = new HashMap<>();
                for (int i = 0; i < activeNodes.size(); i++) {
                    String nodeUuid = activeNodes.get(i).getNodeUuid();
                    if (nodeUuid == null) {
                        LOGGER.info("undefined nodeUuid for {}; ignoring its nodeServices", activeNodes.get(i));
                    } else {
                        result.put(nodeUuid, nodeServices.getNodesExt().get(i));
                    }
                }
                return result;
            }
        }
    }

    /**
     * The uuid is read from the buckets URI query, e.g. "/pools/default/buckets?uuid=abc" gives
     * "abc". A missing buckets object or a missing uuid parameter throws IllegalStateException; an
     * empty value returns "", which processClusterUuid rejects.
     */
    public String getClusterUuidFromPool(Pool pool) {
        Pool.Buckets buckets = pool.getBuckets();
        if (buckets == null) {
            throw new IllegalStateException("'buckets' missing from default pool: " + pool);
        }
        Matcher matcher = UUID_PARAMETER_PATTERN.matcher(buckets.getUri());
        if (!matcher.find()) {
            throw new IllegalStateException("unable to parse uuid from buckets uri: " + buckets.getUri());
        }
        return matcher.group(1);
    }

    /**
     * The order of the pool's node list is kept, which getNodeServices and the compatibility
     * lookup rely on.
     */
    private List<Pool.Node> getActiveNodesFromPool(Pool pool) {
        return pool.getNodes().stream().filter(Pool.Node::isActive).collect(Collectors.toList());
    }

    /**
     * Stamps the special-user header, then sends a 200 response to handler and anything else to
     * errorHandler. The response is closed when this returns, so a streaming handler must finish
     * reading first. Every exception, including those the handlers throw, surfaces as
     * HyracksDataException.
     */
    public void execute(HttpUriRequest request, ThrowingConsumer<CloseableHttpResponse> handler,
            ThrowingConsumer<CloseableHttpResponse> errorHandler, CloseableHttpClient client)
            throws HyracksDataException {
        setAdminAuthHeader(request);
        try (CloseableHttpResponse response = client.execute(request)) {
            if (response.getStatusLine().getStatusCode() != 200) {
                errorHandler.process(response);
            } else {
                handler.process(response);
            }
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
    }

    /**
     * Streams full bucket objects; monitorTerseBucketStream does the same with terse objects and
     * the "bs" endpoints.
     */
    public void monitorBucketStream(ILinkReference linkRef, String bucketName,
            HyracksThrowingConsumer<IClusterBucket> action) throws HyracksDataException {
        monitorBucketStream(linkRef,bucketName, bucketsInfoStreamingUrl, "/pools/default/bucketsStreaming",
                reader -> handleClusterBucketStream(reader, action));
    }

    public void monitorTerseBucketStream(ILinkReference linkRef, String bucketName,
            HyracksThrowingConsumer<ITerseBucket> action) throws HyracksDataException {
        monitorBucketStream(linkRef,bucketName, bucketsTerseStreamingUrl, "/pools/default/bs",
                reader -> handleTerseBucketStream(reader, action));
    }

    protected void monitorBucketStream(ILinkReference linkRef, String bucketName, URI localEndpoint,
            String remoteEndpoint, ThrowingConsumer<Reader> readerConsumer) throws HyracksDataException {
        ThrowingConsumer<CloseableHttpResponse> handler = response -> HttpUtil.consumeStreamInterruptibly(response,
                readerConsumer, executor, () -> LinkUtil.toCanonicalForm(linkRef.getFullyQualifiedName(), bucketName)
                        + " bucket streaming");
        if (linkRef.getLink().getType() == LinkType.CB_LOCAL) {
            HttpGet streamingRequest;
            try {
                streamingRequest = new HttpGet(NetworkUtil.appendUriPath(localEndpoint, bucketName));
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            execute(streamingRequest, handler,
                    response -> bucketErrorHandler(response, bucketName), localHttpClient.streaming());
        } else {
            ICbRemoteLinkReference remoteLink = resolveRemoteLinkRef(linkRef.getLink());
            CbRemoteLinkHelper.remoteClusterExecution(remoteLink, hostname -> {
                ICbRemoteLinkDetails linkDetails = remoteLink.getLinkDetails();
                HttpGet streamingRequest;
                try {
                    URIBuilder builder = new URIBuilder((linkDetails.isHttps() ? "https://" : "http://")
                            + hostname + remoteEndpoint + "/" + bucketName);
                    builder.addParameter("uuid", linkDetails.getUuid());
                    streamingRequest = new HttpGet(builder.build());
                } catch (URISyntaxException e) {
                    throw new IllegalStateException(e);
                }
                CbRemoteLinkHelper.execute(remoteLink, remoteLinkHttpClient, true,
                        streamingRequest, handler, linkDetails.getEncryption(), null);
                return null;
            }, bucketName + " bucket stream", this);
        }
    }

    /**
     * The link is re-resolved, and the scheme follows the link's HTTPS setting, not its encryption
     * level. The processor's result is discarded, so callers must act inside responseProcessor.
     */
    @Override
    public <V> void executeRemoteClusterRequest(ICbRemoteLinkReference remoteLinkInput, String path,
            List<NameValuePair> params, ThrowingFunction<CloseableHttpResponse, V> responseProcessor)
            throws HyracksDataException {
        ICbRemoteLinkReference remoteLink = resolveRemoteLinkRef(remoteLinkInput.getLink());
        CbRemoteLinkHelper.remoteClusterExecution(remoteLink,
                hostname -> CbRemoteLinkHelper.execute(remoteLink, remoteLinkHttpClient, false, new HttpGet(
                        toUriSafe(hostname, path, remoteLink.getLinkDetails().isHttps(), params)),
                        responseProcessor, null),
                "executeRemoteClusterRequest", this);
    }

    private void handleClusterBucketStream(Reader reader, HyracksThrowingConsumer<IClusterBucket> action)
            throws Exception {
        handleStream(reader, action, ClusterBucket.class);
    }

    private void handleTerseBucketStream(Reader reader, HyracksThrowingConsumer<ITerseBucket> action)
            throws Exception {
        handleStream(reader, action, TerseBucket.class);
    }

    void handlePoolStream(Reader reader, HyracksThrowingConsumer<Pool> action) throws Exception {
        handleStream(reader, action, Pool.class);
    }

    /**
     * Each top-level JSON value is bound to valueType and passed to action in stream order.
     */
    public static <T> void handleStream(Reader reader, HyracksThrowingConsumer<T> action,
            Class<? extends T> valueType) throws Exception {
        handleStream(reader, jp -> action.accept(jp.readValueAs(valueType)));
    }

    /**
     * Reads concatenated JSON values until the input ends. Each tokenHandler call is expected to
     * consume one whole value, so the next nextToken lands on the following value's first token.
     * The codec makes readValueAs use the mapper that tolerates unknown enums.
     */
    public static void handleStream(Reader reader, ThrowingConsumer<JsonParser> tokenHandler)
            throws Exception {
        try (JsonParser jp = new JsonFactory().createParser(reader)) {
            jp.setCodec(UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER);
            for (jp.nextToken(); jp.hasCurrentToken(); jp.nextToken()) {
                tokenHandler.process(jp);
            }
        }
    }

    /**
     * Subscribes to the link's monitor and forwards only bucket-name sets. The calling thread then
     * blocks indefinitely on a zero-permit semaphore. An interrupt cancels the subscription and
     * restores the interrupt flag, and the flag check then returns. The action's checked
     * exceptions are rethrown unchecked inside the subscriber.
     */
    @Override
    public void monitorClusterBuckets(ICbLinkReference linkRef, HyracksThrowingConsumer<Set<String>> action)
            throws HyracksDataException {
        Flow.Subscription subscription = ensureClusterMonitor(linkRef).subscribeToBuckets(
                buckets -> HyracksThrowingConsumer.asUnchecked(action).accept(buckets.keySet()));
        while (true) {
            try {
                new Semaphore(0).acquire();
            } catch (InterruptedException e) {
                subscription.cancel();
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted()) {
                // block until the thread is interrupted
                return;
            }
        }
    }

    /**
     * With toUpdate, the existing details are copied by a JSON round trip, so toUpdate is left
     * unchanged. The given JSON is then overlaid on the copy, and fields it omits keep their old
     * values. For example, old {"encryption":"none","username":"u"} plus {"encryption":"FULL"}
     * gives full encryption with user "u". Both paths apply fixupDefaults, and JSON errors become
     * BAD_LINK_SPECIFICATION with the parser's message.
     */
    public ICbRemoteLinkDetails parseCbRemoteLinkDetails(byte[] value, SourceLocation sourceLoc,
            ICbRemoteLinkDetails toUpdate, boolean fromMetaKv) throws HyracksDataException {
        try {
            if (toUpdate != null) {
                CbRemoteLinkDetails origCopy = CASE_INSENSITIVE_ENUM_VALUES_OBJECT_MAPPER
                        .readValue(OBJECT_MAPPER.writeValueAsString(toUpdate), CbRemoteLinkDetails.class);
                CbRemoteLinkDetails linkDetails =
                        CASE_INSENSITIVE_ENUM_VALUES_OBJECT_MAPPER.readerForUpdating(origCopy).readValue(value);
                linkDetails.fixupDefaults(fromMetaKv);
                return linkDetails;
            }
            CbRemoteLinkDetails linkDetails =
                    CASE_INSENSITIVE_ENUM_VALUES_OBJECT_MAPPER.readValue(value, CbRemoteLinkDetails.class);
            linkDetails.fixupDefaults(fromMetaKv);
            return linkDetails;
        } catch (JsonProcessingException e) {
            throw new AnalyticsHyracksException(ErrorCode.BAD_LINK_SPECIFICATION, null, sourceLoc,
                    e.getMessage());
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    /**
     * Same copy-then-overlay scheme as parseCbRemoteLinkDetails, but with case-sensitive enums and
     * no default fix-up. The Azure and GCS parsers below follow the same pattern.
     */
    public IS3LinkDetails parseS3LinkDetails(byte[] value, SourceLocation sourceLoc, IS3LinkDetails toUpdate)
            throws HyracksDataException {
        try {
            if (toUpdate != null) {
                S3LinkDetails origCopy = OBJECT_MAPPER.readValue(OBJECT_MAPPER.writeValueAsString(toUpdate),
                        S3LinkDetails.class);
                return OBJECT_MAPPER.readerForUpdating(origCopy).readValue(value);
            }
            return OBJECT_MAPPER.readValue(value, S3LinkDetails.class);
        } catch (JsonProcessingException e) {
            throw new AnalyticsHyracksException(ErrorCode.BAD_LINK_SPECIFICATION, null, sourceLoc,
                    e.getMessage());
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    public IAzureLinkDetails parseAzureLinkDetails(byte[] value, SourceLocation sourceLoc, IAzureLinkDetails toUpdate)
            throws HyracksDataException {
        try {
            if (toUpdate != null) {
                AzureLinkDetails origCopy = OBJECT_MAPPER.readValue(OBJECT_MAPPER.writeValueAsString(toUpdate),
                        AzureLinkDetails.class);
                return OBJECT_MAPPER.readerForUpdating(origCopy).readValue(value);
            }
            return OBJECT_MAPPER.readValue(value, AzureLinkDetails.class);
        } catch (JsonProcessingException e) {
            throw new AnalyticsHyracksException(ErrorCode.BAD_LINK_SPECIFICATION, null, sourceLoc,
                    e.getMessage());
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    public IGCSLinkDetails parseGCSLinkDetails(byte[] value, SourceLocation sourceLoc, IGCSLinkDetails toUpdate)
            throws HyracksDataException {
        try {
            if (toUpdate != null) {
                GCSLinkDetails origCopy = OBJECT_MAPPER.readValue(OBJECT_MAPPER.writeValueAsString(toUpdate),
                        GCSLinkDetails.class);
                return OBJECT_MAPPER.readerForUpdating(origCopy).readValue(value);
            }
            return OBJECT_MAPPER.readValue(value, GCSLinkDetails.class);
        } catch (JsonProcessingException e) {
            throw new AnalyticsHyracksException(ErrorCode.BAD_LINK_SPECIFICATION, null, sourceLoc,
                    e.getMessage());
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    /**
     * The first registration wins, and later ones are ignored with a debug message.
     */
    @Override
    public void registerAppCtx(IAnalyticsApplicationContext appCtx) {
        if (this.appCtx != null) {
            LOGGER.debug("ignoring duplicate application context registration {}", appCtx);
            return;
        }
        LOGGER.debug("registered application context {}", appCtx);
        this.appCtx = appCtx;
    }

    /**
     * Both subscriptions always target the local cluster monitor, whatever link is involved.
     */
    public Flow.Subscription subscribeToPoolStream(PoolSubscriber subscriber) {
        return localMonitor.subscribeToPoolStream(subscriber);
    }

    @Override
    public Flow.Subscription subscribeToBuckets(BucketsSubscriber subscriber) {
        return localMonitor.subscribeToBuckets(subscriber);
    }

    /**
     * PUTs a form body such as "metadataPartition=3" to the analytics service with the
     * special-user header. Any non-200 status throws IllegalStateException.
     */
    @Override
    public void persistMetadataPartitionInTopology(int metadataPartition) throws IOException {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("metadataPartition", String.valueOf(metadataPartition)));
        HttpPut request = new HttpPut(cbasBaseUrl + PUT_METADATA_PARTITION_PATH);
        request.setEntity(new UrlEncodedFormEntity(params, UTF_8));
        setAdminAuthHeader(request);
        try (CloseableHttpResponse response = localHttpClient.nonStreaming().execute(request)) {
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IllegalStateException("Unexpected response from ns_server. Status code "
                        + response.getStatusLine().getStatusCode());
            }
        }
    }

    /**
     * Returns the "nodes" object of the response as a map, e.g. {"nodes":{"n1":"g1"}} gives
     * {n1=g1}. A missing or null "nodes" gives an empty mutable map, and a non-200 status throws.
     */
    @Override
    public Map<String, String> getTopologyServerGroups() throws IOException {
        HttpGet request = new HttpGet(cbasBaseUrl + GET_TOPOLOGY_SERVER_GROUPS_PATH);
        setAdminAuthHeader(request);
        try (CloseableHttpResponse response = localHttpClient.nonStreaming().execute(request)) {
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IllegalStateException(
                        "Unexpected response from cbas. Status code " + response.getStatusLine().getStatusCode());
            }
            JsonNode jsonNode = OBJECT_MAPPER.readTree(EntityUtils.toString(response.getEntity()));
            String nodesField = "nodes";
            if (jsonNode.has(nodesField) && !jsonNode.get(nodesField).isNull()) {
                return OBJECT_MAPPER.convertValue(jsonNode.get(nodesField), Map.class);
            } else {
                return new HashMap<>();
            }
        }
    }

    /**
     * These local fetches all use the unknown-enum-tolerant mapper and return null on 404.
     */
    private Pool fetchDefaultPool() throws HyracksDataException {
        return fetchContent(defaultPoolUrl, POOL_TYPE, UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER);
    }

    private Pools fetchPools() throws HyracksDataException {
        return fetchContent(poolsUrl, Pools.class, UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER);
    }

    private NodeServices fetchNodeServices() throws HyracksDataException {
        return fetchContent(nodeServicesUrl, NODE_SERVICES_TYPE, UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER);
    }

    AuditSettings fetchAuditSettings() throws HyracksDataException {
        return fetchContent(auditSettingsUrl, AuditSettings.class, UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER);
    }

    /**
     * A 200 response is processed while it is still open, and a 404 returns null. Any other
     * status, and any exception, is wrapped into HyracksDataException.
     */
    private <T> T fetchContent(URI uri, ThrowingFunction<HttpEntity, T> processor) throws HyracksDataException {
        HttpGet request = new HttpGet(uri);
        setAdminAuthHeader(request);
        try (CloseableHttpResponse response = localHttpClient.nonStreaming().execute(request)) {
            switch (response.getStatusLine().getStatusCode()) {
                case 200:
                    return processor.process(response.getEntity());
                case 404:
                    return null;
                default:
                    throw new IllegalStateException("Unexpected response from ns_server");
            }
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
    }

    private <T> T fetchContent(URI uri, final Class<T> type, ObjectMapper mapper)
            throws HyracksDataException {
        return fetchContent(uri, entity -> mapper.readValue(EntityUtils.toString(entity), type));
    }

    <T> T fetchContent(URI uri, final JavaType contentType, ObjectMapper mapper) throws HyracksDataException {
        return fetchContent(uri, entity -> mapper.readValue(EntityUtils.toString(entity), contentType));
    }

    /**
     * Every convenience overload below ends in the ThrowingFunction variant that takes params,
     * which builds the URI and runs the request.
     */
    private <V> V executeRemoteClusterRequest(ICbRemoteLinkReference linkRef, String hostname, Encryption encryption,
            String path, Class<V> valueType) throws HyracksDataException {
        return executeRemoteClusterRequest(linkRef, hostname, encryption, path, valueType, Collections.emptyList());
    }

    private <V> V executeRemoteClusterRequest(ICbRemoteLinkReference linkRef, String hostname, Encryption encryption,
            String path, ThrowingFunction<CloseableHttpResponse, V> responseProcessor) throws HyracksDataException {
        return executeRemoteClusterRequest(linkRef, hostname, encryption, path, responseProcessor,
                Collections.emptyList());
    }

    private <V> V executeRemoteClusterRequest(ICbRemoteLinkReference linkRef, String hostname, Encryption encryption,
            String path, ThrowingFunction<CloseableHttpResponse, V> responseProcessor, List<NameValuePair> params)
            throws HyracksDataException {
        // HTTPS is used only for full encryption, so the HALF fallback in authenticate talks plain
        // HTTP. The request is non-streaming and has no HTTP context, unlike authentication
        // requests.
        HttpGet request = new HttpGet(toUriSafe(hostname, path, encryption == Encryption.FULL, params));
        return CbRemoteLinkHelper.execute(linkRef, remoteLinkHttpClient, false, request, responseProcessor,
                encryption, null);
    }

    private <V> V executeRemoteClusterRequest(ICbRemoteLinkReference linkRef, String hostname, Encryption encryption,
            String path, Class<V> valueType, List<NameValuePair> params) throws HyracksDataException {
        ThrowingFunction<CloseableHttpResponse, V> responseProcessor = response -> UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER
                .readValue(EntityUtils.toString(response.getEntity()), valueType);
        return executeRemoteClusterRequest(linkRef, hostname, encryption, path, responseProcessor, params);
    }

    private <V> V executeRemoteClusterRequest(ICbRemoteLinkReference linkRef, String hostname, Encryption encryption,
            String path, JavaType contentType) throws HyracksDataException {
        return executeRemoteClusterRequest(linkRef, hostname, encryption, path, contentType, Collections.emptyList());
    }

    /**
     * Takes the encryption from the link's stored details instead of a parameter.
     */
    protected <V> V executeRemoteClusterRequest(ICbRemoteLinkReference linkRef, String hostname, String path,
            JavaType contentType, List<NameValuePair> params) throws HyracksDataException {
        ThrowingFunction<CloseableHttpResponse, V> responseProcessor = response -> UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER
                .readValue(EntityUtils.toString(response.getEntity()), contentType);
        return executeRemoteClusterRequest(linkRef, hostname, linkRef.getLinkDetails().getEncryption(), path,
                responseProcessor, params);
    }

    protected <V> V executeRemoteClusterRequest(ICbRemoteLinkReference linkRef, String hostname,
            Encryption encryption, String path, JavaType contentType, List<NameValuePair> params)
            throws HyracksDataException {
        ThrowingFunction<CloseableHttpResponse, V> responseProcessor = response -> UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER
                .readValue(EntityUtils.toString(response.getEntity()), contentType);
        return executeRemoteClusterRequest(linkRef, hostname, encryption, path, responseProcessor, params);
    }

    public static URI toUriSafe(String hostname, String path, boolean https, List<NameValuePair> params) {
        // hostname lacks a scheme; IPv6 literals need to be encoded for the host
        Pair<String, Integer> info = NetworkUtil.extractHostPort(hostname, -1);
        if (info.getRight() == -1) {
            throw new IllegalArgumentException("missing port: " + hostname);
        }
        HttpHost host = new HttpHost(NetworkUtil.encodeIPv6LiteralHost(info.getLeft()), info.getRight(),
                https ? "https" : "http");
        return toUriSafe(host, path, params);
    }

    /**
     * Syntax errors and invalid arguments are both rethrown as IllegalStateException.
     */
    public static URI toUriSafe(HttpHost host, String path, List<NameValuePair> params) {
        try {
            return NetworkUtil.builderFrom(host).setPath(path).addParameters(params).build();
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IllegalStateException(e);
        }
    }

    private static URL createSanitizedCbauthRevrpcUrl(String cbauthRevRpc) throws MalformedURLException {
        try {
            URL cbauthRevRpcUrl = new URL(cbauthRevRpc);
            boolean loopbackAddress = InetAddress.getByName(cbauthRevRpcUrl.getHost()).isLoopbackAddress();
            boolean validScheme = isValidCbauthScheme(cbauthRevRpcUrl);
            boolean validPath = isValidCbauthPath(cbauthRevRpcUrl);
            if (!loopbackAddress || !validScheme || !validPath) {
                throw new IllegalArgumentException("received invalid CBAUTH_REVRPC_URL format");
            }
            return cbauthRevRpcUrl;
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }
    private static boolean isValidCbauthPath(URL cbauthRevRpc) {
        return cbauthRevRpc.getPath().equals("/cbas");
    }

    private static boolean isValidCbauthScheme(URL cbauthRevRpc) {
        return cbauthRevRpc.getProtocol().equals("http") || cbauthRevRpc.getProtocol().equals("https");
    }

    /**
     * Closing and removing the remote monitor before delegating makes the next
     * ensureClusterMonitor start a fresh one built from the newly registered details. Lookups and
     * invalidation pass straight through and leave monitors running.
     */
    private class MonitoringLinkReferenceStore implements ILinkDetailsStore {
        private final ILinkDetailsStore delegate;

        public MonitoringLinkReferenceStore(ILinkDetailsStore delegate) {
            this.delegate = delegate;
        }

        @Override
        public void register(LinkFullyQualifiedName linkName, ILinkDetails linkDetails) {
            // we must close the monitor when the link is dropped or altered
            Optional.ofNullable(remoteMonitors.remove(linkName)).ifPresent(ClusterMonitor::close);
            delegate.register(linkName, linkDetails);
        }

        @Override
        public ILinkDetails resolve(LinkFullyQualifiedName linkName, LinkType linkType) throws HyracksDataException {
            return delegate.resolve(linkName, linkType);
        }

        @Override
        public void invalidate(LinkFullyQualifiedName linkName) {
            delegate.invalidate(linkName);
        }

        @Override
        public String toString() {
            return "MonitoringLinkReferenceStore{" + "delegate=" + delegate + '}';
        }
    }
}
