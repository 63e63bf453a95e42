/*
 * Builds a client request from the common request parameters and also reads the user, scan
 * consistency and scan wait time from the optional parameter map, adding user and consistency to
 * the JSON form. When that map is null none of the three is set, so user and consistency stay null
 * and the wait time stays zero.
 */
package com.couchbase.analytics.request;

import com.couchbase.analytics.util.AuthUtil;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.common.api.ICommonRequestParameters;
import org.apache.asterix.translator.ClientRequest;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class AnalyticsClientRequest extends ClientRequest {

    /**
     * Converting milliseconds to milliseconds leaves Long.MAX_VALUE unchanged, so a request
     * without a wait parameter waits with no practical limit.
     */
    private static final long DEFAULT_SCAN_WAIT_MILLIS = TimeUnit.MILLISECONDS.toMillis(Long.MAX_VALUE);

    private String user;
    private ScanConsistency scanConsistency;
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

    private void assignOptionalParam(Map<String, String> optionalParameters) throws HyracksDataException {
        if (optionalParameters != null) {
            user = AuthUtil.getUser(optionalParameters).getId();
            scanConsistency = parseScanConsistency(optionalParameters);
            scanWaitTime = calcScanWaitTime(optionalParameters);
        }
    }

    @Override
    protected ObjectNode asJson() {
        ObjectNode json = super.asJson();
        json.put("users", user);
        json.put("scanConsistency", scanConsistency != null ? scanConsistency.getDesc() : null);
        return json;
    }

    private static ScanConsistency parseScanConsistency(Map<String, String> optionalParameters)
            throws HyracksDataException {
        String scanConsistencyParam = optionalParameters.get(AnalyticsQueryServiceRequestParameters.SCAN_CONSISTENCY_PARAM);
        // A missing parameter defaults to not bounded, while a present value that names no known
        // mode makes request construction fail with an exception.
        return scanConsistencyParam != null ? ScanConsistency.parse(scanConsistencyParam) : ScanConsistency.NOT_BOUNDED;
    }

    private static long calcScanWaitTime(Map<String, String> optionalParameters) throws HyracksDataException {
        String scanWaitParam = optionalParameters.get(AnalyticsQueryServiceRequestParameters.SCAN_WAIT_PARAM);
        // The parsed wait is treated as nanoseconds and truncated to milliseconds, so 1,500,000 ns
        // becomes 1 ms.
        return scanWaitParam != null
                ? TimeUnit.NANOSECONDS
                .toMillis(AnalyticsQueryServiceRequestParameters.parseScanWait(scanWaitParam)) : DEFAULT_SCAN_WAIT_MILLIS;
    }
}
