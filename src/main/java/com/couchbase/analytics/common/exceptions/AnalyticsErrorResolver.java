package com.couchbase.analytics.common.exceptions;

import org.apache.hyracks.api.exceptions.IFormattedException;

/**
 * Resolves an error code to an {@link AnalyticsError}
 */
@FunctionalInterface
public interface AnalyticsErrorResolver {
    /**
     * Returns null when no error applies.
     */
    AnalyticsError resolve(IFormattedException ex);

    static AnalyticsErrorResolver identityResolver(AnalyticsError error) {
        // Ignores the exception and always returns the same instance.
        return ex -> error;
    }
}
