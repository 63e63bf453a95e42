/*
 * Holds the process-wide TLS configuration in one static instance and rebuilds the key stores from
 * it on each update. updateTlsConfig stores the new config, pushes it to every subscriber in
 * registration order, then wakes threads waiting for the first config. Every getter and subscribe
 * block until that first update arrives. A subscriber added later receives the current config at
 * once, then every later update.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.TlsConfig;
import com.couchbase.analytics.util.PanicUtils;
import com.couchbase.analytics.util.SslUtil;

import io.netty.handler.ssl.ClientAuth;

import java.security.KeyStore;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Flow;

import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.util.ExitUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TlsConfigManager {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Impl IMPL = new Impl();

    private TlsConfigManager() {
    }

    public static void updateTlsConfig(TlsConfig tlsConfig) throws HyracksDataException {
        IMPL.updateTlsConfig(tlsConfig);
    }

    public static KeyStore getKeyStore() {
        return IMPL.getKeyStore();
    }

    public static KeyStore getTrustStore() {
        return IMPL.getTrustStore();
    }

    public static void subscribe(Flow.Subscriber<TlsConfig> subscriber) {
        IMPL.subscribe(subscriber);
    }

    public static Optional<KeyStore> getClientKeyStore() {
        return IMPL.getClientKeyStore();
    }

    public static ClientAuth getClientAuth() {
        return IMPL.getClientAuth();
    }

    public static boolean useMutualTls() {
        return IMPL.useMutualTls();
    }

    private static class Impl {
        private TlsConfig currentTlsConfig;
        private KeyStore keyStore;
        private KeyStore clientKeyStore;
        private KeyStore trustStore;

        /**
         * LinkedHashSet keeps registration order, which puts the store-rebuilding subscriber
         * first. Subscribing the same subscriber twice adds nothing to the set, but subscribe
         * still delivers the current config to it again.
         */
        private final Set<Flow.Subscriber<TlsConfig>> subscribers = new LinkedHashSet<>();

        private Impl() {
            // The method reference is cast to DefaultSubscriber so it can sit in the set of Flow
            // subscribers.
            subscribers.add((DefaultSubscriber<TlsConfig>) this::updateStores);
        }

        public synchronized void updateTlsConfig(TlsConfig tlsConfig) throws HyracksDataException {
            // Set before the subscribers run, so a subscriber calling the getters on this thread
            // sees the new config, since the monitor is reentrant.
            currentTlsConfig = tlsConfig;
            // Subscribers run under this monitor, so getters on other threads block until the
            // update finishes. Subscribers run in registration order, so the stores are rebuilt first.
            for (Flow.Subscriber<TlsConfig> subscriber : subscribers) {
                try {
                    subscriber.onNext(tlsConfig);
                } catch (Exception e) {
                    LOGGER.fatal("failure propagating updated TlsConfig", e);
                    // Any exception from a subscriber, including the store rebuild, halts the
                    // process with the TLS refresh exit code instead of returning to the caller.
                    ExitUtil.halt(PanicUtils.EC_TLS_CONFIG_REFRESH_FAILURE);
                }
            }
            LOGGER.info("updated TlsConfig to {}", tlsConfig);
            // Wakes threads parked in ensureBootstrapped so they recheck the config.
            notifyAll();
        }

        public synchronized ClientAuth getClientAuth() {
            ensureBootstrapped();
            return currentTlsConfig.getClientAuth();
        }

        public synchronized KeyStore getKeyStore() {
            ensureBootstrapped();
            return keyStore;
        }

        public synchronized KeyStore getTrustStore() {
            ensureBootstrapped();
            return trustStore;
        }

        public synchronized Optional<KeyStore> getClientKeyStore() {
            ensureBootstrapped();
            return Optional.ofNullable(clientKeyStore);
        }

        public synchronized void subscribe(Flow.Subscriber<TlsConfig> subscriber) {
            ensureBootstrapped();
            subscribers.add(subscriber);
            // Delivered while holding the monitor, so no update can slip in between registration
            // and the first notification.
            subscriber.onNext(currentTlsConfig);
        }

        private synchronized void ensureBootstrapped() {
            if (currentTlsConfig != null) {
                return;
            }
            // wait() releases the monitor so updateTlsConfig can enter. The loop rechecks after
            // each wakeup, including spurious ones.
            while (currentTlsConfig == null) {
                LOGGER.info("waiting for TLS bootstrap");
                try {
                    wait();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before converting to an unchecked exception,
                    // so the getter's caller sees a RuntimeException.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("interrupted waiting for TLS bootstrap", e);
                }
            }
            LOGGER.info("TLS bootstrap complete");
        }

        private synchronized void updateStores(TlsConfig config) {
            keyStore = SslUtil.toKeyStore(config.getPrivateKeyPath(), config.getPrivateKeyPassphrase(),
                    config.getCertificatePath(), config.getTrustedCAPath());
            // Without a client key path there is no client key store, and getClientKeyStore then
            // returns an empty Optional.
            if (config.getClientKeyPath() != null) {
                clientKeyStore = SslUtil.toKeyStore(config.getClientKeyPath(), config.getClientKeyPassphrase(),
                        config.getClientCertPath(), config.getTrustedCAPath());
            } else {
                clientKeyStore = null;
            }
            trustStore = SslUtil.toTrustStore(config.getTrustedCAPath());
        }

        public boolean useMutualTls() {
            ensureBootstrapped();
            return currentTlsConfig.useMutualTls();
        }
    }
}
