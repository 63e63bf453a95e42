package com.couchbase.analytics.external;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Only jsonCredentials is bound, and unknown properties are ignored. The getter returns the
 * credentials unmasked, while toString reveals just their length.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GCSLinkDetails extends AbstractLinkDetails implements IGCSLinkDetails {
    private final String jsonCredentials;

    @JsonCreator
    public GCSLinkDetails(@JsonProperty("jsonCredentials") String jsonCredentials) {
        this.jsonCredentials = jsonCredentials;
    }

    public String getJsonCredentials() {
        return jsonCredentials;
    }

    @Override
    public String toString() {
        return "GCSLinkDetails{" + "jsonCredentials='" + maskSensitiveString(jsonCredentials) + '\'' + '}';
    }
}
