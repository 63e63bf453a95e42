// Stand-in for the key-value client library's node hashing strategy, not the real library: only the
// instance that the bucket config parser takes.
package com.couchbase.client.core.node;

public final class StandardMemcachedHashingStrategy {
    public static final StandardMemcachedHashingStrategy INSTANCE = new StandardMemcachedHashingStrategy();

    private StandardMemcachedHashingStrategy() {
    }
}
