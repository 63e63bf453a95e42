package com.couchbase.analytics.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;
import java.util.Map;

/*
 * Interface representing a Couchbase User. Attributes beyond a unique ID are
 * optional (may return null) depending upon the UserDomain of the User.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class", defaultImpl = User.class)
public interface IUser {

    // internal identifier for user
    String getId();

    // User's display name
    String getName();

    // Returns null if attribute not applicable for UserDomain
    List<UserRole> getRoles();

    UserDomain getDomain();

    boolean isAdmin();

    boolean isReadOnlyAdmin();

    boolean isAnalyticsReader();

    boolean isAnalyticsAdmin();

    boolean hasAnyAnalyticsSelect();

    boolean isAnalyticsBackupManager();

    // Returns null if attribute not applicable for UserDomain
    Map<String, Boolean> getPermissions();

    boolean hasPermission(String permission);

    /**
     * toString gives the lowercase name, so LOCAL becomes local. fromLabel uppercases its input,
     * so JSON labels match in any case. A label with no matching constant makes valueOf throw
     * IllegalArgumentException.
     */
    enum UserDomain {
        ADMIN,
        ANONYMOUS,
        EXTERNAL,
        LOCAL,
        STATS_READER;

        @Override
        public String toString() {
            return this.name().toLowerCase();
        }

        @JsonCreator
        private static UserDomain fromLabel(String label) {
            return UserDomain.valueOf(label.toUpperCase());
        }
    }
}
