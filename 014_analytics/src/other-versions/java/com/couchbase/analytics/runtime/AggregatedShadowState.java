/*
 * Merges shadow-state responses from several nodes into a per-dataset minimum DCP state, an
 * overall maximum state and bucket start streaming points. Each response goes through aggregate,
 * and all responses should be merged before getMinsAsList runs, because that call sets the
 * per-dataset map to null. The minimum state is derived lazily on the first call to min(), either
 * from the single dataset entry or from the streaming points, and cached. isExact, diff and
 * toString all trigger that derivation. Both lazy values use double-checked locking on the
 * instance, so their fields are volatile.
 */
package com.couchbase.analytics.runtime;

import com.couchbase.analytics.adapter.ShadowStatesResponse;

import java.io.Serializable;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.asterix.metadata.entities.Dataset;

public class AggregatedShadowState implements Serializable {
    private static final long serialVersionUID = 1L;

    // used during aggregation, cleared up afterwards
    private Map<Dataset, DcpBucketState> mins;
    /**
     * Built once by getMinsAsList from the map and never serialized; volatile so a reader outside
     * the lock sees a fully built array.
     */
    private transient volatile Entry<Dataset, DcpBucketState>[] minsAsList;

    // --------------------
    // Used throughout the runtime (remain as member variables)
    private BucketStartStreamingPoints ssp;
    /**
     * Cached result of min(); null until the first call computes it.
     */
    private volatile DcpBucketState min;
    private DcpBucketState max;
    // --------------------

    public AggregatedShadowState(Map<Dataset, DcpBucketState> mins, BucketStartStreamingPoints ssp,
            DcpBucketState max) {
        this.mins = mins;
        this.ssp = ssp;
        this.max = max;
    }

    /**
     * Merges one response: per-dataset minimums by sequence number, the overall maximum, and the
     * streaming points when they already hold partitions.
     */
    public void aggregate(ShadowStatesResponse response) {
        for (Map.Entry<Dataset, DcpBucketState> entry : response.getMins().entrySet()) {
            // A dataset seen for the first time stores the response's own state object, so the min
            // call below gets the same object and returns at once.
            DcpBucketState datasetMin = mins.computeIfAbsent(entry.getKey(), key -> entry.getValue());
            if (datasetMin.getNumOfPartitions() > 0) {
                // non empty. otherwise there's nothing to update
                datasetMin.min(entry.getValue());
            }
        }
        // An empty maximum is replaced by the response's object instead of being merged, because
        // max() ignores nothing on the receiving side and would leave it empty.
        if (max.getNumOfPartitions() == 0) {
            max = response.getMax();
        } else {
            max.max(response.getMax());
        }
        if (ssp.getNumBucketPartitions() > 0) {
            // non-empty. otherwise there's nothing to add
            ssp.add(response.getStartStreamingPoints());
        }
    }

    /**
     * Double-checked locking: the unsynchronized read returns the cached value, and the second
     * check under the lock stops two threads from both building it.
     */
    public DcpBucketState min() {
        if (min != null) {
            return min;
        }
        synchronized (this) {
            if (min != null) {
                return min;
            }

            if (ssp.getNumBucketPartitions() == 0) {
                // With no streaming points, exactly one dataset entry must exist; zero entries
                // also fail this check.
                if (mins.size() != 1) {
                    throw new IllegalStateException(
                            "Collect bucket state for rebalance produced more than one dataset");
                }
                // Reads mins, so this branch must run before getMinsAsList sets the map to null.
                min = mins.values().stream().findAny().get();
            } else {
                // A fresh, zero-filled state, so snapshot end sequences stay 0 and only uuid and
                // seq are filled from the streaming points.
                DcpBucketState state = new DcpBucketState(ssp.getNumBucketPartitions());
                for (short i = 0; i < ssp.getNumBucketPartitions(); i++) {
                    if (ssp.startFrom0(i)) {
                        state.setUuid(i, 0L);
                        state.setSeq(i, 0L);
                    } else {
                        state.setUuid(i, ssp.getUuid(i));
                        state.setSeq(i, ssp.getSeq(i));
                    }
                }
                min = state;
            }
            return min;
        }
    }

    public DcpBucketState max() {
        return max;
    }

    public int getNumOfPartitions() {
        return max.getNumOfPartitions();
    }

    public boolean isExact() {
        // Called only so that the min field is populated before the comparison.
        min();
        return max.equals(min);
    }

    public long diff() {
        min();
        // Sum over partitions of max seq minus min seq; throws if any partition's min seq is above
        // its max seq.
        return max.diff(min);
    }

    public Entry<Dataset, DcpBucketState>[] getMinsAsList() {
        if (minsAsList != null) {
            return minsAsList;
        }
        synchronized (this) {
            if (minsAsList == null) {
                minsAsList = mins.entrySet().stream().toArray(Entry[]::new);
            }
            // Runs on every call that reaches the lock, even when another thread already built the
            // array.
            mins = null; // no longer used (and will be detached by GC later)
        }
        return minsAsList;
    }

    public boolean isExactAndEqual(AggregatedShadowState other) {
        // Compares the exactness flags and the max bytes only; the two minimum states are not
        // compared.
        return isExact() == other.isExact() && max.equals(other.max);
    }

    @Override
    public String toString() {
        return "{\"exact\" : " + isExact() + ", " + "\"min\" : " + min().toString() + ", " + "\"max\" : " + max
                + " }";
    }

    public boolean guardAgainstPurge(short vbid) {
        return ssp.shouldReOpenStream(vbid);
    }

    public long getSecondStartingSeq(int vbid) {
        return ssp.getSeq(vbid);
    }
}
