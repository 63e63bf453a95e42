/*
 * Adds three optional request parameters to the query-service parameter parsing: query context,
 * scan consistency and scan wait. They are read from a JSON body or from servlet parameters
 * through one accessor-based helper. Scan consistency and scan wait are lower-cased and validated
 * before they are stored in a field and copied into the optional-parameters map, while query
 * context is stored as given. The output format is also limited to CLEAN_JSON, and asJson adds the
 * three values to the superclass's JSON. parseQueryContext is a separate static helper that turns
 * a query context string into a DataverseName when the caller needs one.
 */
package com.couchbase.analytics.request;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.asterix.api.http.server.QueryServiceRequestParameters;
import org.apache.asterix.common.api.Duration;
import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.common.exceptions.RuntimeDataException;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.lang.common.base.IParser;
import org.apache.asterix.lang.common.base.IParserFactory;
import org.apache.asterix.translator.SessionConfig;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.util.JSONUtil;

public class AnalyticsQueryServiceRequestParameters extends QueryServiceRequestParameters {
    public static final String QUERY_CONTEXT_PARAM = "query_context";
    public static final String SCAN_CONSISTENCY_PARAM = "scan_consistency";
    public static final String SCAN_WAIT_PARAM = "scan_wait";
    static final String QUERY_CONTEXT_DEFAULT = "default";
    private String queryContext;
    private String scanConsistency;
    private String scanWait;

    public String getQueryContext() {
        return queryContext;
    }

    public String getScanConsistency() {
        return scanConsistency;
    }

    public String getScanWait() {
        return scanWait;
    }

    /**
     * Converts a duration string to nanoseconds. A malformed string throws HyracksDataException,
     * which parseSetScanWait turns into a request-parameter error.
     */
    public static long parseScanWait(String scanWait) throws HyracksDataException {
        return Duration.parseDurationStringToNanos(scanWait);
    }

    @Override
    protected <R> Pair<SessionConfig.OutputFormat, Boolean> parseFormatIfExists(R request, String acceptHeader,
            String parameterName, BiFunction<R, String, String> valueAccessor) throws HyracksDataException {
        // A null pair or a null format passes through unchanged, so only an explicitly chosen
        // format other than CLEAN_JSON is rejected.
        Pair<SessionConfig.OutputFormat, Boolean> outFormat =
                super.parseFormatIfExists(request, acceptHeader, parameterName, valueAccessor);
        if (outFormat != null) {
            SessionConfig.OutputFormat format = outFormat.getLeft();
            if (format != null && format != SessionConfig.OutputFormat.CLEAN_JSON) {
                // The raw parameter value is read again so that the error can report exactly what
                // the client sent.
                String value = valueAccessor.apply(request, parameterName);
                throw new RuntimeDataException(ErrorCode.INVALID_REQ_PARAM_VAL, parameterName, value);
            }
        }
        return outFormat;
    }

    @Override
    protected void setExtraParams(JsonNode jsonRequest) throws HyracksDataException {
        super.setExtraParams(jsonRequest);
        // The superclass extras are parsed first, and the JSON node is then read through the
        // superclass's own getParameter accessor.
        setOptionalParamsIfExist(jsonRequest, QueryServiceRequestParameters::getParameter, getOptionalParams());
    }

    @Override
    protected void setExtraParams(IServletRequest request) throws HyracksDataException {
        super.setExtraParams(request);
        // This does the same work for form or query-string requests, with
        // IServletRequest::getParameter as the accessor.
        setOptionalParamsIfExist(request, IServletRequest::getParameter, getOptionalParams());
    }

    @Override
    public ObjectNode asJson() {
        ObjectNode object = super.asJson();
        // The query context is written only when it is set, whereas scanConsistency and scanWait
        // are written even when they are null.
        if (queryContext != null) {
            JSONUtil.put(object, "queryContext", queryContext);
        }
        object.put("scanConsistency", scanConsistency);
        object.put("scanWait", scanWait);
        return object;
    }

