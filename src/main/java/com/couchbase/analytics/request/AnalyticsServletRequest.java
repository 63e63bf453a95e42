/*
 * Wraps an IServletRequest so that a user can travel with the request. Every request accessor
 * forwards unchanged to the wrapped request, while the user is held here and can be replaced after
 * construction. AuthUtil.getUser(IServletRequest) casts a request to this type to read that user,
 * so requests reaching that path must have been wrapped by of.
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
    private final IServletRequest request;
    /**
     * Not final: setUser can swap the user after the wrapper is built, and the value set last is
     * what getUser and AuthUtil return.
     */
    private IUser user;

    private AnalyticsServletRequest(IServletRequest request, IUser user) {
        this.request = request;
        this.user = user;
    }

    /**
     * The constructor is private, so wrappers come only from this factory.
     */
    public static AnalyticsServletRequest of(IServletRequest request, IUser user) {
        return new AnalyticsServletRequest(request, user);
    }

    public IUser getUser() {
        return user;
    }

    public void setUser(IUser user) {
        this.user = user;
    }

    /* Delegated methods */

    @Override
    public FullHttpRequest getHttpRequest() {
        return request.getHttpRequest();
    }

    @Override
    public String getParameter(CharSequence name) {
        return request.getParameter(name);
    }

    @Override
    public List<String> getParameterValues(CharSequence name) {
        return request.getParameterValues(name);
    }

    @Override
    public Map<String, List<String>> getParametersValues() {
        return request.getParametersValues();
    }

    @Override
    public Set<String> getParameterNames() {
        return request.getParameterNames();
    }

    @Override
    public Map<String, String> getParameters() {
        return request.getParameters();
    }

    @Override
    public String getHeader(CharSequence name) {
        return request.getHeader(name);
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return request.getRemoteAddress();
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return request.getLocalAddress();
    }

    @Override
    public HttpScheme getScheme() {
        return request.getScheme();
    }
}
