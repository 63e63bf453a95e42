/*
 * Maps the terse bucket JSON into an ITerseBucket through the annotated constructor. It reuses
 * ClusterBucket's helpers, so capabilities and the hex manifest uid are cleaned exactly as for a
 * full bucket entry. Of the vBucketServerMap object only the vBucketMap array is read, and only
 * the first server of each chain is kept, giving one master per vbucket in vbucket order.
 */
package com.couchbase.analytics.json;

import com.couchbase.analytics.bootstrap.ITerseBucket;
import com.couchbase.client.core.config.BucketCapabilities;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;
import java.util.stream.StreamSupport;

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
    private final int[] vBucketMasters;

    @JsonCreator
    public TerseBucket(@JsonProperty("name") String name, @JsonProperty("uuid") String uuid,
            @JsonProperty("rev") long rev, @JsonProperty("revEpoch") long revEpoch,
            @JsonProperty("bucketCapabilities") Set<BucketCapabilities> bucketCapabilities,
            @JsonProperty("collectionsManifestUid") String collectionsManifestUid,
            @JsonProperty("vBucketServerMap") JsonNode vBucketServerMap) {
        this.name = name;
        this.uuid = uuid;
        this.rev = rev;
        this.revEpoch = revEpoch;
        this.bucketCapabilities = ClusterBucket.knownCapabilities(bucketCapabilities);
        // knownCapabilities, called just above, changes the passed capabilities set in place.
        this.collectionsManifestUid = ClusterBucket.parseManifestUid(collectionsManifestUid);
        // each entry of the vbucket map lists the vbucket's master first, then its replicas
        this.vBucketMasters = vBucketServerMap == null ? new int[0]
                : StreamSupport.stream(vBucketServerMap.path("vBucketMap").spliterator(), false)
                        .mapToInt(chain -> chain.path(0).asInt()).toArray();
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
    public int[] getVBucketMasters() {
        // Index i holds the master of vbucket i; for example, a vBucketMap of [[0,1],[2,0],[-1]]
        // gives [0,2,-1]. With no vBucketServerMap or no vBucketMap the array is empty, and an
        // empty chain gives 0. The internal array is returned, not a copy.
        return vBucketMasters;
    }

    @Override
    public String toString() {
        // Capabilities and vbucket masters are left out of the text.
        return "TerseBucket{name='" + name + "', uuid='" + uuid + "', rev=" + rev + ", revEpoch=" + revEpoch
                + ", collectionsManifestUid=" + Long.toHexString(collectionsManifestUid) + '}';
    }
}
