/*
 * HTTP helpers for authentication. They build an Apache HttpClient context that sends basic
 * credentials preemptively, supply request headers plus the authenticated user as optional
 * parameters, and copy single headers from a Netty request to an outgoing request builder.
 */
package com.couchbase.analytics.util;

import com.couchbase.analytics.auth.IUser;

import io.netty.handler.codec.http.HttpRequest;
import io.netty.util.AttributeKey;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.server.utils.HttpUtil;

public class HttpAuthUtil {
    public static final AttributeKey<IUser> USER_ATTR_KEY = AttributeKey.valueOf(IUser.class, "USER");

    private HttpAuthUtil() {
        // Throwing here means that even reflective construction fails.
        throw new AssertionError();
    }

    public static HttpClientContext createBasicAuthHttpCtx(List<HttpHost> authHosts,
            Pair<String, String> credentials) {
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY offers the one credential pair to every host and realm.
        credsProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(credentials.getLeft(), credentials.getRight()));
        AuthCache cache = new BasicAuthCache();
        // Seeding the auth cache with a BasicScheme per host makes the client send credentials on
        // the first request to that host instead of waiting for a challenge; a null list leaves
        // the cache empty.
        if (authHosts != null) {
            for (HttpHost authHost : authHosts) {
                cache.put(authHost, new BasicScheme());
            }
        }
        HttpClientContext ctx = HttpClientContext.create();
        ctx.setCredentialsProvider(credsProvider);
        ctx.setAuthCache(cache);
        return ctx;
    }

    public static Function<IServletRequest, Map<String, String>> getOptionalParamProvider() {
        return request -> {
            Map<String, String> requestHeaders = HttpUtil.getRequestHeaders(request);
            IUser user = AuthUtil.getUser(request);
            // Stores user.toString() under "user"; AuthUtil.getUser(Map) parses that entry with
            // User.fromJson, so the two formats must match. The map returned by getRequestHeaders
            // must accept put.
            requestHeaders.put(AuthUtil.USER_HTTP_HEADER_NAME, user.toString());
            return requestHeaders;
        };
    }

    public static void copyHeader(String header, RequestBuilder builder, HttpRequest request) {
        final String value = request.headers().get(header);
        // An absent header leaves the builder untouched.
        if (value != null) {
            builder.setHeader(header, value);
        }
    }
}
