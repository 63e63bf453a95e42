/*
 * Builds and hands out Apache HttpClient instances: one shared connection pool backs two clients
 * that differ only in socket timeout, and separate HTTPS clients carry per-link key material. The
 * constructor creates the pool and derives the streaming and non-streaming request configs from
 * one builder. It then wires both clients to the pool with a retry handler and starts a background
 * thread that evicts stale pooled connections. getHttpsClient caches clients in a small LRU map
 * keyed by the link object's identity and the streaming flag, and drops entries whose link has
 * been garbage collected before each lookup.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.external.ICbRemoteLinkReference;
import com.couchbase.analytics.util.SslUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.ConnectionShutdownException;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.util.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpClientProvider {
    private static final Logger LOGGER = LogManager.getLogger();
    // ask the http client to allocate as many as possible
    private static final int MAX_CONCURRENT_CONN = Integer.MAX_VALUE;
    private static final int MAX_CONCURRENT_CONN_PER_ROUTE = Integer.MAX_VALUE;
    /**
     * Passed to the pool as the connection time-to-live, so a pooled connection is not reused
     * after 60 s even if it is still open.
     */
    private static final long KEEP_ALIVE = TimeUnit.SECONDS.toMillis(60);
    /**
     * A caller may put an Integer under this key in a request's HttpContext to override the
     * handler's retry count for that request only.
     */
    public static final String HTTP_CONTEXT_ATTRIBUTE_MAX_RETRIES = "cbas.maxRetries";
    public static final int DEFAULT_MAX_RETRY_COUNT = 4;
    private static final int DEFAULT_CONNECT_TIMEOUT_SECONDS = 60;
    /**
     * Falls back to a placeholder when the build version is unknown, so the header always has a
     * value.
     */
    public static final String USER_AGENT_VALUE =
            "couchbase-analytics/" + BuildProperties.getBuildVersion(false).orElse("<version unknown>");
    private final CloseableHttpClient client;
    private final CloseableHttpClient streamingClient;
    /**
     * Each key pairs a weak, identity-compared link reference with the streaming flag, so one link
     * gets separate streaming and non-streaming clients. The map holds at most 10 entries and is
     * not thread-safe, so all access goes through the lock in getHttpsClient.
     */
    private final Map<Pair<WeakReference<ICbRemoteLinkReference>, Boolean>, CloseableHttpClient> remoteHttpsClients =
            new LRUMap<>(10);
    private final RequestConfig streamingRequestConfig;
    private final RequestConfig nonStreamingRequestConfig;

    public HttpClientProvider() {
        this(DEFAULT_MAX_RETRY_COUNT, DEFAULT_CONNECT_TIMEOUT_SECONDS, DEFAULT_CONNECT_TIMEOUT_SECONDS);
    }

    public HttpClientProvider(int maxRetryCount, int connectTimeoutSeconds, int socketTimeoutSeconds) {
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(
                KEEP_ALIVE, TimeUnit.MILLISECONDS);
        // Sets the pool size, both in total and per route, to the largest int, which in effect
        // removes any limit.
        cm.setMaxTotal(Integer.MAX_VALUE);
        cm.setDefaultMaxPerRoute(Integer.MAX_VALUE);
        // A pooled connection that has been idle for more than 5000 ms is checked for staleness
        // before it is leased again.
        cm.setValidateAfterInactivity(5000);
        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
                .setConnectTimeout(timeoutToMillis(connectTimeoutSeconds));
        // This config is built before the socket timeout is set, so it carries only the connect
        // timeout and long-lived responses are not cut off by read inactivity; building it after
        // the setSocketTimeout call would give streaming the socket timeout as well.
        this.streamingRequestConfig = requestConfigBuilder.build();
        this.nonStreamingRequestConfig =
                requestConfigBuilder.setSocketTimeout(timeoutToMillis(socketTimeoutSeconds)).build();
        // Both clients take cm, so they draw on one shared pool of connections.
        this.client = buildClient(maxRetryCount, cm, nonStreamingRequestConfig);
        this.streamingClient = buildClient(maxRetryCount, cm, streamingRequestConfig);
        new IdleConnectionMonitor(cm).start();
    }

    private CloseableHttpClient buildClient(int maxRetryCount, PoolingHttpClientConnectionManager cm,
            RequestConfig defaultRequestConfig) {
        return HttpClients.custom().setConnectionManager(cm).setDefaultRequestConfig(defaultRequestConfig)
                .setUserAgent(USER_AGENT_VALUE).setRetryHandler(new NsServerRetryHandler(maxRetryCount)).build();
    }

    /**
     * Converts positive seconds to milliseconds and passes zero or negative values through
     * unchanged, which RequestConfig reads as no timeout and system default; for example, 60
     * becomes 60000 and 0 stays 0.
     */
    public int timeoutToMillis(int timeoutSecs) {
        return timeoutSecs > 0 ? timeoutSecs * 1000 : timeoutSecs;
    }

    public CloseableHttpClient nonStreaming() {
        return client;
    }

    public CloseableHttpClient streaming() {
        return streamingClient;
    }

    public CloseableHttpClient getClient(boolean streaming) {
        return streaming ? streaming() : nonStreaming();
    }

    public CloseableHttpClient getHttpsClient(ICbRemoteLinkReference linkRef, boolean streaming)
            throws HyracksDataException {
        // Holding the map's monitor makes the purge, the lookup and any insert one atomic step,
        // which the LRUMap needs because it is not synchronized.
        synchronized (remoteHttpsClients) {
            // Purging first closes the clients of collected links and frees their slots before a
            // new client may be added.
            cleanupCollectedEntries();
            return ExceptionUtils.computeIfAbsent(remoteHttpsClients,
                    Pair.of(new IdentityWeakReference<>(linkRef), streaming), key -> {
                        KeyStore keyStore = SslUtil.toClientKeyStore(linkRef);
                        // The link's keystore supplies the client key material, with an empty
                        // password, and is also the only trust source, so only certificates it
                        // holds are accepted for this link.
                        SSLContext sslContext = SSLContexts.custom().loadKeyMaterial(keyStore, new char[0])
                                // only use the provided keystore for validating this link
                                .loadTrustMaterial(keyStore, null).build();
                        // These clients are built without the shared pool and without the retry
                        // handler, so they use the library's default connection management and
                        // retry behavior.
                        return HttpClients.custom().setSSLContext(sslContext).setUserAgent(USER_AGENT_VALUE)
                                .setDefaultRequestConfig(
                                        streaming ? streamingRequestConfig : nonStreamingRequestConfig)
                                .setSSLHostnameVerifier(SslUtil.AllLocalHostsAwareHostnameVerifier.INSTANCE).build();
                    });
        }
    }

    private void cleanupCollectedEntries() {
        Iterator<Map.Entry<Pair<WeakReference<ICbRemoteLinkReference>, Boolean>, CloseableHttpClient>> iter =
                remoteHttpsClients.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Pair<WeakReference<ICbRemoteLinkReference>, Boolean>, CloseableHttpClient> entry = iter.next();
            if (entry.getKey().getLeft().get() == null) {
                // try-with-resources closes the client once the log line is written; the removal
                // sits in finally, so the entry goes even if closing throws and is not closed
                // again on a later purge.
                try (CloseableHttpClient httpsClient = entry.getValue()) {
                    LOGGER.debug("closing {} https client {} for GC'd link",
                            entry.getKey().getRight() ? "streaming" : "non-streaming", httpsClient);
                } catch (IOException e) {
                    LOGGER.debug("ignoring exception closing GC'd https client", e);
                } finally {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Background thread that wakes every 5 s to close connections the pool has marked expired and
     * those idle for more than 30 s.
     */
    private static class IdleConnectionMonitor extends Thread {
        private static final long IDLE_CONN_TIMEOUT = TimeUnit.SECONDS.toMillis(30);
        private static final long CLOSE_CYCLE_WAIT = TimeUnit.SECONDS.toMillis(5);
        private final HttpClientConnectionManager connMgr;

        IdleConnectionMonitor(HttpClientConnectionManager connMgr) {
            this.connMgr = connMgr;
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    synchronized (this) {
                        wait(CLOSE_CYCLE_WAIT);
                        // Close expired connections
                        LOGGER.trace("closing inactive http connections");
                        connMgr.closeExpiredConnections();
                        // Optionally, close connections
                        // that have been idle longer than IDLE_CONN_TIMEOUT
                        connMgr.closeIdleConnections(IDLE_CONN_TIMEOUT, TimeUnit.MILLISECONDS);
                    }
                } catch (InterruptedException ex) {
                    // Restoring the interrupt flag lets the loop condition see it, so interrupting
                    // this thread ends it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private static class RetryDeadConnectionsHandler implements HttpRequestRetryHandler {
        @Override
        public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
            // Tests the root cause, so a wrapped ConnectionShutdownException still counts; this
            // retry does not look at executionCount at all.
            if (ExceptionUtils.getRootCause(exception) instanceof ConnectionShutdownException) {
                LOGGER.debug("Retrying request due to dead connection in the pool");
                return true;
            }
            return false;
        }
    }

    private static class NsServerRetryHandler extends RetryDeadConnectionsHandler {
        /**
         * InterruptedIOException is matched only by exact class, so subclasses such as
         * SocketTimeoutException are still retried, while any subtype of UnknownHostException or
         * SSLException is not.
         */
        private static final List<Predicate<Class<? extends IOException>>> NON_RECOVERABLE_EXCEPTIONS =
                Stream.<Predicate<Class<? extends IOException>>> of(clz -> clz.equals(InterruptedIOException.class),
                        UnknownHostException.class::isAssignableFrom, SSLException.class::isAssignableFrom)
                        .collect(Collectors.toList());

        private final int maxRetryCount;

        private NsServerRetryHandler(int maxRetryCount) {
            // Zero is allowed and means no retries, except for the dead-connection case that the
            // parent class handles.
            if (maxRetryCount < 0) {
                throw new IllegalArgumentException("retry count must be >= 0");
            }
            this.maxRetryCount = maxRetryCount;
        }

        @Override
        public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
            // The dead-connection check runs first, so such failures are retried without counting
            // against maxRetries.
            if (super.retryRequest(exception, executionCount, context)) {
                return true;
            }
            boolean retryable = isRetryable(exception);
            Integer maxRetryCountAttribute = (Integer) context.getAttribute(HTTP_CONTEXT_ATTRIBUTE_MAX_RETRIES);
            int maxRetries = maxRetryCountAttribute != null ? maxRetryCountAttribute : maxRetryCount;
            if (retryable) {
                // executionCount is 1 on the first attempt; with the default of 4, attempts 1 to 4
                // return true and the fifth returns false, which matches the maxRetries + 1 total
                // shown in the log.
                if (executionCount > maxRetries) {
                    LOGGER.error(() -> "http request failed on final attempt: "
                            + executionCount + "/" + (maxRetries + 1), exception);
                    return false;
                }
                LOGGER.info(() -> "http request failed on attempt: "
                        + executionCount + "/" + (maxRetries + 1) + " due to: " + exception);
                return true;
            }
            LOGGER.error(() -> "http request failed on attempt: "
                    + executionCount + "/" + (maxRetries + 1) + " with non-retryable exception", exception);
            return false;
        }

        protected boolean isRetryable(IOException exception) {
            // Do not retry if this class is of an non-recoverable exception
            return NON_RECOVERABLE_EXCEPTIONS.stream().noneMatch(predicate -> predicate.test(exception.getClass()));
        }
    }

    /**
     * WeakReference whose equality is based on the identity of the referent, so it can serve as a
     * map key without keeping the link reachable.
     */
    private static class IdentityWeakReference<T> extends WeakReference<T> {
        private final int hash;

        private IdentityWeakReference(T referent) {
            super(Objects.requireNonNull(referent));
            // The hash is taken once here, so it stays the same after the referent is cleared and
            // the map can still find and remove the entry.
            this.hash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            // Compares referents with ==, so two distinct link objects are always different keys
            // even if they are equal by equals.
            return obj instanceof IdentityWeakReference && this.get() == ((IdentityWeakReference<?>) obj).get();
        }
    }
}
