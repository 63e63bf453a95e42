// Stand-in for the change-stream client's collection id helpers, not the real library: collection ids
// and manifest uids are written as hexadecimal without a prefix.
package com.couchbase.client.dcp.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class CollectionsUtil {
    private CollectionsUtil() {
    }

    public static String encodeCid(int cid) {
        return Integer.toHexString(cid);
    }

    public static int decodeCid(String cid) {
        return Integer.parseUnsignedInt(cid.startsWith("0x") ? cid.substring(2) : cid, 16);
    }

    public static String encodeManifestUid(long uid) {
        return Long.toHexString(uid);
    }

    public static long decodeManifestUid(String uid) {
        return Long.parseUnsignedLong(uid.startsWith("0x") ? uid.substring(2) : uid, 16);
    }

    public static String displayCid(int cid) {
        return "0x" + encodeCid(cid);
    }

    public static String displayCids(int[] cids) {
        return cids == null ? "[]"
                : Arrays.stream(cids).mapToObj(CollectionsUtil::displayCid).collect(Collectors.joining(",", "[", "]"));
    }

    public static String displayManifestUid(long uid) {
        return "0x" + encodeManifestUid(uid);
    }
}
