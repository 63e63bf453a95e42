// Stand-in for the change-stream client's per-vbucket failover log, not the real library. Entries are
// kept oldest first; the last entry holds the current vbucket uuid.
package com.couchbase.client.dcp.state;

import java.util.ArrayList;
import java.util.List;

public class PartitionState {
    private final short vbid;
    private volatile List<FailoverLogEntry> failoverLog = new ArrayList<>();

    public PartitionState(short vbid) {
        this.vbid = vbid;
    }

    public short vbid() {
        return vbid;
    }

    public int getFailoverLogSize() {
        return failoverLog.size();
    }

    public FailoverLogEntry getFailoverLog(int index) {
        return failoverLog.get(index);
    }

    public void setFailoverLog(List<FailoverLogEntry> log) {
        this.failoverLog = new ArrayList<>(log);
    }

    /** The current vbucket uuid (newest entry), or 0 when the log is unknown. */
    public long uuid() {
        List<FailoverLogEntry> log = failoverLog;
        return log.isEmpty() ? 0 : log.get(log.size() - 1).getUuid();
    }

    public long getUuid() {
        return uuid();
    }
}
