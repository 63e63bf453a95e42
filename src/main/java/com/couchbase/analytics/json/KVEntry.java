/*
 * Maps one metakv entry from JSON into an IKvEntry through the annotated constructor. Jackson
 * decodes the base64 value and rev text into bytes for the byte[] parameters, and the rev bytes
 * are then wrapped in a Revision.
 */
package com.couchbase.analytics.json;

import com.couchbase.analytics.metakv.IKvEntry;
import com.couchbase.analytics.metakv.IRevision;
import com.couchbase.analytics.metakv.Revision;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One metakv entry as the cluster manager's {@code /_metakv} answers it:
 * {@code {"path": "/cbas/x", "value": "<base64>", "rev": "<base64>", "sensitive": false}}. A single
 * key read carries no path.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KVEntry implements IKvEntry {
    private final String path;
    private final byte[] value;
    private final boolean sensitive;
    private final IRevision rev;

    @JsonCreator
    public KVEntry(@JsonProperty("path") String path, @JsonProperty("value") byte[] value,
            @JsonProperty("sensitive") boolean sensitive, @JsonProperty("rev") byte[] rev) {
        this.path = path;
        this.value = value;
        this.sensitive = sensitive;
        // With no rev in the JSON, getRev returns null rather than an empty Revision.
        this.rev = rev == null ? null : new Revision(rev);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public byte[] getValue() {
        // The internal array is returned, not a copy.
        return value;
    }

    @Override
    public boolean isSensitive() {
        return sensitive;
    }

    @Override
    public IRevision getRev() {
        return rev;
    }

    @Override
    public String toString() {
        // The value is left out of the text, so logging an entry never prints its stored bytes,
        // sensitive or not.
        return "KVEntry{path='" + path + "', sensitive=" + sensitive + ", rev=" + rev + '}';
    }
}
