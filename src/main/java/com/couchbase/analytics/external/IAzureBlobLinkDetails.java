/*
 * Getters for the Azure Blob link settings, named as the AzureBlob parameters except dataverse.
 */
package com.couchbase.analytics.external;

public interface IAzureBlobLinkDetails extends ILinkDetails {
    String getConnectionString();

    String getAccountName();

    String getAccountKey();

    String getSharedAccessSignature();

    String getBlobEndpoint();

    String getEndpointSuffix();
}
