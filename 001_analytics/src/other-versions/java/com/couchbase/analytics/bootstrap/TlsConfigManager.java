/*
 * Fetches the TLS configuration once from the local analytics HTTP endpoint and passes later
 * configuration updates on to registered subscribers. bootstrap sends an authenticated GET, caches
 * the parsed config and registers updateStores, so the shared key store and trust store are
 * rebuilt from every config delivered. Subscribers that register while the bootstrap config is
 * held receive it at once. After bootstrapComplete closes and clears it, subscribers only see
 * configs from later updateTlsConfig calls. All state is static and shared across the process.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.config.TlsConfig;
import com.couchbase.analytics.util.SslUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Flow;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.util.ExitUtil;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Manages the TLS certificates, CAs, and private keys.
// Static instances of KeyStore, TrustStore and others are maintained in a static field,
// and are available via getKeyStore()/getTrustStore()
public class TlsConfigManager {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String TLS_CONFIG_PATH = "/security/tls";
    /**
     * Non-null only between a successful bootstrap and bootstrapComplete; while set, subscribe
     * replays it to each new subscriber.
     */
    private static TlsConfig bootstrapTlsConfig;
    private static KeyStore keyStore;
    private static KeyStore trustStore;
    /**
     * Every subscriber receives each config passed to updateTlsConfig, in HashSet iteration order,
     * which is unspecified.
     */
    private static Set<Flow.Subscriber<TlsConfig>> subscribers = new HashSet<>();

    public static TlsConfig bootstrap(IApplicationConfig accessor) throws HyracksDataException {
        // Repeated bootstrap calls reuse the cached config instead of sending another request
        // until bootstrapComplete clears it.
        if (bootstrapTlsConfig == null) {
            try {
                HttpHost cbasHost = new HttpHost(accessor.getString(AnalyticsCommonProperties.Option.CBAS_ADDRESS),
                        accessor.getInt(AnalyticsCommonProperties.Option.CBAS_PORT));
                HttpGet tlsConfigRequest = new HttpGet(NetworkUtil.toUri(cbasHost, TLS_CONFIG_PATH));
                // getCbauthRevrpcUrl throws IllegalStateException when the environment variable is
                // unset, before any request is sent.
                tlsConfigRequest.setHeader(NsServerHelper.getSpecialUserAuthHeader(getCbauthRevrpcUrl()));
                try (CloseableHttpClient client = HttpClients.createMinimal();
                        CloseableHttpResponse response = client.execute(tlsConfigRequest)) {
                    // Any status other than 200 aborts with the response body in the message;
                    // nothing is cached, so a later bootstrap call tries again.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new IllegalStateException("Unexpected response: " + response.getStatusLine() + ": "
                                + EntityUtils.toString(response.getEntity()));
                    }
                    String jsonConfig = EntityUtils.toString(response.getEntity());
                    bootstrapTlsConfig = TlsConfig.fromJson(jsonConfig);
                }
            } catch (IOException | URISyntaxException e) {
                throw HyracksDataException.create(e);
            }
        }
        // Because the config is already cached, registering here runs updateStores at once, so
        // getKeyStore and getTrustStore are populated before bootstrap returns.
        subscribe((DefaultSubscriber) TlsConfigManager::updateStores);
        return bootstrapTlsConfig;
    }

    public static void bootstrapComplete() throws Exception {
        try {
            // Must follow a successful bootstrap, otherwise the field is null and this throws
            // NullPointerException; the finally clears the field even if close throws.
            bootstrapTlsConfig.close();
        } finally {
            bootstrapTlsConfig = null;
        }
    }

    public static void updateTlsConfig(TlsConfig tlsConfig) throws HyracksDataException {
        LOGGER.info("updated TlsConfig to {}", tlsConfig);
        for (Flow.Subscriber<TlsConfig> subscriber : subscribers) {
            try {
                // An exception from any subscriber halts the whole process with status 112, so the
                // remaining subscribers and the close below are never reached.
                subscriber.onNext(tlsConfig);
            } catch (Exception e) {
                LOGGER.fatal("failure propagating updated TlsConfig", e);
                ExitUtil.halt(112);
            }
        }
        // The config is closed right after delivery, so subscribers must take what they need
        // inside onNext rather than keep the object.
        try {
            // close the tlsConfig now that it has been propagated
            tlsConfig.close();
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }

    }

    public static KeyStore getKeyStore() {
        return keyStore;
    }

    public static KeyStore getTrustStore() {
        return trustStore;
    }

    /**
     * Both stores are replaced from the same config; the trusted CA path feeds the key store as
     * well as the trust store.
     */
    private static void updateStores(TlsConfig config) {
        keyStore = SslUtil.toKeyStore(config.getPrivateKeyPath(), config.getPrivateKeyPassphrase(),
                config.getCertificatePath(), config.getTrustedCAPath());
        trustStore = SslUtil.toTrustStore(config.getTrustedCAPath());
    }

    public static void subscribe(Flow.Subscriber<TlsConfig> subscriber) {
        subscribers.add(subscriber);
        if (bootstrapTlsConfig != null) {
            subscriber.onNext(bootstrapTlsConfig);
        }
    }

    private static URL getCbauthRevrpcUrl() throws MalformedURLException {
        // Its value is the URL that NsServerHelper uses to build the special-user auth header for
        // the bootstrap request.
        String cbauthRevRpc = System.getenv("CBAUTH_REVRPC_URL");
        if (cbauthRevRpc == null) {
            throw new IllegalStateException("Missing CBAUTH_REVRPC_URL!");
        }
        return new URL(cbauthRevRpc);
    }

}
