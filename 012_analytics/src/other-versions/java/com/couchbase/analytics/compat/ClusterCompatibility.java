/*
 * Packs a major and minor cluster compatibility version into one int, with major in the high 16
 * bits and minor in the low 16, and decodes it back to "major.minor".
 */
package com.couchbase.analytics.compat;

public class ClusterCompatibility {

    private ClusterCompatibility(){
    }

    public static final int VERSION_60 = toEffectiveVersion(6);
    public static final int VERSION_65 = toEffectiveVersion(6, 5);

    public static final int VERSION_CURRENT = VERSION_65;

    public static String decodeVersion(int version){
        return (version >> 16)+"."+(version & 0xFFFF);
    }

    public static int toEffectiveVersion(int... version){
        if(version.length > 2){
            throw new IllegalArgumentException("only two digits are expected in cluster compat");
        }
        int major = version[0];
        // A lone major means minor 0; an empty array fails at version[0].
        int minor = version.length > 1 ? version[1] : 0;
        // Multiplying by 65536 shifts major up 16 bits, so 6.5 gives 393221.
        return major*65536+minor;
    }

    public static void main(String[] foo){
        System.out.println(decodeVersion(VERSION_60));
        System.out.println(decodeVersion(VERSION_65));

    }

}
