// Stand-in for the change-stream client's status-code helper, not the real library.
package com.couchbase.client.dcp.util;

import com.couchbase.client.core.error.CouchbaseException;

public final class MemcachedStatus {
    private MemcachedStatus() {
    }

    /** The message of a failed request names its status as "status 0x&lt;hex&gt;". */
    public static String formatCode(short status) {
        return String.format("status 0x%02x", status & 0xffff);
    }

    public static boolean messageContains(CouchbaseException e, short status) {
        return e.getMessage() != null && e.getMessage().contains(formatCode(status));
    }
}
