/*
 * Counts link connect, disconnect and invalid-credentials failures for each link, split by error
 * code, and for credentials also by action string. Each increment lazily creates the link's inner
 * map and its counter with computeIfAbsent on ConcurrentHashMaps, so concurrent first-time
 * increments share one counter. Getters return a shallow HashMap copy of the outer map whose inner
 * maps and counters stay live. removeLinkStats drops a link's entry from all three maps.
 */
package com.couchbase.analytics.stats;

import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.tuple.Pair;

public class LinkStatsTracker implements ILinkStatsTracker {
    private final Map<LinkFullyQualifiedName, Map<Integer, AtomicLong>> totalLinkConnectFailed;
    private final Map<LinkFullyQualifiedName, Map<Integer, AtomicLong>> totalLinkDisconnectFailed;
    /**
     * Keyed by link, then by the pair of error code and action, so the same code under two actions
     * is counted separately.
     */
    private final Map<LinkFullyQualifiedName, Map<Pair<Integer, String>, AtomicLong>> invalidCredentialsFailed;


    public LinkStatsTracker() {
        this.totalLinkConnectFailed = new ConcurrentHashMap<>();
        this.totalLinkDisconnectFailed = new ConcurrentHashMap<>();
        this.invalidCredentialsFailed = new ConcurrentHashMap<>();
    }

    public void incrementTotalLinkConnectFailed(LinkFullyQualifiedName link, int errorCode) {
        Map<Integer, AtomicLong> integerAtomicLongMap = totalLinkConnectFailed.computeIfAbsent(link, e -> new ConcurrentHashMap<>());
        // Example: two calls for link L with code 5 leave totalLinkConnectFailed as {L: {5: 2}}.
        AtomicLong atomicLong = integerAtomicLongMap.computeIfAbsent(errorCode, e -> new AtomicLong());
        atomicLong.incrementAndGet();
    }

    public void incrementTotalLinkDisconnectFailed(LinkFullyQualifiedName link, int errorCode) {
        Map<Integer, AtomicLong> integerAtomicLongMap = totalLinkDisconnectFailed.computeIfAbsent(link, e -> new ConcurrentHashMap<>());
        AtomicLong atomicLong = integerAtomicLongMap.computeIfAbsent(errorCode, e -> new AtomicLong());
        atomicLong.incrementAndGet();
    }

    public void incrementTotalLinkInvalidCredentialsFailure(LinkFullyQualifiedName link, int errorCode, String action) {
        Map<Pair<Integer, String>, AtomicLong> integerMap = invalidCredentialsFailed.computeIfAbsent(link,
                e -> new ConcurrentHashMap<>());
        AtomicLong counter = integerMap.computeIfAbsent(Pair.of(errorCode, action), e -> new AtomicLong());
        counter.incrementAndGet();
    }

    @Override
    public Map<LinkFullyQualifiedName, Map<Integer, AtomicLong>> getTotalLinkConnectFailed() {
        // Only the outer map is copied; later increments still show through the returned inner
        // maps and counters.
        return new HashMap<>(totalLinkConnectFailed);
    }

    @Override
    public Map<LinkFullyQualifiedName, Map<Integer, AtomicLong>> getTotalLinkDisconnectFailed() {
        return new HashMap<>(totalLinkDisconnectFailed);
    }

    @Override
    public Map<LinkFullyQualifiedName, Map<Pair<Integer, String>, AtomicLong>> getTotalLinkInvalidCredentialsFailure() {
        return new HashMap<>(invalidCredentialsFailed);
    }

    /**
     * An increment after removal starts that link's counts again from zero.
     */
    public void removeLinkStats(LinkFullyQualifiedName link) {
        this.totalLinkConnectFailed.remove(link);
        this.totalLinkDisconnectFailed.remove(link);
        this.invalidCredentialsFailed.remove(link);
    }
}
