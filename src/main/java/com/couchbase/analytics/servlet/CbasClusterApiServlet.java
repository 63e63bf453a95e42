/*
 * Builds the cluster-state JSON for the analytics cluster API by extending the inherited cluster
 * servlet. getClusterStateJSON adds cluster and per-node action URIs, then reads nodes, partitions
 * and state while holding the cluster state manager's monitor, and then lists authorized nodes.
 * Node entries combine each participant's configuration with alternate external addresses looked
 * up from the node-services map. Partition entries are the serialized partitions, plus a storage
 * path taken from the active node's I/O device list when one can be resolved.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.bootstrap.AnalyticsCCApplication;
import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;
import com.couchbase.analytics.bootstrap.IAlternateAddresses;
import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.bootstrap.INodeExt;
import com.couchbase.analytics.bootstrap.NodeService;
import com.couchbase.analytics.config.AnalyticsCommonProperties;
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
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.control.common.controllers.NCConfig;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CbasClusterApiServlet extends ClusterApiServlet {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String CLUSTER_RESTART_URI_KEY = "clusterRestartUri";
    private static final String CLUSTER_DIGANOSTICS_URI_KEY = "clusterDiagnosticsUri";

    private static final String NODE_RESTART_URI_KEY = "nodeRestartUri";
    private static final String NODE_SERVICE_URI_KEY = "nodeServiceUri";
    private static final String NODE_DIGANOSTICS_URI_KEY = "nodeDiagnosticsUri";
    private static final String NODE_CONFIG_URI_KEY = "nodeConfigUri";

    private static final String ANALYTICS_URI_PREFIX = "/analytics/";
    private static final String NODE_SERVICE_URI_VALUE = ANALYTICS_URI_PREFIX + "service";
    private static final String ANALYTICS_NODE_URI_PREFIX = ANALYTICS_URI_PREFIX + "node/";
    private static final String NODE_RESTART_URI_VALUE = ANALYTICS_NODE_URI_PREFIX + "restart";
    private static final String NODE_CONFIG_URI_VALUE = ANALYTICS_NODE_URI_PREFIX + "config";
    private static final String NODE_DIAGNOSTICS_URI_VALUE = ANALYTICS_NODE_URI_PREFIX + "diagnostics";

    private final IClusterStateManager csm;

    public CbasClusterApiServlet(ICcApplicationContext appCtx, ConcurrentMap<String, Object> ctx, String... paths) {
        super(appCtx, ctx, paths);
        csm = appCtx.getClusterStateManager();
    }

    /**
     * Rejects every option, so no configuration option passes this selector.
     */
    @Override
    protected Predicate<IOption> getConfigSelector() {
        return o -> false;
    }

    @Override
    protected ObjectNode getClusterStateJSON(IServletRequest request, String pathToNode) {
        // The restart and diagnostics URIs are formed by appending plain suffixes to the URL
        // resolved from the request, with no separator added here.
        final String clusterURL = resolveClusterUrl(request, pathToNode);
        JsonNodeFactory factory = OBJECT_MAPPER.getNodeFactory();
        ObjectNode json = factory.objectNode();
        json.put(CLUSTER_RESTART_URI_KEY, clusterURL + "restart");
        json.put(CLUSTER_DIGANOSTICS_URI_KEY, clusterURL + "diagnostics");
        // Holding the cluster state manager's monitor keeps the configuration, participant list,
        // partitions and state from one consistent view, as far as other code synchronizes on the
        // same object.
        synchronized (csm) {
            Map<String, Map<IOption, Object>> config = csm.getNcConfiguration();
            addNodes(json, config);
            addPartitions(json, config);
            json.put("state", csm.getState().name());
        }
        // Authorized nodes and the fixed node URIs are read outside the monitor because they do
        // not come from the cluster state manager.
        addAuthorizedNodes(json);
        json.put(NODE_DIGANOSTICS_URI_KEY, NODE_DIAGNOSTICS_URI_VALUE);
        json.put(NODE_CONFIG_URI_KEY, NODE_CONFIG_URI_VALUE);
        json.put(NODE_RESTART_URI_KEY, NODE_RESTART_URI_VALUE);
        json.put(NODE_SERVICE_URI_KEY, NODE_SERVICE_URI_VALUE);
        return json;
    }

    private void addAuthorizedNodes(ObjectNode json) {
        ArrayNode authorizedNodes = json.putArray("authorizedNodes");
        // The CC application is looked up from the shared servlet context map under a fixed key
        // and cast.
        AnalyticsCCApplication ccApp = (AnalyticsCCApplication) ctx.get("com.couchbase.analytics.CC_APPLICATION");
        ccApp.getAuthorizedNodes().forEach(authorizedNodes::add);
    }

    private void addNodes(ObjectNode json, Map<String, Map<IOption, Object>> config) {
        AnalyticsNcApplicationContext embeddedNcAppCtx =
                ((AnalyticsCCApplication) ctx.get("com.couchbase.analytics.CC_APPLICATION")).getApplicationContext()
                        .getEmbeddedNcAppCtx();
        // The ccNodeId field appears only when an embedded NC application context exists.
        if (embeddedNcAppCtx != null) {
            json.put("ccNodeId", embeddedNcAppCtx.getServiceContext().getNodeId());
        }
        IAnalyticsApplicationContext analyticsAppCtx = (IAnalyticsApplicationContext) appCtx;
        Map<String, INodeExt> nodeServices;
        try {
            nodeServices = analyticsAppCtx.getNsServerHelper().getNodeServices();
        } catch (HyracksDataException e) {
            LOGGER.warn("exception determining node alternate addresses; alternate addresses will not be available",
                    e);
            // With an empty map, the JSON is still produced, but every node then hits the
            // missing-entry warning in addAlternateAddress and gets no alternate address.
            nodeServices = Collections.emptyMap();
        }
        ArrayNode ncs = json.putArray("nodes");
        // Each node entry is keyed by participant name and takes its display name and public HTTP
        // and HTTPS host and port from that node's configuration map.
        for (String nodeName : csm.getParticipantNodes()) {
            ObjectNode node = ncs.addObject();
            node.put("nodeId", nodeName);
            Map<IOption, Object> nodeConfig = config.get(nodeName);
            node.put("nodeName", (String) nodeConfig.get(AnalyticsCommonProperties.Option.ANALYTICS_NODE_NAME));
            node.put("apiBase", "http://" + NetworkUtil
                    .toHostPort((String) nodeConfig.get(AnalyticsNcProperties.Option.ANALYTICS_HTTP_PUBLIC_ADDRESS),
                            (int) nodeConfig.get(AnalyticsNcProperties.Option.ANALYTICS_HTTP_PUBLIC_PORT)));
            node.put("apiBaseHttps", "https://" + NetworkUtil.toHostPort(
                    (String) nodeConfig.get(AnalyticsNcProperties.Option.ANALYTICS_HTTPS_PUBLIC_ADDRESS),
                    (int) nodeConfig.get(AnalyticsNcProperties.Option.ANALYTICS_HTTPS_PUBLIC_PORT)));
            addAlternateAddress(nodeServices, nodeName, node);
        }
    }

    /**
     * Adds an "alternateAddress" object only when the node has an external alternate address that
     * lists a CBAS or CBAS_SSL port.
     */
    private void addAlternateAddress(Map<String, INodeExt> nodeServices, String nodeName, ObjectNode node) {
        INodeExt nodeExt = nodeServices.get(nodeName);
        if (nodeExt == null) {
            LOGGER.warn("{} missing from nodeServices map; any alternate address will not be shown", nodeName);
            return;
        }
        IAlternateAddresses alternateAddresses = nodeExt.getAlternateAddresses();
        if (alternateAddresses != null && alternateAddresses.getExternal() != null) {
            String altHostname = alternateAddresses.getExternal().getHostname();
            Map<NodeService, Integer> altPorts = alternateAddresses.getExternal().getPorts();
            // The object is created lazily with node.with, so it appears only if at least one port
            // exists. If only CBAS_SSL is listed, it holds just apiBaseHttps.
            ObjectNode altAddressNode = null;
            if (altPorts.containsKey(NodeService.CBAS)) {
                altAddressNode = node.with("alternateAddress");
                altAddressNode.put("apiBase",
                        "http://" + NetworkUtil.toHostPort(altHostname, altPorts.get(NodeService.CBAS)));
            }
            if (altPorts.containsKey(NodeService.CBAS_SSL)) {
                if (altAddressNode == null) {
                    altAddressNode = node.with("alternateAddress");
                }
                altAddressNode.put("apiBaseHttps",
                        "https://" + NetworkUtil.toHostPort(altHostname, altPorts.get(NodeService.CBAS_SSL)));
            }
        }
    }

    private void addPartitions(ObjectNode clusterState, Map<String, Map<IOption, Object>> ncConfigMap) {
        ArrayNode partitions = clusterState.putArray("partitions");
        for (ClusterPartition part : csm.getClusterPartitons()) {
            // Jackson's valueToTree serializes the partition's properties into a JSON object, and
            // "path" may then be added to it.
            ObjectNode partitionNode = (ObjectNode) OBJECT_MAPPER.valueToTree(part);
            String activeNodeId = part.getActiveNodeId();
            // A path is added only when the active node is known in the configuration, has an
            // IODEVICES entry, and the device number is in range. For example, with two devices,
            // number 1 gives ioDevices[1], while number 2 only logs a warning.
            if (activeNodeId != null && ncConfigMap.containsKey(activeNodeId)) {
                String[] ioDevices = (String[]) ncConfigMap.getOrDefault(activeNodeId, Collections.emptyMap())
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
