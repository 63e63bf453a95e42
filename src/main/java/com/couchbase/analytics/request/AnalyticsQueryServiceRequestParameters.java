/*
 * Extends the generic query-service request parameters with three optional Analytics parameters
 * (query context, scan consistency and scan wait) and limits the output format to two JSON forms.
 * Requests given as a JSON body and as servlet parameters both flow through setExtraParams: the
 * parent parses its own parameters first, then each optional parameter is read through a shared
 * accessor, validated, stored in a field and recorded in the parent's optional-params map. asJson
 * adds the fields to the parent's JSON. parseQueryContext is a separate static helper that turns a
 * query context string into a dataverse name using a supplied parser factory.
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
    // Parameter names
    public static final String QUERY_CONTEXT_PARAM = "query_context";
    public static final String SCAN_CONSISTENCY_PARAM = "scan_consistency";
    public static final String SCAN_WAIT_PARAM = "scan_wait";

    // Parameter values
    static final String QUERY_CONTEXT_DEFAULT = "default";
    // Parameter related properties
    private String queryContext;
    /**
     * Both fields stay null unless the request carries them, and are stored lowercased and only
     * after validation succeeds, whereas queryContext is stored exactly as given.
     */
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
     * Converts a duration string to nanoseconds and throws HyracksDataException when the string is
     * malformed.
     */
    public static long parseScanWait(String scanWait) throws HyracksDataException {
        return Duration.parseDurationStringToNanos(scanWait);
    }

    @Override
    protected <R> Pair<SessionConfig.OutputFormat, Boolean> parseFormatIfExists(R request, String acceptHeader,
            String parameterName, BiFunction<R, String, String> valueAccessor) throws HyracksDataException {
        // The parent resolves the format from the parameter or the Accept header; any resolved
        // format other than clean JSON or lossless ADM JSON is then rejected, while a null pair or
        // null format passes through unchanged.
        final Pair<SessionConfig.OutputFormat, Boolean> outFormat = super.parseFormatIfExists(request, acceptHeader,
                parameterName, valueAccessor);
        if (outFormat != null) {
            final SessionConfig.OutputFormat format = outFormat.getLeft();
            // Analytics supports only clean and lossless JSON
            if (format != null && format != SessionConfig.OutputFormat.CLEAN_JSON
                    && format != SessionConfig.OutputFormat.LOSSLESS_ADM_JSON) {
                final String value = valueAccessor.apply(request, parameterName);
                throw new RuntimeDataException(ErrorCode.INVALID_REQ_PARAM_VAL, parameterName, value);
            }
        }
        return outFormat;
    }

    @Override
    protected void setExtraParams(JsonNode jsonRequest) throws HyracksDataException {
        super.setExtraParams(jsonRequest);

        // Set optional parameters
        setOptionalParamsIfExist(jsonRequest, QueryServiceRequestParameters::getParameter, getOptionalParams());
    }

    @Override
    protected void setExtraParams(IServletRequest request) throws HyracksDataException {
        super.setExtraParams(request);

        // Set optional parameters
        setOptionalParamsIfExist(request, IServletRequest::getParameter, getOptionalParams());
    }

    @Override
    public ObjectNode asJson() {
        ObjectNode object = super.asJson();
        // The query context is omitted when absent, while scanConsistency and scanWait are always
        // written, as JSON null when unset.
        if (queryContext != null) {
            JSONUtil.put(object, "queryContext", queryContext);
        }
        object.put("scanConsistency", scanConsistency);
        object.put("scanWait", scanWait);
        return object;
    }

    private <R> void setOptionalParamsIfExist(R request, BiFunction<R, String, String> valueAccessor,
            Map<String, String> optionalParams) throws HyracksDataException {
        // Read in this fixed order, so a failure on a later parameter leaves the earlier fields
        // already set; the two scan values are lowercased before they are validated and stored.
        setQueryContextIfNotNull(valueAccessor.apply(request, QUERY_CONTEXT_PARAM), optionalParams);
        setScanConsistencyIfNotNull(toLower(valueAccessor.apply(request, SCAN_CONSISTENCY_PARAM)), optionalParams);
        setScanWaitIfNotNull(toLower(valueAccessor.apply(request, SCAN_WAIT_PARAM)), optionalParams);
    }

    private void setQueryContextIfNotNull(String value, Map<String, String> optionalParams) {
        // An absent parameter leaves both the field and the map untouched.
        if (value != null) {
            this.queryContext = value;
            optionalParams.put(QUERY_CONTEXT_PARAM, value);
        }
    }

    private void setScanConsistencyIfNotNull(String value, Map<String, String> optionalParams)
            throws HyracksDataException {
        if (value != null) {
            // Validation runs before the put, so an invalid value throws without ever reaching the
            // optional-params map.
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
     * Accepts "", "default" or "default:", all meaning no dataverse, or "default:" followed by a
     * multipart dataverse name. Anything else throws. value must be
     * non-null.
     */
    public static DataverseName parseQueryContext(String value, IParserFactory parserFactory)
            throws CompilationException {
        final char termChar = ':';
        // An empty string means no dataverse, the same as "default".
        if (value.isEmpty()) {
            return null;
        } else if (value.startsWith(QUERY_CONTEXT_DEFAULT)) {
            final int ln = value.length();
            if (ln == QUERY_CONTEXT_DEFAULT.length()) {
                return null;
            } else if (ln == QUERY_CONTEXT_DEFAULT.length() + 1) {
                if (value.charAt(ln - 1) != termChar) {
                    throw new CompilationException(ErrorCode.INVALID_REQ_PARAM_VAL, QUERY_CONTEXT_PARAM, value);
                }
                // accept "default:"
                return null;
            } else {
                // For longer values the character right after the prefix must be ':', so
                // "defaultdb" throws while "default:a.b" goes on with the remainder "a.b".
                if (value.charAt(QUERY_CONTEXT_DEFAULT.length()) != termChar) {
                    throw new CompilationException(ErrorCode.INVALID_REQ_PARAM_VAL, QUERY_CONTEXT_PARAM, value);
                }
                final String displayName = value.substring(QUERY_CONTEXT_DEFAULT.length() + 1);
                // The remainder is parsed as a multipart identifier by the query-language parser,
                // and any parse failure is reported as an invalid query_context value.
                IParser parser = parserFactory.createParser(displayName);
                try {
                    return DataverseName.create(parser.parseMultipartIdentifier());
                } catch (AlgebricksException e) {
                    throw new CompilationException(ErrorCode.INVALID_REQ_PARAM_VAL, QUERY_CONTEXT_PARAM, value);
                }
            }
        } else {
            // The prefix check is case-sensitive, so any value not starting with "default", such
            // as "Default", is rejected.
            throw new CompilationException(ErrorCode.INVALID_REQ_PARAM_VAL, QUERY_CONTEXT_PARAM, value);
        }
    }

    private void parseSetScanConsistency(String scanCons) throws HyracksDataException {
        // Will throw an appropriate exception if value is unknown
        ScanConsistency.parse(scanCons);
        // Assigned only after parse accepted the value.
        this.scanConsistency = scanCons;
    }

    private void parseSetScanWait(String scanWait) throws HyracksDataException {
        try {
            // The parsed nanoseconds are discarded, only the string is kept, and any parsing error
            // is replaced by an invalid-parameter error naming scan_wait and the value.
            parseScanWait(scanWait);
        } catch (HyracksDataException ex) {
            throw new RuntimeDataException(ErrorCode.INVALID_REQ_PARAM_VAL, SCAN_WAIT_PARAM, scanWait);
        }
        this.scanWait = scanWait;
    }
}
