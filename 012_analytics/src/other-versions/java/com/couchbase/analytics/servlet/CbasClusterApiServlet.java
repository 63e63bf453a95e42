/*
 * Builds the cluster state JSON for the inherited cluster API servlet: restart and diagnostics
 * links, a per-node list of public URIs, and the partition list with storage paths. Nodes,
 * partitions and the state name are read from the cluster state manager while its monitor is held.
 * No configuration options are exposed, since the config selector rejects every option. Per-node
 * URIs are assembled from each node's configured public analytics address and port.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.bootstrap.AnalyticsCCApplication;
import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;
import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import org.apache.asterix.api.http.server.ClusterApiServlet;
import org.apache.asterix.common.cluster.ClusterPartition;
import org.apache.asterix.common.cluster.IClusterStateManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.control.common.controllers.NCConfig;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CbasClusterApiServlet extends ClusterApiServlet {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String CLUSTER_RESTART_URI_KEY = "clusterRestartUri";
    private static final String CLUSTER_DIGANOSTICS_URI_KEY = "clusterDiagnosticsUri";
    private static final String RESTART_NODE_URI_KEY = "restartUri";
    private static final String SERVICE_URI_KEY = "serviceUri";

    private final IClusterStateManager csm;

    public CbasClusterApiServlet(ICcApplicationContext appCtx, ConcurrentMap<String, Object> ctx, String... paths) {
        super(appCtx, ctx, paths);
        csm = appCtx.getClusterStateManager();
    }

    @Override
    protected Predicate<IOption> getConfigSelector() {
        // Returning false for every option keeps all node configuration out of the inherited
        // output.
        return o -> false;
    }

    @Override
    protected ObjectNode getClusterStateJSON(IServletRequest request, String pathToNode) {
        // Names are appended with no separator, so a cluster URL of x/ yields x/restart and
        // x/diagnostics.
        String clusterURL = resolveClusterUrl(request, pathToNode);
        JsonNodeFactory factory = OBJECT_MAPPER.getNodeFactory();
        final ObjectNode json = factory.objectNode();
        json.put(CLUSTER_RESTART_URI_KEY, clusterURL + "restart");
        json.put(CLUSTER_DIGANOSTICS_URI_KEY, clusterURL + "diagnostics");
        synchronized (csm) {
            Map<String, Map<IOption, Object>> config = csm.getNcConfiguration();
            addNodes(json, config);
            addPartitions(json, config);
            json.put("state", csm.getState().name());
        }
        return json;
    }

    private void addNodes(ObjectNode json, Map<String, Map<IOption, Object>> config) {
        // The CC application is looked up in the shared context map; when its embedded NC context
        // is null, ccNodeId and every nodeName are omitted.
        AnalyticsNcApplicationContext embeddedNcAppCtx =
                ((AnalyticsCCApplication) ctx.get("com.couchbase.analytics.CC_APPLICATION"))
                        .getApplicationContext().getEmbeddedNcAppCtx();

        // Add CCNodeID
        if (embeddedNcAppCtx != null) {
            json.put("ccNodeId", embeddedNcAppCtx.getServiceContext().getNodeId());
        }

        // Add node details
        ArrayNode ncs = json.putArray("nodes");
        for (String nodeName : csm.getParticipantNodes()) {
            final ObjectNode node = ncs.addObject();
            node.put("nodeId", nodeName);
            // The participant's config entry supplies its name, public address and port; the port
            // is unboxed into an int, so it must be stored as an Integer.
            Map<IOption, Object> nodeConfig = config.get(nodeName);
            if (embeddedNcAppCtx != null) {
                node.put("nodeName", (String) nodeConfig.get(AnalyticsNcProperties.Option.ANALYTICS_NODE_NAME));
            }
            String nodeProtocol = "http";
            String nodeAddress = (String) nodeConfig.get(AnalyticsNcProperties.Option.ANALYTICS_HTTP_PUBLIC_ADDRESS);
            int nodePort = (Integer) nodeConfig.get(AnalyticsNcProperties.Option.ANALYTICS_HTTP_PUBLIC_PORT);
            String analyticsUriPrefix =
                    nodeProtocol + "://" + NetworkUtil.toHostPort(nodeAddress, nodePort) + "/analytics/";
            String analyticsNodeUriPrefix = analyticsUriPrefix + "node/";
            node.put("diagnosticsUri", analyticsNodeUriPrefix + "diagnostics");
            node.put("configUri", analyticsNodeUriPrefix + "config");
            node.put(RESTART_NODE_URI_KEY, analyticsNodeUriPrefix + "restart");
            node.put(SERVICE_URI_KEY, analyticsUriPrefix + "service");
        }
    }

    private void addPartitions(ObjectNode clusterState, Map<String, Map<IOption, Object>> ncConfigMap) {
        ArrayNode partitions = clusterState.putArray("partitions");
        for (ClusterPartition part : csm.getClusterPartitons()) {
            // base node
            ObjectNode partitionNode = OBJECT_MAPPER.valueToTree(part);
            String activeNodeId = part.getActiveNodeId();
            // A path is added only when the partition has an active node with a config entry, that
            // entry lists IO devices, and the device number indexes into them; an out-of-range
            // number is logged and the partition is written without a path.
            if (activeNodeId != null && ncConfigMap.containsKey(activeNodeId)) {
                String[] ioDevices =
                        (String[]) ncConfigMap.getOrDefault(activeNodeId, Collections.emptyMap())
                                .get(NCConfig.Option.IODEVICES);
                if (ioDevices != null) {
                    if (part.getIODeviceNum() >= ioDevices.length) {
                        LOGGER.warn("io device number " + part.getIODeviceNum() + " out of range");
                    } else {
                        partitionNode.put("path", ioDevices[part.getIODeviceNum()]);
                    }
                }
            }
            partitions.add(partitionNode);
        }
    }
}
