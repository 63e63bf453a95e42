package com.couchbase.analytics.common.exceptions;

import java.io.Serializable;

import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.SourceLocation;

/**
 * A {@link HyracksDataException} of the CBAS component whose message is taken from {@link ErrorCode}.
 */
public class AnalyticsHyracksException extends HyracksDataException {

    private static final long serialVersionUID = 1L;
    /**
     * A shared empty array for the constructor that takes no parameters.
     */
    private static final Serializable[] params = new Serializable[0];

    public AnalyticsHyracksException(int errorCode) {
        // The component is always "CBAS", and the message template is looked up from ErrorCode by
        // code.
        super("CBAS", errorCode, ErrorCode.getErrorMessage(errorCode), params);
    }

    public AnalyticsHyracksException(int errorCode, Serializable... params) {
        super("CBAS", errorCode, ErrorCode.getErrorMessage(errorCode), params);
    }

    public AnalyticsHyracksException(int errorCode, Throwable cause, Serializable... params) {
        super("CBAS", errorCode, ErrorCode.getErrorMessage(errorCode), cause, params);
    }

    /**
     * Also carries the source location of the error.
     */
    public AnalyticsHyracksException(int errorCode, Throwable cause, SourceLocation sourceLoc,
            Serializable... params) {
        super("CBAS", errorCode, ErrorCode.getErrorMessage(errorCode), cause, sourceLoc, params);
    }
}
