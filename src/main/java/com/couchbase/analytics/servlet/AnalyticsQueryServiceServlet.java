/*
 * Extends the node-side query service servlet so that each request records an audit event, engine
 * errors map to HTTP statuses, and plans, warnings and errors are printed in analytics form. The
 * per-request AnalyticsRequestExecutionState holds one StatementExecutionEvent. setRequestParam
 * adds the user and any dataverse from query_context, and executeStatement adds the statement text
 * and split parameters before running it and the event id and status afterwards. requestFailed
 * attaches errors, and buildResponseFooters attaches metrics and offers the event to the auditor.
 * The casts to AnalyticsRequestExecutionState and AnalyticsQueryServiceRequestParameters hold
 * because the two factory overrides create those types.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.audit.AuditEventId;
import com.couchbase.analytics.audit.IAuditor;
import com.couchbase.analytics.audit.StatementExecutionEvent;
import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.auth.User;
import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsError;
import com.couchbase.analytics.common.exceptions.AnalyticsWarning;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.request.AnalyticsQueryServiceRequestParameters;
import com.couchbase.analytics.util.AuthUtil;
import com.fasterxml.jackson.databind.JsonNode;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.asterix.algebra.base.ILangExtension;
import org.apache.asterix.api.http.server.NCQueryServiceServlet;
import org.apache.asterix.api.http.server.QueryServiceRequestParameters;
import org.apache.asterix.app.result.ResponseMetrics;
import org.apache.asterix.app.result.ResponsePrinter;
import org.apache.asterix.app.result.fields.ErrorsPrinter;
import org.apache.asterix.app.result.fields.PlansPrinter;
import org.apache.asterix.app.result.fields.WarningsPrinter;
import org.apache.asterix.common.api.IApplicationContext;
import org.apache.asterix.common.api.ICodedMessage;
import org.apache.asterix.common.api.IRequestReference;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.compiler.provider.ILangCompilationProvider;
import org.apache.asterix.translator.ExecutionPlans;
import org.apache.asterix.translator.IStatementExecutor;
import org.apache.asterix.translator.ResultProperties;
import org.apache.asterix.translator.SessionOutput;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IError;
import org.apache.hyracks.api.exceptions.IFormattedException;
import org.apache.hyracks.api.exceptions.Warning;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;

public class AnalyticsQueryServiceServlet extends NCQueryServiceServlet {
    /**
     * Kept so setRequestParam can get a parser factory to parse the query_context value into a
     * dataverse name.
     */
    private final ILangCompilationProvider compilationProvider;

    public AnalyticsQueryServiceServlet(ConcurrentMap<String, Object> ctx, String[] paths, IApplicationContext appCtx,
            ILangExtension.Language queryLanguage, ILangCompilationProvider compilationProvider,
            Function<IServletRequest, Map<String, String>> optionalParamProvider) {
        super(ctx, paths, appCtx, queryLanguage, compilationProvider, optionalParamProvider);
        this.compilationProvider = compilationProvider;
    }

    /**
     * Request state that also carries the audit event, so every step that receives the state can
     * add to the same event.
     */
    static class AnalyticsRequestExecutionState extends RequestExecutionState {
        final StatementExecutionEvent auditEvent;

        AnalyticsRequestExecutionState() {
            // The event starts as the anonymous user, so it still has a user if setRequestParam
            // fails before setUser is reached.
            auditEvent = new StatementExecutionEvent(User.ANONYMOUS_USER);
        }

        void setUser(IUser user) {
            auditEvent.setUser(user);
        }

        @Override
        protected StringBuilder append(StringBuilder sb) {
            // Adds the audit event to the state's text form, after whatever the base state prints.
            return super.append(sb).append("AuditEvent: ").append(String.valueOf(auditEvent));
        }
    }

    @Override
    protected void executeStatement(IServletRequest request, IRequestReference requestReference, String statementsText,
            SessionOutput sessionOutput, ResultProperties resultProperties,
            IStatementExecutor.StatementProperties statementProperties, IStatementExecutor.Stats stats,
            QueryServiceRequestParameters param, RequestExecutionState executionState,
            Map<String, String> optionalParameters, Map<String, byte[]> statementParameters,
            ResponsePrinter responsePrinter, List<Warning> warnings) throws Exception {
        // Multi-statement is forced off before the audit event records the statement text.
        setDefaults(param);
        populateAuditEventPreExecution(executionState, requestReference, statementsText, param);
        try {
            super.executeStatement(request, requestReference, statementsText, sessionOutput, resultProperties,
                    statementProperties, stats, param, executionState, optionalParameters, statementParameters,
                    responsePrinter, warnings);
        } finally {
            // Runs in finally, so the event id and status are also recorded when execution throws
            // and the audited record still reflects the failure.
            populateAuditEventPostExecution(executionState, statementProperties);
        }
    }

    protected void populateAuditEventPostExecution(RequestExecutionState executionState,
            IStatementExecutor.StatementProperties statementProperties) {
        // The event id is derived from the statement properties, which are read here after
        // execution rather than before it.
        AuditEventId eventId = StatementExecutionEvent.getEventId(statementProperties);
        StatementExecutionEvent event = ((AnalyticsRequestExecutionState) executionState).auditEvent;
        event.setEventId(eventId);
        ResultStatus resultStatus = executionState.getResultStatus();
        // Only SUCCESS keeps its own string; every other status, such as FATAL, is recorded as
        // "errors".
        event.setStatus(ResultStatus.SUCCESS == resultStatus ? resultStatus.str() : "errors");
    }

    protected void populateAuditEventPreExecution(RequestExecutionState executionState,
            IRequestReference requestReference, String statementsText, QueryServiceRequestParameters param) {
        String clientContextId = param.getClientContextID();
        boolean isAdHoc = true;
        String remoteAddr = param.getHost();
        StatementExecutionEvent event = ((AnalyticsRequestExecutionState) executionState).auditEvent;
        event.setRequestReference(requestReference);
        event.setStatement(statementsText);
        event.setIsAdHoc(true);
        event.setClientContextId(clientContextId);
        Map<String, JsonNode> statementParams = param.getStatementParams();
        // With no statement parameters, named and positional args are left unset on the event.
        if (statementParams != null) {
            Map<String, JsonNode> namedArgs = new HashMap<>();
            ArrayList<JsonNode> positionalArgs = new ArrayList<>();
            // Each entry is split by its name: names that parse to an integer of 1 or more become
            // positional args, and all others stay named.
            statementParams.forEach((name, value) -> splitParams(name, value, namedArgs, positionalArgs));
            event.setNamedArgs(namedArgs);
            event.setPositionalArgs(positionalArgs);
        }
    }

    /**
     * Positions are 1-based, and gaps are filled with null so the map's iteration order does not
     * matter. For example, "2"→b arriving first gives arrayPosition 1 on an empty list, so one
     * null is padded and b is added, giving [null, b]. "1"→a then sets index 0, giving [a, b].
     * Names such as "0", "-3" or "x" go to namedArgs. "1" and "01" both map to position 1, so the
     * later one wins.
     */
    private static void splitParams(String paramName, JsonNode paramValue, Map<String, JsonNode> namedArgs,
            ArrayList<JsonNode> positionalArgs) {
        int position = getPosition(paramName);
        if (position < 1) {
            namedArgs.put(paramName, paramValue);
        } else {
            int arrayPosition = position - 1;
            if (arrayPosition > positionalArgs.size() - 1) {
                int pos = positionalArgs.size();
                // Adds arrayPosition minus the current size nulls, so the value lands exactly at
                // arrayPosition.
                while (pos++ < arrayPosition) {
                    positionalArgs.add(null);
                }
                positionalArgs.add(paramValue);
            } else {
                positionalArgs.set(arrayPosition, paramValue);
            }
        }
    }

    /**
     * Non-numeric names, and integers outside the int range, give -1, which splitParams treats as
     * named.
     */
    private static int getPosition(String paramName) {
        try {
            return Integer.parseInt(paramName);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    protected QueryServiceRequestParameters newQueryRequestParameters() {
        // Must return the analytics subclass, because setRequestParam casts the parameters to read
        // query_context.
        return new AnalyticsQueryServiceRequestParameters();
    }

    @Override
    protected RequestExecutionState newRequestExecutionState() throws HyracksDataException {
        // Must return the analytics state, because every audit step casts the state to reach its
        // event.
        return new AnalyticsRequestExecutionState();
    }

    @Override
    protected void setRequestParam(IServletRequest request, QueryServiceRequestParameters param,
            Function<IServletRequest, Map<String, String>> optionalParamProvider, RequestExecutionState executionState)
            throws IOException, AlgebricksException {
        super.setRequestParam(request, param, optionalParamProvider, executionState);
        // The user is read from the optional params after the base class has parsed the request.
        User user = AuthUtil.getUser(param.getOptionalParams());
        ((AnalyticsRequestExecutionState) executionState).setUser(user);
        // query_context names the dataverse the statement runs in ("default:dv")
        String queryContext = ((AnalyticsQueryServiceRequestParameters) param).getQueryContext();
        if (queryContext != null) {
            // A null parse result leaves the dataverse set by the base parse unchanged; otherwise
            // its canonical form replaces it.
            DataverseName dataverse = AnalyticsQueryServiceRequestParameters.parseQueryContext(queryContext,
                    compilationProvider.getParserFactory());
            if (dataverse != null) {
                param.setDataverse(dataverse.getCanonicalForm());
            }
        }
    }

    @Override
    protected boolean handleIFormattedException(IError error, IFormattedException ex,
            RequestExecutionState executionState, QueryServiceRequestParameters param, IServletResponse response) {
        // The public entry always starts with connectLink false; only the CONNECT_LINK_FAILED
        // branch recurses with true.
        return handleIFormattedException(error, ex, executionState, param, false, response);
    }

    private boolean handleIFormattedException(IError error, IFormattedException ex,
            RequestExecutionState executionState, QueryServiceRequestParameters param, boolean connectLink,
            IServletResponse response) {
        // Mappings in the base class take precedence; the analytics codes below are only tried
        // when the base returns false.
        if (super.handleIFormattedException(error, ex, executionState, param, response)) {
            return true;
        }
        if (error instanceof ErrorCode) {
            ErrorCode errorCode = (ErrorCode) error;
            switch (errorCode) {
                case UNAUTHORIZED_USER:
                    executionState.setStatus(ResultStatus.FATAL, HttpResponseStatus.UNAUTHORIZED);
                    // Sets 401 and may add a Basic challenge header so the client can retry with
                    // credentials.
                    tryChallengeUser(param, response);
                    return true;
                case FORBIDDEN:
                case USER_MISSING_PERMISSION:
                    executionState.setStatus(ResultStatus.FATAL, HttpResponseStatus.FORBIDDEN);
                    return true;
                case LINK_AUTHENTICATION_FAILURE:
                    executionState.setStatus(ResultStatus.FATAL, HttpResponseStatus.INTERNAL_SERVER_ERROR);
                    return true;
                // The first suppressed exception in comparator order is chosen, and its error is
                // mapped as if thrown directly, with connectLink true. If there are no suppressed
                // exceptions, or the chosen one carries no IError, the Optional is empty and false
                // is returned.
                case CONNECT_LINK_FAILED:
                    // something in connect link failed, let's see which of the suppressed errors makes the most sense to
                    // report
                    Optional<IError> bestSuppressed = Stream.of(ex.getSuppressed())
                            .min(ConnectLinkExceptionComparator.INSTANCE)
                            .map(th -> IFormattedException.getError(th).orElse(null));
                    // filter runs the handler for its side effect on the status; the result is
                    // present only if that error was handled.
                    return bestSuppressed.filter(iError -> handleIFormattedException(iError, ex, executionState, param,
                            true, response)).isPresent();
                case LINK_NOT_INGESTIBLE:
                    executionState.setStatus(ResultStatus.FATAL, HttpResponseStatus.BAD_REQUEST);
                    return true;
                case NO_ACTIVE_SHADOWS:
                case DEVELOPER_PREVIEW_ONLY_FEATURE:
                    executionState.setStatus(ResultStatus.FATAL, HttpResponseStatus.CONFLICT);
                    return true;
                case CB_BUCKET_DOES_NOT_EXIST:
                    // if this error comes through the connect link workflow, 409 makes more sense, otherwise 400
                    executionState.setStatus(ResultStatus.FATAL,
                            connectLink ? HttpResponseStatus.CONFLICT : HttpResponseStatus.BAD_REQUEST);
                    return true;
                default:
                    // Unmapped codes fall through to false, leaving the caller's default handling
                    // in charge.
                    break;
            }
        }
        return false;
    }

    private void tryChallengeUser(QueryServiceRequestParameters param, IServletResponse response) {
        try {
            // we need to challenge the user
            User user = AuthUtil.getUser(param.getOptionalParams());
            AuthenticatedServlet.maybeChallengeUser(user, response);
        } catch (Exception e) {
            // unlikely, and we're already on a failure path. log debug level and continue
            LOGGER.debug("failed to challenge user", e);
        }
    }

    /**
     * Orders exceptions by the position of their error in PRIORITY_DESCENDING. Errors not listed,
     * including throwables without an IError, get the array length (3) and so sort after every
     * listed one. Example: LINK_NOT_INGESTIBLE (0) against CB_BUCKET_DOES_NOT_EXIST (2) compares
     * negative, so min picks LINK_NOT_INGESTIBLE.
     */
    static class ConnectLinkExceptionComparator implements Comparator<Throwable> {
        private static final ConnectLinkExceptionComparator INSTANCE = new ConnectLinkExceptionComparator();
        // most significant first
        private static final IError[] PRIORITY_DESCENDING = {
                ErrorCode.LINK_NOT_INGESTIBLE,
                ErrorCode.NO_ACTIVE_SHADOWS,
                ErrorCode.CB_BUCKET_DOES_NOT_EXIST
        };

        @Override
        public int compare(Throwable o1, Throwable o2) {
            final IError o1Error = IFormattedException.getError(o1).orElse(null);
            final IError o2Error = IFormattedException.getError(o2).orElse(null);
            final int o1Index = ArrayUtils.indexOf(PRIORITY_DESCENDING, o1Error);
            final int o2Index = ArrayUtils.indexOf(PRIORITY_DESCENDING, o2Error);
            return Integer.compare(o1Index < 0 ? PRIORITY_DESCENDING.length : o1Index,
                    o2Index < 0 ? PRIORITY_DESCENDING.length : o2Index);
        }
    }

    @Override
    protected void handleExecuteStatementException(Throwable t, RequestExecutionState executionState,
            QueryServiceRequestParameters param, IServletResponse response) {
        if (((AnalyticsRequestExecutionState) executionState).auditEvent == null) {
            LOGGER.warn("NULL audit event");
        }
        super.handleExecuteStatementException(t, executionState, param, response);
    }

    @Override
    protected void buildResponseResults(ResponsePrinter responsePrinter, SessionOutput sessionOutput,
            ExecutionPlans plans, List<Warning> warnings) throws HyracksDataException {
        // Plans are always added, and warnings only when there are any.
        responsePrinter.addResultPrinter(new PlansPrinter(plans, sessionOutput.config().getPlanFormat()));
        if (!warnings.isEmpty()) {
            mapToAnalyticsWarnings(responsePrinter, warnings);
        }
    }

    @Override
    protected ResponseMetrics buildResponseFooters(long elapsedStart, long errorCount, IStatementExecutor.Stats stats,
            RequestExecutionState executionState, Charset resultCharset, ResponsePrinter responsePrinter,
            IStatementExecutor.ResultDelivery delivery) {
        // Footer metrics come from the base class and are then copied onto the audit event before
        // it is offered.
        ResponseMetrics metrics = super.buildResponseFooters(elapsedStart, errorCount, stats, executionState,
                resultCharset, responsePrinter, delivery);
        StatementExecutionEvent auditEvent = ((AnalyticsRequestExecutionState) executionState).auditEvent;
        if (auditEvent != null) {
            auditEvent.setMetrics(metrics);
            // The request id is read once so both the success log and the failure log can name the
            // request.
            String requestId = auditEvent.getRequestId();
            try {
                IAuditor auditor = ((IAnalyticsApplicationContext) appCtx).getNsServerHelper().getAuditor();
                // The event is offered only when the auditor has this event id enabled. A
                // HyracksDataException is logged and not rethrown, so the response still gets its
                // metrics.
                if (auditor.isEnabled(auditEvent.getId())) {
                    auditor.offerAuditEvent(auditEvent);
                    LOGGER.info("Audited request {}", requestId);
                }
            } catch (HyracksDataException e) {
                LOGGER.warn("Error auditing request {}", requestId, e);
            }
        } else {
            LOGGER.warn("NULL audit event");
        }
        return metrics;
    }

    @Override
    protected void requestFailed(Throwable throwable, ResponsePrinter responsePrinter,
            RequestExecutionState executionState) {
        // The same single-element list feeds both the printed errors and the audit event, so the
        // two report the same error.
        AnalyticsError error = AnalyticsError.of(throwable);
        List<ICodedMessage> errors = Collections.singletonList(error);
        responsePrinter.addResultPrinter(new ErrorsPrinter(errors));
        StatementExecutionEvent auditEvent = ((AnalyticsRequestExecutionState) executionState).auditEvent;
        if (auditEvent != null) {
            auditEvent.setErrors(errors);
        }
    }

    private void setDefaults(QueryServiceRequestParameters param) {
        // Only single-statement requests are run through this servlet.
        param.setMultiStatement(false);
    }

    protected static void mapToAnalyticsWarnings(ResponsePrinter responsePrinter, List<Warning> warnings) {
        List<ICodedMessage> codedWarnings = new ArrayList<>();
        // Warnings that AnalyticsWarning.of turns into null are dropped, and no warnings printer
        // is added if none remain.
        warnings.stream().map(AnalyticsWarning::of).filter(Objects::nonNull).forEach(codedWarnings::add);
        if (!codedWarnings.isEmpty()) {
            responsePrinter.addResultPrinter(new WarningsPrinter(codedWarnings));
        }
    }
}
