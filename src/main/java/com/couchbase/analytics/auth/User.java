/*
 * A user record, built directly or from JSON, that holds id, domain, roles, name, optional extras
 * and a map from permission strings to granted flags. Each role check asks hasPermission about one
 * fixed permission string. hasPermission treats a missing map or a missing key as denied. Roles
 * and permissions are only set through setters or JSON, so a user built with either public
 * constructor fails every check until setPermissions is called.
 */
package com.couchbase.analytics.auth;

import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.hyracks.api.exceptions.HyracksDataException;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements IUser {
    /**
     * Both shared users have no permissions map, so every role check on them returns false.
     */
    public static final User ANONYMOUS_USER = new User("", UserDomain.ANONYMOUS);
    public static final User UNAUTHORIZED_CERTIFICATE_USER =
            new User("UNAUTHORIZED_CERTIFICATE_USER", UserDomain.ANONYMOUS);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private String id;
    private List<UserRole> roles;
    private String name;
    private UserDomain domain;
    /**
     * The extras field itself is serialized and left out when null, while the Optional getter is
     * ignored by Jackson.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty
    private String extras;
    private Map<String, Boolean> permissions;

    public User(String id, UserDomain domain, String extras) {
        this.id = id;
        this.domain = domain;
        this.extras = extras;
    }

    public User(String id, UserDomain domain) {
        this(id, domain, null);
    }

    @JsonCreator
    private User() {
    }

    @Override
    public boolean isAdmin() {
        return hasPermission("cluster.settings!write");
    }

    @Override
    public boolean isReadOnlyAdmin() {
        return hasPermission("cluster.settings!read");
    }

    @Override
    public boolean isAnalyticsReader() {
        return hasPermission("cluster.analytics!select");
    }

    @Override
    public boolean isAnalyticsAdmin() {
        return hasPermission("cluster.analytics!manage");
    }

    @Override
    public boolean hasAnyAnalyticsSelect() {
        return hasPermission("cluster.collection[.:.:.].analytics!select");
    }

    @Override
    public boolean isAnalyticsBackupManager() {
        return hasPermission("cluster.analytics!backup");
    }

    @Override
    public boolean isFullAdmin() {
        return hasPermission("cluster.admin.diag!write");
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public List<UserRole> getRoles() {
        return roles;
    }

    @Override
    public UserDomain getDomain() {
        return domain;
    }

    @Override
    public UserDomain getDomainForAuditing() {
        // Every domain except EXTERNAL, ANONYMOUS included, is reported to auditing as LOCAL.
        return (domain == UserDomain.EXTERNAL) ? UserDomain.EXTERNAL : UserDomain.LOCAL;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    @JsonIgnore
    public Optional<String> getExtras() {
        return Optional.ofNullable(extras);
    }

    @Override
    public boolean hasPermission(String permission) {
        // A null map or an absent key means denied. Otherwise the stored flag decides, so an
        // explicit false also denies.
        if ((permissions == null) || (!permissions.containsKey(permission))) {
            return false;
        }
        return permissions.get(permission);
    }

    @Override
    public Map<String, Boolean> getPermissions() {
        return permissions;
    }

    public void setRoles(List<UserRole> roles) {
        this.roles = roles;
    }

    public void setPermissions(Map<String, Boolean> permissions) {
        this.permissions = permissions;
    }

    public static User fromJson(String json) throws HyracksDataException {
        try {
            // Jackson needs the private no-arg constructor; unknown JSON properties are skipped by
            // the class annotation.
            return OBJECT_MAPPER.readValue(json, User.class);
        } catch (IOException e) {
            // Parse failures become the HyracksDataException built by
            // AnalyticsHyracksException.create.
            throw AnalyticsHyracksException.create(e);
        }
    }

    @Override
    public String toString() {
        try {
            // The JSON output includes the roles and the permissions map, and extras only when it
            // is set.
            return OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isSpecialUser(User user) {
        // A user is special only when its id starts with "@": "@admin" is special, "admin" is not.
        return user.id.startsWith("@");
    }
}