    private <R> void setOptionalParamsIfExist(R request, BiFunction<R, String, String> valueAccessor,
            Map<String, String> optionalParams) throws HyracksDataException {
        // The query context keeps its original case, while the other two values go through toLower
        // before they are validated and stored.
        setQueryContextIfNotNull(valueAccessor.apply(request, QUERY_CONTEXT_PARAM), optionalParams);
        setScanConsistencyIfNotNull(toLower(valueAccessor.apply(request, SCAN_CONSISTENCY_PARAM)), optionalParams);
        setScanWaitIfNotNull(toLower(valueAccessor.apply(request, SCAN_WAIT_PARAM)), optionalParams);
    }

    private void setQueryContextIfNotNull(String value, Map<String, String> optionalParams) {
        if (value != null) {
            queryContext = value;
            optionalParams.put(QUERY_CONTEXT_PARAM, value);
        }
    }

    private void setScanConsistencyIfNotNull(String value, Map<String, String> optionalParams)
            throws HyracksDataException {
        if (value != null) {
            parseSetScanConsistency(value);
            optionalParams.put(SCAN_CONSISTENCY_PARAM, value);
        }
    }

    private void setScanWaitIfNotNull(String value, Map<String, String> optionalParams) throws HyracksDataException {
        if (value != null) {
            parseSetScanWait(value);
            optionalParams.put(SCAN_WAIT_PARAM, value);
        }
    }

    /**
     * The value must be non-null. Worked examples: "" gives null; "default" and "default:" give
     * null; "defaultx" and "defaults:x" fail; "default:a.b" parses "a.b" as a multipart
     * identifier.
     */
    public static DataverseName parseQueryContext(String value, IParserFactory parserFactory)
            throws CompilationException {
        if (value.isEmpty()) {
            return null;
        }
        if (!value.startsWith(QUERY_CONTEXT_DEFAULT)) {
            throw new CompilationException(ErrorCode.INVALID_REQ_PARAM_VAL, QUERY_CONTEXT_PARAM, value);
        }
        int ln = value.length();
        // A value of exactly "default" means no explicit dataverse.
        if (ln == QUERY_CONTEXT_DEFAULT.length()) {
            return null;
        }
        // At eight characters, only "default:" is accepted, because the ninth character must be
        // the colon.
        if (ln == QUERY_CONTEXT_DEFAULT.length() + 1) {
            if (value.charAt(ln - 1) != ':') {
                throw new CompilationException(ErrorCode.INVALID_REQ_PARAM_VAL, QUERY_CONTEXT_PARAM, value);
            }
            // "default:" means just "default"
            return null;
        }
        // Longer values need a colon right after the prefix. For example, "defaultX:y" fails here
        // because the character at index 7 is 'X'.
        if (value.charAt(QUERY_CONTEXT_DEFAULT.length()) != ':') {
            throw new CompilationException(ErrorCode.INVALID_REQ_PARAM_VAL, QUERY_CONTEXT_PARAM, value);
        }
        String displayName = value.substring(QUERY_CONTEXT_DEFAULT.length() + 1);
        IParser parser = parserFactory.createParser(displayName);
        try {
            return DataverseName.create(parser.parseMultipartIdentifier());
        } catch (AlgebricksException e) {
            // A parser failure is reported with the same error code, carrying the full original
            // value rather than the part after the colon.
            throw new CompilationException(ErrorCode.INVALID_REQ_PARAM_VAL, QUERY_CONTEXT_PARAM, value);
        }
    }

    private void parseSetScanConsistency(String scanCons) throws HyracksDataException {
        // The parsed result is not kept; the call only rejects bad values, and the lower-cased
        // string is stored only if it returns normally.
        ScanConsistency.parse(scanCons);
        this.scanConsistency = scanCons;
    }

    private void parseSetScanWait(String scanWait) throws HyracksDataException {
        try {
            parseScanWait(scanWait);
        } catch (HyracksDataException e) {
            // The field is left unchanged on failure, and the error names scan_wait together with
            // the offending value.
            throw new RuntimeDataException(ErrorCode.INVALID_REQ_PARAM_VAL, SCAN_WAIT_PARAM, scanWait);
        }
        this.scanWait = scanWait;
    }
}
