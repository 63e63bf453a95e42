/*
 * Getters for the S3 link settings, named as the AwsS3 parameters except dataverse.
 */
package com.couchbase.analytics.external;

public interface IS3LinkDetails extends ILinkDetails {
    String getAccessKeyId();

    String getSecretAccessKey();

    String getSessionToken();

    String getRegion();

    String getServiceEndpoint();
}
