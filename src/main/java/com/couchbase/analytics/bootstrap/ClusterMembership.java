/*
 * Lists a node's cluster membership states, each written to JSON as the camel-case form of its
 * constant name.
 */
package com.couchbase.analytics.bootstrap;

import com.fasterxml.jackson.annotation.JsonValue;

import org.apache.hyracks.util.StringUtil;

@SuppressWarnings("unused")
public enum ClusterMembership {
    ACTIVE,
    INACTIVE_ADDED,
    INACTIVE_FAILED;

    @JsonValue
    String getJsonValue() {
        return StringUtil.toCamelCase(name());
    }
}
