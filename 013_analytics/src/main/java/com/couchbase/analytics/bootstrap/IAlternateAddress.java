package com.couchbase.analytics.bootstrap;

import java.util.Map;

/**
 * A hostname with its ports keyed by name.
 */
public interface IAlternateAddress {
    String getHostname();

    Map<String, Integer> getPorts();
}
