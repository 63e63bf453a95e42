/*
 * A serializable message addressed to a node application context that carries a partition topology
 * as JSON text. When it is handled on the node, the text is parsed and the resulting topology is
 * passed to the node's topology monitor.
 */
package com.couchbase.analytics.messaging;

import com.couchbase.analytics.bootstrap.IAnalyticsNcApplicationContext;
import com.couchbase.analytics.topology.PartitionsTopology;

import java.nio.charset.StandardCharsets;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.messaging.CcIdentifiedMessage;
import org.apache.asterix.common.messaging.api.INcAddressedMessage;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopologyMessage extends CcIdentifiedMessage implements INcAddressedMessage {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final long serialVersionUID = 1L;

    private final String topologyJson;

    public TopologyMessage(String topologyJson) {
        this.topologyJson = topologyJson;
    }

    @Override
    public void handle(INcApplicationContext appCtx) {
        try {
            // The text is encoded as UTF-8 bytes for the parser. Each node entry's address is read
            // from its location field as text.
            PartitionsTopology clusterPartitionsTopology = PartitionsTopology
                    .fromJson(topologyJson.getBytes(StandardCharsets.UTF_8), (s, node) -> node.get("location").asText());
            IAnalyticsNcApplicationContext cbasAppCtx =
                    (IAnalyticsNcApplicationContext) appCtx.getServiceContext().getApplicationContext();
            cbasAppCtx.getTopologyMonitor().topologyUpdated(clusterPartitionsTopology);
        } catch (Exception e) {
            LOGGER.error("failed to get topology", e);
        }
    }

    @Override
    public String toString() {
        return "TopologyMessage";
    }
}
