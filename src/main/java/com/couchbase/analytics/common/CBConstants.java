/*
 * Shared constants for default scope and collection naming and a DCP buffer limit; the class
 * cannot be instantiated.
 */
package com.couchbase.analytics.common;

public class CBConstants {
    public static final String DEFAULT_SCOPE_NAME = "_default";

    public static final String DEFAULT_COLLECTION_NAME = "_default";

    public static final int DEFAULT_COLLECTION_ID = 0;

    /**
     * The cast to long comes before the multiply, so the result is 4294967295 (2^32 - 1) rather
     * than an overflowed int.
     */
    public static final long MAX_DCP_CONNECTION_BUFFER_SIZE = (long) Integer.MAX_VALUE * 2 + 1;

    private CBConstants() {
        throw new AssertionError("do not instantiate");
    }
}
