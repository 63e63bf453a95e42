/*
 * Adds to IKvBucket the bucket type, both as an enum and as its raw string, and the storage
 * backend.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.util.NsServerUtil;

public interface IClusterBucket extends IKvBucket {
    NsServerUtil.BucketType getBucketType();

    String getBucketTypeRaw();

    NsServerUtil.BucketStorageBackend getStorageBackend();
}
