/*
 * Packs cluster compatibility versions into one int, with the major number in the upper 16 bits
 * and the minor number in the lower 16 bits, so that later versions compare as larger numbers. It
 * also decodes an int back into "major.minor.x" text.
 */
package com.couchbase.analytics.compat;

public class ClusterCompatibility {
    public static final int VERSION_60 = toEffectiveVersion(6);
    public static final int VERSION_65 = toEffectiveVersion(6, 5);
    public static final int VERSION_66 = toEffectiveVersion(6, 6);
    public static final int VERSION_70 = toEffectiveVersion(7, 0);
    public static final int VERSION_71 = toEffectiveVersion(7, 1);
    public static final int VERSION_CURRENT = VERSION_71;

    private ClusterCompatibility() {
    }

    public static String decodeVersion(int version) {
        // VERSION_71 is 7 * 65536 + 1 = 458753, which decodes to "7.1.x".
        return (version >> 16) + "." + (version & 0xFFFF) + ".x";
    }

    public static int toEffectiveVersion(int... version) {
        // At most two parts are accepted; an empty call fails at version[0] with an index
        // exception instead.
        if (version.length > 2) {
            throw new IllegalArgumentException("only two digits are expected in cluster compat");
        }
        int majorVersion = version[0];
        int minorVersion = version.length > 1 ? version[1] : 0;
        // major version in the upper 16 bits, minor version in the lower 16 bits
        return majorVersion * 65536 + minorVersion;
    }
}
