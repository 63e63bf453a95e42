package com.couchbase.analytics.util;

import it.unimi.dsi.fastutil.ints.IntRBTreeSet;

/**
 * Sorted set of non-negative ints, such as partition numbers.
 */
public class IntSortedBitSet extends IntRBTreeSet {
    private static final long serialVersionUID = 1L;
}
