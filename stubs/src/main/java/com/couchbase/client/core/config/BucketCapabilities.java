// Stand-in for the key-value client library's bucket capability names, not the real library: the
// capabilities that the stand-in cluster manager reports for its buckets.
package com.couchbase.client.core.config;

public enum BucketCapabilities {
    CBHELLO("cbhello"),
    TOUCH("touch"),
    COUCHAPI("couchapi"),
    CCCP("cccp"),
    XDCR_CHECKPOINTING("xdcrCheckpointing"),
    NODES_EXT("nodesExt"),
    DCP("dcp"),
    XATTR("xattr"),
    SNAPPY("snappy"),
    COLLECTIONS("collections");

    private final String raw;

    BucketCapabilities(String raw) {
        this.raw = raw;
    }

    public String raw() {
        return raw;
    }

    public static BucketCapabilities fromRaw(String raw) {
        for (BucketCapabilities c : values()) {
            if (c.raw.equals(raw)) {
                return c;
            }
        }
        return null;
    }
}
