package com.couchbase.analytics.adapter;

import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.external.ILinkReference;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.util.LinkUtil;
import com.couchbase.client.dcp.ConnectionNameGenerator;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This class produces {@link ConnectionNameGenerator}s that adhere to the CB DCP Server's limitations for DCP
 * connection names:
 * <ul>
 *   <li>200 bytes
 *
 *   <p>It attempts to produce human-readable names that are truncated where the content exceeds 200 bytes.</li>
 *   <li>Componentized</li>
 * </ul>
 */
public class ConnectionNameGeneratorFactory {

    static final String DCP_CLIENT_NAME_PREFIX = "cbas";
    static final String DCP_CLIENT_NAME_SEPARATOR = ":";
    static final int CONNECTION_NAME_LIMIT_BYTES = 200;
    // max base-36 length of an int. used to ensure hashes have a consistent-sized prefix
    private static final int MAX_ENCODED_HASH = Integer.toUnsignedString(~0, Character.MAX_RADIX).length();

    private ConnectionNameGeneratorFactory() {
        throw new AssertionError("do not instantiate");
    }

    public static ConnectionNameGenerator from(ILinkReference linkRef, String bucketName, Component suffix) {
        return from(linkRef.getLink().getName(), bucketName, suffix);
    }

    public static ConnectionNameGenerator from(LinkFullyQualifiedName linkName, String bucketName, Component suffix) {
        String linkSegment = stringify(linkName);
        // Display form looks like "(link/bucket)[c]". The suffix appears through
        // Component.toString.
        return new ConstantConnectionNameGenerator(
                generateConnectionName(DCP_CLIENT_NAME_PREFIX, linkSegment, bucketName, String.valueOf(suffix)),
                "(" + linkSegment + "/" + bucketName + ")[" + suffix + "]");
    }

    public static ConnectionNameGenerator from(Bucket bucket, Component suffix) {
        return from(bucket.getFullyQualifiedName().getLink(), bucket.getBucketName(), suffix);
    }

    public static ConnectionNameGenerator from(ILinkReference linkRef, String bucketName, String nodeName,
            int partition) {
        return from(linkRef.getLink().getName(), bucketName, nodeName, partition);
    }

    public static ConnectionNameGenerator from(LinkFullyQualifiedName linkName, String bucketName, String nodeName,
            int partition) {
        String linkSegment = stringify(linkName);
        return new ConstantConnectionNameGenerator(
                generateConnectionName(DCP_CLIENT_NAME_PREFIX, linkSegment, bucketName, nodeName, String.valueOf(partition)),
                "(" + linkSegment + "/" + bucketName + ")[" + partition + "]");
    }

    private static String stringify(LinkFullyQualifiedName linkName) {
        return LinkUtil.toCanonicalForm(linkName);
    }

    static String generateConnectionName(Object... identifiers) {
        return generateConnectionName(Stream.of(identifiers)
                .map(String::valueOf)
                .toArray(String[]::new));
    }

    /**
     * Generates a connection name for the provided {@code identifiers}, truncating in the middle.
     */
    static String generateConnectionName(String... identifiers) {
        // The prefix must come first. At least two identifiers keep the divisor below non-zero,
        // and at most ten keep the per-identifier limit at 19 or more. That limit never cuts the
        // 4-byte prefix or the 7-character hash.
        if (identifiers.length < 2 || !identifiers[0].equals(DCP_CLIENT_NAME_PREFIX) || identifiers.length > 10) {
            throw new IllegalArgumentException(Arrays.toString(identifiers));
        }

        String name = Stream.of(identifiers)
                .map(String::valueOf)
                .collect(Collectors.joining(DCP_CLIENT_NAME_SEPARATOR));

        // Measured in UTF-8 bytes, not chars, because the server limit is in bytes.
        if (utf8Length(name) <= CONNECTION_NAME_LIMIT_BYTES) {
            return name;
        }

        // Due to truncation, include a hash.
        int perIdentifierLimit = (CONNECTION_NAME_LIMIT_BYTES - MAX_ENCODED_HASH - DCP_CLIENT_NAME_PREFIX.length()
                - identifiers.length) / (identifiers.length - 1);

        return Stream.concat(Stream.of(identifiers),
                        Stream.of(Integer.toUnsignedString(Arrays.hashCode(identifiers), Character.MAX_RADIX)))
                .map(String::valueOf)
                .map(identifier -> identifier.getBytes(StandardCharsets.UTF_8))
                // keep the head and tail of over-long identifiers, dropping the middle
                .map(bytes -> {
                    if (bytes.length > perIdentifierLimit) {
                        // An odd limit keeps at most limit - 1 bytes. A limit of 46 keeps at most the
                        // first 23 and last 23 bytes, cutting only at character boundaries.
                        int split = perIdentifierLimit / 2;
                        int head = split;
                        while (head > 0 && (bytes[head] & 0xC0) == 0x80) {
                            head--;
                        }
                        int tail = bytes.length - split;
                        while (tail < bytes.length && (bytes[tail] & 0xC0) == 0x80) {
                            tail++;
                        }
                        return ArrayUtils.addAll(ArrayUtils.subarray(bytes, 0, head),
                                ArrayUtils.subarray(bytes, tail, bytes.length));
                    }
                    return bytes;
                })
                .map(bytes -> new String(bytes, StandardCharsets.UTF_8))
                .collect(Collectors.joining(DCP_CLIENT_NAME_SEPARATOR));
    }

    static int utf8Length(String name) {
        return name.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Component corresponding to some unique aspect of a partition.
     */
    public enum Component {
        /** identifies the compilation partition */
        COMPILATION,
        /** identifies the scan-consistency partition */
        SCAN_CONSISTENCY,
        /** identifies the rebalance partition */
        REBALANCE;

        @Override
        public String toString() {
            // These short codes become part of connection names, so changing one changes every
            // generated name.
            switch (this) {
                case COMPILATION:
                    return "c";
                case SCAN_CONSISTENCY:
                    return "sc";
                case REBALANCE:
                    return "r";
                default:
                    throw new IllegalStateException("NYI: " + name());
            }
        }
    }

    private static class ConstantConnectionNameGenerator implements ConnectionNameGenerator {
        private final String name;
        private final String displayForm;

        public ConstantConnectionNameGenerator(String name, String displayForm) {
            this.name = name;
            this.displayForm = displayForm;
        }

        @Override
        public String name() {
            return name;
        }

        /**
         * Always returns the fixed form; the argument is ignored.
         */
        public String displayForm(String name) {
            return displayForm;
        }
    }
}
