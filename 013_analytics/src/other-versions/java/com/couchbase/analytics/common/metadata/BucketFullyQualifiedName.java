/*
 * Names a bucket by the link it is reached through plus the bucket's name, and builds the matching
 * active-entity id once, at construction, from those same two values. Equality, hashing and
 * ordering use only link and bucket, so the cached entity id never changes how two names compare.
 * Ordering sorts by link first and then by bucket name. The three-argument constructor first
 * builds the LinkFullyQualifiedName and then delegates.
 */
package com.couchbase.analytics.common.metadata;

import com.couchbase.analytics.metadata.Link;

import java.io.Serializable;
import java.util.Objects;

import org.apache.asterix.active.EntityId;
import org.apache.asterix.common.metadata.DataverseName;

public final class BucketFullyQualifiedName implements Serializable, Comparable<BucketFullyQualifiedName> {
    private static final long serialVersionUID = 2L;

    private final LinkFullyQualifiedName link;
    private final String bucket;
    private final EntityId activeEntityId;

    public BucketFullyQualifiedName(LinkFullyQualifiedName link, String bucket) {
        this.link = link;
        this.bucket = bucket;
        // Built eagerly: BucketEntityId's constructor calls link.getLink(), so a null link throws
        // NullPointerException here rather than later.
        this.activeEntityId = new BucketEntityId(link, bucket);
    }

    public BucketFullyQualifiedName(DataverseName dataverseName, String linkName, String bucket) {
        this(new LinkFullyQualifiedName(dataverseName, linkName), bucket);
    }

    public String getBucket() {
        return bucket;
    }

    public LinkFullyQualifiedName getLink() {
        return link;
    }

    public DataverseName getDataverse() {
        return link.getDataverse();
    }

    public EntityId getActiveEntityId() {
        return activeEntityId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(link, bucket);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BucketFullyQualifiedName that = (BucketFullyQualifiedName) o;
        return Objects.equals(link, that.link) && Objects.equals(bucket, that.bucket);
    }

    public String toString() {
        // Buckets whose link lives in the aggregated local link dataverse print as "name (local)";
        // all others print as "name on link dataverse.link".
        return bucket + (link.getDataverse().equals(Link.AGGREGATED_LOCAL_LINK_DATAVERSE) ? " (local)"
                : " on link " + link);
    }

    @Override
    public int compareTo(BucketFullyQualifiedName o) {
        // Example: two names on the same link compare by bucket string, so "a" sorts before "b";
        // on different links the link order decides and the bucket is never looked at.
        int l = link.compareTo(o.link);
        return l == 0 ? bucket.compareTo(o.bucket) : l;
    }
}
