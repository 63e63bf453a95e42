/*
 * Defines an Algebricks exception keyed by an analytics ErrorCode. The three shorter constructors
 * fill any missing cause or source location with null and delegate to the full one.
 * asHyracksException rebuilds it as an AnalyticsHyracksException with the same code, cause,
 * location, params and stack trace.
 */
package com.couchbase.analytics.common.exceptions;

import java.io.Serializable;

import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.SourceLocation;

public class AnalyticsAlgebricksException extends AlgebricksException {
    private static final long serialVersionUID = 1L;

    public AnalyticsAlgebricksException(ErrorCode error, SourceLocation sourceLoc, Serializable... params) {
        this(error, null, sourceLoc, params);
    }

    public AnalyticsAlgebricksException(ErrorCode error, Serializable... params) {
        this(error, null, null, params);
    }

    public AnalyticsAlgebricksException(ErrorCode error, Throwable cause, Serializable... params) {
        this(error, cause, null, params);
    }

    public AnalyticsAlgebricksException(ErrorCode error, Throwable cause, SourceLocation sourceLoc,
            Serializable... params) {
        super(error, cause, sourceLoc, params);
    }

    public AnalyticsHyracksException asHyracksException() {
        AnalyticsHyracksException ahe = new AnalyticsHyracksException((ErrorCode) error, getCause(),
                getSourceLocation(), getParams());
        // Copying the stack trace makes the converted exception point at the original throw site
        // rather than at this conversion call.
        ahe.setStackTrace(getStackTrace());
        return ahe;
    }
}
