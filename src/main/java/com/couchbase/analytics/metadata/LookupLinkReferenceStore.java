/*
 * Turns a link known to the metadata into a reference object by loading that link's connection
 * details through the server helper held by the application context. lookup switches on the link
 * type, calls the matching CBMetadataUtil loader with the link's name, and wraps the loaded
 * details in a reference class for that type. The application context, set once in the
 * constructor, is the only state.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.external.IAzureLinkDetails;
import com.couchbase.analytics.external.ICbRemoteLinkDetails;
import com.couchbase.analytics.external.IGCSLinkDetails;
import com.couchbase.analytics.external.ILinkReference;
import com.couchbase.analytics.external.IS3LinkDetails;

import java.io.Serializable;

import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A read-only store: register and invalidate always throw. Each lookup builds a new reference from
 * the details kept by the server, with no caching.
 */
public class LookupLinkReferenceStore implements ILinkReferenceStore {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Read on every lookup to get the server helper, and handed on to remote-cluster references;
     * protected, so subclasses can use it too.
     */
    protected final IAnalyticsApplicationContext appCtx;

    public LookupLinkReferenceStore(IAnalyticsApplicationContext appCtx) {
        this.appCtx = appCtx;
    }

    @Override
    public void register(Link link, ILinkReference linkRef) {
        // The message uses the runtime class name, so a subclass that keeps this method reports
        // its own name.
        throw new IllegalStateException(getClass().getSimpleName() + " is read-only");
    }

    @Override
    public ILinkReference lookup(Link link) throws HyracksDataException {
        LOGGER.debug("loading {}", link.getFullyQualifiedDisplayName());
        // CB_LOCAL has no case here and falls to the default, which throws. Local links must not
        // be looked up through this store.
        switch (link.getType()) {
            case CB_REMOTE:
                // The loader gets link.getName(), while the error below reports
                // link.getLinkName().
                ICbRemoteLinkDetails linkDetails =
                        CBMetadataUtil.loadCbRemoteLinkDetails(link.getName(), appCtx.getNsServerHelper());
                if (linkDetails == null) {
                    // The metadata has the link but the server has no details for it. This is
                    // reported as an inconsistent state, not as a missing link.
                    throw new AnalyticsHyracksException(ErrorCode.INCONSISTENT_LINK_STATE,
                            new Serializable[] { link.getLinkName() });
                }
                // Only the remote-cluster reference is given the application context; the three
                // cloud references get just the link and its details.
                return new CbRemoteLinkReference(link, linkDetails, appCtx);
            case S3:
                IS3LinkDetails s3LinkDetails =
                        CBMetadataUtil.loadS3LinkDetails(link.getName(), appCtx.getNsServerHelper());
                // Same rule as the remote case: details missing from the server give
                // INCONSISTENT_LINK_STATE with the link name as its only argument.
                if (s3LinkDetails == null) {
                    throw new AnalyticsHyracksException(ErrorCode.INCONSISTENT_LINK_STATE,
                            new Serializable[] { link.getLinkName() });
                }
                return new S3LinkReference(link, s3LinkDetails);
            case AZURE_BLOB:
                IAzureLinkDetails azureLinkDetails =
                        CBMetadataUtil.loadAzureLinkDetails(link.getName(), appCtx.getNsServerHelper());
                if (azureLinkDetails == null) {
                    throw new AnalyticsHyracksException(ErrorCode.INCONSISTENT_LINK_STATE,
                            new Serializable[] { link.getLinkName() });
                }
                return new AzureLinkReference(link, azureLinkDetails);
            case GCS:
                IGCSLinkDetails gcsLinkDetails =
                        CBMetadataUtil.loadGcsLinkDetails(link.getName(), appCtx.getNsServerHelper());
                if (gcsLinkDetails == null) {
                    throw new AnalyticsHyracksException(ErrorCode.INCONSISTENT_LINK_STATE,
                            new Serializable[] { link.getLinkName() });
                }
                return new GCSLinkReference(link, gcsLinkDetails);
            default:
                // IllegalStateException is unchecked, so an unexpected type, CB_LOCAL included, is
                // not reported as a HyracksDataException to callers of lookup.
                throw new IllegalStateException("unknown type: " + link.getType());
        }
    }

    @Override
    public void invalidate(Link link) {
        // As with register, a call always throws and changes no state.
        throw new IllegalStateException(getClass().getSimpleName() + " is read-only");
    }
}
