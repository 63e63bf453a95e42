/*
 * Represents a link to a remote cluster, built from its link details, and turns those details into
 * what other code needs. Permission checks, authentication and revalidation are delegated to the
 * server helper. The details are saved as JSON to sensitive storage when dirty, and they also
 * configure a DCP client builder. The reference owns at most one topology watcher task, started
 * when the first listener registers and cancelled when the last one leaves. Both of those methods
 * are synchronized on the reference, so start and stop cannot interleave.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.auth.IAuthorizationProvider;
import com.couchbase.analytics.auth.User;
import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.bootstrap.IClusterBucket;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.external.ICbRemoteLinkDetails;
import com.couchbase.analytics.external.ICbRemoteLinkReference;
import com.couchbase.analytics.util.AuthUtil;
import com.couchbase.analytics.util.SslUtil;
import com.couchbase.client.core.env.NetworkResolution;
import com.couchbase.client.dcp.Client;
import com.couchbase.client.dcp.StaticCredentialsProvider;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IWarningCollector;
import org.apache.hyracks.api.exceptions.SourceLocation;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CbRemoteLinkReference extends CbLinkReference implements ICbRemoteLinkReference {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ICbRemoteLinkDetails linkDetails;
    /**
     * The listeners interested in topology changes; this set acts as the reference count for
     * topologyWatcher.
     */
    private final Set<BucketEventsListener> topologyWatchSubscribers =
            Collections.synchronizedSet(new HashSet<BucketEventsListener>());
    /**
     * Null while no watcher runs; guarded by this object's monitor.
     */
    private Future<?> topologyWatcher;

    public CbRemoteLinkReference(Link link, ICbRemoteLinkDetails linkDetails, IAnalyticsApplicationContext appCtx) {
        super(link, appCtx);
        // The parent constructor has already run at this point, so the helper is fetched from the
        // context before this check rejects a link that is not CB_REMOTE.
        if (link.getType() != Link.LinkType.CB_REMOTE) {
            throw new IllegalArgumentException(String.valueOf(link.getType()));
        }
        if (linkDetails == null) {
            throw new NullPointerException();
        }
        this.linkDetails = linkDetails;
    }

    @Override
    public ICbRemoteLinkDetails getLinkDetails() {
        return linkDetails;
    }

    @Override
    public Optional<byte[]> resolvePassphrase() throws HyracksDataException {
        // Resolves the stored passphrase through the helper's resolver; the Optional may be empty.
        return linkDetails.resolvePassphrase(nsServerHelper.getPassphraseResolver());
    }

    @Override
    public void validateManagerPermission(User user, String bucketName) throws HyracksDataException {
        // The bucket name plays no part: managing requires the analytics admin role whatever the
        // bucket.
        if (!user.isAnalyticsAdmin()) {
            throw new AnalyticsHyracksException(ErrorCode.USER_MISSING_PERMISSION,
                    new Serializable[] { "cluster.analytics!manage" });
        }
    }

    @Override
    public void validateDcpReadPermission(User user, String bucketName) throws HyracksDataException {
        IAuthorizationProvider authorizationProvider = nsServerHelper.getAuthorizationProvider(this);
        // Checks the DCP read permission scoped to the given bucket, through the authorization
        // provider the helper returns for this link.
        AuthUtil.checkPermission(authorizationProvider, user,
                AuthUtil.permissionForBucket("cluster.bucket[.].data.dcp!read", bucketName));
    }

    public void validateDcpReadPermission(User user, String bucket, String scope, String collection)
            throws HyracksDataException {
        IAuthorizationProvider authorizationProvider = nsServerHelper.getAuthorizationProvider(this);
        // The collection-level variant: the permission is scoped to bucket, scope and collection
        // together.
        AuthUtil.checkPermission(authorizationProvider, user,
                AuthUtil.permissionForCollection("cluster.collection[.:.:.].data.dcpstream!read", bucket, scope,
                        collection));
    }

    @Override
    public void authenticate(SourceLocation sourceLoc, IWarningCollector warningCollector)
            throws HyracksDataException, AnalyticsAlgebricksException {
        nsServerHelper.authenticate(this, sourceLoc, warningCollector);
    }

    @Override
    public void validateOnConnect(boolean force, IWarningCollector warningCollector) throws HyracksDataException {
        nsServerHelper.revalidate(this, warningCollector, force);
    }

    public byte[] toJsonBytes() {
        try {
            // Serializes the link details with Jackson. A failure surfaces as an unchecked
            // IllegalStateException, because this method declares no checked exception.
            return new ObjectMapper().writeValueAsBytes(linkDetails);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("unable to serialize link " + linkDetails, e);
        }
    }

    @Override
    public void saveLinkDetails(String path, INsServerHelper nsServerHelper) throws HyracksDataException {
        // Locking the details makes the dirty check, the write and the reset one step, so
        // concurrent saves through this method write a dirty state only once. The write goes
        // through the helper passed in, which shadows the field of the same name.
        synchronized (linkDetails) {
            if (getLinkDetails().isDirty()) {
                nsServerHelper.putSensitive(path, toJsonBytes());
                getLinkDetails().resetDirty();
            } else {
                LOGGER.debug("not saving !dirty link details: {}", this);
            }
        }
    }

    @Override
    public IClusterBucket getClusterBucket(String bucketName) throws HyracksDataException {
        return nsServerHelper.getExternalBucket(bucketName, this);
    }

    @Override
    public void configureClientBuilder(Client.Builder builder) {
        builder.dynamicConfigurationNodes(true);

        // add all the active nodes to the DCP client builder
        builder.clusterAt(linkDetails.getActiveHostnames().stream().map(NetworkUtil::parseInetSocketAddress)
                .collect(Collectors.toList()));

        StaticCredentialsProvider credentialsProvider = getStaticCredentialsProvider(linkDetails);
        builder.credentialsProvider(credentialsProvider);

        if (linkDetails.isHttps()) {
            builder.sslEnabled(true);
            try {
                builder.sslKeystore(SslUtil.toClientKeyStore(this));
            } catch (HyracksDataException e) {
                // configureClientBuilder cannot throw a checked exception, so keystore failures
                // are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }

        // Connect via alternate address if it was bootstrapped via an alternate address
        if (linkDetails.isBootstrapAlternateAddress()) {
            builder.networkResolution(NetworkResolution.EXTERNAL);
        }
    }

    @Override
    public CbLinkReference aggregate() {
        return this;
    }

    /**
     * Adding the same listener twice leaves a single entry. Only the registration that finds no
     * watcher submits one to the controller executor.
     */
    public synchronized void initTopologyWatcher(BucketEventsListener listener) {
        topologyWatchSubscribers.add(listener);
        if (topologyWatcher == null) {
            topologyWatcher = appCtx.getServiceContext().getControllerService().getExecutor()
                    .submit(new RemoteTopologyWatcher(this, appCtx));
        }
    }

    /**
     * Removing an unknown listener changes nothing. The watcher is cancelled with interrupt only
     * when no listeners remain, and the field is reset so a later init starts a new one.
     */
    public synchronized void deinitTopologyWatcher(BucketEventsListener listener) {
        topologyWatchSubscribers.remove(listener);
        if (topologyWatchSubscribers.isEmpty() && topologyWatcher != null) {
            topologyWatcher.cancel(true);
            topologyWatcher = null;
        }
    }

    /**
     * Picks credentials by encryption mode. FULL with a client certificate yields a null username
     * and password. FULL without a certificate falls through to the stored username and password,
     * the same as NONE and HALF. Any other mode throws.
     */
    private static StaticCredentialsProvider getStaticCredentialsProvider(ICbRemoteLinkDetails linkDetails) {
        String username;
        String password;
        switch (linkDetails.getEncryption()) {
            case FULL:
                if (linkDetails.getClientCertificate() != null) {
                    username = null;
                    password = null;
                    break;
                }
                // fall-through
            case NONE:
            case HALF:
                username = linkDetails.getUsername();
                password = linkDetails.getPassword();
                break;
            default:
                throw new IllegalStateException("NYI: " + linkDetails.getEncryption());
        }
        return new StaticCredentialsProvider(username, password);
    }
}
