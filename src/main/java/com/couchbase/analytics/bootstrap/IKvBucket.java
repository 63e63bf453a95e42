/*
 * A key-value bucket described by name, uuid, capability set and collections manifest uid.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.client.core.config.BucketCapabilities;

import java.util.Set;

public interface IKvBucket {

    String getName();
    String getUuid();
    Set<BucketCapabilities> getBucketCapabilities();

    long getCollectionsManifestUid();
}
