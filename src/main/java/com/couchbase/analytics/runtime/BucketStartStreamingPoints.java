/*
 * Merges the points where ingestion jobs started streaming each vbucket. For each partition it
 * keeps the lowest nonzero seq with its uuid, and a flag set if any job started from 0.
 */
package com.couchbase.analytics.runtime;

import java.io.Serializable;

public class BucketStartStreamingPoints implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long[] uuids;
    private final boolean[] startFrom0;
    private final long[] seqs;

    public BucketStartStreamingPoints(int numPartitions) {
        this.uuids = new long[numPartitions];
        this.startFrom0 = new boolean[numPartitions];
        this.seqs = new long[numPartitions];
    }

    public long getSeq(int partition) {
        return seqs[partition];
    }

    public boolean startFrom0(int partition) {
        return startFrom0[partition];
    }

    public boolean shouldReOpenStream(int partition) {
        return startFrom0(partition) && getSeq(partition) > 0L;
    }

    public long getUuid(int partition) {
        return uuids[partition];
    }

    public int getNumBucketPartitions() {
        return seqs.length;
    }

    public void add(BucketStartStreamingPoints startStreamingPoints) {
        for (int i = 0; i < seqs.length; i++) {
            // The other points must have at least this object's partition count.
            startFrom0[i] |= startStreamingPoints.startFrom0(i);
            addStartingPoint(i, startStreamingPoints.getUuid(i), startStreamingPoints.getSeq(i));
        }
    }

    /**
     * A seq of 0 only sets the flag; e.g. adding 50, 30 and 0 leaves seq 30 with the flag set, so
     * shouldReOpenStream returns true.
     */
    public void addStartingPoint(int partition, long uuid, long seq) {
        if (seq == 0L) {
            // start from 0
            startFrom0[partition] = true;
        } else if ((seqs[partition] == 0L) || (seqs[partition] > seq)) {
            // use where the ingestion job started
            seqs[partition] = seq;
            uuids[partition] = uuid;
        }
    }
}
