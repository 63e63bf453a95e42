/*
 * Collects diagnostics from every node the cluster controller knows about into one JSON reply. The
 * GET handler creates an object holding a "nodes" array and passes that array to a per-request
 * helper. The helper queries each node's admin endpoint in parallel, forwards the caller's
 * headers, and appends either the node's JSON reply or an error object naming the node. Parallel
 * workers share the array, so each append is synchronized on it, and the order of entries is not
 * fixed.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.control.cc.ClusterControllerService;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.hyracks.util.JSONUtil;

public class ClusterDiagnosticsServlet extends AbstractServlet {
    private final ICcApplicationContext appCtx;

    public ClusterDiagnosticsServlet(ICcApplicationContext appCtx, ConcurrentMap<String, Object> ctx, String... paths) {
        super(ctx, paths);
        this.appCtx = appCtx;
    }

    @Override
    protected void get(IServletRequest request, IServletResponse response) throws Exception {
        ObjectNode result = OBJECT_MAPPER.createObjectNode();
        ArrayNode array = result.putArray("nodes");
        // The helper fills the array in place. Because forEach on a parallel stream blocks until
        // every element is handled, the array is complete before the status and body are written.
        DiagnosticRequest clusterDiagAssembler = new DiagnosticRequest(request, array);
        clusterDiagAssembler.execute();
        response.setStatus(HttpResponseStatus.OK);
        JSONUtil.writeNode(response.writer(), result);
    }

    private class DiagnosticRequest {
        private final IServletRequest request;
        private final ArrayNode array;

        private DiagnosticRequest(IServletRequest request, ArrayNode array) {
            this.request = request;
            this.array = array;
        }

        public void execute() {
            ClusterControllerService controllerService =
                    (ClusterControllerService) appCtx.getServiceContext().getControllerService();
            // Node ids come from the node manager, while addresses come from the cluster state
            // manager's NC configuration. A node listed by the first but missing from the second
            // yields an error entry, and the other nodes are still queried.
            controllerService.getNodeManager().getAllNodeIds().parallelStream().forEach(this::processNode);
        }

        private void processNode(String nodeId) {
            Map<IOption, Object> config = appCtx.getClusterStateManager().getNcConfiguration().get(nodeId);
            ObjectNode result;
            try {
                // A null config is turned into an error entry by the catch below, for example
                // {"nodeId":"nc1","error":"java.lang.IllegalStateException: node not active:
                // nc1"}.
                if (config == null) {
                    throw new IllegalStateException("node not active: " + nodeId);
                }
                // Host and port come from the node's public admin settings. If the port is absent,
                // unboxing the null throws, and that also ends up as the node's error entry.
                URI nodeAdminUrl = new URI("http", null,
                        (String) config.get(AnalyticsNcProperties.Option.ANALYTICS_HTTP_ADMIN_PUBLIC_ADDRESS),
                        (int) config.get(AnalyticsNcProperties.Option.ANALYTICS_HTTP_ADMIN_PUBLIC_PORT),
                        "/analytics/node/diagnostics", null, null);
                RequestBuilder builder = RequestBuilder.get(nodeAdminUrl);
                // Every incoming header is copied, so headers such as authorization that the
                // caller sent also reach the node.
                request.getHttpRequest().headers().forEach(header -> builder.setHeader(header.getKey(), header.getValue()));
                HttpUriRequest subRequest = builder.build();
                // Each node gets its own client. The client is closed together with the response
                // once the body has been read.
                try (
                        CloseableHttpClient client = HttpClients.custom().setRetryHandler(StandardHttpRequestRetryHandler.INSTANCE).build();
                        CloseableHttpResponse response = client.execute(subRequest)) {
                    if (response.getStatusLine().getStatusCode() != 200) {
                        throw new IOException(
                                "bad status code from node diagnostics endpoint: " + response.getStatusLine());
                    }
                    try (Reader reader = new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8)) {
                        // The cast expects the node to reply with a JSON object. Any other shape
                        // throws and is reported as that node's error.
                        result = (ObjectNode) OBJECT_MAPPER.readTree(reader);
                    }
                }
            } catch (Exception e) {
                ObjectNode objectNode = OBJECT_MAPPER.createObjectNode();
                objectNode.put("nodeId", nodeId);
                objectNode.put("error", String.valueOf(e));
                result = objectNode;
            }
            // Several parallel workers call this at once, so additions to the shared Jackson array
            // are serialized by locking on it.
            synchronized (array) {
                array.add(result);
            }
        }
    }
}
