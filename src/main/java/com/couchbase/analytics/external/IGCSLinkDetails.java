package com.couchbase.analytics.external;

/**
 * GCS link settings: the credentials as one JSON string, or the application default credentials.
 */
public interface IGCSLinkDetails extends ILinkDetails {
    /**
     * @return Json representation of GCS credentials
     */
    String getJsonCredentials();

    String getApplicationDefaultCredentials();

    String getEndpoint();
}
