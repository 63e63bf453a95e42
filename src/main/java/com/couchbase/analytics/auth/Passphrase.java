/*
 * Reads a passphrase setting from JSON as either a literal password or a REST endpoint with a
 * timeout, HTTPS options and headers. Each subclass constructor passes its fixed PassphraseType to
 * the base, so getType always agrees with the JSON name Jackson used to choose the subclass.
 * PassphraseType writes itself as its lowercase name and can be looked up from that name without
 * regard to case.
 */
package com.couchbase.analytics.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.Map;

/**
 * Jackson picks the subclass from the "type" property: "plain" maps to PlainPassphrase and "rest"
 * to RestPassphrase. Extra properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(Passphrase.PlainPassphrase.class),
        @JsonSubTypes.Type(Passphrase.RestPassphrase.class)
})
public abstract class Passphrase {
    public enum PassphraseType {
        /**
         * Jackson maps unrecognised enum values here only when
         * READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE is enabled.
         */
        @JsonEnumDefaultValue
        UNKNOWN,
        PLAIN,
        REST;

        @JsonValue
        public String getPublicId() {
            // REST becomes "rest", the same string as the @JsonTypeName of RestPassphrase, and
            // findByPublicId compares against this value.
            return name().toLowerCase();
        }

        /**
         * UNKNOWN is skipped while matching, so only the fallback ever returns it. Null throws
         * instead of falling back.
         */
        public static PassphraseType findByPublicId(String publicId) {
            if (publicId == null) {
                throw new NullPointerException();
            }
            for (PassphraseType type : values()) {
                // Matching ignores case, so "Rest" and "REST" both return REST, while "ldap"
                // matches nothing and falls through to UNKNOWN.
                if (type != UNKNOWN && publicId.equalsIgnoreCase(type.getPublicId())) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    // Set once in the constructor: PlainPassphrase always stores PLAIN and RestPassphrase always
    // stores REST.
    private final PassphraseType type;

    public Passphrase(PassphraseType type) {
        this.type = type;
    }

    public PassphraseType getType() {
        return type;
    }

    @JsonTypeName("plain")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PlainPassphrase extends Passphrase {
        /**
         * Null when the JSON has no "password" property, because no default is applied.
         */
        private final String password;

        @JsonCreator
        public PlainPassphrase(@JsonProperty("password") String password) {
            super(PassphraseType.PLAIN);
            this.password = password;
        }

        public String getPassword() {
            return password;
        }
    }

    @JsonTypeName("rest")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RestPassphrase extends Passphrase {
        private final String url;
        /**
         * Unlike headers, this stays null when "httpsOpts" is absent, so callers must check it
         * before calling isVerifyPeer.
         */
        private final HttpsOpts httpsOpts;
        private final int timeout;
        private final Map<String, String> headers;

        @JsonCreator
        public RestPassphrase(
                @JsonProperty("url") String url,
                @JsonProperty(value = "timeout", defaultValue = "-1") Integer timeout,
                @JsonProperty("httpsOpts") HttpsOpts httpsOpts,
                @JsonProperty("headers") Map<String, String> headers) {
            super(PassphraseType.REST);
            this.url = url;
            // A missing or null timeout is stored as -1, so JSON without "timeout" gives
            // getTimeout() == -1.
            this.timeout = timeout == null ? -1 : timeout;
            this.httpsOpts = httpsOpts;
            // A null map becomes an empty one, so getHeaders never returns null. A non-null map is
            // wrapped as a read-only view, and later changes to the caller's map still show
            // through it.
            this.headers = headers == null ? Collections.emptyMap() : Collections.unmodifiableMap(headers);
        }

        public String getUrl() {
            return url;
        }

        public int getTimeout() {
            return timeout;
        }

        public HttpsOpts getHttpsOpts() {
            return httpsOpts;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class HttpsOpts {
            private final boolean verifyPeer;

            @JsonCreator
            private static HttpsOpts create(@JsonProperty("verifyPeer") Boolean verifyPeer) {
                // A missing or null verifyPeer becomes true, so peer verification is turned off
                // only by an explicit false.
                return new HttpsOpts(verifyPeer == null || verifyPeer);
            }

            /**
             * Takes a primitive boolean, so callers in code must always give an explicit value;
             * the null-to-true default exists only in the factory above.
             */
            public HttpsOpts(@JsonProperty(value = "verifyPeer", defaultValue = "true") boolean verifyPeer) {
                this.verifyPeer = verifyPeer;
            }

            public boolean isVerifyPeer() {
                return verifyPeer;
            }
        }
    }
}
