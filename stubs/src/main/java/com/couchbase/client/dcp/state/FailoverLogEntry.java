// Stand-in for the change-stream client's failover log entry, not the real library.
package com.couchbase.client.dcp.state;

public class FailoverLogEntry {
    private final long seqno;
    private final long uuid;

    public FailoverLogEntry(long seqno, long uuid) {
        this.seqno = seqno;
        this.uuid = uuid;
    }

    public long getSeqno() {
        return seqno;
    }

    public long getUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        return "{uuid=" + Long.toUnsignedString(uuid) + ", seqno=" + Long.toUnsignedString(seqno) + "}";
    }
}
