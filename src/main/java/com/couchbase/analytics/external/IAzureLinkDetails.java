/*
 * Read accessors for Azure link settings: account key or SAS, managed identity, client secret or
 * certificate credentials, tenant and endpoint.
 */
package com.couchbase.analytics.external;

public interface IAzureLinkDetails extends ILinkDetails {
    String getAccountName();

    String getAccountKey();

    String getSharedAccessSignature();

    String getManagedIdentityId();

    String getClientId();

    String getClientSecret();

    String getClientCertificate();

    String getClientCertificatePassword();

    String getTenantId();

    String getEndpoint();
}
