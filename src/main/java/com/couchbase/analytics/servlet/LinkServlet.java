/*
 * Serves the analytics link REST API. handle answers 503 unless the cluster is ACTIVE, then
 * dispatches by HTTP verb: GET lists AWS region ids, forwards bucket and scope listings to the
 * remote cluster of a CB_REMOTE link, or queries links; POST, PUT and DELETE create, alter and
 * drop a link while holding the rebalance and connection read locks. Each handler that touches
 * metadata opens its own metadata transaction, resolves scope and link name from the path or
 * request parameters, taking a dataverse read lock when a scope is named, aborts the transaction
 * in every catch branch and releases its metadata locks in a finally block.
 */
package com.couchbase.analytics.servlet;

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

import org.apache.asterix.algebra.base.ILangExtension.Language;
import org.apache.asterix.algebra.extension.ExtensionStatement;
import org.apache.asterix.app.cc.CCExtensionManager;
import org.apache.asterix.common.api.IClusterManagementWork;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.exceptions.NoOpWarningCollector;
import org.apache.asterix.common.metadata.DataverseName;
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
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.hyracks.util.JSONUtil;
import org.apache.hyracks.util.ThrowingAction;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.regions.Region;

/**
 * Handles the following types of requests: get details of a link (GET), get list of links (GET),
 * create a link (POST), alter a link (PUT) and drop a link (DELETE).
 * It also lists the known AWS regions and proxies selected requests to the remote cluster of a
 * cb_remote link.
 *
 *
 * <li>Create a link request has to specify the link type.
 * See {@link Link.LinkType} for more.
 *
 * <li>While fetching details of a link, servlet uses link name (and optionally dataverse name).
 * One can pass link type as well, to filter the links by type.
 *
 * <li>Alter link request is for modifying link connectivity details.
 * Similar to the create link request, there are required parameters depending on the link type.
 *
 * <li>To drop a link, servlet requires a dataverse name and a link name.
 *
 */

public class LinkServlet extends AbstractServlet {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Key of the single field in the JSON error body built by getJsonErrorMessage, so a message m
     * becomes {"error":"m"}.
     */
    private static final String ERROR_MESSAGE_FIELD_NAME = "error";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Proxy marker as it appears in the servlet-local path; get sends any local path that starts
     * with this marker plus a slash to handleRemoteLinkProxy.
     */
    private static final String PROXY_PREFIX_ONLY = "/%5Ep";
    /**
     * The same marker with the servlet mount path in front; handleRemoteLinkProxy strips exactly
     * this many characters from the full request URI, so proxying relies on the request URI
     * beginning with this string.
     */
    private static final String PROXY_PREFIX = "/analytics/link" + PROXY_PREFIX_ONLY;
    /**
     * Shared codec used by decodeUriSegment to undo percent-encoding of scope and link names taken
     * from the path.
     */
    private static final URLCodec URL_CODEC = new URLCodec();
    /**
     * Narrowed in the constructor to the analytics context, whose rebalance lock, connection lock
     * and remote-cluster helper the handlers below use.
     */
    private final AnalyticsCcApplicationContext appCtx;
    /**
     * Copy of the SDK region list, sorted once by id in the static block below so the region
     * endpoint returns the ids in a stable alphabetical order on every call.
     */
    private static final List<Region> sortedRegions = new ArrayList<>(Region.regions());

    static {
        sortedRegions.sort(Comparator.comparing(Region::id));
    }

    /**
     * The context is cast eagerly, so passing any other ICcApplicationContext implementation fails
     * here with ClassCastException rather than at request time.
     */
    public LinkServlet(ConcurrentMap<String, Object> ctx, ICcApplicationContext appCtx, String... paths) {
        super(ctx, paths);
        this.appCtx = (AnalyticsCcApplicationContext) appCtx;
    }

