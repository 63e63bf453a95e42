/*
 * Packs a version of up to four numeric segments into one long, with 16 bits per segment and the
 * first segment in the top bits, so that equality, hashing and ordering reduce to comparing that
 * long. Instances come from the int and String valueOf factories, which both funnel into decode,
 * or from decode directly when given an already-encoded value. toHumanReadableString and
 * getClusterCompatibility recover the segments by shifting and masking.
 */
package com.couchbase.analytics.compat;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents the version of {@code Couchbase Analytics} with up to four segments (in the {@code x.y.z.q} format).
 * Each segment is encoded using two bytes, allowing a maximum value of {@code 32768 - 1} to be represented (i.e.
 * {@link Short#MAX_VALUE}).
 */
public final class ProductVersion implements Comparable<ProductVersion> {
    private static final Logger LOGGER = LogManager.getLogger();
    public static final ProductVersion VERSION_651 = valueOf(6, 5, 1);

    public static final ProductVersion VERSION_720 = valueOf(7, 2, 0);
    public static final ProductVersion VERSION_721 = valueOf(7, 2, 1);
    public static final ProductVersion VERSION_728 = valueOf(7, 2, 8);

    /**
     * Segment i occupies bits 48-16i through 63-16i, so 7.2.1 is stored as 0x0007000200010000.
     */
    private final long encodedVersion;

    private ProductVersion(long encodedVersion) {
        this.encodedVersion = encodedVersion;
    }

    public static ProductVersion valueOf(int... version) {
        if (version.length > 4) {
            // enforce a maximum of four segments when encoding product version
            LOGGER.warn("only leading four digits of version {} will be considered", Arrays.toString(version));
        }
        long encodedVersion = 0;
        for (int i = 0; i < Math.min(version.length, 4); i++) {
            if (version[i] > Short.MAX_VALUE) {
                throw new IllegalArgumentException("all segments must be <= 32767 (i.e. Short.MAX_VALUE)");
            }
            // Segments past the fourth are ignored, and missing trailing segments stay zero, so
            // 7.2 and 7.2.0 encode to the same value and compare equal.
            encodedVersion |= (long) version[i] << (48 - i * 16);
        }
        return ProductVersion.decode(encodedVersion);
    }

    public static ProductVersion decode(long encodedVersion) {
        return new ProductVersion(encodedVersion);
    }

    public static ProductVersion valueOf(String productVersionString) {
        try {
            int dash = productVersionString.indexOf('-');
            // Everything from the first dash on is dropped, so "7.2.1-1234" is split on dots as
            // "7.2.1".
            String[] segments = (dash < 0 ? productVersionString : productVersionString.substring(0, dash)).split("\\.");
            // Each segment loses at most one trailing non-digit character before parsing, so "1b"
            // becomes 1. Any failure, including an empty segment or a null string, surfaces as the
            // IllegalArgumentException below.
            return ProductVersion
                    .valueOf(Stream.of(segments).map(segment -> segment.replaceAll("[^0-9]$", "")).mapToInt(Integer::parseInt).toArray());
        } catch (Exception e) {
            throw new IllegalArgumentException("malformed product version string: " + productVersionString);
        }
    }

    public String toHumanReadableString() {
        // to avoid printing trailing .0s, only add the 4th number if > 0
        long leastSignificantSegment = encodedVersion & 0xffff;
        // The top segment needs no mask because nothing sits above it in the long.
        return (encodedVersion >> 48) + "." + ((encodedVersion >> 32) & 0xffff) + "." + ((encodedVersion >> 16) & 0xffff)
                + (leastSignificantSegment > 0 ? "." + (encodedVersion & 0xffff) : "");
    }

    public int getClusterCompatibility() {
        // Only the first two segments feed the cluster compatibility value, so 7.2.1 and 7.2.8 map
        // to the same result.
        return ClusterCompatibility.toEffectiveVersion((int) (encodedVersion >> 48), (int) ((encodedVersion >> 32) & 0xffff));
    }

    long longValue() {
        return encodedVersion;
    }

    @Override
    public String toString() {
        return "ProductVersion " + toHumanReadableString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProductVersion && encodedVersion == ((ProductVersion) o).encodedVersion;
    }

    @Override
    public int hashCode() {
        return Objects.hash(encodedVersion);
    }

    @Override
    public int compareTo(ProductVersion o) {
        // Because earlier segments sit in higher bits, comparing the longs orders versions segment
        // by segment, so 6.5.1 < 7.2.1 < 7.2.8.
        return Long.compare(encodedVersion, o.encodedVersion);
    }
}
