// Stand-in for the key-value client library's bucket config parser, not the real library: parses a
// terse bucket config with jackson.
package com.couchbase.client.core.config;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.couchbase.client.core.node.StandardMemcachedHashingStrategy;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class BucketConfigParser {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private BucketConfigParser() {
    }

    public static CouchbaseBucketConfig parse(String raw, StandardMemcachedHashingStrategy strategy, String origin) {
        try {
            return new CouchbaseBucketConfig(MAPPER.readTree(raw.replace("$HOST", origin)), origin);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
