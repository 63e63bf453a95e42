// Stand-in for the change-stream client's per-vbucket session state, not the real library: the
// failover log and the vbucket's current high seqno on the data node.
package com.couchbase.client.dcp.state;

public class SessionPartitionState extends PartitionState {
    private volatile long currentVBucketSeqnoInMaster = -1;

    public SessionPartitionState(short vbid) {
        super(vbid);
    }

    public long getCurrentVBucketSeqnoInMaster() {
        return currentVBucketSeqnoInMaster;
    }

    public void setCurrentVBucketSeqnoInMaster(long seqno) {
        this.currentVBucketSeqnoInMaster = seqno;
    }

    @Override
    public String toString() {
        return "{vbid=" + vbid() + ", uuid=" + Long.toUnsignedString(uuid()) + ", seqno="
                + Long.toUnsignedString(currentVBucketSeqnoInMaster) + "}";
    }
}
