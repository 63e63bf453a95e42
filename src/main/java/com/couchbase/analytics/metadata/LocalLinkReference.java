/*
 * Represents the cluster's own built-in Local link, which reaches the node's own cluster manager
 * rather than a remote cluster. Credential, connect-time and DCP read checks are no-ops, while
 * manager permission still goes through the authorization provider. Buckets are resolved and the
 * DCP client is configured against the local cluster manager address, with TLS settings taken from
 * the node's network security configuration. A nested aggregated variant wraps a shared
 * placeholder link for use where all Local link activity is treated as one.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.auth.User;
import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.bootstrap.IClusterBucket;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.util.AuthUtil;
import com.couchbase.client.dcp.Client;

import java.net.InetSocketAddress;

import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IWarningCollector;
import org.apache.hyracks.api.exceptions.SourceLocation;
import org.apache.hyracks.api.network.INetworkSecurityConfig;
import org.apache.hyracks.api.network.INetworkSecurityManager;
import org.apache.hyracks.api.service.IControllerService;
import org.apache.hyracks.util.OptionalBoolean;

public class LocalLinkReference extends CbLinkReference {

    /**
     * Accepts only a link of type CB_LOCAL named exactly "Local" and throws
     * IllegalArgumentException otherwise. The superclass constructor runs before these checks.
     */
    public LocalLinkReference(Link link, IAnalyticsApplicationContext appCtx) {
        super(link, appCtx);
        if (link.getType() != Link.LinkType.CB_LOCAL) {
            throw new IllegalArgumentException(String.valueOf(link.getType()));
        }
        if (!link.getLinkName().equals("Local")) {
            throw new IllegalArgumentException(link.getLinkName());
        }
    }

    @Override
    public void authenticate(SourceLocation sourceLoc, IWarningCollector warningCollector) {
        // we are local; never credentials
    }

    @Override
    public void validateOnConnect(boolean force, IWarningCollector warningCollector) {
        // nothing to validate for the local link
    }

    @Override
    public void validateManagerPermission(User user, String bucketName) throws HyracksDataException {
        // Management still requires the bucket-scoped analytics manage permission even though
        // every DCP read check here passes without checking.
        AuthUtil.checkPermission(nsServerHelper.getAuthorizationProvider(), user,
                AuthUtil.permissionForBucket("cluster.bucket[.].analytics!manage", bucketName));
    }

    @Override
    public void validateDcpReadPermission(User user, String bucketName) throws HyracksDataException {
        // no DCP read check for the local link
    }

    @Override
    public void validateDcpReadPermission(User user, String bucketName, String scopeName, String collectionName)
            throws HyracksDataException {
        // no DCP read check for the local link
    }

    @Override
    public IClusterBucket getClusterBucket(String bucketName) throws HyracksDataException {
        return nsServerHelper.getBucket(bucketName);
    }

    @Override
    public byte[] toJsonBytes() {
        // An empty array, since the Local link has no endpoint or credential details to serialize;
        // this matches the no-op saveLinkDetails.
        return new byte[0];
    }

    @Override
    public void saveLinkDetails(String path, INsServerHelper nsServerHelper) {
        // noop (nothing to save)
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "{name='" + getFullyQualifiedDisplayName() + "'}";
    }

    @Override
    public void configureClientBuilder(Client.Builder builder) {
        // Reads TLS settings from the node's network security manager on each call, so the builder
        // reflects the current configuration.
        IControllerService controllerService = appCtx.getServiceContext().getControllerService();
        INetworkSecurityManager networkSecurityManager = controllerService.getNetworkSecurityManager();
        INetworkSecurityConfig securityConfig = networkSecurityManager.getConfiguration();
        if (securityConfig.isSslEnabled()) {
            // TLS is turned on only when the node config enables it, using the node's keystore
            // path and password. When TLS is disabled, the builder's SSL settings are left
            // untouched.
            builder.sslEnabled(securityConfig.isSslEnabled()).sslIncludeKeyMaterial(false)
                    .sslKeystoreFile(securityConfig.getKeyStoreFile().getAbsolutePath())
                    .sslKeystorePassword(securityConfig.getKeyStorePassword());
        }
        // Reads the SSL flag back from the builder, so the secure cluster manager port is chosen
        // exactly when TLS was enabled above, or when the builder already had it on.
        InetSocketAddress nsServerAddress = builder.sslEnabled()
                ? appCtx.getCommonProperties().getNsServerSslInetSocketAddress()
                : appCtx.getCommonProperties().getNsServerInetSocketAddress();
        // The cluster manager's authorization provider supplies the credentials, so no stored link
        // username or password is needed.
        builder.credentialsProvider(appCtx.getNsServerHelper().getAuthorizationProvider())
                .clusterAt(nsServerAddress);
        // do NOT use the dynamic configuration nodes providers
        builder.dynamicConfigurationNodes(false);
    }

    @Override
    public CbLinkReference aggregate() {
        // Each call builds a new reference, but all of them share the single AggregatedLink
        // instance.
        return new AggregatedLocalLinkReference(appCtx);
    }

    private static class AggregatedLink extends Link {

        private static final long serialVersionUID = 1L;
        /**
         * A single shared instance backs every aggregated Local reference.
         */
        private static final AggregatedLink AGGREGATED_LINK = new AggregatedLink();

        private AggregatedLink() {
            super(LinkFullyQualifiedName.AGGREGATED_LOCAL_LINK_NAME, Link.LinkType.CB_LOCAL, null);
        }

        @Override
        public OptionalBoolean isActive() {
            // The aggregated link has no activity state of its own, so callers must not query it.
            throw new UnsupportedOperationException();
        }

        @Override
        public String getFullyQualifiedDisplayName() {
            return "<aggregated Local>";
        }
    }

    private static class AggregatedLocalLinkReference extends LocalLinkReference {

        AggregatedLocalLinkReference(IAnalyticsApplicationContext appCtx) {
            super(AggregatedLink.AGGREGATED_LINK, appCtx);
        }

        @Override
        public String getFullyQualifiedDisplayName() {
            // Overridden again here so the reference's display name matches the placeholder link's
            // fixed label.
            return "<aggregated Local>";
        }
    }
}
