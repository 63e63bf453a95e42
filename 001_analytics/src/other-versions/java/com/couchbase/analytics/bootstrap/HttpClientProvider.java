/*
 * Holds two long-lived Apache HttpClient instances built by the parent's initClient with the same
 * retry count. One uses the non-streaming request config, the other the streaming config. The
 * no-argument constructor uses 4 retries and 60-second connect and socket timeouts.
 */
package com.couchbase.analytics.bootstrap;

import org.apache.http.impl.client.CloseableHttpClient;

public class HttpClientProvider extends AbstractHttpClientProvider {
    public static final String HTTP_CONTEXT_ATTRIBUTE_MAX_RETRIES = "cbas.maxRetries";
    public static final int DEFAULT_MAX_RETRY_COUNT = 4;
    private static final int DEFAULT_CONNECT_TIMEOUT_SECONDS = 60;
    /**
     * Uses the build version, or "<version unknown>" when none is available.
     */
    public static final String USER_AGENT_VALUE = "couchbase-analytics/" + BuildProperties.getBuildVersion(false).orElse("<version unknown>");
    private final CloseableHttpClient client;
    private final CloseableHttpClient streamingClient;

    public HttpClientProvider() {
        this(DEFAULT_MAX_RETRY_COUNT, DEFAULT_CONNECT_TIMEOUT_SECONDS, DEFAULT_CONNECT_TIMEOUT_SECONDS);
    }

    public HttpClientProvider(int maxRetryCount, int connectTimeoutSeconds, int socketTimeoutSeconds) {
        super(connectTimeoutSeconds, socketTimeoutSeconds);
        // The request configs used here are inherited fields, read only after the super
        // constructor has run.
        client = initClient(maxRetryCount, nonStreamingRequestConfig);
        streamingClient = initClient(maxRetryCount, streamingRequestConfig);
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
