/*
 * Builds the analytics form of a client request: the base constructor reads the common parameters,
 * then the user id, scan consistency and scan wait are pulled from the optional parameter map. The
 * scan wait is kept in milliseconds, and the JSON view adds the user and consistency to the base
 * class output.
 */
package com.couchbase.analytics.request;

import com.couchbase.analytics.common.exceptions.AnalyticsError;
import com.couchbase.analytics.util.AuthUtil;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.common.api.ICommonRequestParameters;
import org.apache.asterix.translator.ClientRequest;
import org.apache.hyracks.api.exceptions.HyracksDataException;

/**
 * Client request that also carries the caller's user, scan consistency and scan wait, all taken
 * from the optional parameters. Its JSON view adds them.
 */
public class AnalyticsClientRequest extends ClientRequest {

    /**
     * An absent scan wait means no practical limit.
     */
    private static final long DEFAULT_SCAN_WAIT_MILLIS = Long.MAX_VALUE;
    /**
     * Id of the user resolved from the optional parameters; null when the map was null.
     */
    private String user;

    private ScanConsistency scanConsistency;
    /**
     * Milliseconds; stays 0, not the no-limit default, when the optional map is null, because
     * assignOptionalParam returns before setting it.
     */
    private long scanWaitTime;

    public AnalyticsClientRequest(ICommonRequestParameters requestParameters) throws HyracksDataException {
        super(requestParameters);
        assignOptionalParam(requestParameters.getOptionalParameters());
    }

    public ScanConsistency getScanConsistency() {
        return scanConsistency;
    }

    public long getScanWaitTime() {
        return scanWaitTime;
    }

    /**
     * Reads the user, scan consistency and scan wait time from the optional params.
     * @param optionalParameters optional params: Map of String, String
     * @throws HyracksDataException
     */
    private void assignOptionalParam(Map<String, String> optionalParameters) throws HyracksDataException {
        // Without a map all three fields keep their Java defaults: null, null and 0.
        if (optionalParameters == null) {
            return;
        }
        user = AuthUtil.getUser(optionalParameters).getId();
        scanConsistency = parseScanConsistency(optionalParameters);
        scanWaitTime = calcScanWaitTime(optionalParameters);
    }

    @Override
    public ObjectNode asJson() {
        ObjectNode json = super.asJson();
        // Adds the extra fields to the node built by the base class and returns that same node.
        return asJson(json);
    }

    private ObjectNode asJson(ObjectNode json) {
        json.put("users", user);
        // A missing consistency is written as a JSON null instead of leaving the key out.
        json.put("scanConsistency", scanConsistency != null ? scanConsistency.getDesc() : null);
        return json;
    }

    protected String processException(Exception e) {
        return AnalyticsError.of(e).getMessage();
    }

    private static ScanConsistency parseScanConsistency(Map<String, String> optionalParameters) throws HyracksDataException {
        String scanConsistencyParam = optionalParameters.get(AnalyticsQueryServiceRequestParameters.SCAN_CONSISTENCY_PARAM);
        // An absent parameter means NOT_BOUNDED; a present one goes through ScanConsistency.parse.
        return scanConsistencyParam != null ? ScanConsistency.parse(scanConsistencyParam)
                : ScanConsistency.NOT_BOUNDED;
    }

    private static long calcScanWaitTime(Map<String, String> optionalParameters) throws HyracksDataException {
        String scanWaitParam = optionalParameters.get(AnalyticsQueryServiceRequestParameters.SCAN_WAIT_PARAM);
        // The parsed value is treated as nanoseconds and truncated to milliseconds, e.g.
        // 1,500,000,000 becomes 1500 and 999,999 becomes 0.
        return scanWaitParam != null
                ? TimeUnit.NANOSECONDS.toMillis(AnalyticsQueryServiceRequestParameters.parseScanWait(scanWaitParam))
                : DEFAULT_SCAN_WAIT_MILLIS;
    }
}
