package com.couchbase.analytics.util;

import org.apache.commons.collections4.map.LRUMap;

@SuppressWarnings("squid:S109")
public class FIFOBoundedMap<K, V> extends LRUMap<K, V> {

    private static final long serialVersionUID = 2026479007175822460L;

    /**
     * At most maxSize entries are kept; adding a new key when full evicts the oldest one.
     */
    public FIFOBoundedMap(int maxSize) {
        super(maxSize);
    }

    // lookups don't refresh entries, so eviction follows insertion order
    @Override
    public V get(Object key) {
        return super.get(key, false);
    }
}
