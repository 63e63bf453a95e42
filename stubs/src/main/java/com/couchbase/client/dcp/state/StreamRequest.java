// Stand-in for the change-stream client's stream request, not the real library.
package com.couchbase.client.dcp.state;

public class StreamRequest {
    private final short partition;
    private final long startSeqno;
    private final long endSeqno;
    private final long vbucketUuid;
    private final long snapshotStartSeqno;
    private final long snapshotEndSeqno;
    private final long purgeSeqno;
    private final long manifestUid;
    private final int streamId;
    private final int[] cids;

    public StreamRequest(short partition, long startSeqno, long endSeqno, long vbucketUuid, long snapshotStartSeqno,
            long snapshotEndSeqno, long purgeSeqno, long manifestUid, int streamId, int[] cids) {
        this.partition = partition;
        this.startSeqno = startSeqno;
        this.endSeqno = endSeqno;
        this.vbucketUuid = vbucketUuid;
        this.snapshotStartSeqno = snapshotStartSeqno;
        this.snapshotEndSeqno = snapshotEndSeqno;
        this.purgeSeqno = purgeSeqno;
        this.manifestUid = manifestUid;
        this.streamId = streamId;
        this.cids = cids;
    }

    public short getPartition() {
        return partition;
    }

    public long getStartSeqno() {
        return startSeqno;
    }

    /** -1 (the highest unsigned value) means the stream has no end. */
    public long getEndSeqno() {
        return endSeqno;
    }

    public long getVbucketUuid() {
        return vbucketUuid;
    }

    public long getSnapshotStartSeqno() {
        return snapshotStartSeqno;
    }

    public long getSnapshotEndSeqno() {
        return snapshotEndSeqno;
    }

    public long getPurgeSeqno() {
        return purgeSeqno;
    }

    public long getManifestUid() {
        return manifestUid;
    }

    public int getStreamId() {
        return streamId;
    }

    public int[] getCids() {
        return cids;
    }
}
