/*
 * A user account whose role checks each reduce to one lookup of a fixed permission string in the
 * permissions map, where a null map or an absent key means denied. Users come either from the id
 * and domain constructor, which leaves roles, name and permissions null, or from Jackson through
 * fromJson, which skips unknown JSON properties. toString writes the user back out as JSON with
 * the same shared mapper.
 */
package com.couchbase.analytics.auth;

import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.hyracks.api.exceptions.HyracksDataException;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements IUser {
    // The "anonymous" user.
    public static final User ANONYMOUS_USER = new User("", UserDomain.ANONYMOUS);
    // Used when a certificate cannot be authorized
    public static final User UNAUTHORIZED_CERTIFICATE_USER =
            new User("UNAUTHORIZED_CERTIFICATE_USER", UserDomain.ANONYMOUS);
    /**
     * Shared by fromJson and toString for reading and writing users as JSON.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private String id;
    private List<UserRole> roles;
    private String name;
    private UserDomain domain;
    /**
     * Maps a permission string to whether it is granted; stays null until setPermissions is
     * called.
     */
    private Map<String, Boolean> permissions;

    public User(String id, UserDomain domain) {
        this.id = id;
        this.domain = domain;
    }

    // Used for Jackson deserialization
    @JsonCreator
    private User() {
    }

    /**
     * Each role check below tests one permission; isAdmin, for example, is true only when the map
     * holds cluster.settings!write mapped to true.
     */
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

    // internal identifier for user
    @Override
    public String getId() {
        return id;
    }

    // the user's assigned roles
    @Override
    public List<UserRole> getRoles() {
        return roles;
    }

    @Override
    public UserDomain getDomain() {
        return domain;
    }

    // User's display name
    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        // containsKey is tested first because get returns null for an absent key, which the
        // boolean return would unbox; an empty map thus gives false.
        if (permissions == null || !permissions.containsKey(permission)) {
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
            return OBJECT_MAPPER.readValue(json, User.class);
        } catch (IOException e) {
            // Jackson parse errors are IOExceptions too, so both they and read failures are
            // rethrown through AnalyticsHyracksException.create.
            throw AnalyticsHyracksException.create(e);
        }
    }

    @Override
    public String toString() {
        try {
            return OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // toString cannot throw checked exceptions, so a serialization failure is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isSpecialUser(User user) {
        // For example, an id of @admin makes this true and an id of admin makes it false.
        return user.id.startsWith("@");
    }
}
