/*
 * Serves the HTTP API for analytics links: GET lists links, returns the sorted AWS region ids, or
 * relays a few read-only requests to the remote cluster of a Couchbase-remote link, while POST
 * creates, PUT alters and DELETE drops a link. Every request gets 503 unless the cluster state is
 * ACTIVE. Each handler opens a metadata transaction, finds the dataverse and link name through
 * resolveLink (which takes a dataverse read lock), commits on success, aborts on a handled error,
 * and releases the metadata locks in a finally block. The DDL verbs also hold the rebalance and
 * connection read locks for the whole statement. Request parameters are removed from the parameter
 * map as they are consumed, and whatever is left over is only logged.
 */
package com.couchbase.analytics.servlet;

import static com.couchbase.analytics.common.exceptions.ErrorCode.CANNOT_OPERATE_ON_ACTIVE_LINK;
import static com.couchbase.analytics.common.exceptions.ErrorCode.INCONSISTENT_LINK_STATE;
import static com.couchbase.analytics.common.exceptions.ErrorCode.LINK_HAS_DATASETS;
import static org.apache.asterix.common.exceptions.ErrorCode.UNKNOWN_DATAVERSE;

import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsError;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.common.exceptions.LinkValidationException;
import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.external.ICbRemoteLinkReference;
import com.couchbase.analytics.lang.AlterLinkStatement;
import com.couchbase.analytics.lang.CBStatementExecutor;
import com.couchbase.analytics.lang.CreateLinkStatement;
import com.couchbase.analytics.lang.DropLinkStatement;
import com.couchbase.analytics.lang.LinkDdlStatement;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.CbMetadataConstants;
import com.couchbase.analytics.metadata.CbMetadataConstants.AwsS3;
import com.couchbase.analytics.metadata.CbMetadataConstants.Azure;
import com.couchbase.analytics.metadata.CbMetadataConstants.CouchbaseRemote;
import com.couchbase.analytics.metadata.CbMetadataConstants.GCS;
import com.couchbase.analytics.metadata.CbMetadataConstants.Parameter;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.util.AuthUtil;
import com.couchbase.analytics.util.LinkUtils;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.asterix.algebra.extension.ExtensionStatement;
import org.apache.asterix.common.api.IClusterManagementWork.ClusterState;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.exceptions.NoOpWarningCollector;
import org.apache.asterix.common.exceptions.RuntimeDataException;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.compiler.provider.ILangCompilationProvider;
import org.apache.asterix.lang.common.expression.RecordConstructor;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.bootstrap.MetadataBuiltinEntities;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataverse;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.URIBuilder;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IFormattedException;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.hyracks.util.JSONUtil;
import org.apache.hyracks.util.ThrowingAction;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.regions.Region;

public class LinkServlet extends AnalyticsServlet {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String ERROR_MESSAGE_FIELD_NAME = "error";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Kept percent-encoded because it is matched against the raw, undecoded request path, both
     * here and in get().
     */
    private static final String PROXY_PREFIX_ONLY = "/%5Ep";
    /**
     * Its length is what handleRemoteLinkProxy strips from the full request URI, so it must equal
     * the path this servlet is reached under. For example,
     * "/analytics/link/%5Ep/Default/myLink/pools/default/buckets" is 15 + 5 = 20 characters of
     * prefix, leaving "/Default/myLink/pools/default/buckets".
     */
    private static final String PROXY_PREFIX = "/analytics/link" + PROXY_PREFIX_ONLY;
    /**
     * Shared codec used only by decodeUriSegment.
     */
    private static final URLCodec URL_CODEC = new URLCodec();

    private final AnalyticsCcApplicationContext appCtx;
    private final ILangCompilationProvider sqlppCompilationProvider;
    /**
     * A copy of the SDK's region list, sorted once by id in the static block so the region
     * enumeration always comes back in the same alphabetical order.
     */
    private static final List<Region> sortedRegions = new ArrayList<>(Region.regions());

    static {
        sortedRegions.sort(Comparator.comparing(Region::id));
    }

