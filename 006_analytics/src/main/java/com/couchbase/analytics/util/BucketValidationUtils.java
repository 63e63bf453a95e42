package com.couchbase.analytics.util;

import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.metadata.Link;

import org.apache.hyracks.api.exceptions.HyracksDataException;

public class BucketValidationUtils {
    private BucketValidationUtils() {
    }

    /**
     * A null bucket name fails with IllegalArgumentException before any lookup. Only the link
     * named "Local" uses the helper's own access; any other link supplies its stored username,
     * password and nodes.
     */
    public static void ensureKVBucketExists(INsServerHelper nsServerHelper, Link link, String bucketName)
            throws HyracksDataException {
        if (bucketName == null) {
            throw new IllegalArgumentException("Bucket name must not be null");
        }

        if (link.getName().equals("Local")) {
            NsServerUtil.validate(nsServerHelper.getBucket(bucketName), bucketName);
        } else {
            NsServerUtil.validate(
                    nsServerHelper.getBucket(bucketName, link.getUsername(), link.getPassword(), link.getNodes()),
                    bucketName);
        }
    }
}
