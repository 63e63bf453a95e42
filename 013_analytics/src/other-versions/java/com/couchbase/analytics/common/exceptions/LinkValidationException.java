/*
 * Signals a failed link validation as an AlgebricksException; the constructor is private, so
 * instances come only from the static of factory, which passes an error and its message parameters
 * through.
 */
package com.couchbase.analytics.common.exceptions;

import java.io.Serializable;

import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.IError;

/**
 * An exception to indicate that a link validation has failed
 */
public class LinkValidationException extends AlgebricksException {
    private static final long serialVersionUID = 1L;

    private LinkValidationException(IError error, Serializable... params) {
        super(error, null, null, params);
    }

    public static LinkValidationException of(IError errorCode, Serializable... params) {
        return new LinkValidationException(errorCode, params);
    }
}