    /**
     * The cast means construction fails with a ClassCastException if the context is not the
     * analytics implementation.
     */
    public LinkServlet(ConcurrentMap<String, Object> ctx, ICcApplicationContext appCtx,
            ILangCompilationProvider sqlppCompilationProvider, String... paths) {
        super(ctx, paths);
        this.appCtx = (AnalyticsCcApplicationContext) appCtx;
        this.sqlppCompilationProvider = sqlppCompilationProvider;
    }

    /**
     * Checks the cluster state before any verb dispatch, so no handler runs against a cluster that
     * is not ACTIVE. If writing the 503 body fails, the IOException is only logged, because no
     * further response can be sent.
     */
    @Override
    public void handle(IServletRequest request, IServletResponse response) {
        ClusterState state = appCtx.getClusterStateManager().getState();
        if (state != ClusterState.ACTIVE) {
            try {
                sendError(response, HttpResponseStatus.SERVICE_UNAVAILABLE, new RuntimeDataException(
                        org.apache.asterix.common.exceptions.ErrorCode.REJECT_BAD_CLUSTER_STATE, state));
            } catch (IOException e) {
                LOGGER.info("ignoring unexpected exception preparing 503", e);
            }
            return;
        }
        super.handle(request, response);
    }

    /**
     * Routes on the local path: the region enumeration, the remote proxy, or a link listing with
     * up to two segments (dataverse, then link). For example, "" lists all links, "/Default" lists
     * one dataverse, "/Default/myLink" lists one link, and "/a/b/c" gets 404.
     */
    @Override
    protected void get(IServletRequest request, IServletResponse response) throws Exception {
        String path = localPath(request);
        try {
            if ("/enum/s3/region".equals(path)) {
                handleAwsRegionRequest(response);
            } else if (path.startsWith("/%5Ep/")) {
                handleRemoteLinkProxy(request, response);
            } else {
                // StringUtils.split drops empty tokens, so "//Default/" yields the single segment
                // "Default".
                String[] segments = StringUtils.split(path, '/');
                if (segments.length <= 2) {
                    getLinks(request, response, segments);
                } else {
                    sendError(response, HttpResponseStatus.NOT_FOUND);
                }
            }
        } catch (HyracksDataException ex) {
            // A HyracksDataException raised while routing is mapped to 409, 500 or 400 by
            // determineStatus.
            sendError(response, determineStatus(ex), AnalyticsError.of(ex));
        }
    }

    @Override
    protected void post(IServletRequest request, IServletResponse response) throws Exception {
        // POST passes create=true, so the create-time required parameters apply and the link type
        // comes from the request.
        handleDdlRequest(response, () -> createOrAlter(request, response, true));
    }

    @Override
    protected void put(IServletRequest request, IServletResponse response) throws Exception {
        // PUT passes create=false: the link must already exist and its stored type is used.
        handleDdlRequest(response, () -> createOrAlter(request, response, false));
    }

    @Override
    protected void delete(IServletRequest request, IServletResponse response) throws Exception {
        handleDdlRequest(response, () -> drop(request, response));
    }

    /**
     * Takes the rebalance read lock without waiting and the connection read lock with waiting,
     * runs the statement, then releases them in reverse order. If a rebalance holds the write
     * lock, the request ends at once with 503 and ddlAction is never run.
     */
    private void handleDdlRequest(IServletResponse response, ThrowingAction ddlAction) throws Exception {
        ReentrantReadWriteLock rebalanceLock = appCtx.getRebalanceLock();
        if (!lockRebalance(rebalanceLock, response)) {
            return;
        }
        try {
            ReentrantReadWriteLock connectionLock = appCtx.getConnectionLock();
            connectionLock.readLock().lock();
            try {
                ddlAction.run();
            } finally {
                connectionLock.readLock().unlock();
            }
        } finally {
            rebalanceLock.readLock().unlock();
        }
    }

