/*
 * Couchbase link reference narrowed to remote-link details; it resolves its passphrase without
 * being given a resolver.
 */
package com.couchbase.analytics.external;

import java.util.Optional;

import org.apache.hyracks.api.exceptions.HyracksDataException;

public interface ICbRemoteLinkReference extends ICbLinkReference {

    @Override
    ICbRemoteLinkDetails getLinkDetails();

    Optional<byte[]> resolvePassphrase() throws HyracksDataException;
}
