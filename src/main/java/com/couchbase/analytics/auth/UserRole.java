/*
 * Models a role name with an optional bucket scope, built directly or read from JSON that carries
 * the bucket under "bucket_name" and may hold other fields, which are ignored. toString renders
 * "role[bucket]", or the bare role when there is no bucket, and parse reads that form back.
 * Equality and hashing compare both fields, so "data_reader" and "data_reader[*]" are different
 * roles. DefaultRoles binds named constants to fixed instances.
 */
package com.couchbase.analytics.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserRole {

    private String role;
    @JsonProperty("bucket_name")
    private String bucketName;

    public UserRole(String role) {
        this.role = role;
    }

    public UserRole(String role, String bucketName) {
        this(role);
        this.bucketName = bucketName;
    }

    /**
     * Jackson uses this no-argument constructor, so both fields start null until the JSON values
     * are applied.
     */
    @JsonCreator
    private UserRole() {
    }

    public String getRole() {
        return role;
    }

    public String getBucketName() {
        return bucketName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserRole userRole = (UserRole) o;
        return Objects.equals(role, userRole.role) && Objects.equals(bucketName, userRole.bucketName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(role, bucketName);
    }

    @Override
    public String toString() {
        // For example, role "data_reader" with bucket "*" gives "data_reader[*]", and a null
        // bucket gives just "data_reader".
        return bucketName != null ? role + "[" + bucketName + "]" : role;
    }

    public static UserRole parse(String role) {
        // For example, "bucket_admin[travel]" yields role "bucket_admin" and bucket "travel"; with
        // "[" but no closing "]", substringBetween returns null, so the bucket is null.
        if (role.contains("[")) {
            String roleName = role.substring(0, role.indexOf("["));
            String bucket = StringUtils.substringBetween(role, "[", "]");
            return new UserRole(roleName, bucket);
        }
        return new UserRole(role);
    }

    public enum DefaultRoles {

        /**
         * Each constant holds one shared instance; the two-argument entries are scoped to the "*"
         * bucket, the others have no bucket.
         */
        ADMIN(new UserRole("admin")),
        REAL_ONLY_ADMIN(new UserRole("ro_admin")),
        CLUSTER_ADMIN(new UserRole("cluster_admin")),
        QUERY_EXTERNAL_ACCESS(new UserRole("query_external_access")),
        QUERY_SYSTEM_CATALOG(new UserRole("query_system_catalog")),
        REPLICATION_TARGET(new UserRole("replication_target", "*")),
        QUERY_MANAGE_INDEX(new UserRole("query_manage_index", "*")),
        QUERY_DELETE(new UserRole("query_delete", "*")),
        QUERY_INSERT(new UserRole("query_insert", "*")),
        QUERY_UPDATE(new UserRole("query_update", "*")),
        QUERY_SELECT(new UserRole("query_select", "*")),
        FTS_SEARCHER(new UserRole("fts_searcher", "*")),
        DATA_BACKUP(new UserRole("data_backup", "*")),
        DATA_WRITER(new UserRole("data_writer", "*")),
        DATA_READER(new UserRole("data_reader", "*")),
        REPLICATION_ADMIN(new UserRole("replication_admin", "*")),
        VIEWS_READERS(new UserRole("views_reader", "*")),
        VIEWS_ADMIN(new UserRole("views_admin", "*")),
        BUCKET_FULL_ACCESS(new UserRole("bucket_full_access", "*")),
        BUCKET_ADMIN(new UserRole("bucket_admin", "*")),
        ANALYTICS_MANAGER(new UserRole("analytics_manager", "*")),
        ANALYTICS_READER(new UserRole("analytics_reader"));

        private final UserRole role;

        DefaultRoles(UserRole role) {
            this.role = role;
        }

        public UserRole getUserRole() {
            return role;
        }
    }
}
