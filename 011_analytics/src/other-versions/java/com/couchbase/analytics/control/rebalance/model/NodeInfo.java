/*
 * Holds one node's id, priority and a free-form opaque map of string keys to values; the OPAQUE_*
 * constants are the keys used in that map, and getNodeName builds a host-and-port name from two of
 * its entries.
 */
package com.couchbase.analytics.control.rebalance.model;

import java.util.HashMap;
import java.util.Map;

import org.apache.hyracks.util.NetworkUtil;

public class NodeInfo {
    public static final String OPAQUE_CC_HOST_PORT = "cc-http-port";
    public static final String OPAQUE_HOST = "host";
    public static final String OPAQUE_NS_SERVER_PORT = "ns-server-port";
    public static final String OPAQUE_CBAS_VERSION = "cbas-version";

    public static final String OPAQUE_SVC_HTTP_PORT = "svc-http-port";
    public static final String OPAQUE_NUM_IODEVICES = "num-iodevices";
    public static final String OPAQUE_STARTING_PARTITION_ID = "starting-partition-id";

    String nodeId;
    long priority;
    Map<String, Object> opaque = new HashMap<>();

    public String getNodeId() {
        return nodeId;
    }

    public long getPriority() {
        return priority;
    }

    /**
     * Returns the live map itself, so entries a caller adds or removes change this object.
     */
    public Map<String, Object> getOpaque() {
        return opaque;
    }

    /**
     * A missing host or port entry becomes the text "null" through String.valueOf instead of
     * failing, so the name can hold "null" in place of either part.
     */
    public String getNodeName() {
        return NetworkUtil.toHostPort(String.valueOf(opaque.get(OPAQUE_HOST)),
                String.valueOf(opaque.get(OPAQUE_NS_SERVER_PORT)));
    }

    @Override
    public String toString() {
        return "NodeInfo{" + "nodeId='" + nodeId + '\'' + ", priority=" + priority + ", opaque=" + opaque + '}';
    }
}
