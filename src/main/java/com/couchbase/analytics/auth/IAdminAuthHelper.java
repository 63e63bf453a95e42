/*
 * Declares how the admin authorization header is applied to an outgoing request, fetched, pushed
 * to a registered callback when refreshed, and refreshed for a named special user.
 */
package com.couchbase.analytics.auth;

import java.util.function.Consumer;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

public interface IAdminAuthHelper {
    void setAdminAuthHeader(HttpRequest request);

    Header getAdminAuthHeader();

    void registerAdminAuthRefreshCallback(Consumer<Header> updateClusterControllerAuthHeader);

    void refreshSpecialUserAuth(String specialUser);
}
