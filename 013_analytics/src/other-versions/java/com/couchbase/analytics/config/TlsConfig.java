/*
 * Holds TLS settings read from JSON by a shared Jackson mapper and turns them into values for
 * Netty SSL setup. It builds a protocol list from the minimum version and parses a client-auth
 * mode from a string. toString writes the object back through the same mapper.
 */
package com.couchbase.analytics.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.handler.ssl.ClientAuth;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TlsConfig {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Maps numeric versions to protocol names; the HashMap gives no fixed iteration order.
     */
    private static final Map<Float, String> TLS_VERSIONS = new HashMap<>();

    static {
        TLS_VERSIONS.put(1.0f, "TLSv1");
        TLS_VERSIONS.put(1.1f, "TLSv1.1");
        TLS_VERSIONS.put(1.2f, "TLSv1.2");
    }

    private String certificatePath;
    private String privateKeyPath;
    private String clientCertAuthType;
    private List<String> supportedCiphers;
    private float minTlsVersion;
    private boolean preferServerCipherSuites;

    public float getMinTlsVersion() {
        return minTlsVersion;
    }

    public static TlsConfig fromJson(String json) throws IOException {
        return OBJECT_MAPPER.readValue(json, TlsConfig.class);
    }

    public String getCertificatePath() {
        return certificatePath;
    }

    /**
     * Keeps every version at or above the minimum: 1.1 yields TLSv1.1 and TLSv1.2, 0 yields all
     * three, and anything above 1.2 yields an empty array.
     */
    public String[] getSupportedProtocols() {
        return TLS_VERSIONS.entrySet().stream().filter(entry -> entry.getKey() >= minTlsVersion)
                .map(Map.Entry::getValue).toArray(String[]::new);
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

    /**
     * Ignored by Jackson, so toString never calls valueOf, which throws for a null or unknown name
     * such as anything other than NONE, OPTIONAL or REQUIRE.
     */
    @JsonIgnore
    public ClientAuth getClientAuth() {
        return ClientAuth.valueOf(clientCertAuthType);
    }

    public boolean isPreferServerCipherSuites() {
        return preferServerCipherSuites;
    }

    @Override
    public String toString() {
        try {
            // Jackson also writes getter-derived properties here, such as supportedProtocols.
            return OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // Wrapped as unchecked because toString cannot declare a checked exception.
            throw new IllegalStateException(e);
        }
    }

}
