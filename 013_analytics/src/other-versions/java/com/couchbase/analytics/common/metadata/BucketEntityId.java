package com.couchbase.analytics.common.metadata;

import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.util.LinkUtil;

import org.apache.asterix.active.EntityId;
import org.apache.asterix.common.metadata.DataverseName;

/**
 * Defines an entity that can be linked to an {@link IActiveNotificationHandler}. The entity represents a source of
 * active events. An entity is identified by an entity type, an analytics scope for encoding its scope,
 * and an entity name that is unique within the analytics scope.
 */
public class BucketEntityId extends EntityId {
    private static final long serialVersionUID = 1L;

    private final LinkFullyQualifiedName link;
    private final String bucketName;

    /**
     * Creates a new entity id.
     */
    BucketEntityId(LinkFullyQualifiedName link, String bucketName) {
        // The aggregated Local link maps to one shared dataverse, so all its buckets share one
        // lock scope. The entity name joins link and bucket, e.g. link "Local" and bucket "b" give
        // "Local.b".
        super("CB", getDataverseNameForMetadataLock(link.getLink(), link.getDataverse()),
                getActiveEntityNameForMetadataLock(link.getLink(), bucketName));
        this.link = link;
        this.bucketName = bucketName;
    }

    @Override
    public String toString() {
        return LinkUtil.toCanonicalForm(link, bucketName);
    }

    @Override
    public boolean equals(Object o) {
        // Only a BucketEntityId can match. The rest of the comparison is left to EntityId, so link
        // and bucketName are not compared here.
        return o instanceof BucketEntityId && super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public static DataverseName getDataverseNameForMetadataLock(String linkName, DataverseName dataverseName) {
        // Only the link name is checked, not the dataverse passed in.
        return linkName.equals(LinkFullyQualifiedName.AGGREGATED_LOCAL_LINK_NAME.getLink())
                ? Link.AGGREGATED_LOCAL_LINK_DATAVERSE : dataverseName;
    }

    public static String getActiveEntityNameForMetadataLock(String linkName, String bucketName) {
        return linkName + '.' + bucketName;
    }
}
