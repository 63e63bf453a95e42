/*
 * Holds an authorization update bound from JSON: a list of credential updates and a TLS
 * configuration, set by Jackson through the private creator and the field annotations, with
 * unknown JSON properties ignored; toString writes the object back out as JSON.
 */
package com.couchbase.analytics.auth;

import com.couchbase.analytics.config.TlsConfig;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthorizationUpdate {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    @JsonProperty
    private final List<CredentialUpdate> credentialUpdates = new ArrayList<>();
    /**
     * Has no initializer, so it stays null unless the JSON supplies it.
     */
    @JsonProperty
    private TlsConfig tlsConfig;

    @JsonCreator
    private AuthorizationUpdate() {
        // for Jackson
    }

    public List<CredentialUpdate> getCredentialUpdates() {
        // Read-only view over the backing list, so callers cannot add or remove credential
        // updates.
        return Collections.unmodifiableList(credentialUpdates);
    }

    public TlsConfig getTlsConfig() {
        return tlsConfig;
    }

    @Override
    public String toString() {
        try {
            return OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // toString cannot throw a checked exception, so a serialization failure is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    static {
        OBJECT_MAPPER.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE);
    }

}
