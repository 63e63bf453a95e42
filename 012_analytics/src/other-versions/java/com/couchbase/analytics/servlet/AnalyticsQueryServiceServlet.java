/*
 * Runs analytics query requests through the inherited NC query servlet and adds two steps before
 * execution. It forces single-statement mode on the request parameters, then checks the caller's
 * select permission with the authorization provider obtained from the ns server helper. The
 * parent's executeStatement runs only if that check returns normally. Errors are rendered through
 * AnalyticsError, so the printed message and code come from its mapping of the throwable.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.auth.IAuthorizationProvider;
import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsError;
import com.couchbase.analytics.util.AuthUtil;

import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import org.apache.asterix.algebra.base.ILangExtension;
import org.apache.asterix.api.http.server.NCQueryServiceServlet;
import org.apache.asterix.api.http.server.QueryServiceRequestParameters;
import org.apache.asterix.api.http.server.QueryServiceServlet;
import org.apache.asterix.api.http.server.ResultUtil;
import org.apache.asterix.common.api.IApplicationContext;
import org.apache.asterix.translator.IStatementExecutor;
import org.apache.asterix.translator.ResultProperties;
import org.apache.asterix.translator.SessionOutput;
import org.apache.hyracks.http.api.IServletRequest;

public class AnalyticsQueryServiceServlet extends NCQueryServiceServlet {

    public AnalyticsQueryServiceServlet(ConcurrentMap<String, Object> ctx, String[] paths, IApplicationContext appCtx,
            ILangExtension.Language defaultLang,
            Function<IServletRequest, Map<String, String>> optionalParamProvider) {
        super(ctx, paths, appCtx, defaultLang, optionalParamProvider);
    }

    @Override
    protected void executeStatement(String statementsText, SessionOutput sessionOutput,
            ResultProperties resultProperties, IStatementExecutor.Stats stats,
            QueryServiceRequestParameters param, QueryServiceServlet.RequestExecutionState execution,
            Map<String, String> optionalParameters, Map<String, byte[]> statementParameters) throws Exception {
        // Runs before the permission check and the parent call, so multi-statement mode is off
        // whatever the client sent.
        setDefaults(param);
        IAnalyticsApplicationContext analyticsAppCtx = (IAnalyticsApplicationContext) appCtx;
        IAuthorizationProvider authorizationProvider =
                analyticsAppCtx.getNsServerHelper().getAuthorizationProvider();
        // Receives the optional parameters produced by the provider given to the constructor; if
        // the check throws, the statement is never executed.
        AuthUtil.validateAnalyticsSelectPermission(authorizationProvider, optionalParameters);
        super.executeStatement(statementsText, sessionOutput, resultProperties, stats, param, execution,
                optionalParameters, statementParameters);
    }

    /**
     * Converts any throwable into an AnalyticsError first, so the output carries its message and
     * code rather than the raw exception text.
     */
    protected void printError(PrintWriter sessionOut, Throwable throwable) {
        AnalyticsError error = AnalyticsError.of(throwable);
        ResultUtil.printError(sessionOut, error.getMessage(), error.getCode(), true);
    }

    private void setDefaults(QueryServiceRequestParameters param) {
        param.setMultiStatement(false);
    }

}
