/*
 * Implements the authorization provider without any cluster. Every authenticate overload returns
 * one shared admin user whose role checks all return true. Every permission query is granted.
 * Outbound HTTP calls get a Basic header built from fixed credentials. Memcached credentials
 * cannot be obtained, and the remaining hooks do nothing.
 */
package com.couchbase.analytics.auth;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpRequest;

import it.unimi.dsi.fastutil.objects.Object2BooleanMap;
import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;

import java.net.InetSocketAddress;
import java.security.cert.Certificate;
import java.util.Collection;

import org.apache.asterix.common.api.ISchedulableClientRequest;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class FakeAuthorizationProvider implements IAuthorizationProvider {

    /**
     * A single static instance shared by every caller, so identity checks against it always match.
     */
    private static final FakeAdminUser fakeAdminUser = new FakeAdminUser();

    public Pair<String, String> getMemcachedUsernamePassword(InetSocketAddress nodeAddress) throws Exception {
        // Throws because memcached credentials exist only with a real cluster.
        throw new IllegalStateException("no cb cluster available");
    }

    @Override
    public IUser authenticate(HttpRequest request) throws Exception {
        return fakeAdminUser;
    }

    @Override
    public IUser authenticate(Header authorizationHeader) throws Exception {
        return fakeAdminUser;
    }

    @Override
    public Header getHttpServiceAuthHeader(String nodeAddress) throws Exception {
        // The nodeAddress is ignored; every node gets the same fixed Basic credentials.
        return AuthorizationProvider.getBasicAuthHeader("admin", "password");
    }

    @Override
    public IUser authenticate(Certificate certificate) throws Exception {
        return fakeAdminUser;
    }

    public void ensureAuthorized(IUser user, ISchedulableClientRequest schedulableRequest)
            throws HyracksDataException {
        // NOOP
    }

    @Override
    public void prepareToProxy(Channel channel, HttpRequest request, InetSocketAddress proxyToAddress,
            IUser certificateUser) throws HyracksDataException {
        // NOOP
    }

    public void applyCredentialUpdate(CredentialUpdate cred) {
        //NOOP
    }

    public boolean isUserAllowed(IUser user, String permission) throws HyracksDataException {
        return true;
    }

    public Object2BooleanMap<String> resolvePermissions(IUser user, Collection<String> permissions)
            throws HyracksDataException {
        // Each requested permission maps to true. Duplicates collapse into one key, and an empty
        // collection yields an empty map.
        Object2BooleanMap<String> result = new Object2BooleanOpenHashMap();
        permissions.forEach(p -> result.put(p, true));
        return result;
    }

    /**
     * Overrides every role and permission check to return true, on top of the admin domain given
     * to the User constructor.
     */
    static class FakeAdminUser extends User {

        public FakeAdminUser() {
            super("admin", IUser.UserDomain.ADMIN);
        }

        @Override
        public boolean isAdmin() {
            return true;
        }

        @Override
        public boolean isReadOnlyAdmin() {
            return true;
        }

        @Override
        public boolean isAnalyticsReader() {
            return true;
        }

        @Override
        public boolean isAnalyticsBackupManager() {
            return true;
        }

        @Override
        public boolean isAnalyticsAdmin() {
            return true;
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    }
}
