/*
 * Holds cluster settings read from JSON by Jackson, which calls the annotated constructor and
 * ignores any keys it does not map. The resulting object cannot change, and it exposes each value
 * through a getter.
 */
package com.couchbase.analytics.bootstrap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Couchbase Cluster settings
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Pools {

    private final boolean enterprise;
    private final boolean ipv6;
    private final boolean developerPreview;
    private final String uuid;
    private final String implementationVersion;

    /**
     * JSON key names differ from the field names, for example isIPv6 fills ipv6. By default
     * Jackson passes false for an absent boolean key and null for an absent string key.
     */
    @JsonCreator
    public Pools(@JsonProperty("isEnterprise") boolean enterprise, @JsonProperty("isIPv6") boolean ipv6,
            @JsonProperty("isDeveloperPreview") boolean developerPreview, @JsonProperty("uuid") String uuid,
            @JsonProperty("implementationVersion") String implementationVersion) {
        this.enterprise = enterprise;
        this.ipv6 = ipv6;
        this.developerPreview = developerPreview;
        this.uuid = uuid;
        this.implementationVersion = implementationVersion;
    }

    public boolean isEnterprise() {
        return enterprise;
    }

    public boolean isIpv6() {
        return ipv6;
    }

    public boolean isDeveloperPreview() {
        return developerPreview;
    }

    public String getUuid() {
        return uuid;
    }

    public String getImplementationVersion() {
        return implementationVersion;
    }

    @Override
    public String toString() {
        // The uuid and version are wrapped in single quotes, so a null value prints as 'null'.
        return "Pools{" + "enterprise=" + enterprise + ", ipv6=" + ipv6 + ", developerPreview=" + developerPreview
                + ", uuid='" + uuid + '\'' + ", implementationVersion='" + implementationVersion + '\'' + '}';
    }
}
