/*
 * Helpers for authenticated HTTP calls. They build an Apache HttpClient context with Basic
 * credentials, turn a servlet request into a parameter map that includes the user, and copy one
 * header onto an outgoing request builder. The user is stored under
 * AuthUtil.USER_HTTP_HEADER_NAME, the key that AuthUtil.getUser(Map) reads back with
 * User.fromJson.
 */
package com.couchbase.analytics.util;

import com.couchbase.analytics.auth.IUser;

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
    private HttpAuthUtil() {
        throw new AssertionError();
    }

    public static HttpClientContext createBasicAuthHttpCtx(List<HttpHost> authHosts,
                                                           Pair<String, String> credentials) {
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY offers the same username and password to any host or realm that
        // challenges.
        credsProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(credentials.getLeft(), credentials.getRight()));
        BasicAuthCache cache = new BasicAuthCache();
        // Caching a BasicScheme per host makes HttpClient send Basic credentials on the first
        // request to those hosts. With null hosts, the credentials go out only in reply to a
        // challenge.
        if (authHosts != null) {
            for (HttpHost authHost : authHosts) {
                BasicScheme basicAuth = new BasicScheme();
                ((AuthCache) cache).put(authHost, basicAuth);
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
            // The request must be an AnalyticsServletRequest, because AuthUtil.getUser casts it;
            // put replaces any header entry already stored under the user key.
            IUser user = AuthUtil.getUser(request);
            requestHeaders.put(AuthUtil.USER_HTTP_HEADER_NAME, user.toString());
            return requestHeaders;
        };
    }

    public static void copyHeader(String header, RequestBuilder builder, IServletRequest request) {
        String value = request.getHeader(header);
        // An absent header is skipped, so the builder never gets a null value.
        if (value != null) {
            builder.setHeader(header, value);
        }
    }
}
