/*
 * Describes one node: its id, a priority, and an opaque map of attributes whose keys are named by
 * the OPAQUE_ constants. getNodeName joins the host and ns-server port entries with
 * NetworkUtil.toHostPort, and getServerGroupsUri reads the server group entry, falling back to
 * "unknown".
 */
package com.couchbase.analytics.control.rebalance.model;

import java.util.HashMap;
import java.util.Map;

import org.apache.hyracks.util.NetworkUtil;

public class NodeInfo {
    String nodeId;
    long priority;
    Map<String, Object> opaque = new HashMap<>();

    public static final String OPAQUE_HOST = "host";
    public static final String OPAQUE_NUM_IODEVICES = "num-iodevices";
    public static final String OPAQUE_STARTING_PARTITION_ID = "starting-partition-id";
    public static final String OPAQUE_SVC_HTTP_PORT = "svc-http-port";
    public static final String OPAQUE_CC_HOST_PORT = "cc-http-port";
    public static final String OPAQUE_CBAS_VERSION = "cbas-version";
    public static final String OPAQUE_NS_SERVER_PORT = "ns-server-port";
    public static final String OPAQUE_SERVER_GROUP_URI = "server-group-uri";
    private static final String UNKNOWN_SERVER_GROUP = "unknown";

    public String getNodeId() {
        return nodeId;
    }

    public long getPriority() {
        return priority;
    }

    public Map<String, Object> getOpaque() {
        return opaque;
    }

    public String getNodeName() {
        // String.valueOf turns a missing host or port entry into the text "null" rather than
        // throwing.
        return NetworkUtil.toHostPort(String.valueOf(opaque.get(OPAQUE_HOST)),
                String.valueOf(opaque.get(OPAQUE_NS_SERVER_PORT)));
    }

    public String getServerGroupsUri() {
        final Object serverGroupUri = opaque.get(OPAQUE_SERVER_GROUP_URI);
        // A missing key and a null value both give "unknown", so callers never receive null.
        return serverGroupUri != null ? String.valueOf(serverGroupUri) : UNKNOWN_SERVER_GROUP;
    }

    @Override
    public String toString() {
        return "NodeInfo{" + "nodeId='" + nodeId + '\'' + ", priority=" + priority + ", opaque=" + opaque + '}';
    }
}
