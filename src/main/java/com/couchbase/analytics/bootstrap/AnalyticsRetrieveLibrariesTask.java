/*
 * Library-recovery task that points a reference node's base URL at the analytics library recovery
 * servlet to fetch all libraries.
 */
package com.couchbase.analytics.bootstrap;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.asterix.app.nc.task.RetrieveLibrariesTask;
import org.apache.http.client.utils.URIBuilder;
import org.apache.hyracks.algebricks.common.utils.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsRetrieveLibrariesTask extends RetrieveLibrariesTask {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Fixed so that serialized instances of this task keep a stable version id.
     */
    private static final long serialVersionUID = 3109700734787849781L;

    public AnalyticsRetrieveLibrariesTask(List<Pair<URI, String>> nodesWithLibsToFetch) {
        super(nodesWithLibsToFetch);
    }

    public URI getNCUdfRetrievalURL(URI baseNCUrl) {
        // strip the trailing wildcard from the servlet path and ask for all libraries
        String servicePath = "/analytics/node/libraryrecovery/*"
                .substring(0, "/analytics/node/libraryrecovery/*".length() - 1) + "/all";
        // setPath replaces any path on baseNCUrl but keeps its scheme, host and port, such as
        // those built by constructNCRecoveryUri.
        URIBuilder ub = new URIBuilder(baseNCUrl).setPath(servicePath);
        URI ncRecoveryUri = null;
        try {
            ncRecoveryUri = ub.build();
        } catch (URISyntaxException e) {
            LOGGER.error("Could not find URL for NC recovery", e);
        }
        return ncRecoveryUri;
    }
}
