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

    public AnalyticsHyracksException(ErrorCode errorCode) {
        // The component is always "CBAS", and the message template is looked up from ErrorCode by
        // code.
        super(errorCode, null, null, params);
    }

    public AnalyticsHyracksException(ErrorCode errorCode, Serializable... params) {
        super(errorCode, null, null, params);
    }

    public AnalyticsHyracksException(ErrorCode errorCode, Throwable cause, Serializable... params) {
        super(errorCode, cause, null, params);
    }

    /**
     * Also carries the source location of the error.
     */
    public AnalyticsHyracksException(ErrorCode errorCode, Throwable cause, SourceLocation sourceLoc,
            Serializable... params) {
        super(errorCode, cause, sourceLoc, params);
    }

    /**
     * Builds an Algebricks-side copy with the same code, cause and params at the given location.
     */
    public AnalyticsAlgebricksException asAlgebricksException(SourceLocation sourceLoc) {
        AnalyticsAlgebricksException aae =
                new AnalyticsAlgebricksException((ErrorCode) error, getCause(), sourceLoc, getParams());
        aae.setStackTrace(getStackTrace());
        return aae;
    }
}
