/*
 * Supplies Apache HttpClient instances: two shared clients created on first use, with streaming
 * and non-streaming request configs, and per-link HTTPS clients built from each remote link's
 * certificates and HTTPS options. Per-link clients are cached in a ten-entry LRU map keyed by a
 * weak, identity-compared reference to the link plus the streaming flag. While a link object stays
 * reachable, it keeps getting the same client. Each lookup first removes entries whose link has
 * been garbage collected and closes their clients, all under the map's lock.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.external.ICbRemoteLinkDetails;
import com.couchbase.analytics.external.ICbRemoteLinkReference;
import com.couchbase.analytics.util.SslUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLContext;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.util.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoteHttpClientProvider extends AbstractHttpClientProvider {

    private static final Logger LOGGER = LogManager.getLogger();
    public static final String HTTP_CONTEXT_ATTRIBUTE_MAX_RETRIES = "cbas.maxRetries";
    /**
     * Falls back to a placeholder when the build version is absent, so the header is always set.
     */
    public static final String USER_AGENT_VALUE =
            "couchbase-analytics/" + BuildProperties.getBuildVersion(false).orElse("<version unknown>");
    public static final String UNINITIALIZED = "<uninitialized>";

    /**
     * Holds at most 10 entries; adding an 11th drops the least recently used one. Because keys
     * compare links by identity, two distinct but equal link objects get separate clients.
     */
    private final Map<Pair<WeakReference<ICbRemoteLinkReference>, Boolean>, CloseableHttpClient> remoteHttpsClients =
            new LRUMap<>(10);
    private final NsServerHelper nsServerHelper;
    private CloseableHttpClient client;
    private CloseableHttpClient streamingClient;

    public RemoteHttpClientProvider(NsServerHelper nsServerHelper, int connectTimeoutSeconds,
            int socketTimeoutSeconds) {
        super(connectTimeoutSeconds, socketTimeoutSeconds);
        this.nsServerHelper = nsServerHelper;
    }

    /**
     * synchronized so that concurrent first calls create only one client; later calls return the
     * same instance.
     */
    @Override
    public synchronized CloseableHttpClient nonStreaming() {
        if (client == null) {
            client = initClient(0, nonStreamingRequestConfig);
        }
        return client;
    }

    @Override
    public synchronized CloseableHttpClient streaming() {
        if (streamingClient == null) {
            streamingClient = initClient(0, streamingRequestConfig);
        }
        return streamingClient;
    }

    @Override
    public CloseableHttpClient getHttpsClient(ICbRemoteLinkReference linkRef, boolean streaming)
            throws HyracksDataException {
        MutableBoolean created = new MutableBoolean();
        // One lock covers both the sweep and the creation, so the map is never iterated while
        // another thread changes it and a key is never built twice.
        synchronized (remoteHttpsClients) {
            cleanupCollectedEntries();
            return ExceptionUtils.computeIfAbsent(remoteHttpsClients,
                    Pair.of(new IdentityWeakReference<>(linkRef), streaming), key -> {
                        KeyStore keyStore = SslUtil.toClientKeyStore(linkRef);
                        // The link's key store supplies the client certificate and key, read with
                        // an empty password.
                        SSLContextBuilder sslContextBuilder =
                                SSLContexts.custom().loadKeyMaterial(keyStore, new char[0]);
                        ICbRemoteLinkDetails.IHttpsOpts httpsOpts = linkRef.getLinkDetails().getHttpsOpts();
                        if (httpsOpts.isVerifyPeer()) {
                            // With peer verification, the same store also serves as the trust
                            // anchors, with no extra trust strategy.
                            sslContextBuilder.loadTrustMaterial(keyStore, null);
                        } else {
                            // Without peer verification, any server certificate is accepted.
                            sslContextBuilder.loadTrustMaterial(null, TrustAllStrategy.INSTANCE);
                        }
                        SSLContext sslContext = sslContextBuilder.build();
                        HttpClientBuilder clientBuilder =
                                HttpClients.custom().setSSLContext(sslContext).setUserAgent(USER_AGENT_VALUE)
                                        .setDefaultRequestConfig(streaming ? streamingRequestConfig
                                                : nonStreamingRequestConfig);
                        if (httpsOpts.isVerifyHostname()) {
                            // Host names are then checked with SslUtil's verifier; the else branch
                            // accepts any host name.
                            clientBuilder.setSSLHostnameVerifier(SslUtil.AllLocalHostsAwareHostnameVerifier.INSTANCE);
                        } else {
                            clientBuilder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
                        }
                        return clientBuilder.build();
                    });
        }
    }

    // called by getHttpsClient with synchronized(remoteHttpsClients)
    private void cleanupCollectedEntries() {
        Iterator<Map.Entry<Pair<WeakReference<ICbRemoteLinkReference>, Boolean>, CloseableHttpClient>> iter =
                remoteHttpsClients.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Pair<WeakReference<ICbRemoteLinkReference>, Boolean>, CloseableHttpClient> entry = iter.next();
            // A cleared referent means the link was collected. The client is closed through
            // try-with-resources, and the finally removes the entry through the iterator even if
            // close throws, which keeps the iteration valid.
            if (entry.getKey().getLeft().get() == null) {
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

    // weak reference whose hashCode/equals are based on the identity of its referent
    private static class IdentityWeakReference<T> extends WeakReference<T> {

        /**
         * Captured at construction so the hash stays the same after the referent is cleared,
         * keeping the key consistent while it sits in the map.
         */
        private final int hash;

        private IdentityWeakReference(T referent) {
            // A null link fails here with NullPointerException instead of producing a key whose
            // referent is null from the start.
            super(Objects.requireNonNull(referent));
            this.hash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            // Compares referents with ==; two references whose referents have both been cleared
            // return null and so compare equal.
            return obj instanceof IdentityWeakReference && get() == ((IdentityWeakReference) obj).get();
        }
    }

}