    /**
     * Gate for every verb: when the cluster is not ACTIVE the request gets 503 and never reaches
     * get, post, put or delete; an IOException while writing that error is only logged, since no
     * other response can be sent.
     */
    @Override
    public void handle(IServletRequest request, IServletResponse response) {
        IClusterManagementWork.ClusterState state = appCtx.getClusterStateManager().getState();
        if (state != IClusterManagementWork.ClusterState.ACTIVE) {
            LOGGER.info("returning 503 on cluster state {}", state);
            try {
                sendError(response, HttpResponseStatus.SERVICE_UNAVAILABLE, "cluster state is not ACTIVE");
            } catch (IOException e) {
                LOGGER.info("ignoring unexpected exception preparing 503", e);
            }
        } else {
            super.handle(request, response);
        }
    }

    /**
     * Routes on the servlet-local path: the exact region path lists regions, the proxy marker
     * forwards to a remote cluster, and anything else is read as at most two segments, scope then
     * link. For example "/Default/myLink" asks for one link, "/" for all links, and "/a/b/c" gets
     * 404.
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
                // StringUtils.split drops empty tokens, so "", "/" and "//" all give zero segments
                // and repeated slashes collapse.
                String[] segments = StringUtils.split(path, '/');
                if (segments.length <= 2) {
                    getLinks(request, response, segments);
                } else {
                    sendError(response, HttpResponseStatus.NOT_FOUND);
                }
            }
        } catch (HyracksDataException ex) {
            // A HyracksDataException escaping the chosen branch is reported with the status from
            // determineStatus and the plain message of the formatted error.
            sendError(response, determineStatus(ex), AnalyticsError.of(ex).getMessage());
        }
    }

    /**
     * POST creates and PUT alters; both share createOrAlter, whose boolean picks the common
     * required parameter set, how the link type is found and which statement is built.
     */
    @Override
    protected void post(IServletRequest request, IServletResponse response) throws Exception {
        handleDdlRequest(response, () -> createOrAlter(request, response, true));
    }

    @Override
    protected void put(IServletRequest request, IServletResponse response) throws Exception {
        handleDdlRequest(response, () -> createOrAlter(request, response, false));
    }

    /**
     * DELETE drops a link under the same rebalance and connection locking as create and alter.
     */
    @Override
    protected void delete(IServletRequest request, IServletResponse response) throws Exception {
        handleDdlRequest(response, () -> drop(request, response));
    }

