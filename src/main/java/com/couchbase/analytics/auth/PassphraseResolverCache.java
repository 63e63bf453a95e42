/*
 * Puts two expiring caches in front of another resolver. Resolved passphrase bytes are kept for 60
 * seconds, and failures are kept for 5 seconds so that repeated lookups of a failing id rethrow at
 * once instead of calling the delegate again. resolve checks the failure cache first, then the
 * success cache, and only then the delegate. register passes straight through, and destroy calls
 * the delegate and then drops the id from both caches. Any entry that leaves the success cache has
 * its byte array zeroed by the removal listener.
 */
package com.couchbase.analytics.auth;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link IPassphraseResolver} implementation that adds client-side caching atop another implementation.
 */
public class PassphraseResolverCache implements IPassphraseResolver {
    private static final Logger LOGGER = LogManager.getLogger();
    // use 5s ttl on cached failures
    private static final long FAILURE_RETRY_DELAY_MILLIS = 5000;
    // ttl for resolved passphrases
    private static final long CACHE_TTL_MILLIS = 60000;

    /**
     * Holds the last failure per id, expiring 5 seconds after it was written.
     */
    private final Cache<IPassphraseId, HyracksDataException> failureCache;
    /**
     * Holds resolved bytes per id, expiring 60 seconds after they were written.
     */
    private final Cache<IPassphraseId, byte[]> resolvedPasscodeCache;
    private final IPassphraseResolver delegate;

    public PassphraseResolverCache(IPassphraseResolver delegate) {
        this.failureCache =
                CacheBuilder.newBuilder().expireAfterWrite(FAILURE_RETRY_DELAY_MILLIS, TimeUnit.MILLISECONDS).build();
        this.delegate = delegate;
        CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();
        cacheBuilder.expireAfterWrite(CACHE_TTL_MILLIS, TimeUnit.MILLISECONDS);
        // The listener runs on any removal from this cache, including expiry and explicit
        // invalidate, not only on expiry.
        this.resolvedPasscodeCache = cacheBuilder.removalListener(PassphraseResolverCache::onExpiry).build();
    }

    private static void onExpiry(RemovalNotification<IPassphraseId, byte[]> removalNotification) {
        LOGGER.debug("expired cached entry {}", removalNotification.getKey());
        // Overwrites the cached array in place with zeros; this is the same array instance that
        // resolve returned to its callers.
        Arrays.fill(removalNotification.getValue(), (byte) 0);
    }

    @Override
    public byte[] resolve(IPassphraseId id) throws HyracksDataException {
        // For example, a delegate failure at time t makes every resolve of that id before t+5s
        // throw that same exception instance without calling the delegate.
        HyracksDataException failure = failureCache.getIfPresent(id);
        if (failure != null) {
            LOGGER.debug("returning cached failure {}: {}", id, failure);
            throw failure;
        }
        byte[] result = resolvedPasscodeCache.getIfPresent(id);
        if (result != null) {
            LOGGER.debug("returning cached passphrase {}", id);
            return result;
        }
        try {
            result = delegate.resolve(id);
            LOGGER.debug("caching passphrase {} w/ {}ms ttl", id, CACHE_TTL_MILLIS);
            // If a concurrent resolve stored bytes for this id first, its array is kept and
            // returned, so all callers share one array per cached id.
            byte[] existing = resolvedPasscodeCache.asMap().putIfAbsent(id, result);
            return existing != null ? existing : result;
        } catch (Exception e) {
            // Any exception from the delegate, checked or unchecked, is wrapped, cached for 5
            // seconds and thrown.
            failure = HyracksDataException.create(e);
            failureCache.put(id, failure);
            throw failure;
        }
    }

    @Override
    public IPassphraseId register(Passphrase passphrase) throws HyracksDataException {
        // no caching at registration time
        return delegate.register(passphrase);
    }

    @Override
    public void destroy(IPassphraseId id) throws HyracksDataException {
        // The delegate is called first; if it throws, both caches keep their entries.
        delegate.destroy(id);
        // have to preemptively invalidate, otherwise we wouldn't ever notice
        resolvedPasscodeCache.invalidate(id);
        // Clears any cached failure as well, so the next resolve of this id goes to the delegate.
        failureCache.invalidate(id);
    }
}
