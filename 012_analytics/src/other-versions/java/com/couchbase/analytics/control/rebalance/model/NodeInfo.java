/*
 * Carries a node's id, a priority, and an opaque map of extra values that starts empty rather than
 * null.
 */
package com.couchbase.analytics.control.rebalance.model;

import java.util.HashMap;
import java.util.Map;

public class NodeInfo {
    String nodeId;
    long priority;
    Map<String,Object> opaque = new HashMap<>();

    public String getNodeId() {
        return nodeId;
    }

    public long getPriority() {
        return priority;
    }

    public Map<String, Object> getOpaque() {
        return opaque;
    }
}
