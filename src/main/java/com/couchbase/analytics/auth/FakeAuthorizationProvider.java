/*
 * Grants everything without contacting a cluster. Both authenticate methods return one shared
 * admin user whose role and permission checks all answer true. The provider's own authorization
 * checks pass as well, and only the memcached credential lookup fails, since no cluster
 * credentials exist.
 */
package com.couchbase.analytics.auth;

import it.unimi.dsi.fastutil.objects.Object2BooleanMap;
import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;

import java.net.InetSocketAddress;
import java.util.Collection;

import java.security.cert.Certificate;

import org.apache.asterix.common.api.ISchedulableClientRequest;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.http.api.IServletRequest;

public class FakeAuthorizationProvider implements IAuthorizationProvider {

    /**
     * One shared instance is returned to every caller, whatever request or certificate was passed
     * in.
     */
    private static final FakeAdminUser fakeAdminUser = new FakeAdminUser();

    public FakeAuthorizationProvider() {
    }

    public Pair<String, String> getMemcachedUsernamePassword(InetSocketAddress nodeAddress) throws Exception {
        // Any caller that needs cluster credentials fails here with an IllegalStateException.
        throw new IllegalStateException("no cb cluster available");
    }

    @Override
    public IUser authenticate(IServletRequest request) throws Exception {
        return fakeAdminUser;
    }

    @Override
    public IUser authenticate(Certificate certificate) throws Exception {
        return fakeAdminUser;
    }

    public void ensureAuthorized(IUser user, ISchedulableClientRequest schedulableRequest)
            throws HyracksDataException {
        // always authorized
    }

    @Override
    public void prepareToProxy(IServletRequest request, InetSocketAddress proxyToAddress) throws HyracksDataException {
        // NOOP
    }

    public boolean isUserAllowed(IUser user, String permission) throws HyracksDataException {
        return true;
    }

    /**
     * Maps each requested permission to true; duplicates collapse into one key, and an empty
     * collection gives an empty map.
     */
    public Object2BooleanMap<String> resolvePermissions(IUser user, Collection<String> permissions)
            throws HyracksDataException {
        Object2BooleanMap<String> result = new Object2BooleanOpenHashMap<>();
        permissions.forEach(permission -> result.put(permission, true));
        return result;
    }

    /**
     * Named "admin" in the ADMIN domain, and every overridden role check returns true, including
     * the read-only admin check alongside the full admin check.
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
