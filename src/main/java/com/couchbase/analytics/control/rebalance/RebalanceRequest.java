/*
 * Carries a topology change and the host and port for a callback; only getters exist, so nothing
 * here sets the fields.
 */
package com.couchbase.analytics.control.rebalance;

public class RebalanceRequest {

    private TopologyChange topologyChange;
    private String callbackHost;
    private String callbackPort;

    public TopologyChange getTopologyChange() {
        return topologyChange;
    }

    public String getCallbackHost() {
        return callbackHost;
    }

    public String getCallbackPort() {
        return callbackPort;
    }
}
