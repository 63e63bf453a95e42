/*
 * Defines the user that authentication returns and that role and permission checks query. Jackson
 * writes the concrete class as a minimal class name in an "@class" property, and reads JSON
 * without that property as User.
 */
package com.couchbase.analytics.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;
import java.util.Map;
import java.util.Optional;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class", defaultImpl = User.class)
public interface IUser {

    /**
     * When Jackson reads a domain, it goes through the private fromLabel factory rather than
     * matching the exact constant name.
     */
    enum UserDomain {
        ADMIN, ANONYMOUS, EXTERNAL, LOCAL, STATS_READER;

        @Override
        public String toString() {
            // Lowercase label, and fromLabel uppercases it again, so "admin" and ADMIN round-trip.
            return name().toLowerCase();
        }

        @JsonCreator
        private static UserDomain fromLabel(String label) {
            // Any case is accepted, and an unknown label makes valueOf throw.
            return valueOf(label.toUpperCase());
        }
    }

    String getId();

    String getName();

    List<UserRole> getRoles();

    UserDomain getDomain();

    UserDomain getDomainForAuditing();

    Optional<String> getExtras();

    boolean isAdmin();

    boolean isReadOnlyAdmin();

    boolean isAnalyticsReader();

    boolean isAnalyticsAdmin();

    boolean hasAnyAnalyticsSelect();

    boolean isAnalyticsBackupManager();

    boolean isFullAdmin();

    Map<String, Boolean> getPermissions();

    boolean hasPermission(String permissionName);

}
