// Stand-in for the change-stream client's state of one stream (a stream id over a set of collections),
// not the real library.
package com.couchbase.client.dcp.state;

import java.util.Optional;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;
import it.unimi.dsi.fastutil.shorts.Short2ObjectMap;
import it.unimi.dsi.fastutil.shorts.Short2ObjectRBTreeMap;

public class StreamState {
    private final int streamId;
    private final int[] cids;
    private final IntSet cidsSet;
    private final SessionState session;
    private final Short2ObjectMap<StreamPartitionState> partitions = new Short2ObjectRBTreeMap<>();

    public StreamState(int streamId, int[] cids, short[] vbuckets, SessionState session) {
        this.streamId = streamId;
        this.cids = cids;
        this.cidsSet = IntSets.unmodifiable(new IntOpenHashSet(cids));
        this.session = session;
        for (short vb : vbuckets) {
            partitions.put(vb, new StreamPartitionState(vb, this));
        }
    }

    public int streamId() {
        return streamId;
    }

    public int[] cids() {
        return cids;
    }

    public IntSet cidsSet() {
        return cidsSet;
    }

    public SessionState session() {
        return session;
    }

    public StreamPartitionState get(short vbid) {
        StreamPartitionState ps = partitions.get(vbid);
        if (ps == null) {
            throw new IllegalArgumentException("vbucket " + vbid + " is not part of stream " + streamId);
        }
        return ps;
    }

    public Optional<StreamPartitionState> getOptional(short vbid) {
        return Optional.ofNullable(partitions.get(vbid));
    }

    public Iterable<StreamPartitionState> partitions() {
        return partitions.values();
    }

    @Override
    public String toString() {
        return "StreamState{sid=" + streamId + ", cids=" + cidsSet + "}";
    }
}