    @SuppressWarnings("squid:S3776") // "cognitive complexity"
    private void createOrAlter(IServletRequest request, IServletResponse response, boolean create) throws Exception {
        IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
        MetadataProvider metadataProvider = MetadataProvider.create(appCtx, MetadataBuiltinEntities.DEFAULT_DATAVERSE);
        MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        metadataProvider.setMetadataTxnContext(mdTxnCtx);
        String[] segments = StringUtils.split(localPath(request), '/');
        try {
            Map<Parameter, String> parameters = new HashMap<>();
            Map<String, String> requestParameters = request.getParameters();
            // Runs before resolveLink, so a missing generic parameter is reported before any
            // dataverse lock is taken.
            collectRequiredParameters(requestParameters,
                    create ? LinkUtils.KEY_CREATE_LINK_REQUIRED_PARAMETERS
                            : LinkUtils.KEY_ALTER_LINK_REQUIRED_PARAMETERS,
                    parameters);
            LinkFullyQualifiedName linkName =
                    resolveLink(mdTxnCtx, lockManager, metadataProvider, segments, requestParameters);
            // A listing can name no link, but create and alter need both parts, for example
            // "/Default" alone is rejected here.
            if (linkName.getDataverse() == null || linkName.getLink() == null) {
                throw LinkValidationException.of(ErrorCode.MALFORMED_LINK_REQUEST,
                        HttpUtil.trimQuery(request.getHttpRequest().uri()));
            }
            final Link.LinkType linkType;
            if (create) {
                String linkTypeId = parameters.get(LinkUtils.KEY_LINK_TYPE);
                linkType = Link.LinkType.findByPublicId(linkTypeId);
                if (linkType == null) {
                    throw LinkValidationException.of(ErrorCode.INVALID_LINK_TYPE, linkTypeId);
                }
            } else {
                // On alter the stored link decides the type. A type passed in the request is
                // removed from the map and may only repeat the stored type, so it is not logged as
                // unknown later.
                Link link = CBMetadataUtil.getLink(metadataProvider.getMetadataTxnContext(), linkName);
                if (link == null) {
                    throw LinkValidationException.of(ErrorCode.LINK_DOES_NOT_EXIST, linkName);
                }
                linkType = link.getType();
                String linkTypeId = requestParameters.remove(LinkUtils.KEY_LINK_TYPE.getName());
                if (linkTypeId != null) {
                    Link.LinkType passedLinkType = Link.LinkType.findByPublicId(linkTypeId);
                    if (passedLinkType == null) {
                        throw LinkValidationException.of(ErrorCode.INVALID_LINK_TYPE, linkTypeId);
                    } else if (!passedLinkType.equals(linkType)) {
                        throw LinkValidationException.of(ErrorCode.CANNOT_ALTER_LINK_TYPE, linkType.getPublicId(),
                                linkTypeId);
                    }
                }
            }
            // The type-specific sets depend on linkType, so they can only be collected after the
            // type is settled above.
            Parameter[] requiredParameters = getRequiredParametersForSelectedType(linkType);
            collectRequiredParameters(requestParameters, requiredParameters, parameters);
            Parameter[] optionalParameters = getOptionalParametersForSelectedType(linkType);
            collectOptionalParameters(requestParameters, optionalParameters, parameters);
            // Leftover parameters are logged, not rejected, so a misspelt optional parameter is
            // silently ignored.
            if (!requestParameters.isEmpty()) {
                LOGGER.info("createOrAlter {}: ignoring unknown parameters {}", linkName, requestParameters.keySet());
            }
            RecordConstructor withClause = createLinkWithClause(linkType, parameters);
            final LinkDdlStatement statement;
            if (create) {
                statement = new CreateLinkStatement(linkName.getDataverse(), linkName.getLink(), linkType, withClause,
                        false);
            } else {
                statement = new AlterLinkStatement(linkName.getDataverse(), linkName.getLink(), withClause);
            }
            // Validation runs before doHandle, so a statement that fails it never touches the
            // metadata.
            CBStatementExecutor.validateExtensionStatement((ExtensionStatement) statement, null);
            statement.doHandle(appCtx, metadataProvider, AuthUtil.getUser(request), NoOpWarningCollector.INSTANCE);
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            response.setStatus(HttpResponseStatus.OK);
            response.writer().flush();
        } catch (AlgebricksException | HyracksDataException ex) {
            MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            LOGGER.debug("exception processing link request", ex);
            sendError(response, determineStatus(ex),
                    AnalyticsError.of(LinkUtils.isCliRequest(request) ? LinkUtils.fixupCliParameterNames(ex) : ex));
        } catch (DecoderException ex) {
            LOGGER.debug("exception processing link request", ex);
            throw LinkValidationException.of(ErrorCode.MALFORMED_LINK_REQUEST,
                    HttpUtil.trimQuery(request.getHttpRequest().uri()));
        } catch (Exception ex) {
            MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            LOGGER.warn("unexpected exception processing link request", ex);
            sendError(response, HttpResponseStatus.INTERNAL_SERVER_ERROR, HyracksDataException.create(ex));
        } finally {
            // Releases the dataverse read lock that resolveLink added to the provider's lock list,
            // whether the request succeeded or failed.
            metadataProvider.getLocks().unlock();
        }
    }

