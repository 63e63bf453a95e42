/*
 * Connects the analytics service to the local cluster manager's REST API (ns_server), to its own
 * cbas endpoints and to remote clusters reached through remote links. The constructor builds fixed
 * local endpoint URIs and derives an admin basic-auth header from the CBAUTH_REVRPC_URL
 * environment variable. It then wires up metakv, authorization, auditing, event logging and
 * passphrase resolution, and starts the local cluster monitor. Bucket queries go through the local
 * monitor or through per-link remote monitors. Remote calls first resolve the link through the
 * registered link repository, so registerLinkRepository must run before them, and then run against
 * a hostname chosen by CbRemoteLinkHelper.remoteClusterExecution. Remote link authentication tries
 * TLS first, can fall back to SCRAM-SHA, checks cluster version and uuid, and saves link details
 * that end up dirty.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.audit.IAuditor;
import com.couchbase.analytics.auth.AuthorizationProvider;
import com.couchbase.analytics.auth.CbRemoteLinkHelper;
import com.couchbase.analytics.auth.ClusterPassphraseResolver;
import com.couchbase.analytics.auth.IAuthorizationProvider;
import com.couchbase.analytics.auth.IPassphraseResolver;
import com.couchbase.analytics.auth.NodePassphraseResolver;
import com.couchbase.analytics.auth.PassphraseResolverCache;
import com.couchbase.analytics.auth.RemoteAuthorizationProvider;
import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.compat.ClusterCompatibility;
import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.config.TlsConfig;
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
import com.couchbase.analytics.external.ILinkReference;
import com.couchbase.analytics.external.IS3LinkDetails;
import com.couchbase.analytics.external.S3LinkDetails;
import com.couchbase.analytics.json.AuditSettings;
import com.couchbase.analytics.json.ClusterBucket;
import com.couchbase.analytics.json.NodeServices;
import com.couchbase.analytics.json.TerseBucket;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.ILinkReferenceStore;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.metakv.IKvEntry;
import com.couchbase.analytics.metakv.IMetaKvService;
import com.couchbase.analytics.util.AuthUtil;
import com.couchbase.analytics.util.NsServerUtil;
import com.couchbase.analytics.util.PanicUtils;
import com.couchbase.client.core.config.BucketCapabilities;
import com.couchbase.client.dcp.message.CollectionsManifest;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.asterix.common.exceptions.NoOpWarningCollector;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.hyracks.api.application.ICCServiceContext;
import org.apache.hyracks.api.application.INCServiceContext;
import org.apache.hyracks.api.application.IServiceContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IWarningCollector;
import org.apache.hyracks.api.exceptions.SourceLocation;
import org.apache.hyracks.api.exceptions.Warning;
import org.apache.hyracks.api.util.HyracksThrowingConsumer;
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

@SuppressWarnings({ "ConstantConditions", "OptionalUsedAsFieldOrParameterType" })
public class NsServerHelper implements INsServerHelper {

    private static final Logger LOGGER = LogManager.getLogger();
    // Plain mapper. Its type factory builds the cached JavaTypes below. It serializes existing
    // link details before an update, and it parses S3, Azure and GCS link details.
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    // Reads unrecognized enum strings as null instead of failing. Every ns_server and
    // remote-cluster response and stream in this class is parsed with it, so an unknown enum value
    // does not abort the parse.
    static final ObjectMapper UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER = new ObjectMapper();
    // Element type for List<ClusterBucket>. It is built explicitly because the generic list type
    // cannot be passed as a Class; remote bucket-list fetches use it.
    static final CollectionType BUCKET_LIST_TYPE =
            OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, ClusterBucket.class);
    // Accepts enum values in any letter case. Only remote Couchbase link details are parsed with
    // it.
    private static final ObjectMapper CASE_INSENSITIVE_ENUM_VALUES_OBJECT_MAPPER = new ObjectMapper();
    // Prebuilt Jackson types reused by fetchDefaultPool and fetchNodeServices, so they are not
    // rebuilt on every call.
    private static final JavaType POOL_TYPE = OBJECT_MAPPER.getTypeFactory().constructType(Pool.class);
    private static final JavaType NODE_SERVICES_TYPE =
            OBJECT_MAPPER.getTypeFactory().constructType(NodeServices.class);

    // The environment variable whose URL supplies the system credentials for the admin auth
    // header.
    private static final String ENV_CBAUTH_REVRPC_URL = "CBAUTH_REVRPC_URL";
    // These paths are appended to cbasBaseUrl, the local analytics service, not to ns_server.
    private static final String COORDINATOR_START_PATH = "/coordinator/start";
    private static final String COORDINATOR_STOP_PATH = "/coordinator/stop";
    private static final String TLS_CONFIG_PATH = "/security/tls";
    private static final String PUT_AUDIT_EVENT_PATH = "/security/audit";

    // Prefix added to every key passed to put, putSensitive, get and delete. For example, put("x",
    // v) writes "/cbas/x".
    public static final String METAKV_CBAS_SERVICE_DIR = "/cbas/";
    public static final String METAKV_TOPOLOGY_KEY = "/cbas/topology";
    public static final String METAKV_CONFIG_VERSION_FIELD = "configVersion";
    public static final int METAKV_CONFIG_VERSION = 1;

    static {
        // Enum features are enabled per mapper before the shared mix-ins are added, so only the
        // intended mapper carries each feature.
        UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL);
        CASE_INSENSITIVE_ENUM_VALUES_OBJECT_MAPPER.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS);
        applyCommonConfig(OBJECT_MAPPER);
        applyCommonConfig(UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER);
        applyCommonConfig(CASE_INSENSITIVE_ENUM_VALUES_OBJECT_MAPPER);
    }

    // Registers Jackson mix-ins. The INodeExt interface and BucketCapabilities then deserialize
    // using the annotations declared on the mix-in classes, and every mapper here gets the same
    // mix-ins.
    private static void applyCommonConfig(ObjectMapper mapper) {
        mapper.addMixIn(INodeExt.class, NodeServices.NodeExt.MixIn.class).addMixIn(BucketCapabilities.class,
                ClusterBucket.BucketCapabilitiesMixIn.class);
    }

    // Captures the uuid query value up to the next '&' or the end of the text. For example,
    // "/pools/default/buckets?v=1&uuid=abc&x=2" yields "abc".
    private static final Pattern UUID_PARAMETER_PATTERN = Pattern.compile("uuid=([^&]*)");
    // Single skipMap=true query parameter, attached only to the remote bucket-list request in
    // getExternalBuckets.
    static final List<NameValuePair> SKIP_MAP_PARAMS =
            Collections.singletonList(new BasicNameValuePair("skipMap", "true"));

    // stateless
    private final BasicHeader specialUserAuthHeader;
    // Local ns_server endpoints, fixed at construction from the configured ns_server address and
    // port.
    private final URI bucketsInfoUrl;
    private final URI bucketTerseUrl;
    private final URI bucketsInfoStreamingUrl;
    private final URI bucketsTerseStreamingUrl;
    private final URI defaultPoolUrl;
    private final URI nodeServicesUrl;
    private final URI poolsUrl;
    private final URI logUrl;
    private final URI auditSettingsUrl;
    // Provider for the local cluster. Link-specific providers are created per call by
    // getAuthorizationProvider(ICbRemoteLinkReference).
    private final IAuthorizationProvider authorizationProvider;

    // stateless-ish
    private final String cbasBaseUrl;
    // Client for local ns_server and cbas calls. Its nonStreaming() and streaming() variants are
    // chosen per request.
    private final HttpClientProvider localHttpClient;
    // Client for remote clusters, configured with the remote-link connect and socket timeouts from
    // the common properties.
    private final HttpClientProvider remoteLinkHttpClient;
    // Shared context that carries the maximum retry count. It is passed only to authentication
    // requests against remote clusters.
    private final HttpContext remoteAuthHttpContext;

    private final IMetaKvService metaKvService;
    private final IAuditor auditor;
    private final IEventLogger eventLogger;
    private final IPassphraseResolver passphraseResolver;

    // Executor taken from the controller service. It runs the stream consumers and is handed to
    // the local and remote cluster monitors.
    private final ExecutorService executor;

    // stateful
    private ILinkReferenceStore linkRepository;
    // Cached result of /pools, filled lazily by ensurePools. It is volatile so that readers of the
    // field see the latest assignment.
    private volatile Pools pools; // NOSONAR -- intentionally not final
    private final ClusterMonitor localMonitor;
    // Remote monitors keyed by fully qualified link name. ensureClusterMonitor creates them on
    // demand and linkDisconnected closes them.
    private Map<LinkFullyQualifiedName, RemoteClusterMonitor> remoteMonitors = new ConcurrentHashMap<>();

    // Wiring order matters: the cbauth URL yields the admin header, the metakv service needs that
    // header, and the authorization provider needs metakv. Any failure in this sequence halts the
    // process instead of leaving a partly built helper.
    public NsServerHelper(AnalyticsCommonProperties commonProperties, IServiceContext serviceCtx) {
        localHttpClient = new HttpClientProvider();
        // The connect and socket timeouts for remote links come from the common properties.
        remoteLinkHttpClient = new HttpClientProvider(0, commonProperties.getRemoteLinkConnectTimeoutSeconds(),
                commonProperties.getRemoteLinkSocketTimeoutSeconds());
        remoteAuthHttpContext = new BasicHttpContext();
        // The retry limit is stored under a custom attribute key on the context that only
        // authentication requests use.
        remoteAuthHttpContext.setAttribute("cbas.maxRetries", commonProperties.getRemoteLinkValidationMaxRetries());
        HttpHost nsServer = new HttpHost(commonProperties.getNsServerAddress(), commonProperties.getNsServerPort());
        // Every local endpoint URI is derived from the same ns_server host, so a bad address fails
        // here, during startup.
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
            cbasBaseUrl = NetworkUtil.toUri(commonProperties.getCbasAddress(), null).toString();
            URL cbauthUrl = getCbauthRevrpcUrl();
            // Derived before the metakv service is built, because that service authenticates with
            // this header.
            specialUserAuthHeader = getSpecialUserAuthHeader(cbauthUrl);
            metaKvService = new MetaKvService(localHttpClient, specialUserAuthHeader, serviceCtx, cbauthUrl);
            authorizationProvider =
                    new AuthorizationProvider(this, metaKvService, commonProperties, localHttpClient);
            executor = serviceCtx.getControllerService().getExecutor();
            // Starts monitoring immediately, so bucket data is requested from the moment the
            // helper exists.
            localMonitor = LocalClusterMonitor.start(this, nsServer, localHttpClient, executor);
            auditor = new Auditor(localHttpClient, cbasBaseUrl + PUT_AUDIT_EVENT_PATH, this, serviceCtx, nsServer);
            eventLogger = new EventLogger(localHttpClient, this, nsServer, executor);
            // The controller resolves passphrases through metakv; a node controller asks the
            // controller.
            passphraseResolver = serviceCtx instanceof ICCServiceContext
                    ? new PassphraseResolverCache(new ClusterPassphraseResolver(metaKvService))
                    : new PassphraseResolverCache(new NodePassphraseResolver((INCServiceContext) serviceCtx));
        } catch (Exception e) {
            LOGGER.fatal("Exception initializing NsServerHelper; unable to continue", e);
            // halt does not return. The throw lets the final fields count as definitely assigned
            // on every path.
            ExitUtil.halt(PanicUtils.EC_NSSERVER_HELPER_BOOTSTRAP_FAILURE);
            throw new IllegalStateException("not reachable"); // NOSONAR
        }
    }

    // A missing variable throws IllegalStateException, which the constructor catch turns into a
    // process halt.
    private static URL getCbauthRevrpcUrl() throws MalformedURLException {
        String cbauthRevRpc = System.getenv(ENV_CBAUTH_REVRPC_URL);
        if (cbauthRevRpc == null) {
            throw new IllegalStateException("Missing " + ENV_CBAUTH_REVRPC_URL
                    + "; no system credentials will be available");
        }
        return new URL(cbauthRevRpc);
    }

    // The user info is URL-decoded before it is split on ':'. For example, user info
    // "admin:secret" with path "/abc" gives username "adminabc" and password "secret". A URL
    // without user info, without a ':' or with an empty path fails here, and the constructor catch
    // then halts the process.
    private static BasicHeader getSpecialUserAuthHeader(URL cbauthRevrpcUrl) throws UnsupportedEncodingException {
        String[] userInfo = URLDecoder.decode(cbauthRevrpcUrl.getUserInfo(), StandardCharsets.UTF_8.name()).split(":");
        // user name is the url's user followed by its path without the leading slash
        String username = userInfo[0] + cbauthRevrpcUrl.getPath().substring(1);
        String password = userInfo[1];
        return CbRemoteLinkHelper.getBasicAuthHeader(username, password);
    }

    // Throws on every call and carries the status line, so callers learn nothing beyond "not OK".
    static void defaultErrorHandler(CloseableHttpResponse response) {
        throw new IllegalStateException("unexpected response: " + response.getStatusLine());
    }

    // Maps 401, 403 and 404 to analytics error codes. A 404 names the bucket as missing. Any other
    // status falls through to defaultErrorHandler.
    private static void bucketErrorHandler(CloseableHttpResponse response, String bucketName)
            throws AnalyticsHyracksException {
        switch (response.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_UNAUTHORIZED:
                throw new AnalyticsHyracksException(ErrorCode.UNAUTHORIZED_USER);
            case HttpStatus.SC_FORBIDDEN:
                throw new AnalyticsHyracksException(ErrorCode.FORBIDDEN);
            case HttpStatus.SC_NOT_FOUND:
                throw new AnalyticsHyracksException(ErrorCode.CB_BUCKET_DOES_NOT_EXIST, bucketName);
            default:
                defaultErrorHandler(response);
        }
    }

    @Override
    public IAuthorizationProvider getAuthorizationProvider() {
        return authorizationProvider;
    }

    // Builds a new provider on each call from the freshly resolved link reference, so it reflects
    // the latest stored link details.
    public IAuthorizationProvider getAuthorizationProvider(ICbRemoteLinkReference linkRef)
            throws HyracksDataException {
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
    public IEventLogger getEventLogger() {
        return eventLogger;
    }

    @Override
    public IPassphraseResolver getPassphraseResolver() {
        return passphraseResolver;
    }

    // Returns the values of the local monitor's bucket map, keyed by bucket name.
    public Collection<IClusterBucket> getBuckets() throws HyracksDataException {
        return ensureBucketMap().values();
    }

    private Map<String, IClusterBucket> ensureBucketMap() throws HyracksDataException {
        return localMonitor.ensureBucketMap();
    }

    // Returns null when the local cluster has no bucket of that name.
    public IClusterBucket getBucket(String bucketName) throws HyracksDataException {
        return ensureBucketMap().get(bucketName);
    }

    // Starts the link's remote monitor if needed and looks the bucket up in its map. The result is
    // null when the bucket is absent.
    public IClusterBucket getExternalBucket(String bucketName, ICbRemoteLinkReference linkRef)
            throws HyracksDataException {
        return ensureClusterMonitor(linkRef).ensureBucketMap().get(bucketName);
    }

    /**
     * ensures the cluster monitor is up to date with the link reference state
     *
     * @param linkRef
     *            link reference
     * @return the local monitor for a local link, otherwise the (possibly newly started) remote monitor of the link
     */
    protected ClusterMonitor ensureClusterMonitor(ILinkReference linkRef) throws HyracksDataException {
        if (linkRef.getLink().getType() == Link.LinkType.CB_LOCAL) {
            return localMonitor;
        }
        RemoteClusterMonitor monitor = remoteMonitors.computeIfAbsent(linkRef.getFullyQualifiedName(),
                name -> RemoteClusterMonitor.start(this, (ICbRemoteLinkReference) linkRef, remoteLinkHttpClient,
                        executor));
        // Runs on every call, including the first, so the monitor always works from the latest
        // link details held in the repository.
        monitor.refreshLinkRef(resolveRemoteLinkRef(linkRef.getLink()));
        return monitor;
    }

    // Does nothing when no monitor exists for the link. Otherwise the monitor is removed before it
    // is closed, so no later lookup can return a closed monitor.
    public void linkDisconnected(ICbLinkReference linkRef) {
        Optional.ofNullable(remoteMonitors.remove(linkRef.getFullyQualifiedName())).ifPresent(ClusterMonitor::close);
    }

    @Override
    public ILinkReferenceStore monitorLinkUpdates(ILinkReferenceStore delegate) {
        return new ILinkReferenceStore() {
            @Override
            public void register(Link link, ILinkReference ref) {
                Optional.ofNullable(remoteMonitors.remove(link.getName())).ifPresent(ClusterMonitor::close);
                delegate.register(link, ref);
            }

            @Override
            public ILinkReference lookup(Link link) throws HyracksDataException {
                return delegate.lookup(link);
            }

            @Override
            public void invalidate(Link link) {
                delegate.invalidate(link);
            }

        };
    }

    @Override
    public boolean hasBucket(String bucketName) throws HyracksDataException {
        return ensureBucketMap().containsKey(bucketName);
    }

    // Resolves the link again so the request uses current details. It fetches
    // /pools/default/buckets (with skipMap) from whichever hostname the remote execution selects,
    // and persists the details if they were marked dirty during the call.
    public List<IClusterBucket> getExternalBuckets(ICbRemoteLinkReference providedLinkRef)
            throws HyracksDataException {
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

    // Returns the key set of the link's bucket map, so the names come from the same monitor data
    // as getBuckets.
    public Set<String> getBucketNames(ICbLinkReference linkRef) throws HyracksDataException {
        return getBuckets(linkRef).keySet();
    }

    // Local links read ns_server directly. Remote links query /pools/default/b/<bucket> on the
    // remote cluster and save link details that became dirty. Any other link type is rejected.
    public ITerseBucket getTerseBucket(String bucketName, ICbLinkReference linkRef) throws HyracksDataException {
        switch (linkRef.getLink().getType()) {
            case CB_LOCAL:
                return getTerseBucket(bucketName);
            case CB_REMOTE:
                ICbRemoteLinkReference remoteRef = resolveRemoteLinkRef(linkRef.getLink());
                String terseBucketPath = FileUtil.joinPathUnix("/pools/default/b", bucketName);
                ICbRemoteLinkDetails linkDetails = remoteRef.getLinkDetails();
                ITerseBucket result =
                        CbRemoteLinkHelper.remoteClusterExecution(remoteRef,
                                hostname -> executeRemoteClusterRequest(remoteRef, hostname,
                                        linkDetails.getEncryption(), terseBucketPath, TerseBucket.class),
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

    // Returns null when ns_server answers 404, because fetchContent maps that status to null.
    protected ITerseBucket getTerseBucket(String bucketName) throws HyracksDataException {
        final URI terseUri;
        try {
            terseUri = NetworkUtil.appendUriPath(bucketTerseUrl, bucketName);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return fetchContent(terseUri, TerseBucket.class, UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER);
    }

    // Local links use the local monitor's map; remote links use the link's monitor, which is
    // started or refreshed first.
    public Map<String, IClusterBucket> getBuckets(ICbLinkReference linkRef) throws HyracksDataException {
        switch (linkRef.getLink().getType()) {
            case CB_LOCAL:
                return ensureBucketMap();
            case CB_REMOTE:
                return ensureClusterMonitor(linkRef).ensureBucketMap();
            default:
                throw new IllegalArgumentException("cannot get buckets for link "
                        + linkRef.getFullyQualifiedDisplayName() + "  with type " + linkRef.getLink().getType());
        }
    }

    // Fetches the bucket's scopes JSON and parses it as a collections manifest. A local 404
    // becomes null and is reported below as a missing bucket. On a remote link, a missing endpoint
    // yields the default manifest, and an authorization failure is reported as a missing
    // permission.
    public CollectionsManifest getCollectionsManifest(String bucketName, ICbLinkReference linkRef)
            throws HyracksDataException {
        final byte[] jsonBytes;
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
                String scopesPath = FileUtil.joinPathUnix("/pools/default/buckets", bucketName, "scopes");
                try {
                    jsonBytes = CbRemoteLinkHelper.remoteClusterExecution(remoteRef,
                            hostname -> executeRemoteClusterRequest(remoteRef, hostname,
                                    remoteRef.getLinkDetails().getEncryption(), scopesPath,
                                    response -> EntityUtils.toByteArray(response.getEntity())),
                            "fetch " + bucketName + " scopes", this);
                    // The break sits inside the try so that only a successful fetch leaves the
                    // switch; each failure path returns or throws.
                    break;
                } catch (HyracksDataException e) {
                    // Returns the default manifest instead of failing when the remote scopes
                    // endpoint does not exist.
                    if (e.matches(ErrorCode.LINK_ENDPOINT_NOT_FOUND)) {
                        return CollectionsManifest.DEFAULT;
                    } else if (e.matchesAny(ErrorCode.LINK_UNAUTHORIZED_USER, ErrorCode.FORBIDDEN)) {
                        // Either the bucket-level or the collection-level dcpstream read
                        // permission satisfies the requirement, so the message lists both
                        // alternatives.
                        throw new AnalyticsHyracksException(
                                ErrorCode.USER_MISSING_PERMISSION, AuthUtil
                                        .permissionForBucket("cluster.bucket[.].data.dcpstream!read", bucketName)
                                        + " -OR- " + AuthUtil.permissionForCollection(
                                                "cluster.collection[.:.:.].data.dcpstream!read", bucketName, "<any>",
                                                "<any>"));
                    }
                    throw e;
                }
            default:
                throw new IllegalArgumentException("cannot get collections manifest for link "
                        + linkRef.getFullyQualifiedDisplayName() + "  with type " + linkRef.getLink().getType());
        }
        try {
            // Only the local branch can produce null here, when ns_server answered 404.
            if (jsonBytes == null) {
                throw new AnalyticsHyracksException(ErrorCode.CB_BUCKET_DOES_NOT_EXIST, bucketName);
            }
            return CollectionsManifest.fromJson(jsonBytes);
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    // Returns null when the bucket is not in the local bucket map.
    public String getBucketUuid(String bucketName) throws HyracksDataException {
        return Optional.ofNullable(getBucket(bucketName)).map(IKvBucket::getUuid).orElse(null);
    }

    @Override
    public void put(String key, byte[] value) throws HyracksDataException {
        // Passes null as the third argument, as do putSensitive and delete.
        metaKvService.set(METAKV_CBAS_SERVICE_DIR + key, value, null);
    }

    public void putSensitive(String key, byte[] value) throws HyracksDataException {
        metaKvService.setSensitive(METAKV_CBAS_SERVICE_DIR + key, value, null);
    }

    @Override
    public Optional<byte[]> get(String key) throws HyracksDataException {
        // Returns an empty Optional when metakv has no entry for the prefixed key.
        return metaKvService.get(METAKV_CBAS_SERVICE_DIR + key).map(IKvEntry::getValue);
    }

    public void delete(String key) throws HyracksDataException {
        metaKvService.delete(METAKV_CBAS_SERVICE_DIR + key, null);
    }

    @Override
    public void setAdminAuthHeader(HttpUriRequest request) {
        request.setHeader(specialUserAuthHeader);
    }

    @Override
    public BasicHeader getAdminAuthHeader() {
        return specialUserAuthHeader;
    }

    // Posts a form-encoded message to ns_server's /_log with the component set to "analytics". A
    // non-200 status or an IOException is only logged locally and is not thrown.
    @Override
    public void log(NsServerUtil.NsServerLogLevel level, String msg) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("message", msg));
        params.add(new BasicNameValuePair("logLevel", level.toHttpArg()));
        params.add(new BasicNameValuePair("component", "analytics"));
        HttpPost logRequest = new HttpPost(logUrl);
        logRequest.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        setAdminAuthHeader(logRequest);
        try (CloseableHttpResponse response = localHttpClient.nonStreaming().execute(logRequest)) {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                LOGGER.warn("Unexpected response from ns_server. Status code {}",
                        response.getStatusLine().getStatusCode());
            }
        } catch (IOException e) {
            LOGGER.error("failed to log to ns_server", e);
        }
    }

    public void log(Level level, Logger logger, String messagePattern, Object... arguments) {
        // Formats only when arguments are given. A pattern such as "a {} b" with no arguments is
        // sent through unchanged.
        String formattedMsg = arguments.length == 0 ? messagePattern
                : new FormattedMessage(messagePattern, arguments).toString();
        logger.log(level, formattedMsg);
        // The same formatted text goes to the local logger and to ns_server, at the ns_server
        // level mapped from the log4j level.
        log(NsServerUtil.NsServerLogLevel.fromLevel(level), formattedMsg);
    }

    @Override
    public void startCoordinatorService() throws HyracksDataException {
        LOGGER.info("starting coordinator service");
        HttpPost startCoordinatorRequest = new HttpPost(cbasBaseUrl + COORDINATOR_START_PATH);
        setAdminAuthHeader(startCoordinatorRequest);
        try (CloseableHttpResponse response = localHttpClient.nonStreaming().execute(startCoordinatorRequest)) {
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                LOGGER.info("Coordinator service started");
            } else {
                throw new IllegalStateException("Unexpected response from cbas. Status code: "
                        + response.getStatusLine().getStatusCode());
            }
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    @Override
    public void stopCoordinatorService() throws HyracksDataException {
        LOGGER.info("stopping coordinator service");
        HttpPost stopCoordinatorRequest = new HttpPost(cbasBaseUrl + COORDINATOR_STOP_PATH);
        setAdminAuthHeader(stopCoordinatorRequest);
        try (CloseableHttpResponse response = localHttpClient.nonStreaming().execute(stopCoordinatorRequest)) {
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                LOGGER.info("Coordinator service stopped");
            } else {
                throw new IllegalStateException("Failed to stop coordinator service. cbas status code: "
                        + response.getStatusLine().getStatusCode());
            }
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    @Override
    public TlsConfig getTlsConfig() throws HyracksDataException {
        try {
            HttpGet tlsConfigRequest = new HttpGet(cbasBaseUrl + TLS_CONFIG_PATH);
            setAdminAuthHeader(tlsConfigRequest);
            try (CloseableHttpResponse response = localHttpClient.nonStreaming().execute(tlsConfigRequest)) {
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String jsonConfig = EntityUtils.toString(response.getEntity());
                    return TlsConfig.fromJson(jsonConfig);
                } else {
                    throw new IllegalStateException("Unexpected response from ns_server");
                }
            }
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    // Opens the remote nodeServicesStreaming endpoint, filtered by the link's uuid, on a hostname
    // chosen by the remote execution. The reader is handed to consumeStreamInterruptibly on the
    // executor, and each streamed value updates the link's node list.
    public void monitorTopologyChanges(ICbRemoteLinkReference providedLinkRef) throws HyracksDataException {
        ICbRemoteLinkReference linkRef = resolveRemoteLinkRef(providedLinkRef.getLink());
        CbRemoteLinkHelper.remoteClusterExecution(linkRef, hostname -> {
            final ICbRemoteLinkDetails linkDetails = linkRef.getLinkDetails();
            final HttpGet streamingPoolsRequest;
            try {
                // The scheme follows the link's https flag, and the link's stored cluster uuid is
                // sent as the uuid query parameter.
                final URIBuilder builder = new URIBuilder((linkDetails.isHttps() ? "https://" : "http://") + hostname
                        + "/pools/default/nodeServicesStreaming");
                builder.addParameter("uuid", linkDetails.getUuid());
                streamingPoolsRequest = new HttpGet(builder.build());
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            return CbRemoteLinkHelper.execute(linkRef, remoteLinkHttpClient, true, streamingPoolsRequest, response -> {
                HttpUtil.consumeStreamInterruptibly(response,
                        reader -> processNodeServicesStream(linkRef.getLink(), reader), executor,
                        () -> linkRef.getFullyQualifiedDisplayName() + " node service streaming (" + hostname + ")");
                return null;
            }, linkDetails.getEncryption(), null);
        }, "node service stream", this);
    }

    // Rejects any non-remote link with IllegalArgumentException. It needs the link repository to
    // be registered.
    protected ICbRemoteLinkReference resolveRemoteLinkRef(Link link) throws HyracksDataException {
        if (link.getType() != Link.LinkType.CB_REMOTE) {
            throw new IllegalArgumentException("remote link required but was provided " + link);
        }
        return (ICbRemoteLinkReference) linkRepository.lookup(link);
    }

    // Each JSON value on the stream is parsed as NodeServices and applied to the link.
    private void processNodeServicesStream(Link link, Reader reader) throws Exception {
        handleStream(reader, nodeServices -> processNodeServiceUpdate(link, nodeServices), NodeServices.class);
    }

    // Looks the link up again for every update, so it edits the currently stored details rather
    // than a snapshot taken when the stream opened.
    private void processNodeServiceUpdate(Link link, NodeServices nodeServices) throws HyracksDataException {
        LOGGER.debug("processNodeServiceUpdate for {}: {}", link.getFullyQualifiedDisplayName(), nodeServices);
        ICbRemoteLinkReference linkRef = (ICbRemoteLinkReference) linkRepository.lookup(link);
        ICbRemoteLinkDetails linkDetails = linkRef.getLinkDetails();
        List<INodeExt> nodeExts = nodeServices.getNodesExt();
        linkDetails.setNodes(nodeExts);
        // May replace the active hostname when it is no longer among the active management nodes,
        // which can mark the details dirty for the save below.
        ensureActiveHostname(linkRef, linkDetails, false);
        linkDetails.setNodes(nodeServices.getNodesExt());
        if (linkRef.getLinkDetails().isDirty()) {
            CBMetadataUtil.saveLinkDetails(linkRef, this);
        }
    }

    // Collects the active hostnames that offer the management service (the SSL variant when the
    // link uses https), using alternate addresses when the link bootstraps through them. An empty
    // set is an error whose code depends on alternate-address use. In validate-only mode nothing
    // changes.
    private void ensureActiveHostname(ICbRemoteLinkReference linkRef, ICbRemoteLinkDetails linkDetails,
            boolean validateOnly) throws AnalyticsHyracksException {
        final NodeService service = linkDetails.isHttps() ? NodeService.MGMT_SSL : NodeService.MGMT;
        Set<String> poolNodeNames = CbRemoteLinkHelper.collectActiveHostnamesForService(linkDetails, service,
                linkDetails.isBootstrapAlternateAddress());
        if (poolNodeNames.isEmpty()) {
            if (linkDetails.isBootstrapAlternateAddress()) {
                throw new AnalyticsHyracksException(ErrorCode.LINK_EXTERNAL_NO_TARGET_NODES,
                        linkRef.getFullyQualifiedDisplayName(), service.getJsonValue());
            } else {
                throw new AnalyticsHyracksException(ErrorCode.MALFORMED_REMOTE_CLUSTER_POOLS,
                        linkRef.getFullyQualifiedDisplayName());
            }
        }
        if (validateOnly) {
            return;
        }
        // The current hostname is kept while it is still active. Otherwise the first element of
        // the collected set is taken, so the pick follows that set's iteration order.
        if (!poolNodeNames.contains(linkDetails.getActiveHostname())) {
            String activePoolNode = poolNodeNames.iterator().next();
            LOGGER.info("{} current active hostname ({}) not in cluster active nodes; updating to {}",
                    linkRef.getFullyQualifiedDisplayName(), linkDetails.getActiveHostname(), activePoolNode);
            linkDetails.setActiveHostname(activePoolNode);
        }
    }

    // Splits the bootstrap hostname into host and port, with the default REST port (SSL or not,
    // per the link's https flag) as the fallback port. It then authenticates, retries the non-SSL
    // port, and finally tries the SCRAM-SHA fallback before giving up with the original error.
    public void authenticate(ICbRemoteLinkReference linkRef, SourceLocation sourceLoc,
            IWarningCollector warningCollector) throws HyracksDataException, AnalyticsAlgebricksException {
        LOGGER.info("Authenticating {} ", linkRef);
        final ICbRemoteLinkDetails linkDetails = linkRef.getLinkDetails();
        final String host;
        String hostPort;
        int configuredPort;
        try {
            // A hostname without a port gets the default REST port matching the link's https flag.
            // Parse failures become LINK_INVALID_HOSTNAME_SPECIFICATION.
            Pair<String, Integer> hostPortPair = NetworkUtil.extractHostPort(linkDetails.getBootstrapHostname(),
                    linkDetails.isHttps() ? NsServerUtil.CB_REST_SSL_PORT_DEFAULT : NsServerUtil.CB_REST_PORT_DEFAULT);
            host = hostPortPair.getLeft();
            configuredPort = hostPortPair.getRight();
            hostPort = NetworkUtil.toHostPort(host, configuredPort);
        } catch (Exception e) {
            throw new AnalyticsAlgebricksException(ErrorCode.LINK_INVALID_HOSTNAME_SPECIFICATION, e, sourceLoc,
                    linkDetails.getBootstrapHostname());
        }
        try {
            if (linkDetails.getEncryption() == Encryption.FULL
                    && configuredPort == NsServerUtil.CB_REST_PORT_DEFAULT) {
                // can't assume the ssl service is available given a specified port of 8091 w/ full ssl;
                // first try at the default ssl port
                final String sslHostPort = NetworkUtil.toHostPort(host, NsServerUtil.CB_REST_SSL_PORT_DEFAULT);
                LOGGER.debug("{} attempting at default ssl port given default non-ssl port on encryption 'full'",
                        linkRef.getFullyQualifiedDisplayName());
                authenticate(linkRef, linkDetails, sslHostPort, linkDetails.getEncryption(), sourceLoc,
                        warningCollector);
            } else {
                // already have the port
                authenticate(linkRef, linkDetails, hostPort, linkDetails.getEncryption(), sourceLoc,
                        warningCollector);
            }
            return;
        } catch (AnalyticsAlgebricksException | HyracksDataException e) {
            // couldn't find the port we were looking for
            // lets try again with the saved hostname/port if its an ssl port
            if (configuredPort == NsServerUtil.CB_REST_SSL_PORT_DEFAULT) {
                hostPort = NetworkUtil.toHostPort(host, NsServerUtil.CB_REST_PORT_DEFAULT);
            }
            // Returns when the fallback succeeds. Otherwise the original failure, not the
            // fallback's, is rethrown.
            if (fallbackToScramSha(linkRef, linkDetails, hostPort, sourceLoc, warningCollector)) {
                return;
            }
            throw e;
        }
    }

    // Applies only to links with encryption FULL and a username. It first authenticates with HALF
    // on the given host and port; if that fails, it returns false. Otherwise it retries FULL
    // against the active hostname that the HALF pass selected. An exception from that retry
    // propagates instead of returning false.
    private boolean fallbackToScramSha(ICbRemoteLinkReference linkRef, ICbRemoteLinkDetails linkDetails,
            String hostPort, SourceLocation sourceLoc, IWarningCollector warningCollector)
            throws HyracksDataException, AnalyticsAlgebricksException {
        if (linkDetails.getEncryption() == Encryption.FULL && linkDetails.getUsername() != null) {
            // we had an encryption 'full', but no alt port/address and no luck w/ default port/address
            // fall back to half/scram sha
            try {
                LOGGER.debug("{} attempting fallback to SCRAM-SHA", linkRef.getFullyQualifiedDisplayName());
                authenticate(linkRef, linkDetails, hostPort, Encryption.HALF, sourceLoc, warningCollector);
            } catch (Exception e) { // NOSONAR
                LOGGER.debug("{} fallback to SCRAM-SHA failed", linkRef.getFullyQualifiedDisplayName(), e);
                return false;
            }
            // we found a non-ssl port to auth with
            // re-attempt with whatever port/address we found (rebuilding context/endpoint w/ full ssl)
            // we still want the (old) warnings, but want to ignore this time around, except for failure messages
            LOGGER.debug("{} re-attempting TLS after successful fallback to SCRAM-SHA",
                    linkRef.getFullyQualifiedDisplayName());
            // Uses a no-op warning collector, so warnings from the first pass are kept and this
            // pass adds none. Failures still throw.
            authenticate(linkRef, linkDetails, linkDetails.getActiveHostname(), linkDetails.getEncryption(), sourceLoc,
                    NoOpWarningCollector.INSTANCE);
            LOGGER.info("{} successfully authenticated w/ TLS after fallback to SCRAM-SHA",
                    linkRef.getFullyQualifiedDisplayName());
            return true;
        }
        return false;
    }

    // Fetches node services and the default pool through two separate remote executions, then
    // validates without changing the active hostname (createOrAlter is false). With force, a
    // changed cluster uuid only produces a warning.
    public void revalidate(ICbRemoteLinkReference providedLinkRef, IWarningCollector warningCollector, boolean force)
            throws HyracksDataException {
        ICbRemoteLinkReference linkRef = resolveRemoteLinkRef(providedLinkRef.getLink());
        ICbRemoteLinkDetails linkDetails = linkRef.getLinkDetails();
        NodeServices nodeServices = CbRemoteLinkHelper.remoteClusterExecution(linkRef,
                hostname -> executeRemoteClusterRequest(linkRef, hostname, linkDetails.getEncryption(),
                        "/pools/default/nodeServices", NodeServices.class),
                "fetch node services on " + linkRef.getFullyQualifiedDisplayName(), this);
        final Pool pool = CbRemoteLinkHelper.remoteClusterExecution(linkRef,
                hostname -> executeRemoteClusterRequest(linkRef, hostname, linkDetails.getEncryption(),
                        "/pools/default", Pool.class),
                "fetch remote pool", this);
        try {
            // No source location exists here, so null is passed, and any algebricks error is
            // converted back to a data exception.
            processAuthentication(linkRef, linkDetails, pool, nodeServices, null, warningCollector, false, force);
        } catch (AnalyticsAlgebricksException e) {
            throw e.asHyracksException();
        }

        if (linkRef.getLinkDetails().isDirty()) {
            LOGGER.debug("{} updating link details as a result of revalidate", linkRef.getFullyQualifiedDisplayName());
            CBMetadataUtil.saveLinkDetails(linkRef, this);
        }
    }

    // The flag records whether the response processor ran. A failure before that (connection or
    // authentication) becomes LINK_AUTHENTICATION_FAILURE tied to the source location. A failure
    // after it, while parsing, stays a data exception.
    private void authenticate(ICbRemoteLinkReference linkRef, ICbRemoteLinkDetails linkDetails, String hostname,
            Encryption encryption, SourceLocation sourceLoc, IWarningCollector warningCollector)
            throws HyracksDataException, AnalyticsAlgebricksException {
        final MutableBoolean requestSuccess = new MutableBoolean();
        final NodeServices nodeServices;
        try {
            final HttpGet request = new HttpGet(toUriSafe(hostname, "/pools/default/nodeServices",
                    encryption == Encryption.FULL, Collections.emptyList()));
            final ThrowingFunction<CloseableHttpResponse, NodeServices> responseProcessor = response -> {
                requestSuccess.setTrue();
                return UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER.readValue(EntityUtils.toString(response.getEntity()),
                        NodeServices.class);
            };
            nodeServices = CbRemoteLinkHelper.execute(linkRef, remoteLinkHttpClient, false, request, responseProcessor,
                    encryption, remoteAuthHttpContext);
        } catch (AnalyticsHyracksException e) {
            if (requestSuccess.booleanValue()) {
                throw e;
            }
            throw e.asAlgebricksException(sourceLoc);
        } catch (Exception e) { // NOSONAR
            if (requestSuccess.booleanValue()) {
                throw HyracksDataException.create(e);
            }
            throw new AnalyticsAlgebricksException(ErrorCode.LINK_AUTHENTICATION_FAILURE, e, sourceLoc,
                    String.valueOf(e));
        }
        // The pool is fetched from the same hostname and with the same encryption as the node
        // services.
        final Pool remotePool = getRemotePool(linkRef, hostname, encryption);
        // Both createOrAlter and force are true, so a changed cluster uuid is accepted with a
        // warning, and the external-address checks and active-hostname selection run.
        processAuthentication(linkRef, linkDetails, remotePool, nodeServices, sourceLoc, warningCollector, true, true);
    }

    // Rejects an empty node list and clusters below compatibility 6.0, then checks the cluster
    // uuid and stores uuid, compatibility and nodes on the link. On create or alter it also
    // detects and validates external addresses. Finally it checks the active hostname, or updates
    // it on create or alter.
    private void processAuthentication(ICbRemoteLinkReference linkRef, ICbRemoteLinkDetails linkDetails, Pool remotePool,
            NodeServices nodeServices, SourceLocation sourceLoc, IWarningCollector warningCollector,
            boolean createOrAlter, boolean force) throws HyracksDataException, AnalyticsAlgebricksException {
        if (remotePool.getNodes().isEmpty()) {
            throw new IllegalStateException(linkDetails + " returned pool w/ empty nodes");
        }
        // Compatibility is read from the first active node. A pool with nodes but none active
        // fails here on get(0).
        int clusterCompat = getActiveNodesFromPool(remotePool).get(0).getClusterCompatibility();
        if (clusterCompat < ClusterCompatibility.VERSION_60) {
            throw new AnalyticsAlgebricksException(ErrorCode.BAD_EXTERNAL_LINK_VERSION, sourceLoc,
                    linkRef.getFullyQualifiedDisplayName(), ClusterCompatibility.decodeVersion(ClusterCompatibility.VERSION_60),
                    ClusterCompatibility.decodeVersion(clusterCompat));
        }
        // will always throw if not allowed
        linkDetails.setUuid(processClusterUuid(linkRef, linkDetails, remotePool, sourceLoc, warningCollector,
                createOrAlter || force));
        linkDetails.setClusterCompatibility(clusterCompat);
        linkDetails.setNodes(nodeServices.getNodesExt());
        if (createOrAlter) {
            // Decided from the bootstrap hostname and the freshly stored node list, so it must run
            // after setNodes.
            boolean externalAddress =
                    CbRemoteLinkHelper.isExternalAddress(linkDetails.getBootstrapHostname(), linkDetails.getNodes());
            linkDetails.setBootstrapAlternateAddress(externalAddress);
            if (externalAddress) {
                validateAlternateAddresses(linkRef, linkDetails, nodeServices, sourceLoc);
            }
        }
        try {
            // Validate-only unless creating or altering, so revalidation never moves the active
            // hostname.
            ensureActiveHostname(linkRef, linkDetails, !createOrAlter);
        } catch (AnalyticsHyracksException e) {
            throw e.asAlgebricksException(sourceLoc);
        }
    }

    // Returns the remote cluster uuid parsed from the pool. It rejects an empty uuid and the local
    // cluster's own uuid. When a stored uuid exists and differs, it fails unless forced; when
    // forced, it warns the collector and ns_server and accepts the new value. For example, stored
    // "u1", remote "u2", force false gives CLUSTER_UUID_CHANGED_ERROR. A link with no stored uuid
    // accepts any non-local value.
    private String processClusterUuid(ICbRemoteLinkReference linkRef, ICbRemoteLinkDetails linkDetails,
            Pool remotePool, SourceLocation sourceLoc, IWarningCollector warningCollector, boolean force)
            throws HyracksDataException, AnalyticsAlgebricksException {
        String remoteClusterUuid = getClusterUuidFromPool(remotePool);
        if (remoteClusterUuid.isEmpty()) {
            LOGGER.error("{}: empty remote cluster uuid (buckets uri {})", linkRef.getFullyQualifiedDisplayName(),
                    remotePool.getBuckets().getUri());
            throw new AnalyticsHyracksException(ErrorCode.MALFORMED_REMOTE_CLUSTER_POOLS,
                    linkRef.getFullyQualifiedDisplayName());
        }
        // Comparing against the local /pools uuid prevents a remote link that points back at this
        // same cluster.
        if (remoteClusterUuid.equals(ensurePools().getUuid())) {
            throw new AnalyticsAlgebricksException(ErrorCode.CANNOT_REMOTE_TO_LOCAL, sourceLoc,
                    linkRef.getFullyQualifiedDisplayName());
        }
        if (linkDetails.getUuid() != null && !remoteClusterUuid.equals(linkDetails.getUuid())) {
            if (!force) {
                throw new AnalyticsHyracksException(ErrorCode.CLUSTER_UUID_CHANGED_ERROR,
                        linkRef.getFullyQualifiedDisplayName(), linkDetails.getUuid(), remoteClusterUuid);
            }
            Warning warning = Warning.of(sourceLoc, ErrorCode.CLUSTER_UUID_CHANGED_WARNING,
                    linkRef.getFullyQualifiedDisplayName(), linkDetails.getUuid(), remoteClusterUuid);
            // The warning is logged to ns_server even when the collector declines it.
            if (warningCollector.shouldWarn()) {
                warningCollector.warn(warning);
            }
            log(Level.WARN, LOGGER, warning.getMessage());
        }
        return remoteClusterUuid;
    }

    // Nodes without the KV service (the SSL variant when the link uses https) are skipped. Every
    // KV node must have an external alternate address, and that address must export the KV port;
    // otherwise the error names the node by hostname and management port.
    private void validateAlternateAddresses(ICbRemoteLinkReference linkRef, ICbRemoteLinkDetails linkDetails,
            NodeServices nodeServices, SourceLocation sourceLoc) throws AnalyticsAlgebricksException {
        final boolean ssl = linkDetails.isHttps();
        final NodeService kvService = ssl ? NodeService.KV_SSL : NodeService.KV;
        for (INodeExt node : nodeServices.getNodesExt()) {
            if (!node.getServices().containsKey(kvService)) {
                continue;
            }
            IAlternateAddresses alternateAddresses = node.getAlternateAddresses();
            final NodeService mgmtService = ssl ? NodeService.MGMT_SSL : NodeService.MGMT;
            if (alternateAddresses == null || alternateAddresses.getExternal() == null) {
                throw new AnalyticsAlgebricksException(ErrorCode.LINK_EXTERNAL_KV_NODE_NOT_EXTERNAL, sourceLoc,
                        linkRef.getFullyQualifiedDisplayName(),
                        NetworkUtil.toHostPort(node.getHostname(), node.getServices().get(mgmtService)));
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

    // Synchronized, so concurrent first calls issue only one fetch. After a non-null result the
    // value never changes. A 404 leaves it null, and the next call fetches again.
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

    // Returns node services keyed by node uuid for the pool's active nodes. Entries are paired by
    // position, which assumes nodesExt lists nodes in the same order as the pool's active nodes.
    @Override
    public Map<String, INodeExt> getNodeServices() throws HyracksDataException {
        // stable read nodeservices
        NodeServices nodeServices = fetchNodeServices();
        // this loop guards against A->B cluster array order occurring while a rebalance is occurring
        long beforeRev;
        long beforeRevEpoc;
        Pool pool;
        // Re-reads node services after the pool until rev and revEpoch stay the same across the
        // pool fetch. For example, if rev goes from 5 to 6 in between, the loop runs again, so the
        // pool and node services come from one stable revision.
        do {
            beforeRev = nodeServices.getRev();
            beforeRevEpoc = nodeServices.getRevEpoch();
            pool = fetchDefaultPool();
            nodeServices = fetchNodeServices();
        } while (beforeRev != nodeServices.getRev() || beforeRevEpoc != nodeServices.getRevEpoch());
        // look up uuids for active nodes
        List<Pool.Node> activeNodes = getActiveNodesFromPool(pool);
        Map<String, INodeExt> result = new HashMap<>();
        for (int i = 0; i < activeNodes.size(); i++) {
            final String nodeUuid = activeNodes.get(i).getNodeUuid();
            // Skipping a node still advances the index i, so the pairing of the remaining nodes
            // stays aligned.
            if (nodeUuid == null) {
                LOGGER.info("undefined nodeUuid for {}; ignoring its nodeServices", activeNodes.get(i));
                continue;
            }
            result.put(nodeUuid, nodeServices.getNodesExt().get(i));
        }
        return result;
    }

    // The uuid is taken from the uuid query parameter of the pool's buckets URI. It throws when
    // the buckets element or that parameter is missing.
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

    private List<Pool.Node> getActiveNodesFromPool(Pool pool) {
        return pool.getNodes().stream().filter(Pool.Node::isActive).collect(Collectors.toList());
    }

    // Adds the admin header and routes a 200 response to the handler and any other status to the
    // error handler. Every exception, including those thrown by either handler, is wrapped in
    // HyracksDataException.
    public void execute(HttpUriRequest request, ThrowingConsumer<CloseableHttpResponse> handler,
            ThrowingConsumer<CloseableHttpResponse> errorHandler, CloseableHttpClient client)
            throws HyracksDataException {
        setAdminAuthHeader(request);
        try (CloseableHttpResponse response = client.execute(request)) {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                errorHandler.process(response);
            } else {
                handler.process(response);
            }
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
    }

    // Full bucket objects, from the bucketsStreaming endpoint.
    public void monitorBucketStream(ILinkReference linkRef, String bucketName,
            HyracksThrowingConsumer<IClusterBucket> action) throws HyracksDataException {
        monitorBucketStream(linkRef, bucketName, bucketsInfoStreamingUrl, "/pools/default/bucketsStreaming",
                reader -> handleClusterBucketStream(reader, action));
    }

    // Terse bucket objects, from the bs endpoint.
    public void monitorTerseBucketStream(ILinkReference linkRef, String bucketName,
            HyracksThrowingConsumer<ITerseBucket> action) throws HyracksDataException {
        monitorBucketStream(linkRef, bucketName, bucketsTerseStreamingUrl, "/pools/default/bs",
                reader -> handleTerseBucketStream(reader, action));
    }

    protected void monitorBucketStream(ILinkReference linkRef, String bucketName, URI localEndpoint,
            String remoteEndpoint, ThrowingConsumer<Reader> readerConsumer) throws HyracksDataException {
        // The same response handler serves both branches; it feeds the body reader to the consumer
        // on the executor.
        final ThrowingConsumer<CloseableHttpResponse> handler = response -> HttpUtil.consumeStreamInterruptibly(
                response, readerConsumer, executor, () -> bucketName + " bucket streaming");
        if (linkRef.getLink().getType() == Link.LinkType.CB_LOCAL) {
            final HttpGet streamingRequest;
            try {
                streamingRequest = new HttpGet(NetworkUtil.appendUriPath(localEndpoint, bucketName));
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            execute(streamingRequest, handler, response -> bucketErrorHandler(response, bucketName),
                    localHttpClient.streaming());
        } else {
            ICbRemoteLinkReference remoteLink = resolveRemoteLinkRef(linkRef.getLink());
            CbRemoteLinkHelper.remoteClusterExecution(remoteLink, hostname -> {
                final ICbRemoteLinkDetails linkDetails = remoteLink.getLinkDetails();
                final HttpGet streamingRequest;
                try {
                    final URIBuilder builder = new URIBuilder((linkDetails.isHttps() ? "https://" : "http://")
                            + hostname + remoteEndpoint + '/' + bucketName);
                    builder.addParameter("uuid", linkDetails.getUuid());
                    streamingRequest = new HttpGet(builder.build());
                } catch (URISyntaxException e) {
                    throw new IllegalStateException(e);
                }
                CbRemoteLinkHelper.execute(remoteLink, remoteLinkHttpClient, true, streamingRequest, handler,
                        linkDetails.getEncryption(), null);
                return null;
            }, bucketName + " bucket stream", this);
        }
    }

    // Unlike the private overloads, this one chooses the scheme from the link's https flag and
    // passes no encryption to CbRemoteLinkHelper.execute.
    @Override
    public <V> void executeRemoteClusterRequest(ICbRemoteLinkReference remoteLinkInput, String path,
            List<NameValuePair> params, ThrowingFunction<CloseableHttpResponse, V> responseProcessor)
            throws HyracksDataException {
        ICbRemoteLinkReference remoteLink = resolveRemoteLinkRef(remoteLinkInput.getLink());
        CbRemoteLinkHelper.remoteClusterExecution(remoteLink,
                hostname -> CbRemoteLinkHelper.execute(remoteLink, remoteLinkHttpClient, false,
                        new HttpGet(toUriSafe(hostname, path, remoteLink.getLinkDetails().isHttps(), params)),
                        responseProcessor, null),
                "executeRemoteClusterRequest", this);
    }

    private void handleClusterBucketStream(Reader reader, HyracksThrowingConsumer<IClusterBucket> action)
            throws Exception { // NOSONAR -- this consumer is dealing with an exception type not encapsulated by H.T.C
        handleStream(reader, action, ClusterBucket.class);
    }

    private void handleTerseBucketStream(Reader reader, HyracksThrowingConsumer<ITerseBucket> action)
            throws Exception { // NOSONAR -- this consumer is dealing with an exception type not encapsulated by H.T.C
        handleStream(reader, action, TerseBucket.class);
    }

    void handlePoolStream(Reader reader, HyracksThrowingConsumer<Pool> action) throws Exception {
        handleStream(reader, action, Pool.class);
    }

    // Binds each streamed value to the requested type and passes it to the action.
    private <T> void handleStream(Reader reader, HyracksThrowingConsumer<T> action, Class<? extends T> valueType)
            throws Exception { // NOSONAR -- this consumer is dealing with an exception type not encapsulated by H.T.C
        handleStream(reader, jp -> action.accept(jp.readValueAs(valueType)));
    }

    // Reads consecutive top-level JSON values from one reader until the input ends. The handler
    // must consume exactly one value per call, after which nextToken moves to the start of the
    // next value. The codec is set so readValueAs works and unknown enums become null.
    private void handleStream(Reader reader, ThrowingConsumer<JsonParser> tokenHandler) throws Exception {
        try (final JsonParser jp = new JsonFactory().createParser(reader)) {
            jp.setCodec(UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER);
            jp.nextToken();
            while (jp.hasCurrentToken()) {
                tokenHandler.process(jp);
                jp.nextToken();
            }
        }
    }

    // Subscribes to the link monitor's bucket updates and passes each map's key set to the action.
    // The calling thread then blocks until it is interrupted, at which point the subscription is
    // cancelled and the interrupt flag is kept set for the caller.
    public void monitorClusterBuckets(ICbLinkReference linkRef, HyracksThrowingConsumer<Set<String>> action)
            throws HyracksDataException {
        Flow.Subscription subscription = ensureClusterMonitor(linkRef).subscribeToBuckets(
                buckets -> HyracksThrowingConsumer.asUnchecked(action).accept(((Map) buckets).keySet()));
        while (true) {
            try {
                // A semaphore with zero permits can never be acquired, so this waits until the
                // thread is interrupted.
                new Semaphore(0).acquire();
            } catch (InterruptedException e) {
                subscription.cancel();
                // Restore the interrupted status
                Thread.currentThread().interrupt();
            }
            // Also ends the loop when the thread was already interrupted without acquire throwing.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
        }
    }

    // Remote Couchbase details use the case-insensitive mapper, so enum values such as the
    // encryption level may be given in any letter case.
    public ICbRemoteLinkDetails parseCbRemoteLinkDetails(byte[] value, SourceLocation sourceLoc,
            ICbRemoteLinkDetails toUpdate) throws HyracksDataException {
        return parseLinkDetails(CASE_INSENSITIVE_ENUM_VALUES_OBJECT_MAPPER, value, sourceLoc, toUpdate,
                CbRemoteLinkDetails.class);
    }

    public IS3LinkDetails parseS3LinkDetails(byte[] value, SourceLocation sourceLoc, IS3LinkDetails toUpdate)
            throws HyracksDataException {
        return parseLinkDetails(OBJECT_MAPPER, value, sourceLoc, toUpdate, S3LinkDetails.class);
    }

    public IAzureLinkDetails parseAzureLinkDetails(byte[] value, SourceLocation sourceLoc,
                                                       IAzureLinkDetails toUpdate)
            throws HyracksDataException {
        return parseLinkDetails(OBJECT_MAPPER, value, sourceLoc, toUpdate, AzureLinkDetails.class);
    }

    public IGCSLinkDetails parseGCSLinkDetails(byte[] value, SourceLocation sourceLoc, IGCSLinkDetails toUpdate)
            throws HyracksDataException {
        return parseLinkDetails(OBJECT_MAPPER, value, sourceLoc, toUpdate, GCSLinkDetails.class);
    }

    // Without toUpdate, it parses value as a new instance. With toUpdate, it copies the existing
    // details by serializing them and reading them back, then overlays value, so fields absent
    // from value keep their old values and toUpdate is not modified. For example, existing
    // {"a":1,"b":2} updated with {"b":3} gives {"a":1,"b":3}. JSON errors become
    // BAD_LINK_SPECIFICATION.
    private static <T> T parseLinkDetails(ObjectMapper mapper, byte[] value, SourceLocation sourceLoc,
            Object toUpdate, Class<T> type) throws HyracksDataException {
        try {
            if (toUpdate != null) {
                T origCopy = mapper.readValue(OBJECT_MAPPER.writeValueAsString(toUpdate), type);
                return mapper.readerForUpdating(origCopy).readValue(value);
            } else {
                return mapper.readValue(value, type);
            }
        } catch (JsonProcessingException e) {
            throw new AnalyticsHyracksException(ErrorCode.BAD_LINK_SPECIFICATION, null, sourceLoc, e.getMessage());
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    @Override
    public ILinkReferenceStore getLinkRepository() {
        return linkRepository;
    }

    @Override
    public void registerLinkRepository(ILinkReferenceStore linkRepository) {
        LOGGER.debug("registered link repository {}", linkRepository);
        this.linkRepository = linkRepository;
    }

    // These subscriptions are served by the local cluster monitor.
    public Flow.Subscription subscribeToPoolStream(PoolSubscriber subscriber) {
        return localMonitor.subscribeToPoolStream(subscriber);
    }

    public Flow.Subscription subscribeToBuckets(BucketsSubscriber subscriber) {
        return localMonitor.subscribeToBuckets(subscriber);
    }

    // All local ns_server fetches use the lenient enum mapper and return null on 404.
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

    // Sends an admin-authenticated GET through the non-streaming local client. A 200 is processed,
    // a 404 returns null, and any other status throws. All failures, including processor errors,
    // surface as HyracksDataException.
    private <T> T fetchContent(URI uri, ThrowingFunction<HttpEntity, T> processor) throws HyracksDataException {
        HttpGet request = new HttpGet(uri);
        setAdminAuthHeader(request);
        try (CloseableHttpResponse response = localHttpClient.nonStreaming().execute(request)) {
            switch (response.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_OK:
                    return processor.process(response.getEntity());
                case HttpStatus.SC_NOT_FOUND:
                    return null;
                default:
                    throw new IllegalStateException("Unexpected response from ns_server");
            }
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
    }

    private <T> T fetchContent(URI uri, Class<T> type, ObjectMapper mapper) throws HyracksDataException {
        return fetchContent(uri, entity -> mapper.readValue(EntityUtils.toString(entity), type));
    }

    <T> T fetchContent(URI uri, JavaType contentType, ObjectMapper mapper) throws HyracksDataException {
        return fetchContent(uri, entity -> mapper.readValue(EntityUtils.toString(entity), contentType));
    }

    // Every remote overload below ends in the one that builds the GET and calls
    // CbRemoteLinkHelper.execute. The default parameter list is empty, and the body is parsed with
    // the lenient enum mapper.
    private <V> V executeRemoteClusterRequest(ICbRemoteLinkReference linkRef, String hostname, Encryption encryption,
            String path, Class<V> valueType) throws HyracksDataException {
        return executeRemoteClusterRequest(linkRef, hostname, encryption, path, valueType, Collections.emptyList());
    }

    private <V> V executeRemoteClusterRequest(ICbRemoteLinkReference linkRef, String hostname, Encryption encryption,
            String path, ThrowingFunction<CloseableHttpResponse, V> responseProcessor) throws HyracksDataException {
        return executeRemoteClusterRequest(linkRef, hostname, encryption, path, responseProcessor,
                Collections.emptyList());
    }

    // https is used only when encryption is FULL, so HALF requests go over http.
    private <V> V executeRemoteClusterRequest(ICbRemoteLinkReference linkRef, String hostname, Encryption encryption,
            String path, ThrowingFunction<CloseableHttpResponse, V> responseProcessor, List<NameValuePair> params)
            throws HyracksDataException {
        final HttpGet request =
                new HttpGet(toUriSafe(hostname, path, encryption == Encryption.FULL, params));
        return CbRemoteLinkHelper.execute(linkRef, remoteLinkHttpClient, false, request, responseProcessor, encryption,
                null);
    }

    private <V> V executeRemoteClusterRequest(ICbRemoteLinkReference linkRef, String hostname, Encryption encryption,
            String path, Class<V> valueType, List<NameValuePair> params) throws HyracksDataException {
        ThrowingFunction<CloseableHttpResponse, V> responseProcessor =
                response -> UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER.readValue(EntityUtils.toString(response.getEntity()),
                        valueType);
        return executeRemoteClusterRequest(linkRef, hostname, encryption, path, responseProcessor, params);
    }

    private <V> V executeRemoteClusterRequest(ICbRemoteLinkReference linkRef, String hostname, Encryption encryption,
            String path, JavaType contentType) throws HyracksDataException {
        return executeRemoteClusterRequest(linkRef, hostname, encryption, path, contentType, Collections.emptyList());
    }

    // Takes the encryption from the link's stored details instead of a parameter.
    protected <V> V executeRemoteClusterRequest(ICbRemoteLinkReference linkRef, String hostname, String path,
            JavaType contentType, List<NameValuePair> params) throws HyracksDataException {
        ThrowingFunction<CloseableHttpResponse, V> responseProcessor =
                response -> UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER.readValue(EntityUtils.toString(response.getEntity()),
                        contentType);
        return executeRemoteClusterRequest(linkRef, hostname, linkRef.getLinkDetails().getEncryption(), path,
                responseProcessor, params);
    }

    protected <V> V executeRemoteClusterRequest(ICbRemoteLinkReference linkRef, String hostname, Encryption encryption,
            String path, JavaType contentType, List<NameValuePair> params) throws HyracksDataException {
        ThrowingFunction<CloseableHttpResponse, V> responseProcessor =
                response -> UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER.readValue(EntityUtils.toString(response.getEntity()),
                        contentType);
        return executeRemoteClusterRequest(linkRef, hostname, encryption, path, responseProcessor, params);
    }

    // The hostname must carry a port. "h:8091" works, while a bare "h" throws
    // IllegalArgumentException. The host part goes through NetworkUtil.encodeIPv6LiteralHost
    // before the HttpHost is built.
    public static URI toUriSafe(String hostname, String path, boolean https, List<NameValuePair> params) {
        Pair<String, Integer> info = NetworkUtil.extractHostPort(hostname, -1);
        if (info.getRight() == -1) {
            throw new IllegalArgumentException("missing port: " + hostname);
        }
        final HttpHost host = new HttpHost(NetworkUtil.encodeIPv6LiteralHost(info.getLeft()), info.getRight(),
                https ? "https" : "http");
        return toUriSafe(host, path, params);
    }

    // Syntax errors and non-absolute paths both become IllegalStateException.
    public static URI toUriSafe(HttpHost host, String path, List<NameValuePair> params) {
        try {
            return NetworkUtil.builderFrom(host).setPath(path).addParameters(params).build();
        } catch (URISyntaxException | IllegalArgumentException e) { // NOSONAR
            // URISyntaxException should never occur, ns_server sends hostnames
            // IllegalArgumentException thrown if path is not absolute
            throw new IllegalStateException(e);
        }
    }

}
