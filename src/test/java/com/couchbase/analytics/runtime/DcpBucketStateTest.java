package com.couchbase.analytics.runtime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.couchbase.analytics.adapter.CompleteBucketFailoverLog;
import com.couchbase.client.dcp.state.FailoverLogEntry;
import com.couchbase.client.dcp.state.SessionState;

/**
 * The resume decision at connect: a dataset's persisted DCP state is kept only while it lies on the
 * bucket's history (its failover logs); otherwise the dataset is rolled back.
 */
public class DcpBucketStateTest {
    private static final long OLD_UUID = 11;
    private static final long NEW_UUID = 22;

    /** Two vbuckets; vbucket 0 failed over at seqno 100 from OLD_UUID to NEW_UUID. */
    private static CompleteBucketFailoverLog failoverLogs() {
        SessionState session = new SessionState("bucket-uuid", 2);
        session.get(0).setFailoverLog(
                Arrays.asList(new FailoverLogEntry(0, OLD_UUID), new FailoverLogEntry(100, NEW_UUID)));
        session.get(1).setFailoverLog(Arrays.asList(new FailoverLogEntry(0, NEW_UUID)));
        return new CompleteBucketFailoverLog(session);
    }

    private static DcpBucketState state(long uuid, long snapshotEnd) {
        DcpBucketState state = new DcpBucketState(2);
        state.update((short) 0, uuid, snapshotEnd, snapshotEnd);
        return state;
    }

    @Test
    public void stateOnTheBucketHistoryIsKept() {
        assertTrue(state(NEW_UUID, 500).isWithin(failoverLogs()));
        // the old branch up to the failover point is still part of the history
        assertTrue(state(OLD_UUID, 100).isWithin(failoverLogs()));
        // a vbucket never streamed from
        assertTrue(new DcpBucketState(2).isWithin(failoverLogs()));
    }

    @Test
    public void stateOffTheBucketHistoryIsRolledBack() {
        // the old branch went on past the failover point
        assertFalse(state(OLD_UUID, 150).isWithin(failoverLogs()));
        // a uuid the bucket never had, e.g. after the bucket was dropped and created again
        assertFalse(state(33, 10).isWithin(failoverLogs()));
        DcpBucketState invalidated = state(NEW_UUID, 10);
        invalidated.invalidate();
        assertFalse(invalidated.isWithin(failoverLogs()));
    }
}
