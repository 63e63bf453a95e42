/*
 * Backs up or restores a bucket's analytics metadata over HTTP by reusing the query service
 * pipeline. setRequestParam checks the "bucket" parameter and manager permissions. It then turns a
 * GET into the statement from BackupUtil.getBackupStatement and a POST's JSON body into a
 * multi-statement restore script. executeStatement runs the statements while holding the rebalance
 * read lock and the connection write lock, and releases them in reverse order. Backup errors
 * become 400 Bad Request, failures print as analytics errors, and the response carries a
 * backup-version header in place of the usual results section.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.bootstrap.IClusterBucket;
import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.exceptions.AnalyticsError;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.metadata.CBMetadataExtension;
import com.couchbase.analytics.metadata.LocalLinkReference;
import com.couchbase.analytics.util.AuthUtil;
import com.couchbase.analytics.util.BackupUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import org.apache.asterix.algebra.base.ILangExtension;
import org.apache.asterix.api.http.server.AbstractQueryApiServlet;
import org.apache.asterix.api.http.server.QueryServiceRequestParameters;
import org.apache.asterix.api.http.server.QueryServiceServlet;
import org.apache.asterix.app.result.ResponsePrinter;
import org.apache.asterix.app.result.fields.ErrorsPrinter;
import org.apache.asterix.common.api.IRequestReference;
import org.apache.asterix.common.context.IStorageComponentProvider;
import org.apache.asterix.compiler.provider.ILangCompilationProvider;
import org.apache.asterix.translator.ExecutionPlans;
import org.apache.asterix.translator.IStatementExecutor;
import org.apache.asterix.translator.IStatementExecutorFactory;
import org.apache.asterix.translator.ResultProperties;
import org.apache.asterix.translator.SessionOutput;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.Warning;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.hyracks.util.LogRedactionUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BackupServlet extends QueryServiceServlet {
    /**
     * A single static mapper is shared by all requests; Jackson's ObjectMapper supports concurrent
     * readTree calls once configured.
     */
    private static final ObjectMapper OM = new ObjectMapper();
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Name of the request parameter that selects the bucket; it is required for both GET and POST.
     */
    private static final String BUCKET = "bucket";

    public BackupServlet(ConcurrentMap<String, Object> ctx, String[] paths, AnalyticsCcApplicationContext appCtx,
            ILangExtension.Language queryLanguage, ILangCompilationProvider compilationProvider,
            IStatementExecutorFactory statementExecutorFactory, IStorageComponentProvider componentProvider,
            Function<IServletRequest, Map<String, String>> optionalParamProvider) {
        super(ctx, paths, appCtx, queryLanguage, compilationProvider, statementExecutorFactory, componentProvider,
                optionalParamProvider);
    }

    @Override
    protected void executeStatement(IRequestReference requestReference, String statementsText,
            SessionOutput sessionOutput, ResultProperties resultProperties,
            IStatementExecutor.StatementProperties statementProperties, IStatementExecutor.Stats stats,
            QueryServiceRequestParameters param, RequestExecutionState executionState,
            Map<String, String> optionalParameters, Map<String, byte[]> statementParameters,
            ResponsePrinter responsePrinter, List<Warning> warnings) throws Exception {
        // The locks are taken before the try block, so if lock() throws during a rebalance,
        // finally does not release locks that were never acquired.
        lock();
        try {
            super.executeStatement(requestReference, statementsText, sessionOutput, resultProperties,
                    statementProperties, stats, param, executionState, optionalParameters, statementParameters,
                    responsePrinter, warnings);
        } finally {
            unlock();
        }
    }

    @Override
    protected void setRequestParam(IServletRequest request, QueryServiceRequestParameters param,
            Function<IServletRequest, Map<String, String>> optionalParamProvider, RequestExecutionState executionState)
            throws IOException, AlgebricksException {
        // A null provider leaves the optional params null, and they are passed on as null to the
        // permission check below.
        Map<String, String> optionalParams = null;
        if (optionalParamProvider != null) {
            optionalParams = optionalParamProvider.apply(request);
        }
        param.setOptionalParams(optionalParams);

        String bucket = request.getParameter(BUCKET);
        // Validation happens before the permission check, so a missing or unknown bucket fails
        // with BACKUP_ERROR before any authorization is attempted.
        IClusterBucket clusterBucket = validateBucketParameter(bucket);
        LocalLinkReference linkRef = new LocalLinkReference(CBMetadataExtension.CB_DEFAULT_LOCAL_LINK,
                (IAnalyticsApplicationContext) appCtx);
        AuthUtil.validateManagerPermissions(param.getOptionalParams(), clusterBucket, linkRef, true);
        param.setHost(host(request));
        param.setPath(servletPath(request));
        // Request signature output is turned off for these responses.
        param.setSignature(false);
        final HttpMethod httpMethod = request.getHttpRequest().method();
        // GET builds the backup statement and POST builds the restore statements; any other method
        // leaves the statement unset here.
        if (httpMethod.equals(HttpMethod.GET)) {
            final String stmt = BackupUtil.getBackupStatement(bucket);
            param.setStatement(stmt);
        } else if (httpMethod.equals(HttpMethod.POST)) {
            param.setStatement(buildRestoreStatements(request, bucket));
            // Multi-statement mode is enabled only for restore, because the string built from the
            // body may hold several statements.
            param.setMultiStatement(true);
        }
    }

    /**
     * Reads the whole body as JSON; a malformed body makes readTree throw an IOException before
     * any statement is built.
     */
    private String buildRestoreStatements(IServletRequest request, String bucket)
            throws AnalyticsAlgebricksException, IOException {
        String backupJsonDoc = HttpUtil.getRequestBody(request);
        final JsonNode backupJsonNode = OM.readTree(backupJsonDoc);
        return BackupUtil.buildRestoreStatements(backupJsonNode, "results", bucket);
    }

    @Override
    protected void handleExecuteStatementException(Throwable t, RequestExecutionState executionState,
            QueryServiceRequestParameters param) {
        // Only an AnalyticsAlgebricksException carrying BACKUP_ERROR is treated as a client error;
        // every other throwable goes to the superclass handling.
        if (t instanceof AnalyticsAlgebricksException
                && ((AnalyticsAlgebricksException) t).matches(ErrorCode.BACKUP_ERROR)) {
            // The supplier defers building the message until debug is enabled, and the request
            // parameters are wrapped as redacted user data.
            LOGGER.debug(
                    () -> "handleException: " + t.getMessage() + ": " + LogRedactionUtil.userData(param.toString()), t);
            // FATAL status with 400, e.g. for a bucket named in the request that the cluster does
            // not know.
            executionState.setStatus(AbstractQueryApiServlet.ResultStatus.FATAL, HttpResponseStatus.BAD_REQUEST);
        } else {
            super.handleExecuteStatementException(t, executionState, param);
        }
    }

    @Override
    protected void requestFailed(Throwable throwable, ResponsePrinter responsePrinter) {
        // Replaces the superclass error output with one AnalyticsError built from the throwable,
        // printed through a single ErrorsPrinter.
        AnalyticsError error = AnalyticsError.of(throwable);
        responsePrinter.addResultPrinter(new ErrorsPrinter(Collections.singletonList(error)));
    }

    @Override
    protected void buildResponseHeaders(IRequestReference requestRef, SessionOutput sessionOutput,
            QueryServiceRequestParameters param, ResponsePrinter responsePrinter,
            IStatementExecutor.ResultDelivery delivery) {
        // The version header printer is registered before the superclass adds its headers, so it
        // is queued first.
        responsePrinter.addHeaderPrinter(new BackupVersionPrinter(1));
        super.buildResponseHeaders(requestRef, sessionOutput, param, responsePrinter, delivery);
    }

    @Override
    protected void buildResponseResults(ResponsePrinter responsePrinter, SessionOutput sessionOutput,
            ExecutionPlans plans, List<Warning> warnings) {
        // nothing to print
    }

    @Override
    protected void validateStatement(String statement) {
        // statements are not validated
    }

    /**
     * Rejects both null and "" with "No bucket is provided". It then asks the ns-server helper for
     * the bucket, and a null lookup result gives "Bucket (name) does not exist".
     */
    private IClusterBucket validateBucketParameter(String bucket)
            throws AnalyticsAlgebricksException, HyracksDataException {
        if (bucket == null || bucket.isEmpty()) {
            throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR, "No bucket is provided");
        }
        IClusterBucket clusterBucket = ((AnalyticsCcApplicationContext) appCtx).getNsServerHelper().getBucket(bucket);
        if (clusterBucket == null) {
            throw new AnalyticsAlgebricksException(ErrorCode.BACKUP_ERROR,
                    "Bucket (" + bucket + ") does not exist");
        }
        return clusterBucket;
    }

    /**
     * tryLock fails at once instead of waiting, so a request made while the rebalance lock cannot
     * be read-locked gets OPERATION_CANNOT_BE_PERFORMED_DURING_REBALANCE. The connection write
     * lock then blocks until this request has exclusive hold of it.
     */
    private void lock() throws AnalyticsHyracksException {
        final AnalyticsCcApplicationContext ccAppCtx = (AnalyticsCcApplicationContext) appCtx;
        if (!ccAppCtx.getRebalanceLock().readLock().tryLock()) {
            throw new AnalyticsHyracksException(ErrorCode.OPERATION_CANNOT_BE_PERFORMED_DURING_REBALANCE);
        }
        ccAppCtx.getConnectionLock().writeLock().lock();
    }

    /**
     * Releases in the reverse order of lock(): the connection write lock first, then the rebalance
     * read lock. It must only be called after lock() has returned normally.
     */
    private void unlock() {
        final AnalyticsCcApplicationContext ccAppCtx = (AnalyticsCcApplicationContext) appCtx;
        ccAppCtx.getConnectionLock().writeLock().unlock();
        ccAppCtx.getRebalanceLock().readLock().unlock();
    }
}
