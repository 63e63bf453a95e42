/*
 * Holds the audit settings that Jackson reads from JSON through the annotated constructor,
 * ignoring any fields it does not list. Absent lists are normalized in the constructor, so the
 * getters never return null for them. DisabledUser defines equality, so the deserialized set holds
 * each user once.
 */
package com.couchbase.analytics.json;

import com.couchbase.analytics.auth.IUser;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * The cluster manager's {@code /settings/audit}: whether auditing is on, the disabled event ids and
 * the users whose events are not audited.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuditSettings {
    private final int uid;
    private final boolean auditdEnabled;
    private final int[] disabled;
    private final Set<DisabledUser> disabledUsers;

    @JsonCreator
    public AuditSettings(@JsonProperty("uid") int uid, @JsonProperty("auditdEnabled") boolean auditdEnabled,
            @JsonProperty("disabled") int[] disabled, @JsonProperty("disabledUsers") Set<DisabledUser> disabledUsers) {
        this.uid = uid;
        this.auditdEnabled = auditdEnabled;
        // A null or absent disabled list becomes an empty array, which lets callers loop without a
        // null check.
        this.disabled = disabled == null ? new int[0] : disabled;
        // Likewise an absent disabledUsers becomes Collections.emptySet(), which is immutable,
        // whereas a set read from JSON is whatever Jackson built.
        this.disabledUsers = disabledUsers == null ? Collections.emptySet() : disabledUsers;
    }

    public int getUid() {
        return uid;
    }

    public boolean isAuditdEnabled() {
        return auditdEnabled;
    }

    /**
     * The internal array is returned, not a copy, so writes by a caller show up in this object.
     */
    public int[] getDisabled() {
        return disabled;
    }

    public Set<DisabledUser> getDisabledUsers() {
        return disabledUsers;
    }

    @Override
    public String toString() {
        return "AuditSettings{uid=" + uid + ", auditdEnabled=" + auditdEnabled + ", disabled="
                + java.util.Arrays.toString(disabled) + ", disabledUsers=" + disabledUsers + '}';
    }

    /**
     * A user by name and domain, e.g. {@code {"name": "bob", "domain": "local"}}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DisabledUser {
        private final String name;
        private final IUser.UserDomain domain;

        @JsonCreator
        public DisabledUser(@JsonProperty("name") String name, @JsonProperty("domain") IUser.UserDomain domain) {
            this.name = name;
            this.domain = domain;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof DisabledUser)) {
                return false;
            }
            DisabledUser that = (DisabledUser) o;
            // Both name and domain must match, so the same name in two domains counts as two
            // different users. Null names compare equal through Objects.equals.
            return Objects.equals(name, that.name) && domain == that.domain;
        }

        @Override
        public int hashCode() {
            // hashCode uses the same two fields as equals, which the deserialized set needs so
            // that duplicate name-domain pairs collapse into one entry.
            return Objects.hash(name, domain);
        }

        @Override
        public String toString() {
            return name + '[' + domain + ']';
        }
    }
}
