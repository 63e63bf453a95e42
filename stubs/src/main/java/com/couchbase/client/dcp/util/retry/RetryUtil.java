// Stand-in for the change-stream client's retry classification, not the real library: a failure is
// worth retrying unless the node refused the credentials.
package com.couchbase.client.dcp.util.retry;

import com.couchbase.client.dcp.error.AuthorizationException;

public final class RetryUtil {
    private RetryUtil() {
    }

    public static boolean shouldRetry(Throwable t) {
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if (cause instanceof AuthorizationException) {
                return false;
            }
            if (cause.getCause() == cause) {
                break;
            }
        }
        return true;
    }
}
