package com.couchbase.analytics.external;

/**
 * GCS link settings; all credentials arrive as one JSON string.
 */
public interface IGCSLinkDetails extends ILinkDetails {
    /**
     * @return Json representation of GCS credentials
     */
    String getJsonCredentials();

    String getApplicationDefaultCredentials();

    String getEndpoint();
}
