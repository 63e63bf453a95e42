/*
 * Turns a created-or-altered link into an event-log entry whose JSON attributes depend on the
 * link's type. The static factory picks a subclass from the link type. Each subclass calls the
 * parent's attribute method first and then adds its own fields from the link details, so every
 * entry carries the parent's attributes plus link_type.
 */
package com.couchbase.analytics.eventlog;

import com.couchbase.analytics.external.IAzureLinkDetails;
import com.couchbase.analytics.external.ICbRemoteLinkDetails;
import com.couchbase.analytics.external.ILinkReference;
import com.couchbase.analytics.external.IS3LinkDetails;
import com.fasterxml.jackson.databind.node.ObjectNode;

class LinkCreatedOrAlteredEvent extends LinkEvent {
    protected final ILinkReference linkRef;
    private final EventId id;

    protected LinkCreatedOrAlteredEvent(ILinkReference linkRef, EventId id) {
        // Dataverse and link name go to LinkEvent, so those shared attributes come from the
        // reference alone.
        super(linkRef.getDataverseName(), linkRef.getLinkName());
        this.linkRef = linkRef;
        this.id = id;
    }

    /**
     * Local links and unlisted types throw IllegalStateException. Azure blob and data lake share
     * one subclass, and GCS gets the base class, which adds only link_type.
     */
    static LinkCreatedOrAlteredEvent of(ILinkReference linkRef, EventId id) {
        switch (linkRef.getLink().getType()) {
            case CB_LOCAL:
                throw new IllegalStateException("Local links not supported");
            case CB_REMOTE:
                return new RemoteLinkEvent(linkRef, id);
            case S3:
                return new S3LinkEvent(linkRef, id);
            case AZURE_BLOB:
            case AZURE_DATA_LAKE:
                return new AzureLinkEvent(linkRef, id);
            case GCS:
                return new LinkCreatedOrAlteredEvent(linkRef, id);
            default:
                throw new IllegalStateException("NYI: " + linkRef.getLink().getType());
        }
    }

    public EventId id() {
        return id;
    }

    @Override
    protected ObjectNode extraAttributesNullable() {
        ObjectNode result = super.extraAttributesNullable();
        // link_type holds the type's public id rather than the enum name.
        result.put("link_type", linkRef.getLink().getType().getPublicId());
        return result;
    }

    protected static class RemoteLinkEvent extends LinkCreatedOrAlteredEvent {
        protected RemoteLinkEvent(ILinkReference linkRef, EventId id) {
            super(linkRef, id);
        }

        @Override
        protected ObjectNode extraAttributesNullable() {
            ObjectNode result = super.extraAttributesNullable();
            // The cast depends on the factory creating this class only for CB_REMOTE links;
            // details of another kind would throw ClassCastException.
            ICbRemoteLinkDetails linkDetails = (ICbRemoteLinkDetails) linkRef.getLinkDetails();
            result.put("encryption", linkDetails.getEncryption().getPublicId());
            result.put("hostname", linkDetails.getBootstrapHostname());
            result.put("cluster_uuid", linkDetails.getUuid());
            return result;
        }
    }

    protected static class S3LinkEvent extends LinkCreatedOrAlteredEvent {

        public S3LinkEvent(ILinkReference linkRef, EventId id) {
            super(linkRef, id);
        }

        @Override
        protected ObjectNode extraAttributesNullable() {
            ObjectNode result = super.extraAttributesNullable();
            // Safe only because the factory builds this class for S3 links alone.
            IS3LinkDetails linkDetails = (IS3LinkDetails) linkRef.getLinkDetails();
            result.put("region", linkDetails.getRegion());
            result.put("service_endpoint", linkDetails.getServiceEndpoint());
            return result;
        }
    }

    protected static class AzureLinkEvent extends LinkCreatedOrAlteredEvent {

        public AzureLinkEvent(ILinkReference linkRef, EventId id) {
            super(linkRef, id);
        }

        @Override
        protected ObjectNode extraAttributesNullable() {
            ObjectNode result = super.extraAttributesNullable();
            // Both Azure link types must return IAzureLinkDetails, since they share this cast.
            IAzureLinkDetails linkDetails = (IAzureLinkDetails) linkRef.getLinkDetails();
            result.put("endpoint", linkDetails.getEndpoint());
            return result;
        }
    }
}
