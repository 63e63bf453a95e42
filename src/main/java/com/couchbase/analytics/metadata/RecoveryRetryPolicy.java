/*
 * Decides whether a failed recovery should be retried and, when it should, blocks the calling
 * thread for an exponentially growing delay before answering yes. The delay index comes from a
 * per-instance attempt counter, so each instance tracks one recovery sequence and its waits
 * lengthen with every retry it grants. FACTORY builds a fresh instance per listener, so separate
 * recoveries do not share a counter.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.client.core.time.Delay;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.active.IActiveEntityEventsListener;
import org.apache.asterix.active.IRetryPolicyFactory;
import org.apache.hyracks.util.IRetryPolicy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RecoveryRetryPolicy implements IRetryPolicy {

    private static final Logger LOGGER = LogManager.getLogger();

    // bounds of the exponential wait between recovery attempts
    private static final long INITIAL_WAIT_BETWEEN_ATTEMPTS_MILLIS = 1000;
    private static final long MAX_WAIT_BETWEEN_ATTEMPTS_MILLIS = 60000;
    /**
     * Delays start at 1000 ms and grow exponentially, but never beyond 60000 ms.
     */
    private final Delay delay = Delay.exponential(TimeUnit.MILLISECONDS, MAX_WAIT_BETWEEN_ATTEMPTS_MILLIS, INITIAL_WAIT_BETWEEN_ATTEMPTS_MILLIS, INITIAL_WAIT_BETWEEN_ATTEMPTS_MILLIS / 2);
    private long attempt;
    public static final IRetryPolicyFactory FACTORY = RecoveryRetryPolicy::new;

    private RecoveryRetryPolicy(IActiveEntityEventsListener listener) {
    }

    @Override
    public boolean retry(Throwable failure) {
        Objects.requireNonNull(failure);
        // Failures that RetryUtil does not accept end the retries at once, without sleeping or
        // advancing the counter.
        if (!RetryUtil.shouldRetry(failure)) {
            return false;
        }
        // Post-increment means the first retry passes 0 to calculate, while the log line below
        // reports it as attempt 1.
        long attemptDelay = delay.calculate(attempt++);
        TimeUnit unit = delay.unit();
        LOGGER.info("will retry recovery (attempt {}) in {}s", attempt, unit.toSeconds(attemptDelay));
        try {
            unit.sleep(attemptDelay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }
}
