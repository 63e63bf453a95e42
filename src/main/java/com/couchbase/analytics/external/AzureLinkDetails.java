/*
 * Holds the Azure link settings as immutable strings. Jackson builds the object through the
 * annotated constructor and serializes it through the getters. toString masks the secret values.
 */
package com.couchbase.analytics.external;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * With field visibility NONE Jackson never reads the fields directly. Getters are still
 * auto-detected, so serialized JSON carries every value, secrets included; only toString masks
 * them. Unknown input properties are skipped rather than failing deserialization.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureLinkDetails extends AbstractLinkDetails implements IAzureLinkDetails {
    private final String accountName;
    private final String accountKey;
    private final String sharedAccessSignature;
    private final String managedIdentityId;
    private final String clientId;
    private final String clientSecret;
    private final String clientCertificate;
    private final String clientCertificatePassword;
    private final String tenantId;
    private final String endpoint;

    /**
     * Each property absent from the JSON arrives as null. Nothing here checks which combination of
     * credentials is set, so any mix is accepted.
     */
    @JsonCreator
    public AzureLinkDetails(@JsonProperty("accountName") String accountName,
                            @JsonProperty("accountKey") String accountKey,
                            @JsonProperty("sharedAccessSignature") String sharedAccessSignature,
                            @JsonProperty("managedIdentityId") String managedIdentityId,
                            @JsonProperty("clientId") String clientId,
                            @JsonProperty("clientSecret") String clientSecret,
                            @JsonProperty("clientCertificate") String clientCertificate,
                            @JsonProperty("clientCertificatePassword") String clientCertificatePassword,
                            @JsonProperty("tenantId") String tenantId,
                            @JsonProperty("endpoint") String endpoint) {
        this.accountName = accountName;
        this.accountKey = accountKey;
        this.sharedAccessSignature = sharedAccessSignature;
        this.managedIdentityId = managedIdentityId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.clientCertificate = clientCertificate;
        this.clientCertificatePassword = clientCertificatePassword;
        this.tenantId = tenantId;
        this.endpoint = endpoint;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public String getSharedAccessSignature() {
        return sharedAccessSignature;
    }

    public String getManagedIdentityId() {
        return managedIdentityId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getClientCertificate() {
        return clientCertificate;
    }

    public String getClientCertificatePassword() {
        return clientCertificatePassword;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public String toString() {
        // The key, shared access signature, client secret, client certificate and its password
        // pass through maskSensitiveString, so only their lengths show. A null secret prints as
        // null. The account name, managed identity, client and tenant ids and the endpoint print
        // as stored.
        return "AzureLinkDetails{" +
                "accountName='" + accountName + '\'' +
                ", accountKey='" + maskSensitiveString(accountKey) + '\'' +
                ", sharedAccessSignature='" + maskSensitiveString(sharedAccessSignature) + '\'' +
                ", managedIdentityId='" + managedIdentityId + '\'' +
                ", clientId='" + clientId + '\'' +
                ", clientSecret='" + maskSensitiveString(clientSecret) + '\'' +
                ", clientCertificate='" + maskSensitiveString(clientCertificate) + '\'' +
                ", clientCertificatePassword='" + maskSensitiveString(clientCertificatePassword) + '\'' +
                ", tenantId='" + tenantId + '\'' +
                ", endpoint='" + endpoint + '\'' +
                '}';
    }
}
