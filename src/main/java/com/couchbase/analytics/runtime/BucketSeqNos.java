/*
 * Holds one sequence number per vbucket, keyed by vbid 0 to n-1, with the time it was taken.
 * Factory methods fill it from a DCP session state (bucket-wide or for one collection), from an
 * IBucketDcpState, as all zeros, or as a copy. update raises each entry in place and min lowers
 * it. Entries are AtomicLongs, so concurrent update or min calls apply atomically per vbucket.
 */
package com.couchbase.analytics.runtime;

import com.couchbase.analytics.dcp.IBucketDcpState;
import com.couchbase.analytics.dcp.IBucketSeqNos;
import com.couchbase.client.dcp.state.SessionState;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class BucketSeqNos implements IBucketSeqNos {
    private long time;
    private final Map<Short, AtomicLong> seqNos;

    private BucketSeqNos(long time, Map<Short, AtomicLong> seqNos) {
        this.time = time;
        this.seqNos = seqNos;
    }

    public static BucketSeqNos of(long time, SessionState sessionState) {
        Map<Short, AtomicLong> seqNos = new HashMap<>();
        int numOfPartitions = sessionState.getNumOfPartitions();
        // The index is a short so that put and get box it to a Short key; an int index would box
        // to Integer and miss every entry.
        for (short i = 0; i < numOfPartitions; i++) {
            seqNos.put(i, new AtomicLong(sessionState.get(i).getCurrentVBucketSeqnoInMaster()));
        }
        return new BucketSeqNos(time, seqNos);
    }

    /**
     * The collection's high seqno in each vbucket, as last fetched into the session state.
     */
    public static BucketSeqNos of(long time, SessionState sessionState, int collectionId) {
        Map<Short, AtomicLong> seqNos = new HashMap<>();
        int numOfPartitions = sessionState.getNumOfPartitions();
        for (short i = 0; i < numOfPartitions; i++) {
            seqNos.put(i, new AtomicLong(sessionState.getMasterSeqno(collectionId, i)));
        }
        return new BucketSeqNos(time, seqNos);
    }

    public static BucketSeqNos of(IBucketDcpState state) {
        Map<Short, AtomicLong> seqNos = new HashMap<>();
        int numOfPartitions = state.getNumOfPartitions();
        for (short i = 0; i < numOfPartitions; i++) {
            seqNos.put(i, new AtomicLong(state.getSeq(i)));
        }
        // Time is 0 for states not taken from a session.
        return new BucketSeqNos(0L, seqNos);
    }

    public static BucketSeqNos emptyState(int partitions) {
        Map<Short, AtomicLong> seqNos = new HashMap<>();
        for (short i = 0; i < partitions; i++) {
            seqNos.put(i, new AtomicLong());
        }
        return new BucketSeqNos(0L, seqNos);
    }

    public static BucketSeqNos copy(IBucketSeqNos original) {
        Map<Short, AtomicLong> seqNos = new HashMap<>();
        int numOfPartitions = original.getSeqNos().size();
        for (short i = 0; i < numOfPartitions; i++) {
            // Each entry is a new AtomicLong, so changes to the copy do not reach the original.
            seqNos.put(i, new AtomicLong(original.getSeqNos().get(i).get()));
        }
        return new BucketSeqNos(original.getTime(), seqNos);
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public int getNumPartitions() {
        return seqNos.size();
    }

    @Override
    public Map<Short, AtomicLong> getSeqNos() {
        return seqNos;
    }

    public boolean greaterThanOrEqual(IBucketSeqNos other) {
        int size = seqNos.size();
        Map<Short, AtomicLong> otherSeqs = other.getSeqNos();
        // Walks this object's vbids, so other must have at least as many. E.g. this {0:10, 1:5}
        // against other {0:10, 1:6} gives false, because vbid 1 is behind.
        for (short i = 0; i < size; i++) {
            if (otherSeqs.get(i).get() > seqNos.get(i).get()) {
                return false;
            }
        }
        return true;
    }

    public void update(IBucketDcpState state) {
        int numOfPartitions = state.getNumOfPartitions();
        for (short i = 0; i < numOfPartitions; i++) {
            long newSeq = state.getSeq(i);
            // Keeps the larger value, so an older state never lowers a seqno; e.g. 40 updated with
            // 35 stays 40.
            seqNos.get(i).updateAndGet(x -> x < newSeq ? newSeq : x);
        }
    }

    public void update(IBucketSeqNos newState) {
        Map<Short, AtomicLong> newSeqs = newState.getSeqNos();
        int numOfPartitions = newSeqs.size();
        for (short i = 0; i < numOfPartitions; i++) {
            long newSeq = newSeqs.get(i).get();
            seqNos.get(i).updateAndGet(x -> x < newSeq ? newSeq : x);
        }
    }

    /**
     * Lowers each entry to other's value where that is smaller. It walks other's vbids, so this
     * object must hold all of them.
     */
    public void min(IBucketSeqNos other) {
        Map<Short, AtomicLong> newSeqs = other.getSeqNos();
        int numOfPartitions = newSeqs.size();
        for (short i = 0; i < numOfPartitions; i++) {
            long newSeq = newSeqs.get(i).get();
            seqNos.get(i).updateAndGet(x -> newSeq < x ? newSeq : x);
        }
    }
}
