// Stand-in for the change-stream client's sorted set of vbucket ids, not the real library: the served
// fastutil sorted set does the work.
package com.couchbase.client.dcp.util;

import it.unimi.dsi.fastutil.shorts.ShortRBTreeSet;

public class ShortSortedBitSet extends ShortRBTreeSet {
    private static final long serialVersionUID = 1L;

    public ShortSortedBitSet() {
    }

    public ShortSortedBitSet(int expectedMax) {
    }
}
