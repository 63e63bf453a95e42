/*
 * Holds the process-wide TLS configuration and the key and trust stores derived from it, behind
 * static methods that delegate to one synchronized singleton. Each update stores the new config
 * and pushes it to every registered subscriber, including a built-in one that rebuilds both
 * stores. It then wakes threads waiting for the first config. Store reads and subscriptions block
 * until the first update has arrived, and a subscriber failing during an update halts the process.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.TlsConfig;
import com.couchbase.analytics.util.SslUtil;

import java.security.KeyStore;
import java.util.HashSet;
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

    private static class Impl {
        private TlsConfig currentTlsConfig;
        private KeyStore keyStore;
        private KeyStore trustStore;
        private final Set<Flow.Subscriber<TlsConfig>> subscribers = new HashSet<>();

        private Impl() {
            // The built-in subscriber rebuilds the stores on each update, so the store getters
            // return values derived from the latest config.
            subscribers.add((DefaultSubscriber) this::updateStores);
        }

        /**
         * Runs under the instance monitor, so readers never see a new config before its stores are
         * rebuilt. Any exception from a subscriber is logged as fatal and halts the process with
         * status 112 instead of propagating.
         */
        public synchronized void updateTlsConfig(TlsConfig tlsConfig) throws HyracksDataException {
            currentTlsConfig = tlsConfig;
            for (Flow.Subscriber<TlsConfig> subscriber : subscribers) {
                try {
                    subscriber.onNext(tlsConfig);
                } catch (Exception e) {
                    LOGGER.fatal("failure propagating updated TlsConfig", e);
                    ExitUtil.halt(112);
                }
            }
            LOGGER.info("updated TlsConfig to {}", tlsConfig);
            // Wakes threads blocked in ensureBootstrapped; they recheck currentTlsConfig once they
            // reacquire the monitor.
            notifyAll();
        }

        public synchronized KeyStore getKeyStore() {
            ensureBootstrapped();
            return keyStore;
        }

        public synchronized KeyStore getTrustStore() {
            ensureBootstrapped();
            return trustStore;
        }

        public synchronized void subscribe(Flow.Subscriber<TlsConfig> subscriber) {
            ensureBootstrapped();
            subscribers.add(subscriber);
            // A new subscriber receives the current config at once, without waiting for the next
            // update. Adding the same subscriber twice leaves the set unchanged but still delivers
            // the config again.
            subscriber.onNext(currentTlsConfig);
        }

        private synchronized void ensureBootstrapped() {
            if (currentTlsConfig != null) {
                return;
            } else {
                // wait() releases the monitor so updateTlsConfig can enter, and the loop rechecks
                // after any wakeup that comes before a config is set. On interrupt, the flag is
                // restored and an unchecked exception is thrown.
                while (currentTlsConfig == null) {
                    LOGGER.info("waiting for TLS bootstrap");
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("interrupted waiting for TLS bootstrap", e);
                    }
                }
                LOGGER.info("TLS bootstrap complete");
            }
        }

        /**
         * The key store combines private key, certificate and trusted CA, while the trust store
         * holds only the CA from the same path.
         */
        private synchronized void updateStores(TlsConfig config) {
            keyStore = SslUtil.toKeyStore(config.getPrivateKeyPath(), config.getPrivateKeyPassphrase(),
                    config.getCertificatePath(), config.getTrustedCAPath());
            trustStore = SslUtil.toTrustStore(config.getTrustedCAPath());
        }
    }
}
