/*
 * Holds a link reference per Link entity through register, lookup and invalidate; lookup may throw
 * HyracksDataException.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.external.ILinkReference;

import org.apache.hyracks.api.exceptions.HyracksDataException;

public interface ILinkReferenceStore {
    void register(Link link, ILinkReference reference);

    ILinkReference lookup(Link link) throws HyracksDataException;

    void invalidate(Link link);
}
