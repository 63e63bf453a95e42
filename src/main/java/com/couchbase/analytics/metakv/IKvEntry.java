package com.couchbase.analytics.metakv;

/**
 * A meta KV entry: its path, value, sensitivity flag and revision.
 */
public interface IKvEntry {
    /**
     * @return the entry path
     */
    String getPath();

    /**
     * @return the entry value
     */
    byte[] getValue();

    /**
     * @return true if this entry is marked as sensitive, false otherwise
     */
    boolean isSensitive();

    /**
     * @return the entry revision
     */
    IRevision getRev();
}
