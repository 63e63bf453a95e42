package com.couchbase.analytics.bootstrap;

import java.util.Map;

/**
 * A node's hostname and service ports, plus any alternate addresses.
 */
public interface INodeExt {
    Map<NodeService, Integer> getServices();

    String getHostname();

    IAlternateAddresses getAlternateAddresses();
}
