/*
 * Packs up to four numeric version segments into one long, 16 bits each with the major segment in
 * the highest bits, so that equality, hashing and ordering all reduce to comparing that long.
 * Versions are built through valueOf, from ints or from a dotted string. decode turns the long
 * back into dotted text.
 */
package com.couchbase.analytics.compat;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A product version
 * <p>
 * At present, the leading four segments of the version are encoded in a single long:
 *      major     minor     bugfix    patch
 * |----------|----------|----------|----------...
 * |16b       |16b       |16b       |16b
 * </p>
 */
public final class ProductVersion implements Comparable<ProductVersion> {
    private static final Logger LOGGER = LogManager.getLogger();
    public static final ProductVersion VERSION_651 = ProductVersion.valueOf(6, 5, 1);

    // this value shouldn't be used outside of this class
    private final long encodedVersion;

    private ProductVersion(long encodedVersion) {
        this.encodedVersion = encodedVersion;
    }

    public static ProductVersion valueOf(int... version) {
        if (version.length > 4) {
            LOGGER.warn("only leading four digits of version {} will be considered", Arrays.toString(version));
        }
        long encodedVersion = 0l;
        // Segments past the fourth are ignored after the warning, and missing ones stay zero, so
        // valueOf(6, 5) equals valueOf(6, 5, 0, 0).
        for (int i = 0; i < Math.min(version.length, 4); i++) {
            if (version[i] > Short.MAX_VALUE) {
                throw new IllegalArgumentException("all segments must be <= 32767 (i.e. Short.MAX_VALUE)");
            }
            // Segment i lands at bit 48 - 16i, so valueOf(6, 5, 1) gives 6<<48 | 5<<32 | 1<<16.
            encodedVersion |= ((long) (version[i])) << (48 - (16 * i));
        }
        return new ProductVersion(encodedVersion);
    }

    public static ProductVersion valueOf(String productVersionString) {
        try {
            int dash = productVersionString.indexOf('-');
            // Anything from the first dash on is dropped, so "6.5.1-1234" splits as 6, 5, 1; a
            // trailing non-digit such as the b in "7.0.0b" is then stripped.
            String[] segments = (dash < 0 ? productVersionString : productVersionString.substring(0, dash)).split("\\.");
            // remove a single trailing character other than 0-9 from each segment
            return valueOf(Stream.of(segments).map(s -> s.replaceAll("[^0-9]$", ""))
                    .mapToInt(Integer::parseInt).toArray());
        } catch (Exception e) {
            // Any failure, including the range check in valueOf(int...), is reported as this
            // message.
            throw new IllegalArgumentException("malformed product version string: " + productVersionString);
        }
    }

    public String decode() {
        long leastSignificantSegment = encodedVersion & 0xffff;
        return (encodedVersion >> 48) + "." + ((encodedVersion >> 32) & 0xffff)
                + "." + ((encodedVersion >> 16) & 0xffff)
                + (leastSignificantSegment > 0 ? "." + (encodedVersion & 0xffff) : "");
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
        return (o instanceof ProductVersion) && (encodedVersion == ((ProductVersion) o).encodedVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(encodedVersion);
    }

    @Override
    public int compareTo(ProductVersion o) {
        return Long.compare(encodedVersion, o.encodedVersion);
    }
}
