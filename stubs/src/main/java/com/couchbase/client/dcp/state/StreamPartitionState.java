// Stand-in for the change-stream client's per-stream, per-vbucket state, not the real library: the
// stream request, the progress the consumer records, out-of-order snapshot tracking and the counters
// of what the client delivered.
package com.couchbase.client.dcp.state;

import java.util.concurrent.atomic.AtomicLong;

public class StreamPartitionState {
    private final short vbid;
    private final StreamState streamState;
    private volatile StreamRequest streamRequest;
    private volatile long seqno;
    private volatile long snapshotStartSeqno;
    private volatile long snapshotEndSeqno;
    private volatile long purgeSeqno;
    private volatile long manifestUid;
    private volatile boolean osoSnapshot;
    private volatile long osoMaxSeqno = -1;
    private final AtomicLong pastEndSequence = new AtomicLong();
    private final AtomicLong mutationsProcessed = new AtomicLong();
    private final AtomicLong deletionsProcessed = new AtomicLong();
    private final AtomicLong seqnoAdvances = new AtomicLong();

    public StreamPartitionState(short vbid, StreamState streamState) {
        this.vbid = vbid;
        this.streamState = streamState;
    }

    public short vbid() {
        return vbid;
    }

    public StreamState getStreamState() {
        return streamState;
    }

    /**
     * Sets the request the next open of this vbucket's stream uses. With useNow, the seqno, snapshot
     * and purge seqno take the request's values at once; otherwise at {@link #useStreamRequest()}.
     */
    public void setStreamRequest(StreamRequest request, boolean useNow) {
        this.streamRequest = request;
        if (useNow) {
            useStreamRequest();
        }
    }

    public StreamRequest getStreamRequest() {
        return streamRequest;
    }

    /** Applies the request's starting point, as the first snapshot marker of the stream arrives. */
    public void useStreamRequest() {
        StreamRequest request = streamRequest;
        if (request != null) {
            seqno = request.getStartSeqno();
            snapshotStartSeqno = request.getSnapshotStartSeqno();
            snapshotEndSeqno = request.getSnapshotEndSeqno();
            purgeSeqno = Long.compareUnsigned(purgeSeqno, request.getPurgeSeqno()) > 0 ? purgeSeqno
                    : request.getPurgeSeqno();
            manifestUid = request.getManifestUid();
        }
    }

    /** The end seqno of the current request, or -1 (no end). */
    public long getStreamEndSeq() {
        StreamRequest request = streamRequest;
        return request == null ? -1 : request.getEndSeqno();
    }

    public long getSeqno() {
        return seqno;
    }

    public void setSeqno(long seqno) {
        this.seqno = seqno;
        if (osoSnapshot && Long.compareUnsigned(seqno, osoMaxSeqno + 1) > 0) {
            osoMaxSeqno = seqno;
        }
    }

    public long getSnapshotStartSeqno() {
        return snapshotStartSeqno;
    }

    public void setSnapshotStartSeqno(long seqno) {
        this.snapshotStartSeqno = seqno;
    }

    public long getSnapshotEndSeqno() {
        return snapshotEndSeqno;
    }

    public void setSnapshotEndSeqno(long seqno) {
        this.snapshotEndSeqno = seqno;
    }

    public long getPurgeSeqno() {
        return purgeSeqno;
    }

    public void setPurgeSeqno(long purgeSeqno) {
        this.purgeSeqno = purgeSeqno;
    }

    public long getManifestUid() {
        return manifestUid;
    }

    public void setManifestUid(long manifestUid) {
        this.manifestUid = manifestUid;
    }

    public boolean isOsoSnapshot() {
        return osoSnapshot;
    }

    public void beginOutOfOrder() {
        osoMaxSeqno = -1;
        osoSnapshot = true;
    }

    /** Ends an out-of-order snapshot; returns the highest seqno seen in it, or -1 if none arrived. */
    public long endOutOfOrder() {
        osoSnapshot = false;
        long max = osoMaxSeqno;
        if (max != -1) {
            seqno = max;
            snapshotStartSeqno = max;
            snapshotEndSeqno = max;
        }
        return max;
    }

    public void incPastEndSequence() {
        pastEndSequence.incrementAndGet();
    }

    public long getPastEndSequence() {
        return pastEndSequence.get();
    }

    public void incMutationsProcessed() {
        mutationsProcessed.incrementAndGet();
    }

    public long getMutationsProcessed() {
        return mutationsProcessed.get();
    }

    public void incDeletionsProcessed() {
        deletionsProcessed.incrementAndGet();
    }

    public long getDeletionsProcessed() {
        return deletionsProcessed.get();
    }

    public void incSeqnoAdvances() {
        seqnoAdvances.incrementAndGet();
    }

    public long getSeqnoAdvances() {
        return seqnoAdvances.get();
    }

    @Override
    public String toString() {
        return "{sid=" + streamState.streamId() + ", vbid=" + vbid + ", seqno=" + Long.toUnsignedString(seqno)
                + ", snapshot=" + Long.toUnsignedString(snapshotStartSeqno) + "-"
                + Long.toUnsignedString(snapshotEndSeqno) + "}";
    }
}
