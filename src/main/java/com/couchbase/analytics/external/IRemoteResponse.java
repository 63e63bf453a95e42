/*
 * Pairs an Apache HttpClient request and response with a target host-port string.
 */
package com.couchbase.analytics.external;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public interface IRemoteResponse {

    String getTargetHostPort();

    HttpUriRequest getRequest();

    HttpResponse getResponse();
}
