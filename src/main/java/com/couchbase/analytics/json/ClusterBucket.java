/*
 * Maps one bucket entry from the cluster manager's JSON into an IClusterBucket, with Jackson
 * calling the annotated constructor. Two values are cleaned on the way in: capabilities this
 * program does not know are dropped, and the hex manifest uid string is parsed to a long.
 * TerseBucket reuses the static helpers that do this, so both bucket forms treat these fields
 * alike. The nested mix-in supplies the mapping for capability names.
 */
package com.couchbase.analytics.json;

import com.couchbase.analytics.bootstrap.IClusterBucket;
import com.couchbase.analytics.util.NsServerUtil;
import com.couchbase.client.core.config.BucketCapabilities;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.Set;

/**
 * One bucket of the cluster manager's {@code /pools/default/buckets} (and of its streaming form).
 * {@code collectionsManifestUid} comes as a hex string.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClusterBucket implements IClusterBucket {
    private final String name;
    private final String uuid;
    private final String bucketType;
    private final NsServerUtil.BucketStorageBackend storageBackend;
    private final Set<BucketCapabilities> bucketCapabilities;
    private final long collectionsManifestUid;

    @JsonCreator
    public ClusterBucket(@JsonProperty("name") String name, @JsonProperty("uuid") String uuid,
            @JsonProperty("bucketType") String bucketType,
            @JsonProperty("storageBackend") NsServerUtil.BucketStorageBackend storageBackend,
            @JsonProperty("bucketCapabilities") Set<BucketCapabilities> bucketCapabilities,
            @JsonProperty("collectionsManifestUid") String collectionsManifestUid) {
        this.name = name;
        this.uuid = uuid;
        this.bucketType = bucketType;
        this.storageBackend = storageBackend;
        this.bucketCapabilities = knownCapabilities(bucketCapabilities);
        this.collectionsManifestUid = parseManifestUid(collectionsManifestUid);
    }

    /** The capabilities read, less those this program does not know (read as null). */
    static Set<BucketCapabilities> knownCapabilities(Set<BucketCapabilities> bucketCapabilities) {
        if (bucketCapabilities == null) {
            return Collections.emptySet();
        }
        // The given set is changed in place. A set holds null at most once, so one remove drops
        // every unknown capability; for example, three unrecognized names read as null leave no
        // trace.
        bucketCapabilities.remove(null);
        return bucketCapabilities;
    }

    static long parseManifestUid(String hexUid) {
        // Parsed as unsigned hex: "1a" gives 26, and "ffffffffffffffff" gives -1L instead of
        // failing. A missing uid gives 0, and text that is not hex throws NumberFormatException
        // out of the constructor.
        return hexUid == null ? 0L : Long.parseUnsignedLong(hexUid, 16);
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
    public NsServerUtil.BucketType getBucketType() {
        // The type is converted from the stored raw string on each call; getBucketTypeRaw returns
        // that string unchanged.
        return NsServerUtil.BucketType.fromJson(bucketType);
    }

    @Override
    public String getBucketTypeRaw() {
        return bucketType;
    }

    @Override
    public NsServerUtil.BucketStorageBackend getStorageBackend() {
        return storageBackend;
    }

    @Override
    public String toString() {
        return "ClusterBucket{name='" + name + "', uuid='" + uuid + "', bucketType='" + bucketType
                + "', bucketCapabilities=" + bucketCapabilities + ", collectionsManifestUid="
                + Long.toHexString(collectionsManifestUid) + '}';
    }

    /**
     * Mix-in that reads and writes bucket capabilities by their raw names, e.g. "dcp" or
     * "collections"; names not known read as null.
     */
    public interface BucketCapabilitiesMixIn {
        @JsonCreator
        static BucketCapabilities fromRaw(String raw) {
            return BucketCapabilities.fromRaw(raw);
        }

        @JsonValue
        String raw();
    }
}
