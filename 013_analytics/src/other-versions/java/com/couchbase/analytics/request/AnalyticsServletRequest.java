/*
 * Decorates an IServletRequest with an IUser. Every IServletRequest method forwards unchanged to
 * the wrapped request, and the only state this class adds is the user, which can be replaced.
 * AuthUtil.getUser(IServletRequest) casts to this type, so a request that reaches that method must
 * have been wrapped here through the static factory.
 */
package com.couchbase.analytics.request;

import com.couchbase.analytics.auth.IUser;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpScheme;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hyracks.http.api.IServletRequest;

public class AnalyticsServletRequest implements IServletRequest {
    /**
     * The wrapped request is fixed for the wrapper's lifetime, while the user can be swapped.
     */
    private final IServletRequest request;
    private IUser user;

    private AnalyticsServletRequest(IServletRequest request, IUser user) {
        this.request = request;
        this.user = user;
    }

    /**
     * This is the only way to build an instance; it does no null checks on either argument.
     */
    public static AnalyticsServletRequest of(IServletRequest request, IUser user) {
        return new AnalyticsServletRequest(request, user);
    }

    public IUser getUser() {
        return user;
    }

    /**
     * Lets a later step attach or replace the user after the request has been wrapped.
     */
    public void setUser(IUser user) {
        this.user = user;
    }

    public FullHttpRequest getHttpRequest() {
        return request.getHttpRequest();
    }

    public String getParameter(CharSequence paramName) {
        return request.getParameter(paramName);
    }

    public List<String> getParameterValues(CharSequence paramName) {
        return request.getParameterValues(paramName);
    }

    public String getHeader(CharSequence paramName, String defaultValue) {
        return request.getHeader(paramName, defaultValue);
    }

    public Set<String> getParameterNames() {
        return request.getParameterNames();
    }

    public Map<String, String> getParameters() {
        return request.getParameters();
    }

    public Map<String, List<String>> getParametersValues() {
        return request.getParametersValues();
    }

    public String getHeader(CharSequence paramName) {
        return request.getHeader(paramName);
    }

    public InetSocketAddress getRemoteAddress() {
        return request.getRemoteAddress();
    }

    public HttpScheme getScheme() {
        return request.getScheme();
    }

    public InetSocketAddress getLocalAddress() {
        return request.getLocalAddress();
    }
}
