/*
 * Callback taking an int and a long without boxing either argument.
 */
package com.couchbase.analytics.util;

@FunctionalInterface
public interface IntLongBiConsumer {
    void accept(int k, long value);
}
