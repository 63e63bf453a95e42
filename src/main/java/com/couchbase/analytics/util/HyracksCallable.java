/*
 * Callback over one item that may throw HyracksDataException.
 */
package com.couchbase.analytics.util;

import org.apache.hyracks.api.exceptions.HyracksDataException;

@FunctionalInterface
public interface HyracksCallable<I> {
    void call(I item) throws HyracksDataException;
}
