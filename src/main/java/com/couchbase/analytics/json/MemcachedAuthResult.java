/*
 * Jackson fills the private fields directly through the @JsonProperty annotations and ignores
 * unlisted fields. Any of the three may stay null, for example when only an error comes back.
 */
package com.couchbase.analytics.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer of the launcher's {@code /getMemcachedServiceAuth/<host:port>} and
 * {@code /getHTTPServiceAuth/<host:port>}: the credentials, or an error text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MemcachedAuthResult {
    @JsonProperty
    private String username;

    @JsonProperty
    private String password;

    @JsonProperty
    private String error;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        // The password is left out of the text.
        return "MemcachedAuthResult{username='" + username + "', error='" + error + "'}";
    }
}
