/*
 * Specializes ClusterMonitor to fetch content from, and stream from, a remote cluster named by a
 * link. Each request first re-resolves the current link reference through nsServerHelper and then
 * runs through CbRemoteLinkHelper.remoteClusterExecution, which supplies the hostname to use. Link
 * details that the request marks dirty are saved afterwards. refreshLinkRef and the bucket-map
 * bootstrap timeout both interrupt the monitor thread. Instances are created and started together
 * through start.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.auth.CbRemoteLinkHelper;
import com.couchbase.analytics.external.ICbRemoteLinkDetails;
import com.couchbase.analytics.external.ICbRemoteLinkReference;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.util.LinkUtil;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.hyracks.api.exceptions.ErrorCode;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.util.ThrowingConsumer;

public class RemoteClusterMonitor extends ClusterMonitor {

    private final Link link;
    /**
     * Replaced by refreshLinkRef and compared there; requests do not use it but resolve their own
     * reference from link.
     */
    private ICbRemoteLinkReference linkRef;

    private RemoteClusterMonitor(NsServerHelper nsServerHelper, ICbRemoteLinkReference linkRef,
            HttpClientProvider httpClient, ExecutorService executor) {
        super(nsServerHelper, httpClient, executor);
        // The link is captured once, so this monitor always follows the same link name.
        link = linkRef.getLink();
        this.linkRef = linkRef;
    }

    public static RemoteClusterMonitor start(NsServerHelper nsServerHelper, ICbRemoteLinkReference linkRef,
            HttpClientProvider httpClient, ExecutorService executor) {
        RemoteClusterMonitor monitor = new RemoteClusterMonitor(nsServerHelper, linkRef, httpClient, executor);
        monitor.start();
        return monitor;
    }

    @Override
    public String toString() {
        return LinkUtil.toCanonicalForm(link.getName()) + " cluster monitor";
    }

    @Override
    protected <T> T fetchContent(String uriPath, CollectionType collectionType) throws HyracksDataException {
        // This local shadows the field, so each fetch uses the reference as resolved now.
        ICbRemoteLinkReference linkRef = nsServerHelper.resolveRemoteLinkRef(link);
        T result = CbRemoteLinkHelper.remoteClusterExecution(linkRef,
                hostname -> nsServerHelper.executeRemoteClusterRequest(linkRef, hostname, uriPath,
                        collectionType, Collections.emptyList()),
                "fetchContent", nsServerHelper);
        // persist link details that changed during the request
        if (linkRef.getLinkDetails().isDirty()) {
            CBMetadataUtil.saveLinkDetails(linkRef, nsServerHelper);
        }
        return result;
    }

    @Override
    protected void executeStreaming(String uriPath, ThrowingConsumer<CloseableHttpResponse> handler)
            throws HyracksDataException {
        ICbRemoteLinkReference linkRef = nsServerHelper.resolveRemoteLinkRef(link);
        CbRemoteLinkHelper.remoteClusterExecution(linkRef, hostname -> {
            ICbRemoteLinkDetails linkDetails = linkRef.getLinkDetails();
            HttpGet streamingRequest;
            try {
                URI uri = new URI((linkDetails.isHttps() ? "https://" : "http://") + hostname + uriPath);
                streamingRequest = new HttpGet(uri);
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            CbRemoteLinkHelper.execute(linkRef, httpClient, true, streamingRequest, handler,
                    linkDetails.getEncryption(), null);
            // The response goes to handler; the lambda returns null only because
            // remoteClusterExecution expects a result.
            return null;
        }, "executeStreaming", nsServerHelper);
        if (linkRef.getLinkDetails().isDirty()) {
            CBMetadataUtil.saveLinkDetails(linkRef, nsServerHelper);
        }
    }

    @Override
    protected void bucketMapBootstrapTimeout() throws HyracksDataException {
        // monitorThread is null when no monitor thread is running, and then the future is logged
        // instead.
        if (monitorThread != null) {
            LOGGER.warn("Remote bucket map failed to bootstrap in 60s; restarting monitor");
            monitorThread.interrupt();
        } else {
            LOGGER.warn("Remote bucket map failed to bootstrap in 60s future={} (cluster monitor stillborn?)", future);
        }
        // Throws TIMEOUT in both branches, so callers see the bootstrap failure either way.
        throw HyracksDataException.create(ErrorCode.TIMEOUT);
    }

    public void refreshLinkRef(ICbRemoteLinkReference linkRef) {
        // Objects.equals makes this null-safe and skips the interrupt when the reference has not
        // changed.
        if (!Objects.equals(this.linkRef, linkRef)) {
            LOGGER.debug("refreshing monitor thread on updated link ref");
            this.linkRef = linkRef;
            // Read once into a local so the null check and the interrupt act on the same thread
            // even if monitorThread changes between them.
            Thread thread = monitorThread;
            if (thread != null) {
                thread.interrupt();
            }
        }
    }
}
