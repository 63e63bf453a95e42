/*
 * Declares user authentication from a servlet request, a header or a certificate, permission
 * checks and role resolution, and outbound credentials for HTTP services and memcached. Because it
 * extends the DCP client's CredentialsProvider, implementations feed that client through the
 * default get, which routes to the memcached credential lookup.
 */
package com.couchbase.analytics.auth;

import com.couchbase.client.dcp.CredentialsProvider;

import it.unimi.dsi.fastutil.objects.Object2BooleanMap;

import java.net.InetSocketAddress;
import java.security.cert.Certificate;
import java.util.Collection;

import org.apache.asterix.common.api.ISchedulableClientRequest;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.http.api.IServletRequest;

/**
 * Interface for managing all credentials: HTTP (ns_server), TLS, Memcached (Data Service)
 */
public interface IAuthorizationProvider extends CredentialsProvider {

    IUser authenticate(IServletRequest request) throws Exception;
    IUser authenticate(Header header) throws Exception;

    /**
     * Implementors only need getMemcachedUsernamePassword; get returns its pair unchanged for the
     * same socket address.
     */
    default Pair<String, String> get(InetSocketAddress socketAddress) throws Exception {
        return getMemcachedUsernamePassword(socketAddress);
    };
    Pair<String, String> getMemcachedUsernamePassword(InetSocketAddress socketAddress) throws Exception;
    Header getHttpServiceAuthHeader(String user) throws Exception;

    boolean isUserAllowed(IUser user, String permission) throws HyracksDataException;

    /**
     * Returns a map from each permission string to whether the user holds it.
     */
    Object2BooleanMap<String> resolvePermissions(IUser user, Collection<String> rolesList) throws HyracksDataException;

    IUser authenticate(Certificate certificate) throws Exception;

    void ensureAuthorized(IUser user, ISchedulableClientRequest request) throws HyracksDataException;

    void prepareToProxy(IServletRequest request, InetSocketAddress dispatchAddress) throws HyracksDataException;
}
