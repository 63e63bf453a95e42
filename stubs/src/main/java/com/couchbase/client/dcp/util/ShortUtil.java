// Stand-in for the change-stream client's short helpers, not the real library.
package com.couchbase.client.dcp.util;

import it.unimi.dsi.fastutil.shorts.ShortBidirectionalIterator;

public final class ShortUtil {
    private ShortUtil() {
    }

    /** Appends ascending values as ranges, e.g. 0,1,2,5,7,8 as "0-2,5,7-8". */
    public static StringBuilder appendCompact(ShortBidirectionalIterator it, StringBuilder buf) {
        boolean first = true;
        if (!it.hasNext()) {
            return buf;
        }
        int start = it.nextShort();
        int prev = start;
        while (true) {
            boolean more = it.hasNext();
            int next = more ? it.nextShort() : Integer.MIN_VALUE;
            if (!more || next != prev + 1) {
                if (!first) {
                    buf.append(',');
                }
                first = false;
                buf.append(start);
                if (prev != start) {
                    buf.append('-').append(prev);
                }
                if (!more) {
                    return buf;
                }
                start = next;
            }
            prev = next;
        }
    }
}
