/*
 * Maps a numeric stream id to its scope and collection names.
 */
package com.couchbase.analytics.adapter;

import org.apache.commons.lang3.tuple.Pair;

public interface IStreamResolver {
    Pair<String, String> toScopeCollection(int streamId);
}
