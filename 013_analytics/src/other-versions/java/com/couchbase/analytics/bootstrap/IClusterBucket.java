/*
 * A KV bucket that also exposes its type, parsed and raw.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.util.NsServerUtil;

public interface IClusterBucket extends IKvBucket {

    NsServerUtil.BucketType getBucketType();

    String getBucketTypeRaw();

}
