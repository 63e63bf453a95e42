/*
 * Wraps a link of the GCS type together with its details and hands those details to callers.
 * Serializing and saving both pass the details through Jackson. The bucket and DCP permission
 * checks all throw, and authenticate and validateOnConnect do nothing.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.auth.User;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.external.IGCSLinkDetails;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IWarningCollector;
import org.apache.hyracks.api.exceptions.SourceLocation;

/**
 * Reference for a Google Cloud Storage link. Like the other storage links it holds only the
 * credentials that the external reader is given; there is no bucket or DCP permission to check.
 */
public final class GCSLinkReference extends AbstractLinkReference {

    private final IGCSLinkDetails linkDetails;

    public GCSLinkReference(Link link, IGCSLinkDetails linkDetails) {
        super(link);
        // Any other link type is rejected, with the type as the message, after the superclass
        // constructor has already run; linkDetails is stored as given.
        if (link.getType() != Link.LinkType.GCS) {
            throw new IllegalArgumentException(String.valueOf(link.getType()));
        }
        this.linkDetails = linkDetails;
    }

    @Override
    public IGCSLinkDetails getLinkDetails() {
        return linkDetails;
    }

    @Override
    public void validateManagerPermission(User user, String bucketName) throws HyracksDataException {
        // All three permission checks throw UnsupportedOperationException, so a GCS reference must
        // not be passed to bucket or DCP authorization.
        throw new UnsupportedOperationException();
    }

    @Override
    public void validateDcpReadPermission(User user, String bucketName) throws HyracksDataException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void validateDcpReadPermission(User user, String bucket, String scope, String collection)
            throws HyracksDataException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void authenticate(SourceLocation sourceLoc, IWarningCollector warningCollector) {
        // nothing to do
    }

    @Override
    public void validateOnConnect(boolean force, IWarningCollector warningCollector) {
        // nothing to do
    }

    @Override
    public byte[] toJsonBytes() {
        try {
            // Each call serializes the details with a new ObjectMapper, and a Jackson failure is
            // rethrown unchecked with the details in its message.
            return new ObjectMapper().writeValueAsBytes(linkDetails);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("unable to serialize link " + linkDetails, e);
        }
    }

    @Override
    public void saveLinkDetails(String path, INsServerHelper nsServerHelper) throws HyracksDataException {
        // There is no dirty check, so each call writes the serialized details to the path through
        // the helper passed in.
        nsServerHelper.putSensitive(path, toJsonBytes());
    }
}
