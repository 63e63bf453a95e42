/*
 * An active-entity id for a bucket on a link, whose dataverse and entity name serve as metadata
 * lock names. All buckets on the "Local" link share one aggregated dataverse, and the entity name
 * joins the link and bucket names. Equality and hashing come from EntityId, restricted to
 * instances of this class.
 */
package com.couchbase.analytics.common.metadata;

import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.util.LinkUtil;

import org.apache.asterix.active.EntityId;
import org.apache.asterix.common.metadata.DataverseName;

public class BucketEntityId extends EntityId {
    public static final String CB_ACTIVE_ENTITY_TYPE = "CB";
    private static final long serialVersionUID = 2L;
    private final BucketFullyQualifiedName bucketFQN;

    /**
     * Called from BucketFullyQualifiedName's constructor with a partly built object, so it may
     * only read the link and bucket, which are already assigned by then.
     */
    BucketEntityId(BucketFullyQualifiedName bucketFQN) {
        super(CB_ACTIVE_ENTITY_TYPE,
                getDataverseNameForMetadataLock(bucketFQN.getLink().getLink(), bucketFQN.getLink().getDataverse()),
                getActiveEntityNameForMetadataLock(bucketFQN.getLink().getLink(), bucketFQN.getBucket()));
        this.bucketFQN = bucketFQN;
    }

    public BucketFullyQualifiedName getBucketName() {
        return bucketFQN;
    }

    @Override
    public String toString() {
        return LinkUtil.toCanonicalForm(bucketFQN);
    }

    @Override
    public boolean equals(Object o) {
        // Instances of other EntityId subclasses never compare equal, even when type, dataverse
        // and name all match.
        return o instanceof BucketEntityId && super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public static DataverseName getDataverseNameForMetadataLock(String linkName, DataverseName dataverseName) {
        // This is a case-sensitive match, so only the exact name "Local" maps to the shared
        // dataverse.
        return linkName.equals("Local") ? Link.AGGREGATED_LOCAL_LINK_DATAVERSE : dataverseName;
    }

    /**
     * For link "Local" and bucket "b" this gives "Local.b".
     */
    public static String getActiveEntityNameForMetadataLock(String linkName, String bucketName) {
        return linkName + '.' + bucketName;
    }
}
