/*
 * Carries the credential and endpoint settings for a link, bound from JSON through the annotated
 * constructor. Unknown properties in the JSON are ignored, and fields are not auto-detected, so
 * Jackson reads the values through the public getters. toString masks the JSON credentials but
 * prints the other two values as they are.
 */
package com.couchbase.analytics.external;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GCSLinkDetails extends AbstractLinkDetails implements IGCSLinkDetails {
    private final String applicationDefaultCredentials;
    private final String jsonCredentials;
    private final String endpoint;

    /**
     * Any of the three properties may be missing from the JSON, leaving that field null.
     */
    @JsonCreator
    public GCSLinkDetails(@JsonProperty(value = "applicationDefaultCredentials") String applicationDefaultCredentials,
            @JsonProperty(value = "jsonCredentials") String jsonCredentials,
            @JsonProperty(value = "endpoint") String endpoint) {
        this.applicationDefaultCredentials = applicationDefaultCredentials;
        this.jsonCredentials = jsonCredentials;
        this.endpoint = endpoint;
    }

    public String getApplicationDefaultCredentials() {
        return applicationDefaultCredentials;
    }

    public String getJsonCredentials() {
        return jsonCredentials;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Only jsonCredentials goes through maskSensitiveString; applicationDefaultCredentials and
     * endpoint are printed unchanged.
     */
    @Override
    public String toString() {
        return "GCSLinkDetails{" + "applicationDefaultCredentials='" + applicationDefaultCredentials + '\''
                + ", jsonCredentials='" + maskSensitiveString(jsonCredentials) + '\'' + ", endpoint='" + endpoint + '\''
                + '}';
    }
}
