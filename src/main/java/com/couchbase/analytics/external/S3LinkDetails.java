/*
 * Holds S3 link settings: an instance profile, an access key pair, a session token, a region and a
 * service endpoint. Jackson builds the object only through the annotated constructor; field
 * auto-detection is off and unknown keys are ignored. A key missing from the input leaves its
 * field null. The fields are final, so an instance never changes after it is built.
 */
package com.couchbase.analytics.external;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class S3LinkDetails extends AbstractLinkDetails implements IS3LinkDetails {

    private final String instanceProfile;
    private final String accessKeyId;
    private final String secretAccessKey;
    private final String sessionToken;
    private final String region;
    private final String serviceEndpoint;

    @JsonCreator
    public S3LinkDetails(@JsonProperty("instanceProfile") String instanceProfile,
            @JsonProperty("accessKeyId") String accessKeyId,
            @JsonProperty("secretAccessKey") String secretAccessKey,
            @JsonProperty("sessionToken") String sessionToken, @JsonProperty("region") String region,
            @JsonProperty("serviceEndpoint") String serviceEndpoint) {
        this.instanceProfile = instanceProfile;
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.sessionToken = sessionToken;
        this.region = region;
        this.serviceEndpoint = serviceEndpoint;
    }

    public String getInstanceProfile() {
        return instanceProfile;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getRegion() {
        return region;
    }

    public String getServiceEndpoint() {
        return serviceEndpoint;
    }

    /**
     * The secret key and session token pass through maskSensitiveString, while the instance
     * profile, access key id, region and endpoint print as stored.
     */
    @Override
    public String toString() {
        return "S3LinkDetails{" + "instanceProfile='" + instanceProfile + '\'' + ", accessKeyId='" + accessKeyId + '\''
                + ", secretAccessKey='" + maskSensitiveString(secretAccessKey) + '\'' + ", sessionToken='"
                + maskSensitiveString(sessionToken) + '\'' + ", region='" + region + '\'' + ", serviceEndpoint='"
                + serviceEndpoint + '\'' + '}';
    }
}
