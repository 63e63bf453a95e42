/*
 * Names the supported scan consistency modes and maps request text to them through a lookup table
 * keyed by each mode's lowercase description, filled once when the enum class loads.
 */
package com.couchbase.analytics.request;

import java.util.HashMap;
import java.util.Map;

import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.common.exceptions.RuntimeDataException;

public enum ScanConsistency {
    NOT_BOUNDED("not_bounded"),
    REQUEST_PLUS("request_plus");
    private static final Map<String, ScanConsistency> VALUES = new HashMap<>();

    static {
        for (final ScanConsistency sc : values()) {
            VALUES.put(sc.desc, sc);
        }
    }

    private final String desc;

    ScanConsistency(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public static ScanConsistency parse(String scanConsistency) throws RuntimeDataException {
        // Lowercasing makes the match case-insensitive, so "REQUEST_PLUS" finds REQUEST_PLUS, and
        // the error also reports the lowercased text.
        final String scanStr = scanConsistency.toLowerCase();
        final ScanConsistency value = VALUES.get(scanStr);
        if (value == null) {
            throw new RuntimeDataException(ErrorCode.INVALID_REQ_PARAM_VAL, AnalyticsQueryServiceRequestParameters.SCAN_CONSISTENCY_PARAM,
                    scanStr);
        }
        return value;
    }
}