    @SuppressWarnings("squid:S4276") // "functional interfaces should be as specialized as possible"
    private LinkFullyQualifiedName resolveLink(MetadataTransactionContext mdTxnCtx, IMetadataLockManager lockManager,
            MetadataProvider metadataProvider, String[] localPathSegments, Map<String, String> requestParameters)
            throws AlgebricksException, DecoderException {
        final DataverseName dataverseName;
        final String linkName;
        String dataverseProperty = requestParameters.get(CbMetadataConstants.KEY_DATAVERSE.getName());
        if (dataverseProperty != null) {
            // Mixing the two sources is rejected, for example "/Default?dataverse=Other".
            if (localPathSegments.length > 0) {
                throw LinkValidationException
                        .of(ErrorCode.CANNOT_MIX_DATAVERSE_NAME_AND_EMBEDDED_SCOPE_NAME);
            }
            dataverseName = DataverseName.createSinglePartName(dataverseProperty);
            linkName = requestParameters.get(LinkUtils.KEY_LINK_NAME.getName());
        } else if (localPathSegments.length > 0) {
            dataverseName = DataverseName.createFromCanonicalForm(decodeUriSegment(localPathSegments[0]));
            linkName = localPathSegments.length > 1 ? decodeUriSegment(localPathSegments[1]) : null;
        } else {
            dataverseName = null;
            linkName = null;
        }
        if (dataverseName != null) {
            // The read lock is taken before the lookup, so the dataverse cannot be dropped between
            // the check and the statement. The caller releases it through
            // metadataProvider.getLocks().
            lockManager.acquireDataverseReadLock(metadataProvider.getLocks(), dataverseName);
            Dataverse dataverse = MetadataManager.INSTANCE.getDataverse(mdTxnCtx, dataverseName);
            if (dataverse == null) {
                throw LinkValidationException.of(UNKNOWN_DATAVERSE, dataverseName);
            }
            // Later lookups done by the statement resolve against this dataverse.
            metadataProvider.setDefaultDataverse(dataverse);
        }
        return new LinkFullyQualifiedName(dataverseName, linkName);
    }

