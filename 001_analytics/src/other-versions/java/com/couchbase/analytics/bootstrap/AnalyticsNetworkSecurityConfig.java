/*
 * Supplies Hyracks network security settings whose key and trust stores come from TlsConfigManager
 * in memory rather than from files. Only the SSL flag is stored. Each store getter asks the static
 * manager on every call, so it reflects that manager's state at that moment. The file getters
 * throw UnsupportedOperationException and the keystore password is null, so any path that needs
 * file-based stores cannot run with this config.
 */
package com.couchbase.analytics.bootstrap;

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
        return null;
    }

    public File getTrustStoreFile() {
        throw new UnsupportedOperationException("file-based keystores not supported");
    }

    public Optional<InetAddress> getRMIBindAddress() {
        // RMI is always bound to the loopback address
        return Optional.of(InetAddress.getLoopbackAddress());
    }
}
