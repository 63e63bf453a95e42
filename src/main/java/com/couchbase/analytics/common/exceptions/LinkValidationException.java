/*
 * Reports link validation failures. Both constructors are private, so instances come only from the
 * static of factories, which forward an error code, an optional cause and message parameters to
 * AlgebricksException with no source location.
 */
package com.couchbase.analytics.common.exceptions;

import java.io.Serializable;

import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.IError;

public class LinkValidationException extends AlgebricksException {

    private static final long serialVersionUID = 1L;

    private LinkValidationException(IError error, Serializable... params) {
        super(error, null, null, params);
    }

    private LinkValidationException(IError error, Throwable th, Serializable... params) {
        super(error, th, null, params);
    }

    public static LinkValidationException of(IError errorCode, Serializable... params) {
        return new LinkValidationException(errorCode, params);
    }

    /**
     * Use this overload to keep the underlying failure as the cause.
     */
    public static LinkValidationException of(IError errorCode, Throwable th, Serializable... params) {
        return new LinkValidationException(errorCode, th, params);
    }
}
