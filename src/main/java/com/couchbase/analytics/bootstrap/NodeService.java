/*
 * Names each node service in plain and SSL variants and gives each one's JSON text.
 */
package com.couchbase.analytics.bootstrap;

import com.fasterxml.jackson.annotation.JsonValue;

public enum NodeService {
    KV,
    KV_SSL,
    CBAS,
    CBAS_SSL,
    MGMT,
    MGMT_SSL;

    @JsonValue
    String getJsonValue() {
        switch (this) {
            case KV:
            case CBAS:
            case MGMT:
                return name().toLowerCase();
            case KV_SSL:
            case CBAS_SSL:
            case MGMT_SSL:
                // Strips the trailing "_SSL", lowercases the rest and appends "SSL": for example,
                // CBAS_SSL keeps the first 8 - 4 = 4 characters and becomes "cbasSSL".
                return name().substring(0, name().length() - "_SSL".length()).toLowerCase() + "SSL";
            default:
                // shouldn't get back any other service
                throw new IllegalStateException("NYI: " + this);
        }
    }
}
