/*
 * Stands in for the real provider when no cluster is present. Both authenticate overloads return
 * one shared admin user whose role checks all answer true, isUserAllowed grants every permission,
 * and the memcached credential lookup always throws.
 */
package com.couchbase.analytics.auth;

import java.net.InetSocketAddress;

import javax.security.cert.X509Certificate;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.http.api.IServletRequest;

public class FakeAuthorizationProvider implements IAuthorizationProvider {
    /**
     * Overrides the role checks so they answer true whatever permission map the user holds;
     * hasPermission likewise ignores its argument.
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

        public boolean hasPermission(String permission) {
            return true;
        }
    }

    /**
     * A single instance is handed to every caller of either authenticate method.
     */
    private static final FakeAdminUser fakeAdminUser = new FakeAdminUser();

    public Pair<String, String> getMemcachedUsernamePassword(InetSocketAddress nodeAddress) throws Exception {
        throw new IllegalStateException("no cb cluster available");
    }

    @Override
    public IUser authenticate(IServletRequest request) throws Exception {
        return fakeAdminUser;
    }

    @Override
    public IUser authenticate(X509Certificate certificate) throws Exception {
        return fakeAdminUser;
    }

    public boolean isUserAllowed(IUser user, String permission) throws HyracksDataException {
        return true;
    }
}
