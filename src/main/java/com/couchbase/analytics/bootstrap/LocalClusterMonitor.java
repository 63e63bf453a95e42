/*
 * Cluster monitor that talks directly to one fixed nsServer host and supplies the transport hooks
 * that the ClusterMonitor base class calls. start builds the monitor and starts it in one step.
 * Both content fetches and streaming requests resolve their path against that host with no query
 * parameters. If bucket bootstrapping times out, the process halts instead of continuing.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.util.PanicUtils;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.net.URI;
import java.util.Collections;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.util.ExitUtil;
import org.apache.hyracks.util.ThrowingConsumer;

public class LocalClusterMonitor extends ClusterMonitor {
    private final HttpHost nsServer;

    private LocalClusterMonitor(NsServerHelper nsServerHelper, HttpHost nsServer, HttpClientProvider httpClient,
            ExecutorService executor) {
        super(nsServerHelper, httpClient, executor);
        this.nsServer = nsServer;
    }

    public static ClusterMonitor start(NsServerHelper nsServerHelper, HttpHost nsServer, HttpClientProvider httpClient,
            ExecutorService executor) {
        LocalClusterMonitor monitor = new LocalClusterMonitor(nsServerHelper, nsServer, httpClient, executor);
        // Builds and then starts the monitor, so callers only ever receive a running monitor.
        monitor.start();
        return monitor;
    }

    @Override
    public String toString() {
        return "Local cluster monitor";
    }

    @Override
    protected <T> T fetchContent(String uriPath, CollectionType collectionType) throws HyracksDataException {
        URI uri = NsServerHelper.toUriSafe(nsServer, uriPath, Collections.emptyList());
        // Decodes with UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER instead of a plain mapper.
        return nsServerHelper.fetchContent(uri, collectionType, NsServerHelper.UNKNOWN_ENUMS_AS_NULL_OBJECT_MAPPER);
    }

    @Override
    protected void executeStreaming(String uriPath, ThrowingConsumer<CloseableHttpResponse> handler)
            throws HyracksDataException {
        URI uri = NsServerHelper.toUriSafe(nsServer, uriPath, Collections.emptyList());
        // Uses the streaming client, whose config has no socket timeout, so a long-lived response
        // is not closed for read inactivity; errors go to the default error handler.
        nsServerHelper.execute(new HttpGet(uri), handler, NsServerHelper::defaultErrorHandler, httpClient.streaming());
    }

    @Override
    protected void bucketMapBootstrapTimeout() throws HyracksDataException {
        LOGGER.fatal("local cluster buckets bootstrap timed out after {} seconds", BOOTSTRAP_TIMEOUT_SECS);
        // Halts the process with the bootstrap-failure panic code right after logging, so this
        // method never returns normally to its caller.
        ExitUtil.halt(PanicUtils.EC_NSSERVER_HELPER_BOOTSTRAP_FAILURE);
    }
}
