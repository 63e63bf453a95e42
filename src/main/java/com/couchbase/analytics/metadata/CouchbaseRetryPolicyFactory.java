/*
 * Supplies one retry policy per active-entity listener; the policy keeps retrying every five
 * seconds unless the failure shows that the bucket is gone or has error code 24. The factory is a
 * singleton that hands out a new CouchbaseRetryPolicy for each listener, and each policy waits on
 * that listener's monitor between attempts.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.client.dcp.error.BucketNotFoundException;

import org.apache.asterix.active.IActiveEntityEventsListener;
import org.apache.asterix.active.IRetryPolicyFactory;
import org.apache.hyracks.api.util.ExceptionUtils;
import org.apache.hyracks.util.IRetryPolicy;

public class CouchbaseRetryPolicyFactory implements IRetryPolicyFactory {

    public static final CouchbaseRetryPolicyFactory INSTANCE = new CouchbaseRetryPolicyFactory();
    private static final long WAIT_BETWEEN_ATTEMPTS_MILLIS = 5000; // 5 seconds

    private CouchbaseRetryPolicyFactory() {
        // singleton
    }

    @Override
    public IRetryPolicy create(IActiveEntityEventsListener listener) {
        return new CouchbaseRetryPolicy(listener);
    }

    public static class CouchbaseRetryPolicy implements IRetryPolicy {
        private final IActiveEntityEventsListener listener;

        public CouchbaseRetryPolicy(IActiveEntityEventsListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean retry(Throwable failure) {
            if (hasBucketChanged(failure)) {
                return false;
            }
            synchronized (listener) {
                try {
                    listener.wait(WAIT_BETWEEN_ATTEMPTS_MILLIS);
                    return true;
                } catch (InterruptedException e) { // NOSONAR, re-interrupt
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }

        private boolean hasBucketChanged(Throwable failure) {
            if (failure != null) {
                // Bucket removal is detected on the root cause, but the error-code check looks
                // only at the outermost exception, so code 24 wrapped inside another exception
                // does not by itself stop retries.
                Throwable rootCause = ExceptionUtils.getRootCause(failure);
                if (rootCause instanceof BucketNotFoundException || uuidChanged(failure)) {
                    return true;
                }
            }
            return false;
        }

        private boolean uuidChanged(Throwable failure) {
            if (failure instanceof AnalyticsHyracksException) {
                AnalyticsHyracksException hde = (AnalyticsHyracksException) failure;
                return hde.getErrorCode() == 24;
            }
            return false;
        }
    }
}