    /**
     * Same flow as createOrAlter for a drop: the generic required drop parameters, then the name,
     * then an existence check, then the drop statement and a commit. Only AlgebricksException is
     * mapped through determineStatus. Other exceptions, apart from DecoderException, get a 500.
     */
    private void drop(IServletRequest request, IServletResponse response) throws Exception {
        IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
        MetadataProvider metadataProvider = MetadataProvider.create(appCtx, MetadataBuiltinEntities.DEFAULT_DATAVERSE);
        MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        metadataProvider.setMetadataTxnContext(mdTxnCtx);
        String[] segments = StringUtils.split(localPath(request), '/');
        try {
            Map<Parameter, String> parameters = new HashMap<>();
            Map<String, String> requestParams = request.getParameters();
            collectRequiredParameters(requestParams, LinkUtils.KEY_DROP_LINK_REQUIRED_PARAMETERS, parameters);
            LinkFullyQualifiedName linkName =
                    resolveLink(mdTxnCtx, lockManager, metadataProvider, segments, requestParams);
            if (linkName.getDataverse() == null || linkName.getLink() == null) {
                throw LinkValidationException.of(ErrorCode.MALFORMED_LINK_REQUEST,
                        HttpUtil.trimQuery(request.getHttpRequest().uri()));
            }
            // Checked here so a missing link gives LINK_DOES_NOT_EXIST before any statement is
            // built.
            Link link = CBMetadataUtil.getLink(metadataProvider.getMetadataTxnContext(), linkName);
            if (link == null) {
                throw LinkValidationException.of(ErrorCode.LINK_DOES_NOT_EXIST, linkName);
            }
            DropLinkStatement linkStatement = new DropLinkStatement(linkName.getDataverse(), linkName.getLink(), false);
            linkStatement.doHandle(appCtx, metadataProvider, AuthUtil.getUser(request),
                    NoOpWarningCollector.INSTANCE);
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            response.setStatus(HttpResponseStatus.OK);
            response.writer().flush();
        } catch (AlgebricksException ex) {
            MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            sendError(response, determineStatus(ex),
                    AnalyticsError.of(LinkUtils.isCliRequest(request) ? LinkUtils.fixupCliParameterNames(ex) : ex));
        } catch (DecoderException ex) {
            LOGGER.debug("exception processing link request", ex);
            throw LinkValidationException.of(ErrorCode.MALFORMED_LINK_REQUEST,
                    HttpUtil.trimQuery(request.getHttpRequest().uri()));
        } catch (Exception ex) {
            MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            LOGGER.warn("exception processing link request", ex);
            sendError(response, HttpResponseStatus.INTERNAL_SERVER_ERROR, HyracksDataException.create(ex));
        } finally {
            metadataProvider.getLocks().unlock();
        }
    }

    /**
     * Lists links as JSON. The dataverse and link name from resolveLink narrow the query and may
     * each be null. An optional link type parameter filters the results, and the output uses the
     * COMPAT API shape.
     */
    private void getLinks(IServletRequest request, IServletResponse response, String[] segments) throws Exception {
        IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
        MetadataProvider metadataProvider = MetadataProvider.create(appCtx, MetadataBuiltinEntities.DEFAULT_DATAVERSE);
        MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        metadataProvider.setMetadataTxnContext(mdTxnCtx);
        try {
            LinkFullyQualifiedName linkName =
                    resolveLink(mdTxnCtx, lockManager, metadataProvider, segments, request.getParameters());
            final Link.LinkType linkType;
            String linkTypeId = request.getParameter(LinkUtils.KEY_LINK_TYPE.getName());
            // An unknown type gets a plain JSON error and 400 through logAndReturnFailureResponse,
            // not the AnalyticsError format, and the transaction is aborted before returning.
            if (linkTypeId != null) {
                linkType = Link.LinkType.findByPublicId(linkTypeId);
                if (linkType == null) {
                    String errorMessage =
                            String.format("Unknown '%s': %s", LinkUtils.KEY_LINK_TYPE, linkTypeId);
                    logAndReturnFailureResponse(response, errorMessage, HttpResponseStatus.BAD_REQUEST);
                    MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
                    return;
                }
            } else {
                linkType = null;
            }
            ArrayNode links = LinkUtils.queryLinks(appCtx, linkName.getDataverse(), linkName.getLink(), linkType,
                    LinkUtils.ApiVersion.COMPAT);
            HttpUtil.setContentType(response, "application/json", request);
            // Committed before the body is written: the query has already run, and a failure while
            // writing should not leave the transaction open.
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            response.setStatus(HttpResponseStatus.OK);
            JSONUtil.writeNode(response.writer(), links);
            response.writer().flush();
        } catch (AlgebricksException | HyracksDataException ex) {
            MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            LOGGER.debug("exception processing link request", ex);
            sendError(response, determineStatus(ex),
                    AnalyticsError.of(LinkUtils.isCliRequest(request) ? LinkUtils.fixupCliParameterNames(ex) : ex));
        } catch (DecoderException ex) {
            LOGGER.debug("exception processing link request", ex);
            throw LinkValidationException.of(ErrorCode.MALFORMED_LINK_REQUEST,
                    HttpUtil.trimQuery(request.getHttpRequest().uri()));
        } catch (Exception ex) {
            MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            LOGGER.warn("unexpected exception processing link request", ex);
            sendError(response, HttpResponseStatus.INTERNAL_SERVER_ERROR, HyracksDataException.create(ex));
        } finally {
            metadataProvider.getLocks().unlock();
        }
    }

