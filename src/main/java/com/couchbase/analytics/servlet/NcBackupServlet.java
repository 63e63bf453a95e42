/*
 * Serves backup and restore of analytics metadata over HTTP by turning each request into generated
 * statements and running them through the inherited query-service pipeline. setRequestParam
 * chooses the scope from the servlet path: global entities for /api/v1/backup, a bucket from the
 * "bucket" query parameter for /analytics/backup, or a bucket taken from a "<bucket>/backup" local
 * path. A GET builds a read-only backup statement, and a POST builds multi-statement restore text
 * from the JSON body. createRequestMessage tags the message as BACKUP or RESTORE using the same
 * method test, and BackupVersionPrinter adds the format version to every response header. CBAS
 * errors with backup or permission codes become 400, 403 or 401, and all other failures go to the
 * inherited handling.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.exceptions.AnalyticsError;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.util.AuthUtil;
import com.couchbase.analytics.util.BackupUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import org.apache.asterix.algebra.base.ILangExtension;
import org.apache.asterix.api.http.server.AbstractQueryApiServlet;
import org.apache.asterix.api.http.server.NCQueryServiceServlet;
import org.apache.asterix.api.http.server.QueryServiceRequestParameters;
import org.apache.asterix.api.http.server.QueryServiceServlet;
import org.apache.asterix.app.message.ExecuteStatementRequestMessage;
import org.apache.asterix.app.result.ResponsePrinter;
import org.apache.asterix.app.result.fields.ErrorsPrinter;
import org.apache.asterix.app.translator.RequestParameters;
import org.apache.asterix.common.api.IApplicationContext;
import org.apache.asterix.common.api.IRequestReference;
import org.apache.asterix.common.messaging.api.MessageFuture;
import org.apache.asterix.compiler.provider.ILangCompilationProvider;
import org.apache.asterix.om.base.IAObject;
import org.apache.asterix.translator.ExecutionPlans;
import org.apache.asterix.translator.IRequestParameters;
import org.apache.asterix.translator.IStatementExecutor;
import org.apache.asterix.translator.ResultProperties;
import org.apache.asterix.translator.SessionOutput;
import org.apache.commons.lang3.StringUtils;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.application.INCServiceContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IError;
import org.apache.hyracks.api.exceptions.IFormattedException;
import org.apache.hyracks.api.exceptions.Warning;
import org.apache.hyracks.api.result.IResultSet;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.hyracks.util.LogRedactionUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NcBackupServlet extends NCQueryServiceServlet {

    /**
     * One mapper shared by all requests; it is used only to parse restore bodies.
     */
    private static final ObjectMapper OM = new ObjectMapper();
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Written into each response header through BackupVersionPrinter in buildResponseHeaders.
     */
    public static final int VERSION_NUM = 2;
    private static final String BUCKET = "bucket";
    public static final String BACKUP = "backup";
    /**
     * Applied only to restore (POST) requests, which set it in setRequestParam.
     */
    private static final int MAX_WARNINGS = 20;

    public NcBackupServlet(ConcurrentMap<String, Object> ctx, String[] paths, IApplicationContext appCtx,
            ILangExtension.Language queryLanguage, ILangCompilationProvider compilationProvider,
            Function<IServletRequest, Map<String, String>> optionalParamProvider) {
        super(ctx, paths, appCtx, queryLanguage, compilationProvider, optionalParamProvider);
    }

    @Override
    protected void setRequestParam(IServletRequest request, QueryServiceRequestParameters param,
            Function<IServletRequest, Map<String, String>> optionalParamProvider,
            QueryServiceServlet.RequestExecutionState executionState) throws IOException, AlgebricksException {
        // This stays null when no provider is configured, and that null map is still passed on to
        // validateBucketParameter and the permission check.
        Map<String, String> optionalParams = null;
        if (optionalParamProvider != null) {
            optionalParams = optionalParamProvider.apply(request);
        }
        param.setOptionalParams(optionalParams);
        param.setHost(host(request));
        param.setSignature(false);
        // TODO: we don't honor timeouts in analytics
        param.setTimeout(Long.MAX_VALUE);
        String servletPath = servletPath(request);
        param.setPath(servletPath);
        String bucketInUrl;
        // A null bucket selects global entities, and this path runs no bucket existence or
        // permission check in this method.
        if ("/api/v1/backup".equals(servletPath)) {
            bucketInUrl = null;
        } else if ("/analytics/backup".equals(servletPath)) {
            bucketInUrl = request.getParameter(BUCKET);
            validateBucketParameter(optionalParams, bucketInUrl);
        } else {
            // StringUtils.split drops empty tokens, so a leading slash is ignored. For example,
            // "/my%20bucket/backup" gives ["my%20bucket", "backup"], which decodes to "my bucket".
            // "/b" or "/b/x/backup" gives one or three tokens and is rejected with an empty
            // BACKUP_ERROR message.
            String[] splits = StringUtils.split(localPath(request), '/');
            if (splits.length != 2 || !splits[1].equals(BACKUP)) {
                throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, "");
            }
            try {
                // URLDecoder throws IllegalArgumentException on malformed escapes such as "%zz",
                // and that exception is converted to BACKUP_ERROR with the raw segment in the
                // message.
                bucketInUrl = URLDecoder.decode(splits[0], StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ex) {
                throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR,
                        "invalid bucket name encoding " + splits[0]);
            }
            validateBucketParameter(optionalParams, bucketInUrl);
        }
        // A method other than GET or POST sets neither a statement nor a read-only flag here.
        HttpMethod httpMethod = request.getHttpRequest().method();
        if (httpMethod.equals(HttpMethod.GET)) {
            param.setReadOnly(true);
            if (bucketInUrl != null) {
                param.setStatement(BackupUtil.getBucketEntitiesBackupStatement(request, bucketInUrl));
            } else {
                param.setStatement(BackupUtil.getGlobalEntitiesBackupStatement());
            }
        } else if (httpMethod.equals(HttpMethod.POST)) {
            param.setReadOnly(false);
            // The restore text can hold many statements, so multi-statement mode is enabled and
            // warnings are capped at MAX_WARNINGS (20).
            param.setMaxWarnings((long) MAX_WARNINGS);
            param.setStatement(buildRestoreStatements(request, bucketInUrl));
            param.setMultiStatement(true);
        }
    }

    /**
     * Reads the whole body as JSON. It requires an integer "version" and an array "results", then
     * delegates to the bucket or global builder depending on whether a bucket was resolved. Each
     * lambda returns true for an unacceptable value. For example, {"version":2,"results":[]}
     * passes both checks, while "version":"2" fails isInt.
     */
    private String buildRestoreStatements(IServletRequest request, String bucketInUrl)
            throws AlgebricksException, IOException {
        String backupJsonDoc = HttpUtil.getRequestBody(request);
        JsonNode backupJsonNode = OM.readTree(backupJsonDoc);

        JsonNode versionNode = BackupUtil.validateField(backupJsonNode.get("version"),
                "version", n -> n == null || !n.isInt());
        JsonNode resultsNode = BackupUtil.validateField(backupJsonNode.get("results"),
                "results", resultsField -> !BackupUtil.isArray(resultsField));
        // Only the bucket-scoped builder also receives the request and the decoded bucket name.
        if (bucketInUrl != null) {
            return BackupUtil.buildBucketEntitiesRestoreStatements(request, resultsNode, versionNode.asInt(),
                    bucketInUrl);
        }
        return BackupUtil.buildGlobalEntitiesRestoreStatements(resultsNode, versionNode.asInt());
    }

    @Override
    protected void handleExecuteStatementException(Throwable t,
            QueryServiceServlet.RequestExecutionState executionState, QueryServiceRequestParameters param,
            IServletResponse response) {
        // Only errors whose component is "CBAS" enter this mapping. getError is called again
        // below, and the first call has already shown that an error is present, so the cast to
        // ErrorCode depends on CBAS errors being ErrorCode values.
        if (IFormattedException.getError(t).map(IError::component).map(c -> c.equals("CBAS")).orElse(false)) {
            HttpResponseStatus status;
            ErrorCode errorCode =
                    IFormattedException.getError(t).map(error -> (ErrorCode) error).orElseThrow(IllegalStateException::new);
            switch (errorCode) {
                case BACKUP_ERROR:
                    status = HttpResponseStatus.BAD_REQUEST;
                    break;
                case USER_MISSING_PERMISSION:
                case FORBIDDEN:
                    status = HttpResponseStatus.FORBIDDEN;
                    break;
                case UNAUTHORIZED_USER:
                    status = HttpResponseStatus.UNAUTHORIZED;
                    break;
                default:
                    // Any other CBAS code leaves status null and falls through to the inherited
                    // handling.
                    status = null;
            }
            if (status != null) {
                LOGGER.debug((org.apache.logging.log4j.util.Supplier<?>) () -> "handleException: " + t.getMessage()
                        + ": " + LogRedactionUtil.userData(param.toString()) + " status: " + status, t);
                // Returning here without calling super keeps the inherited handler from replacing
                // the mapped status.
                executionState.setStatus(AbstractQueryApiServlet.ResultStatus.FATAL, status);
                return;
            }
        }
        // otherwise use default handling
        super.handleExecuteStatementException(t, executionState, param, response);
    }

    @Override
    protected IRequestParameters newRequestParameters(QueryServiceRequestParameters param,
            IRequestReference requestReference, String statementsText, IResultSet resultSet,
            ResultProperties resultProperties, IStatementExecutor.Stats stats,
            IStatementExecutor.StatementProperties statementProperties,
            Map<String, String> optionalParameters, Map<String, IAObject> stmtParams,
            int stmtCategoryRestriction) {
        // The multi-statement flag set for POST in setRequestParam reaches execution through
        // param.isMultiStatement(), together with the client context id and dataverse taken from
        // param.
        return new RequestParameters(requestReference, statementsText, resultSet, resultProperties, stats,
                statementProperties, null, param.getClientContextID(), param.getDataverse(), optionalParameters,
                stmtParams, param.isMultiStatement(), stmtCategoryRestriction, true);
    }

    @Override
    protected void requestFailed(Throwable throwable, ResponsePrinter responsePrinter,
            QueryServiceServlet.RequestExecutionState executionState) {
        // Every failure, whatever its type, is wrapped by AnalyticsError.of and printed as a
        // one-element errors list.
        AnalyticsError error = AnalyticsError.of(throwable);
        responsePrinter.addResultPrinter(new ErrorsPrinter(Collections.singletonList(error)));
    }

    @Override
    protected void buildResponseHeaders(IRequestReference requestRef, SessionOutput sessionOutput,
            QueryServiceRequestParameters param, ResponsePrinter responsePrinter,
            IStatementExecutor.ResultDelivery delivery) {
        // The version header printer is registered before the inherited header printers are added.
        responsePrinter.addHeaderPrinter(new BackupVersionPrinter(VERSION_NUM));
        super.buildResponseHeaders(requestRef, sessionOutput, param, responsePrinter, delivery);
    }

    @Override
    protected void buildResponseResults(ResponsePrinter responsePrinter, SessionOutput sessionOutput,
            ExecutionPlans plans, List<Warning> warnings) {
        // This override does not call super, so it adds no result or plan printers. Only warnings
        // are printed, after being mapped to analytics warnings, and nothing is printed when the
        // list is empty.
        if (!warnings.isEmpty()) {
            AnalyticsQueryServiceServlet.mapToAnalyticsWarnings(responsePrinter, warnings);
        }
    }

    /**
     * Left empty, so the generated backup and restore statements skip the inherited statement
     * validation.
     */
    @Override
    protected void validateStatement(String statement) {
    }

    /**
     * Checks run in this order: a null or empty name, then bucket existence through the NS server
     * helper, then manager permission for that bucket. The first two failures throw BACKUP_ERROR,
     * so a missing bucket is reported before any permission check runs.
     */
    private void validateBucketParameter(Map<String, String> optionalParams, String bucket)
            throws AnalyticsAlgebricksException, HyracksDataException {
        if (bucket == null || bucket.isEmpty()) {
            throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, "No bucket is provided");
        }
        // verify that the bucket exists and the user may manage it
        if (!((AnalyticsNcApplicationContext) appCtx).getNsServerHelper().hasBucket(bucket)) {
            throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR,
                    new Serializable[] { "Bucket (" + bucket + ") does not exist" });
        }
        // Permission is checked for the local bucket.
        AuthUtil.validateManagerPermissions(appCtx, optionalParams, bucket, false);
    }

    @Override
    protected ExecuteStatementRequestMessage createRequestMessage(IServletRequest request,
            IRequestReference requestReference, String statementsText, SessionOutput sessionOutput,
            ResultProperties resultProperties, QueryServiceRequestParameters param,
            Map<String, String> optionalParameters, Map<String, byte[]> statementParameters, INCServiceContext ncCtx,
            MessageFuture responseFuture, ILangExtension.Language queryLanguage, String handleUrl, int stmtCategoryRestrictionMask,
            boolean forceDropDataset) {
        ExecuteBackupStatementRequestMessage.Operation operation;
        // This matches setRequestParam: POST gives RESTORE, and every other method, GET included,
        // gives BACKUP.
        if (HttpMethod.POST.equals(request.getHttpRequest().method())) {
            operation = ExecuteBackupStatementRequestMessage.Operation.RESTORE;
        } else {
            operation = ExecuteBackupStatementRequestMessage.Operation.BACKUP;
        }
        // The node id and the responseFuture's id go into the message together with the statements
        // text, session config, and the multi-statement flag from param.
        return new ExecuteBackupStatementRequestMessage(ncCtx.getNodeId(), responseFuture.getFutureId(), queryLanguage,
                statementsText, sessionOutput.config(), resultProperties.getNcToCcResultProperties(),
                param.getClientContextID(), handleUrl, optionalParameters, statementParameters, param.isMultiStatement(),
                param.getProfileType(), stmtCategoryRestrictionMask, requestReference, true, operation);
    }

}
