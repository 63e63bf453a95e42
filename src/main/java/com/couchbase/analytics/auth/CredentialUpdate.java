/*
 * Holds one credential from an update message: the addresses it applies to, a username and
 * password, a credential type and a myNode flag. Jackson fills the private fields through the
 * private creator. The password getter is write-only, so toString's JSON never contains the
 * password. The credential type travels under the JSON key authType as a camel-case label.
 */
package com.couchbase.analytics.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.text.CaseUtils;
import org.apache.hyracks.api.exceptions.HyracksDataException;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CredentialUpdate {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    static {
        // don't fail when encountering a enum value we don't recognize
        // instead, it will match UNKNOWN
        OBJECT_MAPPER.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE);
    }

    public enum CredentialType {
        @JsonEnumDefaultValue
        UNKNOWN,
        HTTP_SERVICE,
        MEMCACHED;

        /**
         * CaseUtils lower-cases the name and upper-cases each letter after an underscore:
         * HTTP_SERVICE becomes httpService, and MEMCACHED becomes memcached.
         */
        @JsonValue
        public String toLabel() {
            return CaseUtils.toCamelCase(name(), false, '_');
        }

        @JsonCreator
        private static CredentialType fromLabel(String label) {
            // Reverses toLabel by putting an underscore before each capital and upper-casing:
            // httpService becomes http_Service, then HTTP_SERVICE. A label that matches no
            // constant makes valueOf throw IllegalArgumentException.
            return valueOf(label.replaceAll("([A-Z])", "_$1").toUpperCase());
        }
    }

    /**
     * A TreeSet, so addresses are kept sorted and duplicate entries collapse into one.
     */
    private final Set<String> addresses = new TreeSet<>();
    private String username;
    private String password;
    private CredentialType credentialType;
    private boolean myNode;

    @JsonCreator
    private CredentialUpdate() {
    }

    public Set<String> getAddresses() {
        // Returns the live set itself, so a caller's changes alter this update.
        return addresses;
    }

    public String getUsername() {
        return username;
    }

    /**
     * WRITE_ONLY lets JSON input set the password but leaves it out of serialized output.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String getPassword() {
        return password;
    }

    /**
     * Renames the property, so the JSON key is authType rather than credentialType.
     */
    @JsonProperty("authType")
    public CredentialType getCredentialType() {
        return credentialType;
    }

    @JsonProperty
    public boolean isMyNode() {
        return myNode;
    }

    public static CredentialUpdate fromJson(String json) throws HyracksDataException {
        try {
            // Parse failures are rethrown as unchecked IllegalArgumentException.
            return OBJECT_MAPPER.readValue(json, CredentialUpdate.class);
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
