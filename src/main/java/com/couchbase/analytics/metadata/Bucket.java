/*
 * Metadata entity for a bucket, identified by dataverse, link and bucket name and stored in the CB
 * bucket metadata index, with a mutable uuid and running flag. Its active entity id is derived
 * once, at construction, from those three names. A link name equal to Link.LINK_LOCAL makes the
 * bucket local; any other makes it external, and aggregated() maps local buckets onto the
 * aggregated Local link. existsInKv compares the stored uuid with the one the ns server reports.
 * The nested name class builds and parses the dotted three-part string form.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.util.NsServerUtil;

import org.apache.asterix.active.EntityId;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.metadata.api.ExtensionMetadataDatasetId;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.commons.lang3.StringUtils;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class Bucket implements IBucket {
    private static final long serialVersionUID = 1L;

    private final DataverseName dataverseName;

    private final String linkName;

    private final String bucketName;

    private String uuid;

    // Tells if the bucket is currently connected.
    private boolean isRunning;

    private final EntityId activeEntityId;

    public Bucket(LinkFullyQualifiedName link, String bucketName, String uuid, boolean isRunning) {
        this(link.getDataverse(), link.getLink(), bucketName, uuid, isRunning);
    }

    public Bucket(DataverseName dataverseName, String linkName, String bucketName, String uuid, boolean isRunning) {
        this.dataverseName = dataverseName;
        this.linkName = linkName;
        this.bucketName = bucketName;
        // This must come after the three name fields are assigned, because getFullyQualifiedName
        // reads them; moved earlier, it would build the id from nulls.
        this.activeEntityId = getFullyQualifiedName().getActiveEntityId();
        this.isRunning = isRunning;
        this.uuid = uuid;
    }

    @Override
    public ExtensionMetadataDatasetId getDatasetId() {
        return CBMetadataIndexes.CB_BUCKET_INDEX_ID;
    }

    public DataverseName getDataverseName() {
        return dataverseName;
    }

    public String getBucketName() {
        return bucketName;
    }

    /**
     * Returns the common.metadata name type, not the nested BucketFullyQualifiedName below.
     */
    public com.couchbase.analytics.common.metadata.BucketFullyQualifiedName getFullyQualifiedName() {
        return new com.couchbase.analytics.common.metadata.BucketFullyQualifiedName(dataverseName, linkName,
                bucketName);
    }

    public String getFullyQualifiedDisplayName() {
        return getFullyQualifiedName().toString();
    }

    /**
     * The bucket as its aggregate link sees it: the buckets of every dataverse's Local link are one
     * bucket of the aggregated Local link; a bucket of another link is its own aggregate.
     */
    public Bucket aggregated() {
        // A local bucket yields a new instance holding the current uuid and running flag. Later
        // setRunning or setUuid calls on either object do not reach the other.
        return isExternal() ? this
                : new Bucket(LinkFullyQualifiedName.AGGREGATED_LOCAL_LINK_NAME, bucketName, uuid, isRunning);
    }

    public boolean isExternal() {
        return !isLocalBucket(linkName);
    }

    /**
     * Exact, case-sensitive match against Link.LINK_LOCAL; a null linkName throws a
     * NullPointerException.
     */
    public static boolean isLocalBucket(String linkName) {
        return linkName.equals(Link.LINK_LOCAL);
    }

    public EntityId getActiveEntityId() {
        return activeEntityId;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return "{ \"class\" : \"" + getClass().getSimpleName() + "\", \"dataverse\" : \"" + dataverseName
                + "\", \"link\" : \"" + linkName + "\", \"bucket\" : \"" + bucketName + "\", \"uuid\" : \"" + uuid
                + "\", \"running\" : " + isRunning + " }";
    }

    /**
     * Allowed only for local buckets with a non-empty uuid; a null uuid would throw a
     * NullPointerException at isEmpty. Returns true only when the ns server reports a non-null
     * uuid for this bucket name that equals the stored one.
     */
    public boolean existsInKv(MetadataProvider metadataProvider) throws HyracksDataException {
        if (isExternal()) {
            throw new UnsupportedOperationException(
                    "Checking if a bucket exists in KV is not supported for external bucket");
        } else if (uuid.isEmpty()) {
            throw new UnsupportedOperationException(
                    "Can't check if bucket exist since uuid is not set because the bucket was never connected");
        }
        INsServerHelper nsServerHelper =
                ((IAnalyticsApplicationContext) metadataProvider.getApplicationContext()).getNsServerHelper();
        String kvUuid = NsServerUtil.getKVBucketUuid(nsServerHelper, bucketName);
        return kvUuid != null && kvUuid.equals(uuid);
    }

    public String getLinkName() {
        return linkName;
    }

    /**
     * Dotted form dataverse.link.bucket, built through the nested name class below.
     */
    public static String getFullyQualifiedName(DataverseName dataverseName, String linkName, String bucketName) {
        return BucketFullyQualifiedName.of(dataverseName, linkName, bucketName).toString();
    }

    public static String getFullyQualifiedName(Link link, String bucketName) {
        return BucketFullyQualifiedName.of(link.getDataverseName(), link.getLinkName(), bucketName).toString();
    }

    public static class BucketFullyQualifiedName {

        private DataverseName dataverse;
        private String link;
        private String bucket;

        /**
         * Private, so instances come only from the two factory methods.
         */
        private BucketFullyQualifiedName() {

        }

        public static BucketFullyQualifiedName of(DataverseName dataverse, String link, String bucket) {
            BucketFullyQualifiedName fullyQualifiedName = new BucketFullyQualifiedName();
            fullyQualifiedName.dataverse = dataverse;
            fullyQualifiedName.link = link;
            fullyQualifiedName.bucket = bucket;

            return fullyQualifiedName;
        }

        /**
         * StringUtils.split drops empty tokens, so "a..b.c" still gives three parts. Any count
         * other than three is rejected. "Default.Local.travel" yields dataverse Default, link
         * Local and bucket travel. The first part is always made into a single-part built-in
         * dataverse name, so a canonical form containing a dot gives too many tokens.
         */
        public static BucketFullyQualifiedName ofFullyQualifiedName(String name) {
            BucketFullyQualifiedName fullyQualifiedName = new BucketFullyQualifiedName();
            String[] tokens = StringUtils.split(name, '.');
            if (tokens.length != 3) {
                throw new IllegalStateException("Unexpected fully qualifieid name format: " + name);
            }

            fullyQualifiedName.dataverse = DataverseName.createBuiltinDataverseName(tokens[0]);
            fullyQualifiedName.link = tokens[1];
            fullyQualifiedName.bucket = tokens[2];

            return fullyQualifiedName;
        }

        public String getBucket() {
            return bucket;
        }

        public String getLink() {
            return link;
        }

        public DataverseName getDataverse() {
            return dataverse;
        }

        @Override
        public String toString() {
            // Reverse of ofFullyQualifiedName for single-part dataverse names.
            return dataverse.getCanonicalForm() + '.' + link + '.' + bucket;
        }
    }

}
