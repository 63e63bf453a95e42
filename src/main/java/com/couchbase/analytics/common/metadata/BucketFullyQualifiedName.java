/*
 * Identifies a bucket by the link it is reached through and the bucket name, and carries the
 * matching active-entity id. Instances are immutable, serializable and ordered by link, then by
 * bucket. Equality and hashing use only the link and the bucket name.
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
        // Must run after link and bucket are assigned, because the BucketEntityId constructor
        // reads both through this object.
        this.activeEntityId = new BucketEntityId(this);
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

    /**
     * The active-entity id is left out because it is fully derived from link and bucket.
     */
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

    @Override
    public String toString() {
        // Buckets in the aggregated local-link dataverse print as "name (local)", and all others
        // print as "name on link " plus the link's own toString.
        return bucket + (link.getDataverse().equals(Link.AGGREGATED_LOCAL_LINK_DATAVERSE) ? " (local)"
                : " on link " + link);
    }

    @Override
    public int compareTo(BucketFullyQualifiedName o) {
        // The link comparison decides first, so bucket names are compared only when the two links
        // are equal.
        int l = link.compareTo(o.link);
        return l == 0 ? bucket.compareTo(o.bucket) : l;
    }
}
