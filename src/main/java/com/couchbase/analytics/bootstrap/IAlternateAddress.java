package com.couchbase.analytics.bootstrap;

import java.util.Map;

/**
 * A hostname with its ports keyed by service.
 */
public interface IAlternateAddress {
    String getHostname();

    Map<NodeService, Integer> getPorts();
}
