package com.couchbase.analytics.util;

import com.couchbase.analytics.bootstrap.IClusterBucket;
import com.couchbase.analytics.bootstrap.IKvBucket;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.external.ICbLinkReference;
import com.couchbase.analytics.metadata.Link;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class BucketValidationUtils {
    private BucketValidationUtils() {
    }

    /**
     * A null bucket name fails with IllegalArgumentException before any lookup. Only the link
     * named "Local" uses the helper's own access; any other link looks the bucket up through its
     * registered link reference.
     */
    public static void ensureKVBucketExists(INsServerHelper nsServerHelper, Link link, String bucketName)
            throws HyracksDataException {
        if (bucketName == null) {
            throw new IllegalArgumentException("Bucket name must not be null");
        }

        if (link.getName().getLink().equals("Local")) {
            validate(nsServerHelper.getBucket(bucketName), bucketName);
        } else {
            validate(((ICbLinkReference) nsServerHelper.getLinkRepository().lookup(link)).getClusterBucket(bucketName),
                    bucketName);
        }
    }

    /**
     * The bucket of the link, which must exist on the link's cluster.
     */
    public static IKvBucket ensureKVBucket(ICbLinkReference linkRef, String bucketName) throws HyracksDataException {
        if (bucketName == null) {
            throw new IllegalArgumentException("Bucket name must not be null");
        }
        return validate(linkRef.getClusterBucket(bucketName), bucketName);
    }

    private static IClusterBucket validate(IClusterBucket bucket, String bucketName) throws HyracksDataException {
        if (bucket == null) {
            throw new AnalyticsHyracksException(ErrorCode.CB_BUCKET_DOES_NOT_EXIST, bucketName);
        }
        return bucket;
    }
}
