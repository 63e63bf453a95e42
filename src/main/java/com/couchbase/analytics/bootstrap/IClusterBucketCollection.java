/*
 * A bucket collection identified by its name and an integer uid.
 */
package com.couchbase.analytics.bootstrap;

public interface IClusterBucketCollection {

    String getName();

    int getUid();
}
