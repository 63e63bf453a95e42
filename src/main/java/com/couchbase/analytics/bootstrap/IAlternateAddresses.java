/*
 * Gives the external alternate address: a hostname with ports keyed by service.
 */
package com.couchbase.analytics.bootstrap;

public interface IAlternateAddresses {
    IAlternateAddress getExternal();
}
