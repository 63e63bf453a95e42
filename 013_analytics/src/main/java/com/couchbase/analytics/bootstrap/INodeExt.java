package com.couchbase.analytics.bootstrap;

import java.util.Map;

/**
 * Ports keyed by name, plus any alternate addresses.
 */
public interface INodeExt {
    Map<String, Integer> getPorts();

    IAlternateAddresses getAlternateAddresses();
}
