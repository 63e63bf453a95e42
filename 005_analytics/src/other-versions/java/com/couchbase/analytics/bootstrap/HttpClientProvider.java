/*
 * Builds two Apache HTTP clients once, at construction: one for ordinary requests and one for
 * streaming. Both use the same retry count and the default redirect strategy. They differ only in
 * the request config inherited from the superclass, which gets the timeouts passed in here.
 */
package com.couchbase.analytics.bootstrap;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;

public class HttpClientProvider extends AbstractHttpClientProvider {
    /**
     * Context attribute that specifies the maximum number of retries
     */
    public static final String HTTP_CONTEXT_ATTRIBUTE_MAX_RETRIES = "cbas.maxRetries";

    /**
     * Default maximum number of retries to attempt
     */
    public static final int DEFAULT_MAX_RETRY_COUNT = 4;

    private static final int DEFAULT_CONNECT_TIMEOUT_SECONDS = 60;
    public static final String USER_AGENT_VALUE =
            "couchbase-analytics/" + BuildProperties.getBuildVersion(false).orElse("<version unknown>");

    private final CloseableHttpClient client;
    private final CloseableHttpClient streamingClient;

    public HttpClientProvider(int maxRedirectsLocal, int streamingSocketTimeoutSeconds) {
        // Uses 4 retries and 60 seconds for both the connect and socket timeouts; only the
        // redirect limit and streaming socket timeout come from the caller.
        this(DEFAULT_MAX_RETRY_COUNT, DEFAULT_CONNECT_TIMEOUT_SECONDS, DEFAULT_CONNECT_TIMEOUT_SECONDS, maxRedirectsLocal,
                streamingSocketTimeoutSeconds);
    }

    public HttpClientProvider(int maxRetryCount, int connectTimeoutSeconds, int socketTimeoutSeconds,
            int maxRedirectsLocal, int streamingSocketTimeoutSeconds) {
        super(connectTimeoutSeconds, socketTimeoutSeconds, maxRedirectsLocal, streamingSocketTimeoutSeconds);
        // Each client is built once here and returned as-is on every accessor call, so all callers
        // share it.
        this.client = initClient(maxRetryCount, nonStreamingRequestConfig, DefaultRedirectStrategy.INSTANCE);
        this.streamingClient = initClient(maxRetryCount, streamingRequestConfig, DefaultRedirectStrategy.INSTANCE);
    }

    @Override
    public CloseableHttpClient nonStreaming() {
        return client;
    }

    @Override
    public CloseableHttpClient streaming() {
        return streamingClient;
    }
}
