package com.couchbase.analytics.json;

import com.couchbase.analytics.bootstrap.ITerseBucket;
import com.couchbase.client.core.config.BucketCapabilities;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * The cluster manager's terse bucket ({@code /pools/default/b/<bucket>} and its streaming form
 * {@code /pools/default/bs/<bucket>}), with the revision that tells updates apart.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TerseBucket implements ITerseBucket {
    private final String name;
    private final String uuid;
    private final long rev;
    private final long revEpoch;
    private final Set<BucketCapabilities> bucketCapabilities;
    private final long collectionsManifestUid;

    @JsonCreator
    public TerseBucket(@JsonProperty("name") String name, @JsonProperty("uuid") String uuid,
            @JsonProperty("rev") long rev, @JsonProperty("revEpoch") long revEpoch,
            @JsonProperty("bucketCapabilities") Set<BucketCapabilities> bucketCapabilities,
            @JsonProperty("collectionsManifestUid") String collectionsManifestUid) {
        this.name = name;
        this.uuid = uuid;
        this.rev = rev;
        this.revEpoch = revEpoch;
        this.bucketCapabilities = ClusterBucket.knownCapabilities(bucketCapabilities);
        this.collectionsManifestUid = ClusterBucket.parseManifestUid(collectionsManifestUid);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public Set<BucketCapabilities> getBucketCapabilities() {
        return bucketCapabilities;
    }

    @Override
    public long getCollectionsManifestUid() {
        return collectionsManifestUid;
    }

    @Override
    public long getRev() {
        return rev;
    }

    @Override
    public long getRevEpoch() {
        return revEpoch;
    }

    @Override
    public String toString() {
        return "TerseBucket{name='" + name + "', uuid='" + uuid + "', rev=" + rev + ", revEpoch=" + revEpoch
                + ", collectionsManifestUid=" + Long.toHexString(collectionsManifestUid) + '}';
    }
}
