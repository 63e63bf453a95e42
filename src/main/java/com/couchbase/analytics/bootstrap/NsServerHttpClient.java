/*
 * Builds the one pooled HTTP client that NsServerHelper uses for all its requests. A pooling
 * connection manager caps concurrency, and a daemon thread started in the constructor prunes
 * expired and idle pooled connections every few seconds. A custom retry handler decides which I/O
 * failures get re-sent. The client exists from construction on and is shared through getClient.
 */
package com.couchbase.analytics.bootstrap;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLException;

import org.apache.asterix.common.exceptions.ExceptionUtils;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.ConnectionShutdownException;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NsServerHttpClient {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * At most 32 open connections in total and 16 to any single host and port, so requests beyond
     * that wait for a free connection.
     */
    private static final int MAX_CONCURRENT_CONN = 32;
    private static final int MAX_CONCURRENT_CONN_PER_ROUTE = 16;
    /**
     * Passed to the pool as the connection time-to-live, so no pooled connection is reused after
     * 60 seconds.
     */
    private static final long KEEP_ALIVE = TimeUnit.SECONDS.toMillis(60);
    private final CloseableHttpClient httpClient;

    public NsServerHttpClient() {
        final PoolingHttpClientConnectionManager cm =
                new PoolingHttpClientConnectionManager(KEEP_ALIVE, TimeUnit.MILLISECONDS);
        cm.setMaxTotal(MAX_CONCURRENT_CONN);
        cm.setDefaultMaxPerRoute(MAX_CONCURRENT_CONN_PER_ROUTE);
        // A connection idle for more than 5000 ms is checked before it is reused, so a dead one is
        // not handed to a request.
        cm.setValidateAfterInactivity(5000);
        // One monitor thread is started for each NsServerHttpClient and runs until it is
        // interrupted.
        final IdleConnectionMonitor monitor = new IdleConnectionMonitor(cm);
        // The thread is marked daemon so that it does not keep the JVM alive.
        monitor.setDaemon(true);
        monitor.start();

        httpClient = HttpClients.custom().setConnectionManager(cm).setRetryHandler(new NsServerRetryHandler()).build();
    }

    public CloseableHttpClient getClient() {
        return httpClient;
    }

    /**
     * Holds the connection manager it prunes; each cycle waits on its own lock for 5 seconds and
     * then closes expired connections and those idle longer than 30 seconds.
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
                        // Close connections that have been idle longer than 30 sec
                        connMgr.closeIdleConnections(IDLE_CONN_TIMEOUT, TimeUnit.MILLISECONDS);
                    }
                } catch (final InterruptedException ex) {
                    // Restoring the interrupt flag makes the loop condition false, which ends the
                    // thread.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Called by HttpClient after an I/O failure, with executionCount counting attempts so far, to
     * decide whether the same request is sent again.
     */
    private static class NsServerRetryHandler implements HttpRequestRetryHandler {
        private static final int MAX_RETRY_COUNT = 5;
        /**
         * InterruptedIOException is matched only by its exact class, so subclasses such as
         * SocketTimeoutException are still retried; the other three are matched with instanceof,
         * subclasses included.
         */
        private static final Set<Class<? extends IOException>> NON_RECOVERABLE_EXCEPTIONS =
                Stream.of(InterruptedIOException.class, UnknownHostException.class, ConnectException.class,
                        SSLException.class).collect(Collectors.toSet());

        @Override
        public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
            LOGGER.error(() -> "http request failed on attempt: " + executionCount + "/" + MAX_RETRY_COUNT, exception);
            // Checked first: a count of 5 may still retry, giving a sixth attempt, while a count
            // of 6 always stops.
            if (executionCount > MAX_RETRY_COUNT) {
                return false;
            } else if (ExceptionUtils.getRootCause(exception) instanceof ConnectionShutdownException) {
                LOGGER.debug("Retrying request due to dead connection in the pool");
                // Retry when the request failed because the connection kept in the pool has died.
                return true;
            }
            // do not retry if it is a non recoverable exception, otherwise retry
            return NON_RECOVERABLE_EXCEPTIONS.stream().noneMatch(c -> c == InterruptedIOException.class
                    ? c == exception.getClass() : c.isInstance(exception));
        }
    }
}
