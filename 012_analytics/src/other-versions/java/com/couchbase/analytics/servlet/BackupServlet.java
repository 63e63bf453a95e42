/*
 * Serves backup and restore requests for a bucket by turning them into query statements and
 * running them through the inherited query-service pipeline. setRequestParam checks the bucket
 * parameter and manager permissions. It then builds one backup statement for GET, or restore
 * statements from the JSON body for POST. Each execution holds a rebalance read lock and a
 * connection write lock. Bucket errors with code 41 become HTTP 400 responses. Responses carry a
 * version header and errors, and no results section.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.exceptions.AnalyticsError;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.util.AuthUtil;
import com.couchbase.analytics.util.BackupUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.io.Serializable;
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
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.hyracks.util.LogRedactionUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BackupServlet extends QueryServiceServlet {
    private static final ObjectMapper OM = new ObjectMapper();
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Name of the query parameter that carries the bucket for both backup and restore.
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
    protected void get(IServletRequest request, IServletResponse response) throws IOException {
        // GET goes through the superclass POST handling, so both methods share parameter parsing
        // and execution; setRequestParam later checks the real HTTP method to choose between
        // backup and restore.
        super.post(request, response);
    }

    @Override
    protected void executeStatement(IRequestReference requestReference, String statement, SessionOutput output,
            ResultProperties resultProperties, IStatementExecutor.Stats stats, QueryServiceRequestParameters param,
            QueryServiceServlet.RequestExecutionState execution, Map<String, String> optionalParams,
            Map<String, byte[]> statementParams, ResponsePrinter printer, List<Warning> warnings) throws Exception {
        // lock() runs before the try, so if it throws because the rebalance lock is busy, the
        // finally does not release locks that were never taken.
        lock();
        try {
            super.executeStatement(requestReference, statement, output, resultProperties, stats, param, execution,
                    optionalParams, statementParams, printer, warnings);
        } finally {
            unlock();
        }
    }

    @Override
    protected void setRequestParam(IServletRequest request, QueryServiceRequestParameters param,
            Map<String, String> optionalParams) throws IOException, AlgebricksException {
        // The bucket's presence and existence are checked before permissions, so a missing or
        // unknown bucket fails with code 41 before any permission check.
        String bucket = request.getParameter(BUCKET);
        validateBucketParameter(bucket);
        AuthUtil.validateManagerPermissions(appCtx, optionalParams, bucket, false);
        param.setHost(host(request));
        param.setPath(servletPath(request));
        param.setSignature(false);
        HttpMethod httpMethod = request.getHttpRequest().method();
        // For any method other than GET or POST, this method sets no statement.
        if (httpMethod.equals(HttpMethod.GET)) {
            param.setStatement(BackupUtil.getBackupStatement(bucket));
        } else if (httpMethod.equals(HttpMethod.POST)) {
            param.setStatement(buildRestoreStatements(request, bucket));
            // Restore can yield several statements, so multi-statement mode is turned on; the
            // single backup statement for GET does not need it.
            param.setMultiStatement(true);
        }
    }

    private String buildRestoreStatements(IServletRequest request, String bucket)
            throws AnalyticsAlgebricksException, IOException {
        // The whole body is read as a string and parsed by Jackson; malformed JSON surfaces as an
        // IOException.
        String backupJsonDoc = HttpUtil.getRequestBody(request);
        JsonNode backupJsonNode = OM.readTree(backupJsonDoc);
        return BackupUtil.buildRestoreStatements(backupJsonNode, "results", bucket);
    }

    @Override
    protected void handleExecuteStatementException(Throwable t, QueryServiceServlet.RequestExecutionState state,
            QueryServiceRequestParameters param) {
        // Only code 41, the code validateBucketParameter throws, is mapped to FATAL with HTTP 400
        // and logged at debug level with the parameters redacted as user data; all other failures
        // use the superclass mapping.
        if (t instanceof AnalyticsAlgebricksException && ((AnalyticsAlgebricksException) t).getErrorCode() == 41) {
            LOGGER.debug(() -> "handleException: " + t.getMessage() + ": "
                    + LogRedactionUtil.userData(param.toString()), t);
            state.setStatus(AbstractQueryApiServlet.ResultStatus.FATAL, HttpResponseStatus.BAD_REQUEST);
        } else {
            super.handleExecuteStatementException(t, state, param);
        }
    }

    @Override
    protected void requestFailed(Throwable throwable, ResponsePrinter responsePrinter) {
        // Replaces the superclass failure output with a single error built by AnalyticsError.of,
        // printed as a one-entry errors field.
        AnalyticsError error = AnalyticsError.of(throwable);
        responsePrinter.addResultPrinter(new ErrorsPrinter(Collections.singletonList(error)));
    }

    @Override
    protected void buildResponseHeaders(IRequestReference requestReference, SessionOutput sessionOutput,
            QueryServiceRequestParameters param, ResponsePrinter responsePrinter,
            IStatementExecutor.ResultDelivery delivery) {
        // The version header, fixed at 1, is registered ahead of the superclass headers.
        responsePrinter.addHeaderPrinter(new BackupVersionPrinter(1));
        super.buildResponseHeaders(requestReference, sessionOutput, param, responsePrinter, delivery);
    }

    @Override
    protected void buildResponseResults(ResponsePrinter responsePrinter, SessionOutput sessionOutput,
            ExecutionPlans executionPlans, List<Warning> warnings) {
    }

    @Override
    protected void validateStatement(String statement) {
        // no validation for passed statements
    }

    private void validateBucketParameter(String bucketParameter)
            throws AnalyticsAlgebricksException, HyracksDataException {
        // Both null and the empty string are rejected with code 41.
        if (bucketParameter == null || bucketParameter.isEmpty()) {
            throw new AnalyticsAlgebricksException(41, new Serializable[] { "No bucket is provided" });
        }
        // appCtx is cast here, relying on the AnalyticsCcApplicationContext passed to the
        // constructor.
        INsServerHelper nsServerHelper = ((AnalyticsCcApplicationContext) appCtx).getNsServerHelper();
        if (!nsServerHelper.hasBucket(bucketParameter)) {
            throw new AnalyticsAlgebricksException(41,
                    new Serializable[] { "Bucket (" + bucketParameter + ") does not exist" });
        }
    }

    /**
     * Takes the rebalance read lock without waiting, failing with code 20 if it is unavailable,
     * then blocks on the connection write lock; both stay held until unlock().
     */
    private void lock() throws AnalyticsHyracksException {
        AnalyticsCcApplicationContext ccAppCtx = (AnalyticsCcApplicationContext) appCtx;
        // fail immediately if the rebalance lock cannot be taken
        if (!ccAppCtx.getRebalanceLock().readLock().tryLock()) {
            throw new AnalyticsHyracksException(20);
        }
        ccAppCtx.getConnectionLock().writeLock().lock();
    }

    private void unlock() {
        AnalyticsCcApplicationContext ccAppCtx = (AnalyticsCcApplicationContext) appCtx;
        // Releases the locks in reverse order of acquisition; it is reached only from the finally
        // that follows a successful lock().
        ccAppCtx.getConnectionLock().writeLock().unlock();
        ccAppCtx.getRebalanceLock().readLock().unlock();
    }

}
