/*
 * Delivers a cluster partition topology, encoded as a JSON string, to a node. handle encodes the
 * string as UTF-8 bytes, parses it into a PartitionsTopology and passes it to the node's topology
 * monitor through topologyUpdated.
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
        // Parse, cast and monitor errors are all caught and logged, so a bad message leaves the
        // monitor on its previous topology and nothing is thrown to the caller.
        try {
            PartitionsTopology clusterPartitionsTopology =
                    PartitionsTopology.fromJson(topologyJson.getBytes(StandardCharsets.UTF_8));
            IAnalyticsNcApplicationContext cbasAppCtx =
                    (IAnalyticsNcApplicationContext) appCtx.getServiceContext().getApplicationContext();
            cbasAppCtx.getTopologyMonitor().topologyUpdated(clusterPartitionsTopology);
        } catch (Exception e) {
            LOGGER.error("failed to get topology", e);
        }
    }
}
