/*
 * Wraps an S3-type Link together with its S3 details. It saves those details as JSON through the
 * ns-server helper's sensitive storage. The manager and DCP permission checks are not supported
 * and throw UnsupportedOperationException. Authentication and connect validation do nothing for
 * this link type.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.auth.User;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.external.IS3LinkDetails;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IWarningCollector;
import org.apache.hyracks.api.exceptions.SourceLocation;

public final class S3LinkReference extends AbstractLinkReference {

    private final IS3LinkDetails linkDetails;

    public S3LinkReference(Link link, IS3LinkDetails linkDetails) {
        // Java requires the super call first, so the type check can only run afterwards.
        super(link);
        if (link.getType() != Link.LinkType.S3) {
            // The exception message is only the rejected type's name, or "null" if the type is
            // null.
            throw new IllegalArgumentException(String.valueOf(link.getType()));
        }
        this.linkDetails = linkDetails;
    }

    @Override
    public IS3LinkDetails getLinkDetails() {
        return linkDetails;
    }

    @Override
    public void validateManagerPermission(User user, String bucketName) throws HyracksDataException {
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
    public void authenticate(SourceLocation sl, IWarningCollector wc) {
        // nothing to do
    }

    @Override
    public void validateOnConnect(boolean doAlterConnect, IWarningCollector iWarningCollector) {
        // nothing to do
    }

    public byte[] toJsonBytes() {
        try {
            // A new ObjectMapper is created on each call, and serialization covers only the
            // details, not the Link.
            return new ObjectMapper().writeValueAsBytes(linkDetails);
        } catch (JsonProcessingException e) {
            // Jackson's checked exception is wrapped as unchecked, so callers need not declare it.
            throw new IllegalStateException("unable to serialize link " + linkDetails, e);
        }
    }

    @Override
    public void saveLinkDetails(String path, INsServerHelper nsServerHelper) throws HyracksDataException {
        // The details are written as JSON bytes under the given path using the helper's sensitive
        // put.
        nsServerHelper.putSensitive(path, toJsonBytes());
    }
}