    /**
     * For each parameter in array order, removes it from the request map and stores it. The first
     * one that is absent or empty throws REQUIRED_LINK_PARAM naming it, so the array order decides
     * which name is reported. Parameters removed before the throw stay removed.
     */
    private static void collectRequiredParameters(Map<String, String> requestParameters, Parameter[] parameters,
            Map<Parameter, String> parametersCollector) throws LinkValidationException {
        for (Parameter param : parameters) {
            String value = requestParameters.remove(param.getName());
            if (value == null || value.isEmpty()) {
                throw LinkValidationException.of(ErrorCode.REQUIRED_LINK_PARAM, param.getName());
            }
            parametersCollector.put(param, value);
        }
    }

    /**
     * Like collectRequiredParameters but never throws: an absent or empty value is skipped, though
     * an empty one is still removed and so is not logged as unknown.
     */
    private static void collectOptionalParameters(Map<String, String> requestParameters, Parameter[] parameters,
            Map<Parameter, String> parametersCollector) {
        for (Parameter param : parameters) {
            String value = requestParameters.remove(param.getName());
            if (value != null && !value.isEmpty()) {
                parametersCollector.put(param, value);
            }
        }
    }

    /**
     * Both Azure link types share one parameter set. Any other type throws IllegalStateException,
     * which the DDL handlers turn into a 500.
     */
    private static Parameter[] getRequiredParametersForSelectedType(Link.LinkType type) {
        switch (type) {
            case CB_REMOTE:
                return CouchbaseRemote.REQUIRED_PARAMETERS;
            case S3:
                return AwsS3.REQUIRED_PARAMETERS;
            case AZURE_BLOB:
            case AZURE_DATA_LAKE:
                return Azure.REQUIRED_PARAMETERS;
            case GCS:
                return GCS.REQUIRED_PARAMETERS;
            default:
                throw new IllegalStateException("NYI: " + type);
        }
    }

    /**
     * Must list the same types as getRequiredParametersForSelectedType, since createOrAlter and
     * createLinkWithClause call both for one type.
     */
    private static Parameter[] getOptionalParametersForSelectedType(Link.LinkType type) {
        switch (type) {
            case CB_REMOTE:
                return CouchbaseRemote.OPTIONAL_PARAMETERS;
            case S3:
                return AwsS3.OPTIONAL_PARAMETERS;
            case AZURE_BLOB:
            case AZURE_DATA_LAKE:
                return Azure.OPTIONAL_PARAMETERS;
            case GCS:
                return GCS.OPTIONAL_PARAMETERS;
            default:
                throw new IllegalStateException("NYI: " + type);
        }
    }

    /**
     * Builds the object with Jackson so the message is JSON-escaped, for example {"error":"Unknown
     * ..."}.
     */
    private static String getJsonErrorMessage(String message) {
        ObjectNode node = OBJECT_MAPPER.createObjectNode();
        node.put(ERROR_MESSAGE_FIELD_NAME, message);
        return node.toString();
    }

    /**
     * Logs at warn and writes a one-line JSON error body. It does not flush the writer.
     */
    private static void logAndReturnFailureResponse(IServletResponse response, String errorMessage,
            HttpResponseStatus httpResponseStatus) throws IOException {
        LOGGER.warn(errorMessage);
        HttpUtil.setContentType(response, "application/json", StandardCharsets.UTF_8);
        response.setStatus(httpResponseStatus);
        response.writer().println(getJsonErrorMessage(errorMessage));
    }

    /**
     * Passes both parameter sets for the type, so the WITH clause is built from the same names
     * that were collected.
     */
    private RecordConstructor createLinkWithClause(Link.LinkType linkType, Map<Parameter, String> parameters)
            throws CompilationException {
        return LinkUtils.createLinkWithClause(parameters, getRequiredParametersForSelectedType(linkType),
                getOptionalParametersForSelectedType(linkType), sqlppCompilationProvider);
    }

