/*
 * Keeps a remote link's cluster topology current by serving the parent monitor's content fetches
 * and streaming requests over the link's remote connection, saving link details whenever a request
 * leaves them dirty. On the cluster controller it also watches the pools stream: trusted CA
 * updates are applied to the link details, and a new checkPermissionsURI version triggers a
 * permission check on each bucket listener of this link. An optional background poller repeats
 * that check at a fixed interval, limited to listeners with dangling datasets. Listeners whose
 * permissions changed, or whose check failed, are told to reconnect, and close cancels the poller
 * before the parent shuts down.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.auth.CbRemoteLinkHelper;
import com.couchbase.analytics.common.metadata.BucketEntityId;
import com.couchbase.analytics.external.ICbRemoteLinkDetails;
import com.couchbase.analytics.external.ICbRemoteLinkReference;
import com.couchbase.analytics.metadata.BucketEventsListener;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.util.LinkUtil;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.active.IActiveEntityEventsListener;
import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.hyracks.api.exceptions.ErrorCode;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.hyracks.util.ThrowingConsumer;

/**
 * Maintains the current topology for a CbLink.
 */
public class RemoteClusterMonitor extends ClusterMonitor {
    private final IAnalyticsApplicationContext appCtx;
    private final Link link;
    private final long refreshFrequencySecs;
    /**
     * Replaced by refreshLinkRef. The trusted-CA handler reads this field, while the request paths
     * resolve the link again through nsServerHelper.
     */
    private ICbRemoteLinkReference providedLinkRef;
    private final RemoteHttpClientProvider httpClient;
    // the first version will be empty, so the first version received will trigger a refresh (if enabled)
    private String lastPermissionsVersion = "";
    /**
     * Stays null off the cluster controller or when the refresh frequency is zero or less; close
     * cancels it and clears it.
     */
    private Future<?> pollingAuthRefresh;

    private RemoteClusterMonitor(IAnalyticsApplicationContext appCtx, ICbRemoteLinkReference linkRef,
            RemoteHttpClientProvider httpClient) {
        super(appCtx);
        this.appCtx = appCtx;
        this.link = linkRef.getLink();
        this.providedLinkRef = linkRef;
        this.httpClient = httpClient;
        refreshFrequencySecs = appCtx.getCommonProperties().getRemoteLinkRefreshAuthFrequencySeconds();
        if (appCtx instanceof ICcApplicationContext) {
            // only the CC monitors tls CAs and authorizations in the pools stream
            subscribeToPoolStream(this::monitorTrustedCAs);
            subscribeToPoolStream(this::monitorCheckPermissionsURI);
            if (refreshFrequencySecs > 0) {
                // Runs on the inherited executor, apart from the monitor thread; the kept Future
                // is what lets close interrupt it.
                this.pollingAuthRefresh = executor.submit(this::refreshAuthPoller);
            }
        }
    }

    public static RemoteClusterMonitor start(IAnalyticsApplicationContext appCtx, ICbRemoteLinkReference linkRef,
            RemoteHttpClientProvider httpClient) {
        // Pool-stream handlers and the poller are set up during construction, before the inherited
        // start() runs.
        RemoteClusterMonitor monitor = new RemoteClusterMonitor(appCtx, linkRef, httpClient);
        monitor.start();
        return monitor;
    }

    @Override
    public String toString() {
        return LinkUtil.toCanonicalForm(link.getName()) + " cluster monitor";
    }

    @Override
    protected <T> T fetchContent(String uriPath, CollectionType collectionType) throws HyracksDataException {
        // The link reference is resolved on each call rather than taken from providedLinkRef, and
        // remoteClusterExecution supplies the hostname that the request goes to.
        ICbRemoteLinkReference linkRef = nsServerHelper.resolveRemoteLinkRef(link);
        T result = CbRemoteLinkHelper.<T> remoteClusterExecution(linkRef,
                hostname -> nsServerHelper.executeRemoteClusterRequest(linkRef, hostname, uriPath, collectionType,
                        Collections.emptyList()),
                "fetchContent", nsServerHelper);
        // A request can change the link details; saving only when they are dirty limits metadata
        // writes to calls that changed something.
        if (linkRef.getLinkDetails().isDirty()) {
            CBMetadataUtil.saveLinkDetails(linkRef, nsServerHelper);
        }
        return result;
    }

    @Override
    protected void executeStreaming(String uriPath, ThrowingConsumer<CloseableHttpResponse> handler)
            throws HyracksDataException {
        ICbRemoteLinkReference linkRef = nsServerHelper.resolveRemoteLinkRef(link);
        CbRemoteLinkHelper.<Void> remoteClusterExecution(linkRef, hostname -> {
            ICbRemoteLinkDetails linkDetails = linkRef.getLinkDetails();
            final HttpGet streamingRequest;
            try {
                // The URI is the scheme, the hostname and uriPath joined with nothing between
                // them, so uriPath is expected to begin with its own slash.
                URI uri = new URI((linkDetails.isHttps() ? "https://" : "http://") + hostname + uriPath);
                streamingRequest = new HttpGet(uri);
            } catch (URISyntaxException e) {
                // any problem here is an implementation problem
                throw new IllegalStateException(e);
            }
            CbRemoteLinkHelper.execute(linkRef, httpClient, true, streamingRequest, handler,
                    linkDetails.getEncryption(), null);
            // nothing to return
            return null;
        }, "executeStreaming", nsServerHelper);
        if (linkRef.getLinkDetails().isDirty()) {
            CBMetadataUtil.saveLinkDetails(linkRef, nsServerHelper);
        }
    }

