// Stand-in for the change-stream client's session state, not the real library: the bucket's uuid and
// vbuckets (failover logs, high seqnos), the per-collection seqnos and item counts, and the streams.
package com.couchbase.client.dcp.state;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

public class SessionState {
    private final String uuid;
    private final SessionPartitionState[] partitions;
    private final Int2ObjectMap<CollectionState> collections =
            Int2ObjectMaps.synchronize(new Int2ObjectOpenHashMap<>());
    private final Int2ObjectMap<StreamState> streams = Int2ObjectMaps.synchronize(new Int2ObjectOpenHashMap<>());
    private final Int2ObjectMap<CompletableFuture<Void>> pendingSeqnos =
            Int2ObjectMaps.synchronize(new Int2ObjectOpenHashMap<>());

    public SessionState(String uuid, int numPartitions) {
        this.uuid = uuid;
        this.partitions = new SessionPartitionState[numPartitions];
        for (short i = 0; i < numPartitions; i++) {
            partitions[i] = new SessionPartitionState(i);
        }
    }

    public static SessionState empty() {
        return new SessionState("", 0);
    }

    public String getUuid() {
        return uuid;
    }

    public int getNumOfPartitions() {
        return partitions.length;
    }

    public SessionPartitionState get(int vbid) {
        return partitions[vbid];
    }

    public CollectionState getCollectionState(int cid) {
        return collections.computeIfAbsent(cid, c -> new CollectionState(c, partitions.length));
    }

    /** The high seqno of the collection in the vbucket, or -1 when unknown. */
    public long getMasterSeqno(int cid, short vbid) {
        CollectionState state = collections.get(cid);
        return state == null ? -1 : state.getMasterSeqno(vbid);
    }

    public StreamState newStream(int streamId, int[] cids, short[] vbuckets) {
        StreamState state = new StreamState(streamId, cids, vbuckets, this);
        streams.put(streamId, state);
        return state;
    }

    public StreamState streamState(int streamId) {
        return streams.get(streamId);
    }

    /** Registers a pending seqno request for the collection and returns it. */
    public CompletableFuture<Void> pendingSeqnos(int cid) {
        synchronized (pendingSeqnos) {
            CompletableFuture<Void> f = pendingSeqnos.get(cid);
            if (f == null || f.isDone()) {
                f = new CompletableFuture<>();
                pendingSeqnos.put(cid, f);
            }
            return f;
        }
    }

    public void awaitSeqnos(int cid) throws InterruptedException, ExecutionException {
        CompletableFuture<Void> f = pendingSeqnos.get(cid);
        if (f != null) {
            f.get();
        }
    }

    public void failPendingSeqnos(Throwable cause, int cid) {
        CompletableFuture<Void> f = pendingSeqnos.get(cid);
        if (f != null) {
            f.completeExceptionally(cause);
        }
    }

    public void interruptPendingSeqnoRequests() {
        synchronized (pendingSeqnos) {
            pendingSeqnos.values().forEach(f -> f.completeExceptionally(new InterruptedException()));
        }
    }
}