    /**
     * tryLock never waits. Returning false means the 503 has already been written, and the caller
     * must not unlock because the lock was not taken.
     */
    private static boolean lockRebalance(ReentrantReadWriteLock rebalanceLock, IServletResponse response)
            throws IOException {
        if (!rebalanceLock.readLock().tryLock()) {
            logAndReturnFailureResponse(response,
                    ErrorCode.OPERATION_CANNOT_BE_PERFORMED_DURING_REBALANCE.errorMessage(),
                    HttpResponseStatus.SERVICE_UNAVAILABLE);
            return false;
        }
        return true;
    }

    /**
     * CANNOT_OPERATE_ON_ACTIVE_LINK and LINK_HAS_DATASETS become 409 and INCONSISTENT_LINK_STATE
     * becomes 500. Every other code, including the validation errors, becomes 400.
     */
    private HttpResponseStatus determineStatus(IFormattedException ex) {
        if (ex.matchesAny(CANNOT_OPERATE_ON_ACTIVE_LINK, LINK_HAS_DATASETS)) {
            return HttpResponseStatus.CONFLICT;
        } else if (ex.matches(INCONSISTENT_LINK_STATE)) {
            return HttpResponseStatus.INTERNAL_SERVER_ERROR;
        } else {
            return HttpResponseStatus.BAD_REQUEST;
        }
    }

    /**
     * Streams the precomputed sorted region ids as a JSON array of strings, without touching
     * metadata or taking locks.
     */
    private void handleAwsRegionRequest(IServletResponse response) throws Exception {
        HttpUtil.setContentType(response, "application/json");
        try (JsonGenerator generator = OBJECT_MAPPER.getFactory().createGenerator(response.writer())) {
            generator.writeStartArray();
            for (Region region : sortedRegions) {
                generator.writeString(region.id());
            }
            generator.writeEndArray();
        }
        response.setStatus(HttpResponseStatus.OK);
        response.writer().flush();
    }

