/*
 * Packs up to four numeric version segments into one long, 16 bits per segment with the first
 * segment highest, so a plain long comparison orders versions and equality is a single long check.
 * Versions come either from ints or from a dotted string whose build suffix after a dash is
 * dropped. decode() turns the long back into dotted text, and getClusterCompatibility() keeps only
 * the top two segments in ClusterCompatibility's int encoding.
 */
package com.couchbase.analytics.compat;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ProductVersion implements Comparable<ProductVersion> {
    private static final Logger LOGGER = LogManager.getLogger();
    public static final ProductVersion VERSION_651 = valueOf(6, 5, 1);

    private final long encodedVersion; // four 16-bit segments, most significant first

    private ProductVersion(long encodedVersion) {
        this.encodedVersion = encodedVersion;
    }

    public static ProductVersion valueOf(int... version) {
        if (version.length > 4) {
            LOGGER.warn("only leading four digits of version {} will be considered", Arrays.toString(version));
        }
        long encodedVersion = 0L;
        // Segment i lands at bit 48 - 16*i (48, 32, 16, 0); segments that are not given stay 0, so
        // valueOf(6, 5) equals valueOf(6, 5, 0, 0).
        for (int i = 0; i < Math.min(version.length, 4); i++) {
            if (version[i] > Short.MAX_VALUE) {
                throw new IllegalArgumentException("all segments must be <= 32767 (i.e. Short.MAX_VALUE)");
            }
            // Example: 6.5.1 becomes (6L << 48) | (5L << 32) | (1L << 16).
            encodedVersion |= ((long) version[i] << (48 - i * 16));
        }
        return new ProductVersion(encodedVersion);
    }

    public static ProductVersion valueOf(String productVersionString) {
        try {
            // e.g. "6.7.2" or "6.7.2-6023"
            int dash = productVersionString.indexOf('-');
            // "6.7.2-6023" is cut to "6.7.2" and split into "6", "7", "2"; one trailing non-digit
            // is then stripped from each segment, so "2b" parses as 2.
            String[] segments =
                    (dash < 0 ? productVersionString : productVersionString.substring(0, dash)).split("\\.");
            return valueOf(Stream.of(segments).map(a -> a.replaceAll("[^0-9]$", ""))
                    .mapToInt(Integer::parseInt).toArray());
        } catch (Exception e) {
            // Any failure, including null input, an empty segment or a non-numeric segment, is
            // reported as IllegalArgumentException.
            throw new IllegalArgumentException("malformed product version string: " + productVersionString);
        }
    }

    public String decode() {
        long leastSignificantSegment = encodedVersion & 0xFFFF;
        return (encodedVersion >> 48) + "." + ((encodedVersion >> 32) & 0xFFFF) + "."
                + ((encodedVersion >> 16) & 0xFFFF) + (leastSignificantSegment > 0 ? "." + (encodedVersion & 0xFFFF)
                        : "");
    }

    public int getClusterCompatibility() {
        // Example: 6.5.1 gives toEffectiveVersion(6, 5); the patch and build segments are dropped.
        return ClusterCompatibility.toEffectiveVersion((int) (encodedVersion >> 48), (int) ((encodedVersion >> 32) & 0xFFFF));
    }

    long longValue() {
        return encodedVersion;
    }

    @Override
    public String toString() {
        return "ProductVersion " + decode();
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
        return Long.compare(this.encodedVersion, o.encodedVersion);
    }
}
