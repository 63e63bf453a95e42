/*
 * A single-method subscriber that receives maps from string keys to cluster buckets.
 */
package com.couchbase.analytics.bootstrap;

import java.util.Map;

@FunctionalInterface
public interface BucketsSubscriber extends DefaultSubscriber<Map<String, IClusterBucket>> {
}
