/*
 * Holds a user name and domain, and toString prints them as CbAuthResult{username='u',
 * domain='d'}, with the domain's enum name quoted too.
 */
package com.couchbase.analytics.json;

import com.couchbase.analytics.auth.IUser;

public class CbAuthResult {

    private String user;
    private IUser.UserDomain domain;

    public String getUser() {
        return user;
    }

    public IUser.UserDomain getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return "CbAuthResult{" +
                "username='" + user + '\'' +
                ", domain='" + domain + '\'' +
                '}';
    }
}
