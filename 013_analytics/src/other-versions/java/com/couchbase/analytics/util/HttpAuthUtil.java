/*
 * Builds Apache HttpClient contexts that carry Basic credentials, and forwards headers from an
 * incoming servlet request to an outgoing request builder. A single username/password pair is
 * registered for every auth scope. Each listed host gets a BasicScheme in the auth cache, which
 * lets the client send credentials to that host before any challenge arrives.
 */
package com.couchbase.analytics.util;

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
    /**
     * Throwing here blocks instantiation even through reflection, so the class is only used
     * through its static methods.
     */
    private HttpAuthUtil() {
        throw new AssertionError();
    }

    public static HttpClientContext createBasicAuthHttpCtx(List<HttpHost> authHosts, Pair<String, String> credentials) {
        // setup credentials
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials to any host and realm, not only the cached hosts.
        credsProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(credentials.getLeft(), credentials.getRight()));

        // setup basic auth for each host
        AuthCache cache = new BasicAuthCache();
        // A null list leaves the cache empty, so credentials go out only after a server challenge.
        if (authHosts != null) {
            for (HttpHost authHost : authHosts) {
                cache.put(authHost, new BasicScheme());
            }
        }

        // The context takes effect only if it is passed to each request execution.
        HttpClientContext ctx = HttpClientContext.create();
        ctx.setCredentialsProvider(credsProvider);
        ctx.setAuthCache(cache);
        return ctx;
    }

    public static Function<IServletRequest, Map<String, String>> getOptionalParamProvider() {
        return HttpUtil::getRequestHeaders;
    }

    // copies the header identified by {@code header} from {@code request} to {@code builder}
    public static void copyHeader(String header, RequestBuilder builder, IServletRequest request) {
        // An absent header leaves the builder unchanged, so any value it already holds stays.
        String value = request.getHeader(header);
        if (value != null) {
            builder.setHeader(header, value);
        }
    }
}