    /**
     * Relays one read request to the remote cluster of a Couchbase-remote link. After the prefix
     * is stripped, the first two segments name the dataverse and link and the rest is the remote
     * URI. The dataverse and link are checked under a dataverse read lock, the path is limited by
     * isValidProxyPath, and the remote status, headers and body are copied into this response.
     */
    private void handleRemoteLinkProxy(IServletRequest request, IServletResponse response) throws Exception {
        String uri = request.getHttpRequest().uri();
        String remoteUri = uri.substring(PROXY_PREFIX.length());
        IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
        MetadataProvider metadataProvider = MetadataProvider.create(appCtx, MetadataBuiltinEntities.DEFAULT_DATAVERSE);
        MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        metadataProvider.setMetadataTxnContext(mdTxnCtx);
        try {
            String[] uriSegments = StringUtils.split(remoteUri, '/');
            // Needs a dataverse, a link and at least one remote segment. For example
            // "/Default/myLink" alone is MALFORMED_LINK_PROXY_REQUEST.
            if (uriSegments.length < 3) {
                throw LinkValidationException.of(ErrorCode.MALFORMED_LINK_PROXY_REQUEST, HttpUtil.trimQuery(uri));
            }
            DataverseName dataverseName = DataverseName.createFromCanonicalForm(decodeUriSegment(uriSegments[0]));
            String linkName = decodeUriSegment(uriSegments[1]);
            // Rejoins the remaining segments with '/'. Because split dropped empty tokens, doubled
            // slashes in the remote part collapse into one.
            remoteUri = StringUtils.join(uriSegments, '/', 2, uriSegments.length);
            lockManager.acquireDataverseReadLock(metadataProvider.getLocks(), dataverseName);
            Dataverse dataverse = MetadataManager.INSTANCE.getDataverse(mdTxnCtx, dataverseName);
            if (dataverse == null) {
                throw LinkValidationException.of(UNKNOWN_DATAVERSE, dataverseName);
            }
            metadataProvider.setDefaultDataverse(dataverse);
            Link link = CBMetadataUtil.getLink(metadataProvider.getMetadataTxnContext(), dataverseName, linkName);
            if (link == null) {
                throw LinkValidationException.of(ErrorCode.LINK_DOES_NOT_EXIST, linkName);
            }
            // Only CB_REMOTE links have a remote cluster to relay to. Any other existing type gets
            // CANNOT_PROXY_LINK_TYPE.
            if (link.getType() != Link.LinkType.CB_REMOTE) {
                throw LinkValidationException.of(ErrorCode.CANNOT_PROXY_LINK_TYPE, link.getType().getPublicId());
            }
            URIBuilder uriBuilder = new URIBuilder(remoteUri);
            String remotePath = uriBuilder.getPath();
            if (!isValidProxyPath(remotePath)) {
                // limit access: only bucket and scope listing paths are proxied
                response.setStatus(HttpResponseStatus.FORBIDDEN);
                return;
            }
            ICbRemoteLinkReference linkRef = (ICbRemoteLinkReference) CBMetadataUtil.getLinkReference(link, appCtx);
            // The callback copies the remote status with its reason phrase, every header, and the
            // entity bytes straight to this response's output stream.
            appCtx.getNsServerHelper().executeRemoteClusterRequest(linkRef, remotePath, uriBuilder.getQueryParams(),
                    remoteResult -> {
                        CloseableHttpResponse remoteResponse = (CloseableHttpResponse) remoteResult;
                        response.setStatus(HttpResponseStatus.valueOf(remoteResponse.getStatusLine().getStatusCode(),
                                remoteResponse.getStatusLine().getReasonPhrase()));
                        for (Header header : remoteResponse.getAllHeaders()) {
                            response.setHeader(header.getName(), header.getValue());
                        }
                        remoteResponse.getEntity().writeTo(response.outputStream());
                        return null;
                    });
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
        } catch (AlgebricksException ex) {
            MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            LOGGER.debug("exception processing link request", ex);
            sendError(response, determineStatus(ex), AnalyticsError.of(ex));
        } catch (DecoderException ex) {
            LOGGER.debug("exception processing link request", ex);
            throw LinkValidationException.of(ErrorCode.MALFORMED_LINK_PROXY_REQUEST, HttpUtil.trimQuery(uri));
        } catch (Exception ex) {
            MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            // A missing remote endpoint becomes a bare 404 and an unauthorized remote user becomes
            // 401 with the error. Anything else is logged and becomes a 500.
            if (IFormattedException.matches(ex, ErrorCode.LINK_ENDPOINT_NOT_FOUND)) {
                sendError(response, HttpResponseStatus.NOT_FOUND);
                return;
            } else if (IFormattedException.matches(ex, ErrorCode.LINK_UNAUTHORIZED_USER)) {
                sendError(response, HttpResponseStatus.UNAUTHORIZED, (IFormattedException) ex);
                return;
            } else { // unknown failure
                LOGGER.warn("unexpected exception processing link request", ex);
                sendError(response, HttpResponseStatus.INTERNAL_SERVER_ERROR, HyracksDataException.create(ex));
            }
        } finally {
            metadataProvider.getLocks().unlock();
        }
    }

    /**
     * Takes the segment as ASCII bytes, percent-decodes them with URLCodec (which also turns '+'
     * into a space), and reads the result as UTF-8. For example "my%20link" gives "my link", and a
     * bad escape such as "%zz" throws DecoderException.
     */
    private static String decodeUriSegment(String uriSegment) throws DecoderException {
        return new String(URL_CODEC.decode(uriSegment.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);
    }

    /**
     * Accepts the bucket listing or one bucket's scope listing. For example
     * "/pools/default/buckets" leaves an empty rest, so it is true;
     * "/pools/default/buckets/travel/scopes" splits to ["travel","scopes"], so it is true; and
     * "/pools/default/buckets/travel" has one token, so it is false.
     */
    private static boolean isValidProxyPath(String remotePath) {
        if (!remotePath.startsWith("/pools/default/buckets")) {
            return false;
        }
        // supports /pools/default/buckets
        // supports /pools/default/buckets/foo/scopes
        // does not support /pools/default/buckets/foo/scopes[/...]
        String restOfPath = remotePath.substring("/pools/default/buckets".length());
        if (restOfPath.isEmpty()) {
            return true;
        }
        // Empty tokens are dropped, so a trailing slash such as ".../travel/scopes/" still yields
        // two tokens.
        String[] splits = StringUtils.split(restOfPath, '/');
        if (splits.length != 2) {
            return false;
        }
        return splits[1].equals("scopes");
    }
}
