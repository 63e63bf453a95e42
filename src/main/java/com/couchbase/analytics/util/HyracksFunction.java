/*
 * Single-input function whose processing may throw HyracksDataException.
 */
package com.couchbase.analytics.util;

import org.apache.hyracks.api.exceptions.HyracksDataException;

@FunctionalInterface
public interface HyracksFunction<I, R> {
    R process(I input) throws HyracksDataException;
}
