/*
 * Converts a JSON authentication result into a User. For the EXTERNAL, LOCAL, STATS_READER and
 * ADMIN domains it keeps the user name and domain, and attaches base64 of the returned extras or,
 * when none came back, the caller's already-encoded extras. ANONYMOUS maps to the shared anonymous
 * user.
 */
package com.couchbase.analytics.json;

import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.auth.User;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CbAuthResult {
    @JsonProperty
    private String user;

    @JsonProperty
    private IUser.UserDomain domain;

    @JsonProperty
    private String extras;

    public User toUser(String encodedExtras) {
        // A null domain makes this switch throw NullPointerException before any case is tried.
        switch (domain) {
            case EXTERNAL:
            case LOCAL:
            case STATS_READER:
            case ADMIN:
                return new User(user, domain, getEncodedExtras(encodedExtras));
            case ANONYMOUS:
                return User.ANONYMOUS_USER;
        }

        // shouldn't get here
        throw new IncompatibleClassChangeError();
    }

    private String getEncodedExtras(String encodedExtras) {
        if (extras == null || extras.isEmpty()) {
            return encodedExtras;
        }

        // The text is taken as UTF-8 bytes and then base64-encoded; for example "ab" (bytes 0x61
        // 0x62) becomes "YWI=".
        return new String(Base64.encodeBase64(extras.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "CbAuthResult{" + "username='" + user + '\'' + ", domain='" + domain + '\'' + '}';
    }

}
