// Stand-in for the change-stream client's unsigned arithmetic helper, not the real library.
package com.couchbase.client.dcp.util;

public final class MathUtil {
    private MathUtil() {
    }

    public static long maxUnsigned(long a, long b) {
        return Long.compareUnsigned(a, b) >= 0 ? a : b;
    }
}