    @Override
    protected void bucketMapBootstrapTimeout() throws HyracksDataException {
        // The TIMEOUT exception is thrown in both branches. Interrupting the monitor thread, as
        // refreshLinkRef also does, prompts it to rotate its subscription.
        if (monitorThread != null) {
            LOGGER.warn("Remote bucket map failed to bootstrap in 60s; restarting monitor");
            monitorThread.interrupt();
        } else {
            LOGGER.warn("Remote bucket map failed to bootstrap in 60s future={} (cluster monitor stillborn?)", future);
        }
        throw HyracksDataException.create(ErrorCode.TIMEOUT);
    }

    public void refreshLinkRef(ICbRemoteLinkReference linkRef) {
        // An equal reference is ignored, so a refresh with unchanged details causes no interrupt.
        if (!Objects.equals(providedLinkRef, linkRef)) {
            LOGGER.debug("refreshing monitor thread on updated link ref");
            providedLinkRef = linkRef;
            // signal the monitor thread to rotate its subscription to incorporate new auth details
            Thread thread = monitorThread;
            // monitorThread is read once into a local so that the null check and the interrupt act
            // on the same thread, even if the field changes in between.
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    private void monitorTrustedCAs(Pool pool) {
        // Any HyracksDataException from processing the CAs or saving the details reaches the
        // pool-stream caller as an UncheckedExecutionException.
        try {
            CbRemoteLinkHelper.processTrustedCAsURI(pool.getTrustedCAsURI(), providedLinkRef, nsServerHelper);
            if (providedLinkRef.getLinkDetails().isDirty()) {
                CBMetadataUtil.saveLinkDetails(providedLinkRef, nsServerHelper);
            }
        } catch (HyracksDataException e) {
            // shouldn't happen
            throw new UncheckedExecutionException(e);
        }
    }

    @Override
    public void close() {
        try {
            // cancel the separately scheduled auth refresh
            Future<?> pollingAuthRefresh = this.pollingAuthRefresh;
            if (pollingAuthRefresh != null) {
                // cancel(true) interrupts the poller thread, which ends the loop in
                // refreshAuthPoller.
                pollingAuthRefresh.cancel(true);
            }
        } finally {
            // This assigns the field, since the local copy is out of scope here, so a later close
            // finds nothing to cancel.
            pollingAuthRefresh = null;
        }
        super.close();
    }

    private void monitorCheckPermissionsURI(Pool pool) {
        String uri = pool.getCheckPermissionsURI();
        // A null URI, or one without a v parameter, gives a null version and is ignored. For
        // example, a URI ending in ?v=12 after a stored 11 records 12 and checks each of this
        // link's listeners, dangling or not.
        String newVersion = uri == null ? null : HttpUtil.extractQueryParameter(uri, "v").orElse(null);
        // when we first start up, lastPermissionVersion is set to empty string, which guarantees we'll always
        // detect the first actual version
        if (newVersion != null && !newVersion.equals(lastPermissionsVersion)) {
            LOGGER.info("{} checkPermissionsURI version updated: was {} now {}", this, lastPermissionsVersion,
                    newVersion);
            lastPermissionsVersion = newVersion;
            refreshAuth(false);
        }
    }

    private void refreshAuthPoller() {
        final String name = LinkUtil.toCanonicalForm(link.getName()) + " auth refresher";
        Thread.currentThread().setName(name);
        LOGGER.info("will refresh auth on {} at a polling frequency of {} seconds",
                LinkUtil.toCanonicalForm(link.getName()), refreshFrequencySecs);
        // Each pass sleeps first, so with a frequency of 30 seconds the first check comes about 30
        // seconds after the poller starts.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                TimeUnit.SECONDS.sleep(refreshFrequencySecs);
                refreshAuth(true);
            } catch (InterruptedException e) {
                LOGGER.debug("{} interrupted; will exit", this);
                // Restoring the interrupt flag makes the while condition false, which ends the
                // loop and the task.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void refreshAuth(boolean danglingOnly) {
        // The cast holds because only the cluster-controller branch of the constructor registers
        // the callers of this method.
        ActiveNotificationHandler notificationHandler =
                (ActiveNotificationHandler) ((ICcApplicationContext) appCtx).getActiveNotificationHandler();
        for (IActiveEntityEventsListener eventListener : notificationHandler.getEventListeners()) {
            if (eventListener.getEntityId() instanceof BucketEntityId) {
                BucketEntityId entityId = (BucketEntityId) eventListener.getEntityId();
                // Only listeners whose bucket belongs to this link's name are considered;
                // listeners for other links are left alone.
                if (entityId.getBucketName().getLink().equals(link.getName())) {
                    BucketEventsListener listener = (BucketEventsListener) eventListener;
                    try {
                        // In polling mode, listeners with no dangling datasets are skipped without
                        // a permission check.
                        if (danglingOnly && listener.getDanglingDatasets().isEmpty()) {
                            continue;
                        }
                        if (listener.refreshPermissionsNoChanges()) {
                            // permissions unchanged, so no reconnect is needed
                            continue;
                        }
                    } catch (HyracksDataException e) {
                        // A failed check falls through to the reconnect below, the same as changed
                        // permissions.
                        LOGGER.warn("{} failure verifying authorizations; forcing a reconnect", listener, e);
                    }
                    listener.triggerReconnect();
                }
            }
        }
    }

}
