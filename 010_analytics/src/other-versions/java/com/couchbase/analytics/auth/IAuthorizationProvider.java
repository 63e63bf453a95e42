/*
 * Defines how callers are authenticated, from a servlet request or a certificate, how a user's
 * permissions are checked one at a time or in bulk and enforced on a client request, and how
 * memcached credentials are supplied for each address. As a CredentialsProvider, it hands those
 * same credentials to the DCP client.
 */
package com.couchbase.analytics.auth;

import com.couchbase.client.dcp.CredentialsProvider;

import it.unimi.dsi.fastutil.objects.Object2BooleanMap;

import java.net.InetSocketAddress;
import java.security.cert.Certificate;
import java.util.Collection;

import org.apache.asterix.common.api.ISchedulableClientRequest;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.http.api.IServletRequest;

public interface IAuthorizationProvider extends CredentialsProvider {

    Pair<String, String> getMemcachedUsernamePassword(InetSocketAddress address) throws Exception;

    IUser authenticate(IServletRequest wrappedRequest) throws Exception;

    /**
     * Routes the CredentialsProvider lookup to getMemcachedUsernamePassword, so implementers
     * supply credentials in one place only.
     */
    @Override
    default Pair<String, String> get(InetSocketAddress address) throws Exception {
        return getMemcachedUsernamePassword(address);
    }

    boolean isUserAllowed(IUser user, String permission) throws HyracksDataException;

    Object2BooleanMap<String> resolvePermissions(IUser authorized, Collection<String> permissions)
            throws HyracksDataException;

    IUser authenticate(Certificate certificate) throws Exception;

    void ensureAuthorized(IUser user, ISchedulableClientRequest request) throws HyracksDataException;

    void prepareToProxy(IServletRequest request, InetSocketAddress nodeAddress, IUser authorized)
            throws HyracksDataException;
}
