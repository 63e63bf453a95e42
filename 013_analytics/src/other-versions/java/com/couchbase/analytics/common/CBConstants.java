/*
 * Holds the default scope and collection names and the default collection id; it cannot be
 * instantiated.
 */
package com.couchbase.analytics.common;

public class CBConstants {
    public static final String DEFAULT_SCOPE_NAME = "_default";
    public static final String DEFAULT_COLLECTION_NAME = "_default";
    public static final int DEFAULT_COLLECTION_ID = 0;

    private CBConstants() {
        throw new AssertionError("do not instantiate");
    }
}
