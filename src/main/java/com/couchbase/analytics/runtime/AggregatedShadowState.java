/*
 * Merges the shadow-state responses for one bucket into a minimum state per dataset, one maximum
 * state and combined start-streaming points, then derives one overall minimum from them. aggregate
 * is called once per response. min, isExact, diff and toString cache the minimum on first use, so
 * every aggregate call has to come before any of them. Start points with zero partitions mark the
 * rebalance case, where the minimum is the single dataset's entry.
 */
package com.couchbase.analytics.runtime;

import com.couchbase.analytics.adapter.ShadowStatesResponse;
import com.couchbase.analytics.util.DcpUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.asterix.metadata.entities.Dataset;
import org.apache.hyracks.algebricks.common.utils.Pair;

public class AggregatedShadowState implements Serializable {
    private static final long serialVersionUID = 1L;
    /* (ATTENTION) not thread safe for mins and ssp */
    private Map<Dataset, DcpBucketState> mins;
    private transient volatile List<Pair<Dataset, DcpBucketState>> minsAsList;
    private BucketStartStreamingPoints ssp;
    private volatile DcpBucketState min; // to be calculated when needed (volatile for double-locking)
    private DcpBucketState max;

    public AggregatedShadowState(Map<Dataset, DcpBucketState> mins, BucketStartStreamingPoints ssp,
            DcpBucketState max) {
        this.mins = mins;
        this.ssp = ssp;
        this.max = max;
    }

    public void aggregate(ShadowStatesResponse response) {
        // aggregate mins
        for (Map.Entry<Dataset, DcpBucketState> entry : response.getMins().entrySet()) {
            // get the min_vbuuid and min_seqno of the ingestion job
            DcpBucketState datasetMin = mins.computeIfAbsent(entry.getKey(), key -> entry.getValue());
            if (datasetMin.getNumOfPartitions() > 0) {
                datasetMin.min(entry.getValue());
            }
        }

        // aggregate maxs
        if (max.getNumOfPartitions() == 0) {
            // this is the first
            max = response.getMax();
        } else {
            // A max with zero partitions is the empty starting value, so the first response
            // replaces it and later ones raise it per partition.
            max.max(response.getMax());
        }

        // aggregate ssp
        if (ssp.getNumBucketPartitions() > 0) {
            // Skipped when the start points have no partitions, which min treats as the rebalance
            // case.
            ssp.add(response.getStartStreamingPoints());
        }
    }

    public DcpBucketState min() {
        if (min != null) {
            return min;
        }
        synchronized (this) {
            if (min != null) {
                return min;
            }
            // In this case the result is the stored state object of the one dataset, not a copy;
            // more than one dataset is an error.
            if (ssp.getNumBucketPartitions() == 0) {
                // this is a rebalance and we only have one
                if (mins.size() != 1) {
                    throw new IllegalStateException("Collect bucket state for rebalance produced more than one dataset");
                }
                min = mins.values().stream().findAny().get();
            } else {
                DcpBucketState state = new DcpBucketState(ssp.getNumBucketPartitions());
                short i = 0;
                for (; i < ssp.getNumBucketPartitions(); i++) {
                    // A partition flagged start-from-0 starts at uuid 0 and seq 0; otherwise it
                    // takes the lowest nonzero seq recorded, e.g. seqs 120 and 80 for partition 3
                    // give 80 with 80's uuid.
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
        }
        return min;
    }

    public DcpBucketState max() {
        return max;
    }

    public int getNumOfPartitions() {
        return max.getNumOfPartitions();
    }

    public boolean isExact() {
        // min() fills the cached min field, which the comparison below reads directly.
        min();
        return max.equals(min);
    }

    public long diff() {
        min();
        return max.diff(min);
    }

    public List<Pair<Dataset, DcpBucketState>> getMinsAsList() {
        if (minsAsList != null) {
            return minsAsList;
        }
        synchronized (this) {
            if (minsAsList == null) {
                minsAsList = DcpUtil.convertDatasetMapToOrderedList(mins);
            }
            // The map is dropped once the list exists, so getMins returns null afterwards and
            // aggregate can no longer run.
            mins = null;
        }
        return minsAsList;
    }

    /**
     * The min state of each dataset, keyed by the dataset (each one of the shadow datasets the
     * states were requested for).
     */
    @SuppressWarnings("unchecked")
    public <D extends Dataset> Map<D, DcpBucketState> getMins() {
        return (Map<D, DcpBucketState>) mins;
    }

    public boolean isExactAndEqual(AggregatedShadowState other) {
        // Compares exactness and the max states only; the two minimums are not compared.
        return isExact() == other.isExact() && max.equals(other.max);
    }

    @Override
    public String toString() {
        return "{\"exact\" : " + isExact() + ", \"min\" : " + min().toString() + ", \"max\" : " + max + " }";
    }

    /**
     * True when some response asked this vbid to start from 0 while another recorded a nonzero
     * starting seq.
     */
    public boolean guardAgainstPurge(short vbid) {
        // start from zero as opposed from where the live ingestion started
        return ssp.shouldReOpenStream(vbid);
    }

    /**
     * The lowest nonzero starting seq recorded for the vbid, or 0 if none was.
     */
    public long getSecondStartingSeq(int vbid) {
        return ssp.getSeq(vbid);
    }
}
