/*
 * Provides REV_CREATE, a revision with no bytes; not instantiable.
 */
package com.couchbase.analytics.metakv;

public class MetaKvUtils {
    public static final IRevision REV_CREATE = new Revision(new byte[] {});

    private MetaKvUtils() {
    }
}
