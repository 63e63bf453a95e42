/*
 * Exposes the process-wide TLS state held by TlsConfigManager through the Hyracks network security
 * interface. Only the SSL on/off flag is stored here. Key stores, trust store, client-auth mode
 * and the mutual-TLS flag are read live from TlsConfigManager, so they follow each config update
 * and wait for the first one. Key material is offered only as in-memory KeyStore objects, and each
 * file-based accessor throws.
 */
package com.couchbase.analytics.bootstrap;

import io.netty.handler.ssl.ClientAuth;

import java.io.File;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Optional;

import org.apache.hyracks.api.network.INetworkSecurityConfig;

public class AnalyticsNetworkSecurityConfig implements INetworkSecurityConfig {
    private static final long serialVersionUID = 1L;

    private final boolean sslEnabled;

    public AnalyticsNetworkSecurityConfig(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    @Override
    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public boolean useMutualAuth() {
        // Mutual auth needs both SSL enabled here and mutual TLS requested by the current TLS
        // config. With SSL off, the && short-circuits, so the manager is not consulted and the
        // call cannot block on TLS bootstrap.
        return sslEnabled && TlsConfigManager.useMutualTls();
    }

    public ClientAuth getClientAuth() {
        return TlsConfigManager.getClientAuth();
    }

    /**
     * Blocks until the first TLS config arrives.
     */
    public KeyStore getKeyStore() {
        return TlsConfigManager.getKeyStore();
    }

    public KeyStore getTrustStore() {
        return TlsConfigManager.getTrustStore();
    }

    public File getKeyStoreFile() {
        throw new UnsupportedOperationException("file-based keystores not supported");
    }

    public String getKeyStorePassword() {
        return "";
    }

    public Optional<KeyStore> getClientKeyStore() {
        return TlsConfigManager.getClientKeyStore();
    }

    public Optional<char[]> getClientKeyStorePassword() {
        return Optional.empty();
    }

    public File getClientKeyStoreFile() {
        throw new UnsupportedOperationException("file-based keystores not supported");
    }

    public File getTrustStoreFile() {
        throw new UnsupportedOperationException("file-based keystores not supported");
    }

    public Optional<InetAddress> getRMIBindAddress() {
        return Optional.of(InetAddress.getLoopbackAddress());
    }
}
