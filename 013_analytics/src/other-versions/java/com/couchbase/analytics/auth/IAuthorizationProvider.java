package com.couchbase.analytics.auth;

import com.couchbase.client.dcp.CredentialsProvider;

import it.unimi.dsi.fastutil.objects.Object2BooleanMap;

import java.net.InetSocketAddress;
import java.util.Collection;

import javax.security.cert.X509Certificate;

import org.apache.asterix.common.api.ISchedulableClientRequest;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.http.api.IServletRequest;

/**
 * Provides authentication and authorization of users
 */
public interface IAuthorizationProvider extends CredentialsProvider {

    /**
     * Get a username/password associated with memcached connection for the specified address.
     *
     * @param socketAddress
     */
    Pair<String, String> getMemcachedUsernamePassword(InetSocketAddress socketAddress) throws Exception;

    /**
     * Authenticates a constructed request
     *
     * @param request
     *            the request to authenticate
     * @return the authentication result user account
     */
    IUser authenticate(IServletRequest request) throws Exception;

    /**
     * Satisfies CredentialsProvider by delegating, so implementations only supply
     * getMemcachedUsernamePassword. The pair holds username then password for that address. Any
     * exception it throws passes straight through.
     */
    default Pair<String, String> get(InetSocketAddress address) throws Exception {
        return getMemcachedUsernamePassword(address);
    }

    /**
     * Checks whether a user is allowed for the provided {@code name}
     *
     * @param user
     * @param name
     */
    boolean isUserAllowed(IUser user, String name) throws HyracksDataException;

    /**
     * Converts a collection of assignedRoles (e.g. {@code {"query_select[product]", "query_select[user]"}}) to a flattened
     * set of permissions
     */
    Object2BooleanMap<String> resolvePermissions(IUser user, Collection<String> requested) throws HyracksDataException;

    /**
     * Authenticates a user based off their x509 certificate
     *
     * @param certificate
     *            the client certificate to authenticate
     * @return the authenticated user's information
     * @throws Exception
     *             if authentication fails
     */
    IUser authenticate(X509Certificate certificate) throws Exception;

    /**
     * Ensures the {@code user} is allowed to perform whatever requires the {@link ISchedulableClientRequest}
     *
     * @throws HyracksDataException
     *             if the {@code user} is not allowed
     */
    void ensureAuthorized(IUser user, ISchedulableClientRequest request) throws HyracksDataException;

    /**
     * Takes the client request and the address of the node it is to be sent to. Failure is
     * reported as HyracksDataException.
     */
    void prepareToProxy(IServletRequest clientReq, InetSocketAddress remoteNode) throws HyracksDataException;
}
