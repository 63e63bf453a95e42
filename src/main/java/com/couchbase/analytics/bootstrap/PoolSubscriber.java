/*
 * Fixes DefaultSubscriber's element type to Pool as a functional interface.
 */
package com.couchbase.analytics.bootstrap;

@FunctionalInterface
public interface PoolSubscriber extends DefaultSubscriber<Pool> {
}
