// Stand-in for the change-stream client's per-collection state, not the real library: the item count
// and the high seqno of each vbucket for one collection, as last fetched.
package com.couchbase.client.dcp.state;

import java.util.Arrays;

public class CollectionState {
    private final int cid;
    private final long[] masterSeqnos;
    private volatile long itemCount;

    public CollectionState(int cid, int numPartitions) {
        this.cid = cid;
        this.masterSeqnos = new long[numPartitions];
        Arrays.fill(masterSeqnos, -1);
    }

    public int cid() {
        return cid;
    }

    public long getItemCount() {
        return itemCount;
    }

    public void setItemCount(long itemCount) {
        this.itemCount = itemCount;
    }

    public long getMasterSeqno(short vbid) {
        return vbid < masterSeqnos.length ? masterSeqnos[vbid] : -1;
    }

    public void setMasterSeqno(short vbid, long seqno) {
        masterSeqnos[vbid] = seqno;
    }
}
