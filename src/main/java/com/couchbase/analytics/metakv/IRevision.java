package com.couchbase.analytics.metakv;

/**
 * A revision of a meta KV entry
 */
public interface IRevision {

    /**
     * @return The bytes of the revision
     */
    byte[] getBytes();
}
