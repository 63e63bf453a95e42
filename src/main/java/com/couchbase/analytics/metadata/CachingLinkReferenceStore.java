/*
 * Caches link references per dataverse and link name on top of the lookup the parent store
 * performs, holding each cached reference only weakly so it can be garbage-collected once no
 * caller keeps it. Every cached value is an Entry registered with one shared reference queue.
 * register and lookup drain that queue first, dropping mappings whose referents were collected.
 * invalidate removes a mapping so the next lookup goes back to the parent.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.external.ILinkReference;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.asterix.common.metadata.DataverseName;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CachingLinkReferenceStore extends LookupLinkReferenceStore {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Values are Entry objects rather than plain weak references, so the key can be recovered from
     * a collected reference polled off the queue.
     */
    private final ConcurrentMap<Pair<DataverseName, String>, WeakReference<ILinkReference>> linkReferenceMap =
            new ConcurrentHashMap<>();
    private final ReferenceQueue<ILinkReference> queue = new ReferenceQueue<>();

    public CachingLinkReferenceStore(IAnalyticsApplicationContext appCtx) {
        super(appCtx);
    }

    @Override
    public void register(Link link, ILinkReference ref) {
        DataverseName dataverseName = link.getDataverseName();
        String linkName = link.getLinkName();
        Pair<DataverseName, String> key = Pair.of(dataverseName, linkName);
        WeakReference<ILinkReference> old = linkReferenceMap.put(key, new Entry(key, ref));
        if (old != null) {
            LOGGER.debug("registered {} (replaced: {})", ref, old.get());
        } else {
            LOGGER.debug("registered {}", ref);
        }
        clearStaleEntries();
    }

    @Override
    public ILinkReference lookup(Link link) throws HyracksDataException {
        try {
            // Loops because the referent can be collected between computeIfAbsent returning an
            // existing Entry and get(). Once that Entry reaches the queue, the next pass removes
            // it and computeIfAbsent loads a fresh one. The local ref then holds the result
            // strongly for the caller.
            while (true) {
                clearStaleEntries();
                ILinkReference ref = linkReferenceMap.computeIfAbsent(getCacheKey(link), k -> {
                    try {
                        return new Entry(k, super.lookup(link));
                    } catch (HyracksDataException e) {
                        // The checked exception is tunneled out of the lambda. ConcurrentHashMap
                        // records no mapping when the function throws, and the outer catch
                        // rethrows the original cause.
                        throw new WrappedException(e);
                    }
                }).get();
                if (ref != null) {
                    return ref;
                }
            }
        } catch (WrappedException e) {
            throw e.getCause();
        }
    }

    @Override
    public void invalidate(Link link) {
        Pair<DataverseName, String> cacheKey = getCacheKey(link);
        LOGGER.debug("invalidating {}", cacheKey);
        linkReferenceMap.remove(cacheKey);
    }

    private void clearStaleEntries() {
        Entry entry = (Entry) queue.poll();
        while (entry != null) {
            Pair<DataverseName, String> key = entry.key;
            LOGGER.debug("removing purged entry {}", Link.getFullyQualifiedDisplayName(key.getLeft(), key.getRight()));
            // The two-argument remove drops the mapping only if it still holds this exact Entry,
            // so a newer registration for the same key survives.
            linkReferenceMap.remove(key, entry);
            entry = (Entry) queue.poll();
        }
    }

    private Pair<DataverseName, String> getCacheKey(Link link) {
        DataverseName dataverseName = link.getDataverseName();
        String linkName = link.getLinkName();
        return Pair.of(dataverseName, linkName);
    }

    /**
     * An inner class, so that its constructor can register each reference with the store's queue.
     */
    class Entry extends WeakReference<ILinkReference> {
        private final Pair<DataverseName, String> key;

        Entry(Pair<DataverseName, String> key, ILinkReference referent) {
            super(referent, queue);
            this.key = key;
        }
    }

    static class WrappedException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        WrappedException(HyracksDataException cause) {
            super(cause);
        }

        @Override
        public HyracksDataException getCause() {
            return (HyracksDataException) super.getCause();
        }
    }
}
