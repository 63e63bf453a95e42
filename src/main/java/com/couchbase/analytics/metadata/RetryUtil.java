/*
 * Decides whether a failed operation may be retried by checking every throwable in its cause
 * chain. shouldRetry asks ExceptionUtils.matchingCause for a cause that shouldRetryNoRecurse
 * rejects, and allows a retry only if there is none. A single throwable is retriable if its root
 * cause is a missing bucket. Otherwise, listed authorization and missing-entity error codes block
 * a retry, and the DCP client's retry rules decide the rest.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.client.dcp.error.BucketNotFoundException;

import java.util.function.Predicate;

import org.apache.hyracks.api.exceptions.IError;
import org.apache.hyracks.api.exceptions.IFormattedException;
import org.apache.hyracks.api.util.ExceptionUtils;

public class RetryUtil {
    private RetryUtil() {
        // Throwing here also blocks creation through reflection, since the class only holds static
        // helpers.
        throw new AssertionError("do not instantiate");
    }

    public static boolean shouldRetry(Throwable t) {
        return !ExceptionUtils.matchingCause(t, Predicate.not(RetryUtil::shouldRetryNoRecurse));
    }

    public static boolean shouldRetryNoRecurse(Throwable t) {
        // Checked before the error codes, so a missing bucket allows a retry even if a blocking
        // code also matches.
        if (ExceptionUtils.getRootCause(t) instanceof BucketNotFoundException) {
            // a missing bucket is treated as retriable
            return true;
        }

        // these errors are not retriable
        if (IFormattedException.matchesAny(t, ErrorCode.UNAUTHORIZED_USER,
                new IError[] { ErrorCode.USER_MISSING_PERMISSION, ErrorCode.LINK_UNAUTHORIZED_USER,
                        ErrorCode.CB_COLLECTION_DOES_NOT_EXIST, ErrorCode.CB_BUCKET_DOES_NOT_EXIST,
                        ErrorCode.CB_SCOPE_DOES_NOT_EXIST, ErrorCode.NO_ACTIVE_SHADOWS, ErrorCode.FORBIDDEN,
                        ErrorCode.INCONSISTENT_LINK_STATE })) {
            return false;
        }
        // lastly check if the DCP retry utility says we can retry the throwable
        return com.couchbase.client.dcp.util.retry.RetryUtil.shouldRetry(t);
    }
}
