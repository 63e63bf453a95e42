/*
 * Immutable holder for three link settings: a JSON credentials string, an application default
 * credentials string and an endpoint. Jackson builds it once through the annotated constructor,
 * and nothing changes it afterwards.
 */
package com.couchbase.analytics.external;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown properties are ignored. The getter returns the
 * credentials unmasked, while toString reveals just their length.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GCSLinkDetails extends AbstractLinkDetails implements IGCSLinkDetails {
    /**
     * Field auto-detection is off, so these fields reach serialized output only through the public
     * getters below.
     */
    private final String jsonCredentials;
    private final String applicationDefaultCredentials;
    private final String endpoint;

    /**
     * Jackson passes each named property here, and an absent one arrives as null. Values are
     * stored as given, with no checks at this point.
     */
    @JsonCreator
    public GCSLinkDetails(@JsonProperty("jsonCredentials") String jsonCredentials,
            @JsonProperty("applicationDefaultCredentials") String applicationDefaultCredentials,
            @JsonProperty("endpoint") String endpoint) {
        this.jsonCredentials = jsonCredentials;
        this.applicationDefaultCredentials = applicationDefaultCredentials;
        this.endpoint = endpoint;
    }

    public String getJsonCredentials() {
        return jsonCredentials;
    }

    public String getApplicationDefaultCredentials() {
        return applicationDefaultCredentials;
    }

    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public String toString() {
        // Only jsonCredentials appears, and only in masked form; the application default
        // credentials and the endpoint are left out entirely.
        return "GCSLinkDetails{" + "jsonCredentials='" + maskSensitiveString(jsonCredentials) + '\'' + '}';
    }
}
