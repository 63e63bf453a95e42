/*
 * Describes one collection as of a given manifest uid, together with a stream id assigned later
 * from a shared counter. Equality and hashing cover the id, scope name, collection name and
 * manifest uid.
 */
package com.couchbase.analytics.metadata;

import java.util.Objects;

import org.apache.commons.lang3.mutable.MutableInt;

public class CollectionReference implements Comparable<CollectionReference> {

    private final int collectionId;

    private final String scopeName;

    private final String collectionName;

    private final long manifestUid;

    /**
     * Zero until assignStreamId is called. It is the only mutable field, and it is not part of
     * equals or hashCode.
     */
    private int streamId;

    public CollectionReference(int collectionId, String scopeName, String collectionName, long manifestUid) {
        this.collectionId = collectionId;
        this.scopeName = Objects.requireNonNull(scopeName);
        this.collectionName = Objects.requireNonNull(collectionName);
        this.manifestUid = manifestUid;
    }

    public int getCollectionId() {
        return collectionId;
    }

    public String getScopeName() {
        return scopeName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public long getManifestUid() {
        return manifestUid;
    }

    public int getStreamId() {
        return streamId;
    }

    @Override
    public int compareTo(CollectionReference o) {
        // Orders by collection id alone, treated as unsigned: an id of -1 (0xFFFFFFFF) sorts after
        // 5. References with equal ids compare as 0 even when their other fields differ.
        return Integer.compareUnsigned(collectionId, o.collectionId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CollectionReference that = (CollectionReference) o;
        return collectionId == that.collectionId && manifestUid == that.manifestUid && scopeName.equals(that.scopeName)
                && collectionName.equals(that.collectionName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(collectionId, scopeName, collectionName, manifestUid);
    }

    public void assignStreamId(MutableInt streamId) {
        // Takes the counter's current value and then advances it. Calls sharing a counter that
        // starts at 0 get 0, 1, 2 in call order.
        this.streamId = streamId.getAndIncrement();
    }
}
