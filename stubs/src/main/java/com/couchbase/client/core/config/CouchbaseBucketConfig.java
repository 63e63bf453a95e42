// Stand-in for the key-value client library's bucket configuration, not the real library: the fields
// of a terse bucket config (/pools/default/b/<bucket>) that the change-stream client uses.
package com.couchbase.client.core.config;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;

public class CouchbaseBucketConfig {
    private final String name;
    private final String uuid;
    private final String uri;
    private final long rev;
    private final int numberOfPartitions;
    private final Set<BucketCapabilities> capabilities;
    private final List<String> servers;
    private final String origin;

    CouchbaseBucketConfig(JsonNode json, String origin) {
        this.name = json.path("name").asText();
        this.uuid = json.path("uuid").asText("");
        this.uri = json.path("uri").asText("");
        this.rev = json.path("rev").asLong();
        this.origin = origin;
        JsonNode map = json.path("vBucketServerMap");
        // Only the length of the vbucket map is kept, not which server holds each vbucket, so
        // unlike the library's config this one cannot map a vbucket to its master node.
        this.numberOfPartitions = map.path("vBucketMap").size();
        EnumSet<BucketCapabilities> caps = EnumSet.noneOf(BucketCapabilities.class);
        json.path("bucketCapabilities").forEach(c -> {
            BucketCapabilities cap = BucketCapabilities.fromRaw(c.asText());
            if (cap != null) {
                caps.add(cap);
            }
        });
        this.capabilities = Collections.unmodifiableSet(caps);
        java.util.ArrayList<String> list = new java.util.ArrayList<>();
        map.path("serverList").forEach(s -> list.add(s.asText()));
        this.servers = Collections.unmodifiableList(list);
    }

    public String name() {
        return name;
    }

    public String uuid() {
        return uuid;
    }

    public String uri() {
        return uri;
    }

    public long rev() {
        return rev;
    }

    public int numberOfPartitions() {
        return numberOfPartitions;
    }

    public boolean hasCapability(BucketCapabilities capability) {
        return capabilities.contains(capability);
    }

    public Set<BucketCapabilities> capabilities() {
        return capabilities;
    }

    /** host:port of the data nodes, as listed in the vbucket server map. */
    public List<String> servers() {
        return servers;
    }

    /** The host the config was fetched from. */
    public String origin() {
        return origin;
    }
}
