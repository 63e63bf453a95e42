/*
 * Builds two Apache HTTP clients once, at construction, with one shared retry count: one from the
 * superclass's non-streaming request config and one from its streaming config. The two accessors
 * only return these prebuilt instances, so every caller shares the same two client objects.
 */
package com.couchbase.analytics.bootstrap;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * HTTP client provider that provides a single retry policy across all usages.
 */
public class HttpClientProvider extends AbstractHttpClientProvider {
    public static final String HTTP_CONTEXT_ATTRIBUTE_MAX_RETRIES = "cbas.maxRetries";
    public static final int DEFAULT_MAX_RETRY_COUNT = 4;
    private static final int DEFAULT_CONNECT_TIMEOUT_SECONDS = 60;
    /**
     * Falls back to a fixed placeholder when no build version is found, so the header value always
     * has a version part.
     */
    public static final String USER_AGENT_VALUE =
            "couchbase-analytics/" + BuildProperties.getBuildVersion(false).orElse("<version unknown>");
    private final CloseableHttpClient client;
    private final CloseableHttpClient streamingClient;

    /**
     * Only the streaming socket timeout comes from the caller; the retry count is 4 and both the
     * connect and the socket timeout are 60 seconds.
     */
    public HttpClientProvider(int streamingSocketTimeoutSeconds) {
        this(DEFAULT_MAX_RETRY_COUNT, DEFAULT_CONNECT_TIMEOUT_SECONDS, DEFAULT_CONNECT_TIMEOUT_SECONDS,
                streamingSocketTimeoutSeconds);
    }

    public HttpClientProvider(int maxRetryCount, int connectTimeoutSeconds, int socketTimeoutSeconds,
            int streamingSocketTimeoutSeconds) {
        super(connectTimeoutSeconds, socketTimeoutSeconds, streamingSocketTimeoutSeconds);
        // Both clients get the same retry count and differ only in the request config passed in.
        this.client = initClient(maxRetryCount, nonStreamingRequestConfig);
        this.streamingClient = initClient(maxRetryCount, streamingRequestConfig);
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
