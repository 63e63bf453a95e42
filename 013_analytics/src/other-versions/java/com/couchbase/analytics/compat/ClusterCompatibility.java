/*
 * Packs a cluster compatibility version into one int, with the major number shifted above the low
 * 16 bits and the minor number in them, so larger ints mean later versions. For example,
 * toEffectiveVersion(6, 5) = (6 << 16) + 5 = 393221, and decodeVersion(393221) gives "6.5.x".
 */
package com.couchbase.analytics.compat;

public class ClusterCompatibility {

    /*
     * Cluster Versions
     */

    public static final int VERSION_60 = toEffectiveVersion(6);
    public static final int VERSION_65 = toEffectiveVersion(6, 5);
    public static final int VERSION_66 = toEffectiveVersion(6, 6);
    public static final int VERSION_70 = toEffectiveVersion(7, 0);

    public static final int VERSION_CURRENT = ClusterCompatibility.VERSION_70;

    private ClusterCompatibility() {
    }

    public static String decodeVersion(int version) {
        // two lower bytes are reserved for minor
        return (version >> 16) + "." + (version & 0xffff) + ".x";
    }

    public static int toEffectiveVersion(int... version) {
        // One or two numbers are accepted; a call with no arguments fails at version[0] with
        // ArrayIndexOutOfBoundsException.
        if (version.length > 2) {
            throw new IllegalArgumentException("only two digits are expected in cluster compat");
        }
        final int majorVersion = version[0];
        final int minorVersion = version.length > 1 ? version[1] : 0;
        // two lower bytes are reserved for minor
        return (majorVersion << 16) + minorVersion;
    }

}
