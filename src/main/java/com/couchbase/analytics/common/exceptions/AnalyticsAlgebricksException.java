/*
 * Defines an Algebricks-level exception that carries an ErrorCode, an optional cause, an optional
 * source location and message parameters. The three shorter constructors all delegate to the
 * four-argument one, passing null for whatever they omit. asHyracksException rebuilds the same
 * data as an AnalyticsHyracksException.
 */
package com.couchbase.analytics.common.exceptions;

import java.io.Serializable;

import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.SourceLocation;

public class AnalyticsAlgebricksException extends AlgebricksException {
    private static final long serialVersionUID = 1L;

    public AnalyticsAlgebricksException(ErrorCode error, Serializable... params) {
        this(error, null, null, params);
    }

    public AnalyticsAlgebricksException(ErrorCode error, Throwable cause, Serializable... params) {
        this(error, cause, null, params);
    }

    public AnalyticsAlgebricksException(ErrorCode error, SourceLocation sourceLoc, Serializable... params) {
        this(error, null, sourceLoc, params);
    }

    public AnalyticsAlgebricksException(ErrorCode error, Throwable cause, SourceLocation sourceLoc,
            Serializable... params) {
        super(error, cause, sourceLoc, params);
    }

    public AnalyticsHyracksException asHyracksException() {
        // The cast holds for instances built here, since every constructor takes an ErrorCode.
        AnalyticsHyracksException ahe = new AnalyticsHyracksException((ErrorCode) error, getCause(), getSourceLocation(),
                getParams());
        // Copies the stack trace so the converted exception points to where this one was thrown,
        // not to where the conversion ran.
        ahe.setStackTrace(getStackTrace());
        return ahe;
    }
}
