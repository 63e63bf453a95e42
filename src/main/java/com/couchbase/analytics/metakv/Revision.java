/*
 * Revision holding bytes that the constructor and getter both copy, so callers never share the
 * stored array.
 */
package com.couchbase.analytics.metakv;

import java.util.Arrays;

public class Revision implements IRevision {
    private final byte[] bytes;

    public Revision(byte[] bytes) {
        // A null argument throws NullPointerException.
        this.bytes = bytes.clone();
    }

    /**
     * @return The bytes of the revision
     */
    @Override
    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public String toString() {
        return "Revision{" + "bytes=" + Arrays.toString(bytes) + '}';
    }
}
