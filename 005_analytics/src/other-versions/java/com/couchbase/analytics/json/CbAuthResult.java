/*
 * Holds the user name and domain that Jackson reads from an authentication reply, and turns them
 * into a User. The anonymous domain maps to the shared anonymous user instead of building a new
 * one.
 */
package com.couchbase.analytics.json;

import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.auth.User;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Result POJO for cb_auth
 */
public class CbAuthResult {

    @JsonProperty
    private String user;

    @JsonProperty
    private IUser.UserDomain domain;

    public String getUser() {
        return user;
    }

    public IUser.UserDomain getDomain() {
        return domain;
    }

    public User toUser(String extras) {
        // A null domain makes this switch throw NullPointerException. The switch has no default,
        // so every new domain constant must be handled here.
        return switch (domain) {
            case ADMIN, EXTERNAL, LOCAL, STATS_READER -> new User(user, domain, extras);
            case ANONYMOUS -> User.ANONYMOUS_USER;
        };
    }

    @Override
    public String toString() {
        return "CbAuthResult{" + "username='" + user + '\'' + ", domain='" + domain + '\'' + '}';
    }
}
