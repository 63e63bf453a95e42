/*
 * Holds TLS settings that Jackson binds from JSON through fromJson and that callers read through
 * the getters. getSupportedProtocols turns the configured minimum version into protocol names.
 * close zeroes the server key passphrase and replaces it with a shared empty marker, so later
 * reads of that passphrase fail. toString writes the object back out with the same mapper, and the
 * write-only passphrases are left out of that output.
 */
package com.couchbase.analytics.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.handler.ssl.ClientAuth;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TlsConfig implements AutoCloseable {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Keys are numeric versions. HashMap iteration order is unspecified, so the protocols this
     * feeds are not guaranteed to come out sorted.
     */
    private static final Map<Float, String> TLS_VERSIONS = new HashMap<>();
    /**
     * The closed marker is checked by identity, so a zero-length passphrase read from JSON is a
     * different array and is not treated as closed.
     */
    private static final byte[] CLOSED = new byte[0];

    static {
        TLS_VERSIONS.put(1f, "TLSv1");
        TLS_VERSIONS.put(1.1f, "TLSv1.1");
        TLS_VERSIONS.put(1.2f, "TLSv1.2");
        TLS_VERSIONS.put(1.3f, "TLSv1.3");
    }

    private String certificatePath;
    private String trustedCAPath;
    private String privateKeyPath;
    private String clientCertAuthType;
    private List<String> supportedCiphers;
    private float minTlsVersion;
    private boolean preferServerCipherSuites;
    private byte[] privateKeyPassphrase;
    private String clientCertPath;
    private String clientKeyPath;
    private byte[] clientKeyPassphrase;
    @JsonProperty
    private boolean useMutualTls;

    public float getMinTlsVersion() {
        return minTlsVersion;
    }

    public static TlsConfig fromJson(String json) throws IOException {
        return OBJECT_MAPPER.readValue(json, TlsConfig.class);
    }

    public String getCertificatePath() {
        return certificatePath;
    }

    public String getTrustedCAPath() {
        return trustedCAPath;
    }

    /**
     * With minTlsVersion 1.2 this yields TLSv1.2 and TLSv1.3. If the JSON omits the field, the
     * default 0 keeps all four names.
     */
    public String[] getSupportedProtocols() {
        return TLS_VERSIONS.entrySet()
                .stream()
                .filter(entry -> entry.getKey() >= minTlsVersion)
                .map(Map.Entry::getValue)
                .toArray(String[]::new);
    }

    public String getPrivateKeyPath() {
        return privateKeyPath;
    }

    public String getClientCertAuthType() {
        return clientCertAuthType;
    }

    public List<String> getSupportedCiphers() {
        return supportedCiphers;
    }

    @JsonIgnore
    public ClientAuth getClientAuth() {
        // Enum.valueOf throws if the stored text is null or does not exactly match a ClientAuth
        // constant name.
        return ClientAuth.valueOf(clientCertAuthType);
    }

    public boolean isPreferServerCipherSuites() {
        return preferServerCipherSuites;
    }

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public byte[] getPrivateKeyPassphrase() {
        if (privateKeyPassphrase == CLOSED) {
            throw new IllegalStateException("TlsConfig already closed");
        }
        return privateKeyPassphrase;
    }

    /**
     * Client certificate and key this node presents to the other nodes; the key path is null when
     * there is none.
     */
    public String getClientCertPath() {
        return clientCertPath;
    }

    public String getClientKeyPath() {
        return clientKeyPath;
    }

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public byte[] getClientKeyPassphrase() {
        return clientKeyPassphrase;
    }

    public boolean useMutualTls() {
        return useMutualTls;
    }

    @Override
    public String toString() {
        try {
            return OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // toString cannot throw checked exceptions, so serialization failures are rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws Exception {
        // The passphrase is null when the JSON has none. The marker is assigned regardless, so a
        // second close fills only the empty array.
        if (privateKeyPassphrase != null) {
            Arrays.fill(privateKeyPassphrase, (byte) 0);
        }
        privateKeyPassphrase = CLOSED;
    }
}
