/*
 * Drops a link inside the metadata transaction that LinkDdlStatement opens. doOperation checks
 * that the link exists and has no datasets, resolves the link's reference and deletes the metadata
 * entity. It then returns post-commit actions that disconnect the link, drop its stored details,
 * invalidate the cached link and log a drop event. If the reference cannot be resolved because the
 * link state is inconsistent, resolveLinkReferenceForDrop puts in a remote reference backed by
 * RemoteLinkDetailsStub, so the drop can still proceed.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.auth.IPassphraseId;
import com.couchbase.analytics.auth.IPassphraseResolver;
import com.couchbase.analytics.auth.Passphrase;
import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.bootstrap.IAnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.INodeExt;
import com.couchbase.analytics.bootstrap.NodeService;
import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.eventlog.LinkDroppedEvent;
import com.couchbase.analytics.external.ICbRemoteLinkDetails;
import com.couchbase.analytics.external.ILinkReference;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.CbRemoteLinkReference;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.util.NsServerUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.metadata.utils.DatasetUtil;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IFormattedException;
import org.apache.hyracks.api.exceptions.IWarningCollector;

public class DropLinkStatement extends LinkDdlStatement {

    /**
     * Set from IF EXISTS. It is read here for a missing link, and by
     * LinkDdlStatement.transactionallyHandle for a missing dataverse.
     */
    private final boolean ifExists;

    public DropLinkStatement(DataverseName dataverseName, String linkName, boolean ifExists) {
        super(dataverseName, linkName);
        this.ifExists = ifExists;
    }

    @Override
    public String getName() {
        return CbasStatement.LINK_DROP.name();
    }

    public boolean getIfExists() {
        return ifExists;
    }

    @Override
    protected PostTransactionActions doOperation(ICcApplicationContext appCtx, MetadataProvider metadataProvider,
            IWarningCollector warningCollector, Link link) throws HyracksDataException, AlgebricksException {
        // A null link means the lookup in transactionallyHandle found no link of this name. With
        // ifExists, the transaction commits with nothing changed and NOOP actions. Otherwise the
        // statement fails and names the fully qualified link.
        if (link == null) {
            if (ifExists) {
                return PostTransactionActions.NOOP;
            } else {
                throw new AnalyticsAlgebricksException(ErrorCode.LINK_DOES_NOT_EXIST, getSourceLocation(),
                        Link.getFullyQualifiedDisplayName(dataverseName, linkName));
            }
        }
        // A link still used by any dataset cannot be dropped. The error lists every such dataset,
        // so two datasets render through toString as "[a, b]".
        List<Dataset> linkDatasets = CBMetadataUtil.getDatasetsOnLink(link, metadataProvider.getMetadataTxnContext(),
                true);
        if (!linkDatasets.isEmpty()) {
            throw new AnalyticsAlgebricksException(ErrorCode.LINK_HAS_DATASETS, getSourceLocation(),
                    Link.getFullyQualifiedDisplayName(dataverseName, linkName),
                    toString(linkDatasets, DatasetUtil::getFullyQualifiedDisplayName));
        }
        // appCtx must implement IAnalyticsCcApplicationContext, or this cast throws
        // ClassCastException. This context supplies the helper and the link repository that the
        // post-commit steps use.
        IAnalyticsApplicationContext cbAppCtx = (IAnalyticsCcApplicationContext) appCtx;
        // The reference is resolved before the entity is deleted, because the post-commit actions
        // still need it after the link is gone from metadata.
        ILinkReference linkRef = resolveLinkReferenceForDrop(metadataProvider, link, cbAppCtx);
        MetadataManager.INSTANCE.deleteEntity(metadataProvider.getMetadataTxnContext(), link);
        // These steps run in order, and only after the metadata commit succeeds. If one throws,
        // the later ones are skipped and PostTransactionActions wraps the error in a
        // HyracksDataException. Nothing needs undoing on abort, since the only change made here is
        // the entity delete inside the metadata transaction.
        return new PostTransactionActions(() -> {
            // post-commit actions
            DisconnectLinkStatement.linkDisconnected(metadataProvider, link, CBMetadataUtil.asCbLinkReference(linkRef));
            CBMetadataUtil.dropLinkDetails(linkRef, cbAppCtx.getNsServerHelper());
            cbAppCtx.getLinkRepository().invalidate(link);
            NsServerUtil.logEvent(metadataProvider, LinkDroppedEvent.of(linkRef));
        }, () -> {
            // post-abort actions
        });
    }

    /**
     * Looks up the link's reference by name in the current metadata transaction. Only an
     * INCONSISTENT_LINK_STATE failure is tolerated: it is replaced by a CbRemoteLinkReference over
     * the stub details, so a link whose details cannot be loaded can still be dropped. Any other
     * exception is rethrown unchanged.
     */
    public static ILinkReference resolveLinkReferenceForDrop(MetadataProvider metadataProvider, Link link,
            IAnalyticsApplicationContext cbAppCtx) throws AlgebricksException, HyracksDataException {
        ILinkReference linkRef;
        try {
            linkRef = CBMetadataUtil.getLinkReference(metadataProvider.getMetadataTxnContext(), link.getName(),
                    cbAppCtx);
        } catch (Exception e) {
            if (IFormattedException.matches(e, ErrorCode.INCONSISTENT_LINK_STATE)) {
                linkRef = new CbRemoteLinkReference(link, RemoteLinkDetailsStub.INSTANCE, cbAppCtx);
            } else {
                throw e;
            }
        }
        return linkRef;
    }

    /**
     * Joins the mapped elements as "[e1, e2, ...]", writing ", " only before elements after the
     * first. An empty list gives "[]" and one element gives "[e1]".
     */
    public static <T> String toString(List<T> list, Function<T, String> function) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < list.size(); i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(function.apply(list.get(i)));
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Link details with no content: getters return null, false, 0 or an empty value, and setters
     * and the dirty markers do nothing. A reference built on it carries no host, credentials or
     * certificates.
     */
    private static class RemoteLinkDetailsStub implements ICbRemoteLinkDetails {
        /**
         * A single shared instance is enough because the stub holds no state.
         */
        private static final ICbRemoteLinkDetails INSTANCE = new RemoteLinkDetailsStub();

        @Override
        public String getBootstrapHostname() {
            return null;
        }

        @Override
        public String getUsername() {
            return null;
        }

        @Override
        public String getPassword() {
            return null;
        }

        @Override
        public Encryption getEncryption() {
            return null;
        }

        public Collection<String> getCertificates() {
            // Returns an empty collection instead of null, so iterating the certificates sees
            // none.
            return Collections.emptyList();
        }

        @Override
        public String getClientCertificate() {
            return null;
        }

        public String getClientKey() {
            return null;
        }

        @Override
        public boolean isHttps() {
            return false;
        }

        public void setUuid(String uuid) {
            // stub
        }

        @Override
        public String getUuid() {
            return null;
        }

        public String getActiveHostname() {
            return null;
        }

        public void setActiveHostname(String hostname) {
            // stub
        }

        public List<INodeExt> getNodes() {
            return null;
        }

        public void setNodes(List<INodeExt> nodes) {
            // stub
        }

        @Override
        public Set<String> getActiveHostnames() {
            return null;
        }

        public Set<String> getActiveHostnamesForService(NodeService nodeService) {
            return null;
        }

        @Override
        public boolean isBootstrapAlternateAddress() {
            return false;
        }

        public void setBootstrapAlternateAddress(boolean useAlternate) {
            // stub
        }

        @Override
        public int getClusterCompatibility() {
            return 0;
        }

        public void setClusterCompatibility(int clusterCompatibility) {
            // stub
        }

        @Override
        public IPassphraseId getClientKeyPassphraseId() {
            return null;
        }

        @Override
        public Passphrase getClientKeyPassphrase() {
            return null;
        }

        @Override
        public void setClientKeyPassphraseId(IPassphraseId id) {
            // stub
        }

        @Override
        public Optional<byte[]> resolvePassphrase(IPassphraseResolver resolver) throws HyracksDataException {
            // There are no passphrase bytes, so the resolver is not consulted.
            return Optional.empty();
        }

        public IHttpsOpts getHttpsOpts() {
            return null;
        }

        public void setHttpsOpts(IHttpsOpts httpsOpts) {
            // stub
        }

        public int getTrustedCAsURIVersion() {
            return 0;
        }

        /**
         * Returns 0 for any version passed and stores nothing.
         */
        public int setTrustedCAsURIVersion(int ver) {
            return 0;
        }

        @Override
        public boolean isDirty() {
            // Reports clean regardless of markDirty, which stores nothing.
            return false;
        }

        @Override
        public void markDirty() {
            // stub
        }

        @Override
        public void resetDirty() {
            // stub
        }
    }
}
