/*
 * Parses an authorization update message from JSON into credential updates and an optional TLS
 * config, and writes it back as JSON for toString. Properties it does not know are ignored through
 * the class annotation. The shared mapper maps enum values it does not recognize to the enum's
 * default rather than failing.
 */
package com.couchbase.analytics.auth;

import com.couchbase.analytics.config.TlsConfig;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hyracks.api.exceptions.HyracksDataException;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthorizationUpdate {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    static {
        // don't fail when encountering a enum value we don't recognize
        // instead, it will match UNKNOWN
        OBJECT_MAPPER.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE);
    }

    /**
     * Starts empty, so an update with no credentialUpdates key yields an empty list rather than
     * null.
     */
    @JsonProperty
    private final List<CredentialUpdate> credentialUpdates = new ArrayList<>();
    /**
     * Null when the JSON has no tlsConfig key.
     */
    @JsonProperty
    private TlsConfig tlsConfig;

    @JsonCreator
    private AuthorizationUpdate() {
    }

    public List<CredentialUpdate> getCredentialUpdates() {
        // A read-only view: callers can read the parsed credentials but cannot add or remove any.
        return Collections.unmodifiableList(credentialUpdates);
    }

    public TlsConfig getTlsConfig() {
        return tlsConfig;
    }

    public static AuthorizationUpdate fromJson(String json) throws HyracksDataException {
        try {
            // Any IOException, including malformed JSON, is rethrown as an unchecked
            // IllegalArgumentException.
            return OBJECT_MAPPER.readValue(json, AuthorizationUpdate.class);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        try {
            return OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
