/*
 * Declares per-link failure counters for connect, disconnect and invalid-credential errors, keyed
 * by the link's fully qualified name and then by error code, with AtomicLong counts, plus removal
 * of all stats for one link.
 */
package com.couchbase.analytics.stats;

import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.tuple.Pair;

public interface ILinkStatsTracker {

    void incrementTotalLinkConnectFailed(LinkFullyQualifiedName fullyQualifiedName, int errorCode);

    void incrementTotalLinkDisconnectFailed(LinkFullyQualifiedName fullyQualifiedName, int errorCode);

    void incrementTotalLinkInvalidCredentialsFailure(LinkFullyQualifiedName fullyQualifiedName, int errorCode,
            String errorMessage);

    Map<LinkFullyQualifiedName, Map<Integer, AtomicLong>> getTotalLinkConnectFailed();

    Map<LinkFullyQualifiedName, Map<Integer, AtomicLong>> getTotalLinkDisconnectFailed();

    /**
     * Keys by error code and message together, so the same code with different messages is counted
     * separately.
     */
    Map<LinkFullyQualifiedName, Map<Pair<Integer, String>, AtomicLong>> getTotalLinkInvalidCredentialsFailure();

    void removeLinkStats(LinkFullyQualifiedName fullyQualifiedName);
}