    /**
     * Runs a DDL action while holding the rebalance read lock and then the connection read lock,
     * releasing them in reverse order in nested finally blocks. The rebalance lock is only tried,
     * never waited for, while the connection read lock is taken with a blocking lock, so a DDL
     * waits for any thread holding its write lock.
     */
    private void handleDdlRequest(IServletResponse response, ThrowingAction ddlAction) throws Exception {
        ReentrantReadWriteLock rebalanceLock = appCtx.getRebalanceLock();
        // On false lockRebalance has already written the 503 body and holds no lock, so returning
        // before the try keeps the outer finally from unlocking a lock this thread never acquired.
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

    /**
     * Builds and runs a create statement (create true) or an alter statement from request
     * parameters inside one metadata transaction. Parameters are gathered into one map in three
     * passes: the common required set for the operation, then the required and optional sets for
     * the link type; a missing or empty required value stops the request with REQUIRED_LINK_PARAM
     * before any statement runs. AlgebricksException and HyracksDataException abort and map to a
     * status through determineStatus; any other exception aborts with 500.
     */
    private void createOrAlter(IServletRequest request, IServletResponse response, boolean create) throws Exception {
        IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
        MetadataProvider metadataProvider = MetadataProvider.create(appCtx, MetadataBuiltinEntities.DEFAULT_DATAVERSE);
        MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        metadataProvider.setMetadataTxnContext(mdTxnCtx);
        // Path segments, e.g. "/Default/myLink" gives scope Default and link myLink; resolveLink
        // may take them from request parameters instead.
        String[] segments = StringUtils.split(localPath(request), '/');

        try {
            Map<CbMetadataConstants.Parameter, String> parameters = new HashMap<>();
            Map<String, String> requestParameters = request.getParameters();

            collectRequiredParameters(requestParameters,
                    create ? LinkUtils.KEY_CREATE_LINK_REQUIRED_PARAMETERS : LinkUtils.KEY_ALTER_LINK_REQUIRED_PARAMETERS,
                    parameters);
            LinkFullyQualifiedName linkName =
                    resolveLink(mdTxnCtx, lockManager, metadataProvider, segments, requestParameters);
            // Both parts must be known here; a bare "/Default" path, or a dataverse parameter
            // without a link name, is reported as malformed together with the request URI minus
            // its query string.
            if (linkName.getDataverse() == null || linkName.getLink() == null) {
                throw LinkValidationException.of(ErrorCode.MALFORMED_LINK_REQUEST,
                        HttpUtil.trimQuery(request.getHttpRequest().uri()));
            }
            Link.LinkType linkType;
            if (create) {
                // The type id is read from the collected map, not the raw request; an id that
                // findByPublicId does not recognize fails with INVALID_LINK_TYPE.
                String linkTypeId = parameters.get(LinkUtils.KEY_LINK_TYPE);
                linkType = Link.LinkType.findByPublicId(linkTypeId);
                if (linkType == null) {
                    throw LinkValidationException.of(ErrorCode.INVALID_LINK_TYPE, linkTypeId);
                }
            } else {
                // For alter the stored link fixes the type; a type id in the request is optional
                // and only checked for agreement, so passing a different valid type fails with
                // CANNOT_ALTER_LINK_TYPE and never converts the link.
                Link link = CBMetadataUtil.getLink(metadataProvider.getMetadataTxnContext(), linkName);
                if (link == null) {
                    throw LinkValidationException.of(ErrorCode.LINK_DOES_NOT_EXIST, linkName);
                }
                linkType = link.getType();
                String linkTypeId = requestParameters.get(LinkUtils.KEY_LINK_TYPE.getName());
                if (linkTypeId != null) {
                    Link.LinkType passedLinkType = Link.LinkType.findByPublicId(linkTypeId);
                    if (passedLinkType == null) {
                        throw LinkValidationException.of(ErrorCode.INVALID_LINK_TYPE, linkTypeId);
                    }
                    if (!passedLinkType.equals(linkType)) {
                        throw LinkValidationException.of(ErrorCode.CANNOT_ALTER_LINK_TYPE, linkType.getPublicId(),
                                linkTypeId);
                    }
                }
            }

            // Type-specific parameters go into the same map; optional ones that are absent or
            // empty are skipped, so the WITH clause carries only values the caller supplied.
            CbMetadataConstants.Parameter[] requiredParameters = getRequiredParametersForSelectedType(linkType);
            collectRequiredParameters(requestParameters, requiredParameters, parameters);
            CbMetadataConstants.Parameter[] optionalParameters = getOptionalParametersForSelectedType(linkType);
            collectOptionalParameters(requestParameters, optionalParameters, parameters);
            RecordConstructor withClause = createLinkWithClause(linkType, parameters);
            ExtensionStatement statement = create
                    ? new CreateLinkStatement(linkName.getDataverse(), linkName.getLink(), linkType, withClause, false)
                    : new AlterLinkStatement(linkName.getDataverse(), linkName.getLink(), withClause);
            // Validation runs before doHandle, and the commit only after doHandle returns; the 200
            // response carries no body.
            CBStatementExecutor.validateExtensionStatement(statement, null);
            ((LinkDdlStatement) statement).doHandle(appCtx, metadataProvider, AuthUtil.getUser(request),
                    NoOpWarningCollector.INSTANCE);
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            response.setStatus(HttpResponseStatus.OK);
            response.writer().flush();
        } catch (AlgebricksException | HyracksDataException ex) {
            MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            LOGGER.debug("exception processing link request", ex);
            sendError(response, determineStatus(ex),
                    AnalyticsError.of(LinkUtils.isCliRequest(request) ? LinkUtils.fixupCliParameterNames(ex) : ex)
                            .toString());
        } catch (Exception ex) {
            MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            LOGGER.warn("unexpected exception processing link request", ex);
            sendError(response, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        } finally {
            // Releases the dataverse read lock resolveLink may have added to the provider's lock
            // list; reached after success and after each caught failure.
            metadataProvider.getLocks().unlock();
        }
    }

    /**
     * Takes scope and link name from either the dataverse request parameter or the path, never
     * both: a parameter plus any path segment fails with
     * CANNOT_MIX_DATAVERSE_NAME_AND_EMBEDDED_SCOPE_NAME, and with neither both parts are null.
     * When a scope is named, its read lock is added to the provider's locks, which the caller must
     * unlock, an unknown dataverse fails with UNKNOWN_DATAVERSE, and the found dataverse becomes
     * the provider's default. Either part of the result may be null.
     */
    private LinkFullyQualifiedName resolveLink(MetadataTransactionContext mdTxnCtx,
            IMetadataLockManager lockManager, MetadataProvider metadataProvider, String[] localPathSegments,
            Map<String, String> requestParameters) throws AlgebricksException {
        DataverseName dataverseName;
        String linkName;
        String dataverseProperty = requestParameters.get(CbMetadataConstants.KEY_DATAVERSE.getName());
        if (dataverseProperty != null) {
            // dataverse passed as a request parameter: a single-part name, taken without URL decoding
            if (localPathSegments.length > 0) {
                throw LinkValidationException.of(ErrorCode.CANNOT_MIX_DATAVERSE_NAME_AND_EMBEDDED_SCOPE_NAME);
            }
            dataverseName = DataverseName.createSinglePartName(dataverseProperty);
            linkName = requestParameters.get(LinkUtils.KEY_LINK_NAME.getName());
        } else if (localPathSegments.length > 0) {
            // no dataverse parameter, use the path to get dataverse and link
            dataverseName = DataverseName.createFromCanonicalForm(decodeUriSegment(localPathSegments[0]));
            // Path segments are percent-decoded, e.g. "my%20link" becomes "my link"; a single
            // segment leaves the link name null.
            linkName = localPathSegments.length > 1 ? decodeUriSegment(localPathSegments[1]) : null;
        } else {
            dataverseName = null;
            linkName = null;
        }
        if (dataverseName != null) {
            // The lock is taken before the lookup, so the lookup and the work the caller does
            // afterwards both run while it is held.
            lockManager.acquireDataverseReadLock(metadataProvider.getLocks(), dataverseName);
            Dataverse dataverse = MetadataManager.INSTANCE.getDataverse(mdTxnCtx, dataverseName);
            if (dataverse == null) {
                throw LinkValidationException.of(org.apache.asterix.common.exceptions.ErrorCode.UNKNOWN_DATAVERSE,
                        dataverseName);
            }
            metadataProvider.setDefaultDataverse(dataverse);
        }
        return new LinkFullyQualifiedName(dataverseName, linkName);
    }

    /**
     * Drops the link named by path or parameters inside one metadata transaction, after checking
     * the name is complete and the link exists. An absent link gives LINK_DOES_NOT_EXIST, which
     * determineStatus maps to 400; AlgebricksException codes for an active link or one with
     * datasets map to 409.
     */
    private void drop(IServletRequest request, IServletResponse response) throws Exception {
        IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
        MetadataProvider metadataProvider = MetadataProvider.create(appCtx, MetadataBuiltinEntities.DEFAULT_DATAVERSE);
        MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        metadataProvider.setMetadataTxnContext(mdTxnCtx);
        String[] segments = StringUtils.split(localPath(request), '/');

        try {
            Map<CbMetadataConstants.Parameter, String> parameters = new HashMap<>();
            Map<String, String> requestParams = request.getParameters();
            // The drop required parameters are checked first, so a request missing one fails
            // before any scope is resolved or locked.
            collectRequiredParameters(requestParams, LinkUtils.KEY_DROP_LINK_REQUIRED_PARAMETERS, parameters);
            LinkFullyQualifiedName linkName =
                    resolveLink(mdTxnCtx, lockManager, metadataProvider, segments, requestParams);
            if (linkName.getDataverse() == null || linkName.getLink() == null) {
                throw LinkValidationException.of(ErrorCode.MALFORMED_LINK_REQUEST,
                        HttpUtil.trimQuery(request.getHttpRequest().uri()));
            }
            Link link = CBMetadataUtil.getLink(metadataProvider.getMetadataTxnContext(), linkName);
            if (link == null) {
                throw LinkValidationException.of(ErrorCode.LINK_DOES_NOT_EXIST, linkName);
            }
            DropLinkStatement linkStatement = new DropLinkStatement(linkName.getDataverse(), linkName.getLink(), false);
            linkStatement.doHandle(appCtx, metadataProvider, AuthUtil.getUser(request), NoOpWarningCollector.INSTANCE);
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            response.setStatus(HttpResponseStatus.OK);
            response.writer().flush();
        } catch (AlgebricksException ex) {
            MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            sendError(response, determineStatus(ex),
                    AnalyticsError.of(LinkUtils.isCliRequest(request) ? LinkUtils.fixupCliParameterNames(ex) : ex)
                            .toString());
        } catch (Exception ex) {
            MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            LOGGER.warn("exception processing link request", ex);
            sendError(response, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        } finally {
            metadataProvider.getLocks().unlock();
        }
    }

    /**
     * Lists links as a JSON array, passing whichever of scope, link name and type are known to
     * queryLinks and null for the rest; zero, one or two path segments widen or narrow the listing
     * accordingly.
     */
    private void getLinks(IServletRequest request, IServletResponse response, String[] segments) throws Exception {
        IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
        MetadataProvider metadataProvider = MetadataProvider.create(appCtx, MetadataBuiltinEntities.DEFAULT_DATAVERSE);
        MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        metadataProvider.setMetadataTxnContext(mdTxnCtx);
        try {
            LinkFullyQualifiedName linkName =
                    resolveLink(mdTxnCtx, lockManager, metadataProvider, segments, request.getParameters());
            String linkTypeId = request.getParameter(LinkUtils.KEY_LINK_TYPE.getName());
            Link.LinkType linkType;
            if (linkTypeId != null) {
                linkType = Link.LinkType.findByPublicId(linkTypeId);
                if (linkType == null) {
                    // This path returns without throwing, so the transaction is aborted here and a
                    // 400 JSON error written directly; the finally still releases the dataverse
                    // lock.
                    MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
                    String errorMessage = String.format("Unknown '%s': %s", LinkUtils.KEY_LINK_TYPE, linkTypeId);
                    logAndReturnFailureResponse(response, errorMessage, HttpResponseStatus.BAD_REQUEST);
                    return;
                }
            } else {
                linkType = null;
            }
            ArrayNode links = LinkUtils.queryLinks(appCtx, linkName.getDataverse(), linkName.getLink(), linkType);
            HttpUtil.setContentType(response, HttpUtil.ContentType.APPLICATION_JSON, request);
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            response.setStatus(HttpResponseStatus.OK);
            JSONUtil.writeNode(response.writer(), links);
            response.writer().flush();
        } catch (AlgebricksException | HyracksDataException ex) {
            MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            LOGGER.debug("exception processing link request", ex);
            sendError(response, determineStatus(ex),
                    AnalyticsError.of(LinkUtils.isCliRequest(request) ? LinkUtils.fixupCliParameterNames(ex) : ex)
                            .toString());
        } catch (Exception ex) {
            MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            LOGGER.warn("unexpected exception processing link request", ex);
            sendError(response, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        } finally {
            metadataProvider.getLocks().unlock();
        }
    }

    /**
     * Copies each listed parameter from the request into the collector, keyed by its Parameter
     * constant. The first one, in array order, that is absent or empty stops the loop with
     * REQUIRED_LINK_PARAM naming it, leaving earlier ones already stored; a parameter listed in
     * two passes is overwritten with the same value.
     */
    private static void collectRequiredParameters(Map<String, String> requestParameters,
            CbMetadataConstants.Parameter[] parameters, Map<CbMetadataConstants.Parameter, String> parametersCollector)
            throws LinkValidationException {
        for (CbMetadataConstants.Parameter param : parameters) {
            String value = requestParameters.get(param.getName());
            if (value == null || value.isEmpty()) {
                throw LinkValidationException.of(ErrorCode.REQUIRED_LINK_PARAM, param.getName());
            }
            parametersCollector.put(param, value);
        }
    }

    /**
     * Same lookup as the required form, but absent or empty values are skipped, so an empty string
     * never enters the map or replaces a value stored by an earlier pass.
     */
    private static void collectOptionalParameters(Map<String, String> requestParameters,
            CbMetadataConstants.Parameter[] parameters, Map<CbMetadataConstants.Parameter, String> parametersCollector) {
        for (CbMetadataConstants.Parameter param : parameters) {
            String value = requestParameters.get(param.getName());
            if (value != null && !value.isEmpty()) {
                parametersCollector.put(param, value);
            }
        }
    }

    /**
     * Maps the link type to its required parameter set; only CB_REMOTE, S3 and AZURE_BLOB are
     * handled, and any other type throws IllegalStateException, which createOrAlter reports as
     * 500.
     */
    private static CbMetadataConstants.Parameter[] getRequiredParametersForSelectedType(Link.LinkType type) {
        switch (type) {
            case CB_REMOTE:
                return CbMetadataConstants.CouchbaseRemote.REQUIRED_PARAMETERS;
            case S3:
                return CbMetadataConstants.AwsS3.REQUIRED_PARAMETERS;
            case AZURE_BLOB:
                return CbMetadataConstants.Azure.REQUIRED_PARAMETERS;
            default:
                throw new IllegalStateException("NYI: " + type);
        }
    }

    /**
     * Optional counterpart of the method above, with the same three cases and the same exception
     * for any other type.
     */
    private static CbMetadataConstants.Parameter[] getOptionalParametersForSelectedType(Link.LinkType type) {
        switch (type) {
            case CB_REMOTE:
                return CbMetadataConstants.CouchbaseRemote.OPTIONAL_PARAMETERS;
            case S3:
                return CbMetadataConstants.AwsS3.OPTIONAL_PARAMETERS;
            case AZURE_BLOB:
                return CbMetadataConstants.Azure.OPTIONAL_PARAMETERS;
            default:
                throw new IllegalStateException("NYI: " + type);
        }
    }

    /**
     * Builds the object with Jackson, so the message is escaped as a JSON string value under the
     * "error" key.
     */
    private static String getJsonErrorMessage(String message) {
        ObjectNode node = OBJECT_MAPPER.createObjectNode();
        node.put(ERROR_MESSAGE_FIELD_NAME, message);
        return node.toString();
    }

    /**
     * Logs the message at warn level and writes it as a UTF-8 JSON error body with the given
     * status; used for the rebalance rejection and for an unknown type filter in getLinks.
     */
    private static void logAndReturnFailureResponse(IServletResponse response, String errorMessage,
            HttpResponseStatus httpResponseStatus) throws IOException {
        LOGGER.warn(errorMessage);
        HttpUtil.setContentType(response, HttpUtil.ContentType.APPLICATION_JSON, StandardCharsets.UTF_8);
        response.setStatus(httpResponseStatus);
        response.writer().println(getJsonErrorMessage(errorMessage));
    }

    /**
     * Turns the collected parameters into the WITH record of the DDL statement, passing the
     * required and optional sets for the type and the SQL++ compilation provider from the
     * extension manager.
     */
    private RecordConstructor createLinkWithClause(Link.LinkType linkType,
            Map<CbMetadataConstants.Parameter, String> parameters) throws CompilationException {
        return LinkUtils.createLinkWithClause(parameters, getRequiredParametersForSelectedType(linkType),
                getOptionalParametersForSelectedType(linkType),
                ((CCExtensionManager) appCtx.getExtensionManager()).getCompilationProvider(Language.SQLPP));
    }

    /**
     * Tries the rebalance read lock without waiting; tryLock fails while another thread holds the
     * write lock, and then a 503 JSON error is written and false returned. On true the caller owns
     * one read hold and must unlock it.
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
     * Active-link and link-has-datasets errors give 409, an inconsistent link state gives 500, and
     * every other formatted error, such as a missing parameter or unknown link, gives 400.
     */
    private HttpResponseStatus determineStatus(IFormattedException ex) {
        if (ex.matchesAny(ErrorCode.CANNOT_OPERATE_ON_ACTIVE_LINK, ErrorCode.LINK_HAS_DATASETS)) {
            return HttpResponseStatus.CONFLICT;
        } else if (ex.matches(ErrorCode.INCONSISTENT_LINK_STATE)) {
            return HttpResponseStatus.INTERNAL_SERVER_ERROR;
        }
        return HttpResponseStatus.BAD_REQUEST;
    }

    /**
     * Writes the pre-sorted region ids as a JSON array of strings; closing the generator in
     * try-with-resources finishes the array before the status is set and the writer flushed.
     */
    private void handleAwsRegionRequest(IServletResponse response) throws Exception {
        HttpUtil.setContentType(response, HttpUtil.ContentType.APPLICATION_JSON);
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
     * Forwards a request to the remote cluster of a CB_REMOTE link. The URI after PROXY_PREFIX
     * must hold at least three segments, scope, link and remote path, or the reply is 400; the
     * scope is locked and looked up, the link must exist and be CB_REMOTE, and the remote path
     * must pass isValidProxyPath or the reply is a bare 403. The remote status, headers and body
     * are then copied into this response.
     */
    private void handleRemoteLinkProxy(IServletRequest request, IServletResponse response) throws Exception {
        String uri = request.getHttpRequest().uri();
        // The raw URI is used, query string included, so the query travels in remoteUri and is
        // parsed later by URIBuilder.
        String remoteUri = uri.substring(PROXY_PREFIX.length());
        IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
        MetadataProvider metadataProvider = MetadataProvider.create(appCtx, MetadataBuiltinEntities.DEFAULT_DATAVERSE);
        MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        metadataProvider.setMetadataTxnContext(mdTxnCtx);
        try {
            String[] uriSegments = StringUtils.split(remoteUri, '/');
            if (uriSegments.length < 3) {
                throw new IllegalArgumentException(
                        "required " + PROXY_PREFIX + "/<scope name>/<link name>/<remote uri>, but was " + uri);
            }
            DataverseName dataverseName = DataverseName.createFromCanonicalForm(decodeUriSegment(uriSegments[0]));
            String linkName = decodeUriSegment(uriSegments[1]);
            // Everything after the scope and link segments, rejoined with '/'; because split
            // dropped empty tokens, doubled slashes in the remote part are collapsed.
            remoteUri = StringUtils.join(uriSegments, '/', 2, uriSegments.length);
            lockManager.acquireDataverseReadLock(metadataProvider.getLocks(), dataverseName);
            Dataverse dataverse = MetadataManager.INSTANCE.getDataverse(mdTxnCtx, dataverseName);
            if (dataverse == null) {
                throw LinkValidationException.of(org.apache.asterix.common.exceptions.ErrorCode.UNKNOWN_DATAVERSE,
                        dataverseName);
            }
            metadataProvider.setDefaultDataverse(dataverse);
            Link link = CBMetadataUtil.getLink(metadataProvider.getMetadataTxnContext(), dataverseName, linkName);
            if (link == null) {
                throw LinkValidationException.of(ErrorCode.LINK_DOES_NOT_EXIST, linkName);
            }
            // Any other link type is rejected with CANNOT_PROXY_LINK_TYPE, which determineStatus
            // maps to 400.
            if (link.getType() != Link.LinkType.CB_REMOTE) {
                throw LinkValidationException.of(ErrorCode.CANNOT_PROXY_LINK_TYPE, link.getType().getPublicId());
            }
            // URIBuilder separates path and query; only the path is checked against the
            // allow-list, and the parsed query parameters are forwarded unchanged.
            URIBuilder uriBuilder = new URIBuilder(remoteUri);
            String remotePath = uriBuilder.getPath();
            if (!isValidProxyPath(remotePath)) {
                response.setStatus(HttpResponseStatus.FORBIDDEN);
                return;
            }
            ICbRemoteLinkReference linkRef =
                    (ICbRemoteLinkReference) CBMetadataUtil.getLinkReference(link, appCtx);
            // The callback copies the remote status code and reason phrase, each remote header and
            // the entity bytes into this response; its null return value is not used here.
            appCtx.getNsServerHelper().executeRemoteClusterRequest(linkRef, remotePath,
                    uriBuilder.getQueryParams(), remote -> {
                        CloseableHttpResponse remoteResponse = (CloseableHttpResponse) remote;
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
            sendError(response, determineStatus(ex), AnalyticsError.of(ex).toString());
        } catch (IllegalArgumentException ex) {
            // Covers a proxy URI with too few segments and a segment decodeUriSegment cannot
            // decode, both answered with 400 and the exception message.
            MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            LOGGER.debug("exception processing link request", ex);
            sendError(response, HttpResponseStatus.BAD_REQUEST, ex.getMessage());
        } catch (Exception ex) {
            MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            // Remote endpoint-not-found and unauthorized-user errors become bare 404 and 401
            // replies; anything else is logged and returned as 500.
            if (IFormattedException.matches(ex, ErrorCode.LINK_ENDPOINT_NOT_FOUND)) {
                sendError(response, HttpResponseStatus.NOT_FOUND);
            } else if (IFormattedException.matches(ex, ErrorCode.LINK_UNAUTHORIZED_USER)) {
                sendError(response, HttpResponseStatus.UNAUTHORIZED);
            } else {
                LOGGER.warn("unexpected exception processing link request", ex);
                sendError(response, HttpResponseStatus.INTERNAL_SERVER_ERROR);
            }
        } finally {
            metadataProvider.getLocks().unlock();
        }
    }

    /**
     * Reads the segment as ASCII bytes, undoes percent-encoding with URLCodec, which also turns
     * '+' into a space, and reads the result as UTF-8, e.g. "caf%C3%A9" gives "café". A malformed
     * escape such as "%G1" becomes IllegalArgumentException.
     */
    private static String decodeUriSegment(String uriSegment) {
        try {
            return new String(URL_CODEC.decode(uriSegment.getBytes(StandardCharsets.US_ASCII)),
                    StandardCharsets.UTF_8);
        } catch (DecoderException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Allows only the bucket list itself or the scopes listing of one bucket.
     * "/pools/default/buckets" passes; "/pools/default/buckets/travel/scopes" splits its rest into
     * ["travel","scopes"] and passes; "/pools/default/buckets/travel" gives one token and
     * "/pools/default/buckets/" gives none, so both fail, as does "/pools/default/bucketsX".
     */
    private static boolean isValidProxyPath(String remotePath) {
        if (!remotePath.startsWith("/pools/default/buckets")) {
            return false;
        }
        String restOfPath = remotePath.substring("/pools/default/buckets".length());
        if (restOfPath.isEmpty()) {
            return true;
        }
        String[] splits = StringUtils.split(restOfPath, '/');
        if (splits.length != 2) {
            return false;
        }
        return splits[1].equals("scopes");
    }
}
